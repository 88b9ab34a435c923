/*
 * Delivers activity termination signals (finished, suspended, reset, failed) to the execution
 * manager of an activity, and in persisting mode stores any signal that cannot be delivered as an
 * XML file to retry later. Each public signal method looks up the remote ActivityTermination
 * through the registry and forwards the call. If the lookup fails, or the call hits a connection
 * or service-state error, the signal is written to the client persistence directory by
 * persistCall. An UnpersistCall task on the terminator pool then replays the stored files and
 * deletes each one that it handed to a reachable manager. The shared unpersistor field, guarded by
 * unpersistorSync, keeps at most one such task submitted at a time.
 */
package de.bellero.adept2.core.client.implementation;

import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.SystemProperties;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.core.client.implementation.xml.ClientPersistenceXMLConstants;
import de.bellero.adept2.core.client.implementation.xml.ClientPersistenceXMLExport;
import de.bellero.adept2.core.client.implementation.xml.ClientPersistenceXMLImport;
import de.bellero.adept2.core.executionmanager.ActivityTermination;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.Adept2ThreadFactory;
import de.bellero.adept2.util.ExecutorTools;
import de.bellero.adept2.util.FileSuffixFilter;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javax.xml.validation.Schema;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class PersistingActivityTermination extends AbstractSubService implements ActivityTermination {

   /**
    * Type codes written into each persisted XML file and matched again by the switch in
    * UnpersistCall.run; changing a value would make existing files replay as a different signal or
    * fall into the unknown-type branch.
    */
   private static final byte FINISHED = 0;
   private static final byte SUSPENDED = 1;
   private static final byte RESET = 2;
   private static final byte FAILED = 3;

   /**
    * Used both to find the execution manager of an activity and to fetch the ProcessModelFactory
    * when persisted files are read back.
    */
   protected final Registry registry;
   /**
    * Set only by init, not by the constructor; UnpersistCall uses it for the caller and substitute
    * tokens, so in persisting mode init must run before start or before any successful signal.
    */
   protected SessionFactory sessionFactory;
   /**
    * Null when persistence is off, and every method uses that to choose between rethrowing a
    * delivery failure and storing it as a file.
    */
   protected final File dir;
   /**
    * Runs UnpersistCall tasks off the caller's thread, so a retry pass never blocks the signal
    * method that triggered it.
    */
   protected final ExecutorService terminator;
   /**
    * Lock object for unpersistor, shared by checkPersistedCalls and the finally block of
    * UnpersistCall.run.
    */
   protected final Object unpersistorSync;
   /**
    * Non-null from the moment a retry task is submitted until that task's run finishes, so later
    * triggers during a pass are ignored.
    */
   protected UnpersistCall unpersistor;

   /**
    * With persisting false the directory is never touched or created, so a missing data directory
    * cannot fail construction.
    */
   public PersistingActivityTermination(AbstractADEPT2Service service, Registry registry, boolean persisting) throws ConfigurationException {
      super(service);
      this.registry = registry;
      if (persisting) {
         this.dir = getDir();
      } else {
         this.dir = null;
      }
      // A cached pool starts threads on demand, and the named factory gives them a recognizable
      // name in thread dumps.
      this.terminator = Executors.newCachedThreadPool(new Adept2ThreadFactory("PersistedActivityTerminator", logger));
      this.unpersistorSync = new Object();
      this.unpersistor = null;
   }

   public void init(SessionFactory sessionFactory) {
      this.sessionFactory = sessionFactory;
   }

   @Override
   public void start() throws AbortServiceException {
      // On startup in persisting mode, files left over from a previous run are replayed at once
      // instead of waiting for the next successful signal.
      if (dir != null) {
         checkPersistedCalls();
      }
   }

   @Override
   public void shutdown() {
      // shutdown lets a running retry pass finish, whereas emergencyShutdown interrupts it; both
      // then wait for the pool to end.
      terminator.shutdown();
      ExecutorTools.awaitTermination(terminator);
   }

   @Override
   public void emergencyShutdown() {
      terminator.shutdownNow();
      ExecutorTools.awaitTermination(terminator);
   }

   /**
    * Builds the "ClientPersistence" subdirectory of the configured data directory and creates it
    * together with any missing parents.
    */
   protected File getDir() throws ConfigurationException {
      String datadir = SystemProperties.getDataDir();
      File ret = new File(datadir, "ClientPersistence");

      try {
         if (ret.exists() == false) {
            boolean success = ret.mkdirs();
            // A failed mkdirs or a SecurityException becomes a ConfigurationException, which
            // aborts the constructor, so a persisting instance never holds an unusable directory
            // reference.
            if (success == false) {
               String msg = "The client persistence directory '%s' could not be created and does not exist yet either!";
               throw new ConfigurationException(String.format(msg, ret));
            }
         }
      } catch (SecurityException se) {
         String msg = "The client persistence directory '%s' could not be accessed and  does not exist yet either!";
         throw new ConfigurationException(String.format(msg, ret));
      }

      return ret;
   }

   /**
    * Returns null instead of throwing only when the execution manager is not known and either
    * persisted is true or a directory is configured; without a directory a direct call gets an
    * InternalServiceException. Callers therefore treat null as "store or keep the signal for
    * later".
    */
   protected ActivityTermination getActivityTermination(SessionToken session, EBPInstanceReference activity, boolean persisted) {
      ActivityTermination ret = null;

      try {
         ret = registry.getService(session, activity.getExecutionManagerURIs(), ExecutionManager.class).getActivityTermination();
      } catch (ServiceNotKnownException snke) {
         // Replays from UnpersistCall pass true here, so they neither throw nor log again for a
         // manager that is still unknown.
         if (persisted) {
            // The caller keeps the persisted call for a later retry
         } else if (dir == null) {
            String msg = "Could not signal the termination of activity '%s' since the corresponding execution manager could not be retrieved, possibly due to a misconfiguration.";
            throw new InternalServiceException(String.format(msg, activity), snke);
         } else {
            String msg = "Could not signal the termination of activity '%s' since the corresponding execution manager could not be retrieved, possibly due to a misconfiguration. Persisting the signal and retrying it later.";
            logger.log(Level.INFO, String.format(msg, activity), snke);
         }
      }

      return ret;
   }

   @Override
   public void activityFinished(SessionToken session, EBPInstanceReference activity, DataContainer dataContainer) throws InvalidActivityStateException {
      // Set only after the remote call returns normally, so a stored signal never triggers a retry
      // pass by itself.
      boolean successful = false;
      ActivityTermination at = getActivityTermination(session, activity, false);

      // A null result reaches this branch only when dir is set, because without a directory
      // getActivityTermination throws instead of returning null.
      if (at == null) {
         // Long.MIN_VALUE goes in as the error code for non-failure signals, and the current time
         // is stored so the replay can report the signal delay.
         persistCall(FINISHED, session.getSecurityToken(), activity, dataContainer, null, null, Long.MIN_VALUE, System.currentTimeMillis());
      } else {
         try {
            at.activityFinished(session, activity, dataContainer);
            successful = true;
         } catch (ServiceConnectionException sce) {
            if (dir == null) {
               throw sce;
            } else {
               String msg = "Could not signal activity '%s' finished since no connection could be established to the corresponding execution manager '%s'. Persisting the signal and retrying it later.";
               msg = String.format(msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
               logger.log(Level.INFO, msg, sce);
               persistCall(FINISHED, session.getSecurityToken(), activity, dataContainer, null, null, Long.MIN_VALUE, System.currentTimeMillis());
            }
         } catch (InvalidServiceStateException isse) {
            if (dir == null) {
               throw isse;
            } else {
               String msg = "Could not signal activity '%s' finished since the execution manager '%s' is shutting down. Persisting the signal and retrying it later.";
               msg = String.format(msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
               logger.log(Level.INFO, msg, isse);
               persistCall(FINISHED, session.getSecurityToken(), activity, dataContainer, null, null, Long.MIN_VALUE, System.currentTimeMillis());
            }
         }
      }

      // A successful delivery shows the manager is reachable again, so a retry pass is started for
      // any stored signals.
      if (successful && dir != null) {
         checkPersistedCalls();
      }
   }

   @Override
   public void activitySuspended(SessionToken session, EBPInstanceReference activity, DataContainer dataContainer) throws InvalidActivityStateException {
      boolean successful = false;
      ActivityTermination at = getActivityTermination(session, activity, false);

      if (at == null) {
         persistCall(SUSPENDED, session.getSecurityToken(), activity, dataContainer, null, null, Long.MIN_VALUE, System.currentTimeMillis());
      } else {
         try {
            at.activitySuspended(session, activity, dataContainer);
            successful = true;
         } catch (ServiceConnectionException sce) {
            if (dir == null) {
               throw sce;
            } else {
               String msg = "Could not signal activity '%s' suspended since no connection could be established to the corresponding execution manager '%s'. Persisting the signal and retrying it later.";
               msg = String.format(msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
               logger.log(Level.INFO, msg, sce);
               persistCall(SUSPENDED, session.getSecurityToken(), activity, dataContainer, null, null, Long.MIN_VALUE, System.currentTimeMillis());
            }
         } catch (InvalidServiceStateException isse) {
            if (dir == null) {
               throw isse;
            } else {
               String msg = "Could not signal activity '%s' suspended since the execution manager '%s' is shutting down. Persisting the signal and retrying it later.";
               msg = String.format(msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
               logger.log(Level.INFO, msg, isse);
               persistCall(SUSPENDED, session.getSecurityToken(), activity, dataContainer, null, null, Long.MIN_VALUE, System.currentTimeMillis());
            }
         }
      }

      if (successful && dir != null) {
         checkPersistedCalls();
      }
   }

   @Override
   public void activityReset(SessionToken session, EBPInstanceReference activity) throws InvalidActivityStateException {
      boolean successful = false;
      ActivityTermination at = getActivityTermination(session, activity, false);

      if (at == null) {
         persistCall(RESET, session.getSecurityToken(), activity, null, null, null, Long.MIN_VALUE, System.currentTimeMillis());
      } else {
         try {
            at.activityReset(session, activity);
            successful = true;
         } catch (ServiceConnectionException sce) {
            if (dir == null) {
               throw sce;
            } else {
               String msg = "Could not signal activity '%s' reset since no connection could be established to the corresponding execution manager '%s'. Persisting the signal and retrying it later.";
               msg = String.format(msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
               logger.log(Level.INFO, msg, sce);
               persistCall(RESET, session.getSecurityToken(), activity, null, null, null, Long.MIN_VALUE, System.currentTimeMillis());
            }
         } catch (InvalidServiceStateException isse) {
            if (dir == null) {
               throw isse;
            } else {
               String msg = "Could not signal activity '%s' reset since the execution manager '%s' is shutting down. Persisting the signal and retrying it later.";
               msg = String.format(msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
               logger.log(Level.INFO, msg, isse);
               persistCall(RESET, session.getSecurityToken(), activity, null, null, null, Long.MIN_VALUE, System.currentTimeMillis());
            }
         }
      }

      if (successful && dir != null) {
         checkPersistedCalls();
      }
   }

   @Override
   public void activityFailed(SessionToken session, EBPInstanceReference activity, DataContainer dataContainer, String errorMessage, String state,
         long errorCode) throws InvalidActivityStateException {
      boolean successful = false;
      ActivityTermination at = getActivityTermination(session, activity, false);

      if (at == null) {
         persistCall(FAILED, session.getSecurityToken(), activity, dataContainer, errorMessage, state, errorCode, System.currentTimeMillis());
      } else {
         try {
            at.activityFailed(session, activity, dataContainer, errorMessage, state, errorCode);
            successful = true;
         } catch (ServiceConnectionException sce) {
            if (dir == null) {
               throw sce;
            } else {
               String msg = "Could not signal activity '%s' failed since no connection could be established to the corresponding execution manager '%s'. Persisting the signal and retrying it later.";
               msg = String.format(msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
               logger.log(Level.INFO, msg, sce);
               persistCall(FAILED, session.getSecurityToken(), activity, dataContainer, errorMessage, state, errorCode, System.currentTimeMillis());
            }
         } catch (InvalidServiceStateException isse) {
            if (dir == null) {
               throw isse;
            } else {
               String msg = "Could not signal activity '%s' failed since the execution manager '%s' is shutting down. Persisting the signal and retrying it later.";
               msg = String.format(msg, activity, Arrays.toString(activity.getExecutionManagerURIs()));
               logger.log(Level.INFO, msg, isse);
               persistCall(FAILED, session.getSecurityToken(), activity, dataContainer, errorMessage, state, errorCode, System.currentTimeMillis());
            }
         }
      }

      if (successful && dir != null) {
         checkPersistedCalls();
      }
   }

   /**
    * The file name depends only on instance ID, node ID and node iteration, so a second stored
    * signal for the same activity iteration gets the same name as the first.
    */
   protected void persistCall(byte type, SignedSecurityToken securityToken, EBPInstanceReference activity, DataContainer dataContainer,
         String errorMessage, String state, long errorCode, long terminationTime) {
      StringBuilder builder = new StringBuilder();
      // Example: instance ID "42", node ID 7 and iteration 1 give the name "42_7_1.xml", which is
      // also the suffix that UnpersistCall filters on.
      builder.append(activity.getInstanceID());
      builder.append("_");
      builder.append(activity.getNodeID());
      builder.append("_");
      builder.append(activity.getNodeIteration());
      builder.append(".xml");

      String filename = builder.toString();

      Document doc = ClientPersistenceXMLExport.getDocumentForClientPersistence(type, securityToken, activity, dataContainer, errorMessage, state,
            errorCode, terminationTime);

      try {
         // The document is checked against the client persistence schema while it is written, so
         // UnpersistCall can read it back with that same schema.
         Schema schema = ClientPersistenceXMLConstants.getClientPersistenceSchema();
         XMLHelperTools.writeDocumentToFile(doc, new File(dir, filename), schema);
      } catch (IOException ioe) {
         String msg = "An IOException occurred while trying to persist an activity termination call for activity '%s'!";
         msg = String.format(msg, activity);
         throw new InternalServiceException(msg, ioe);
      } catch (SAXException saxe) {
         String msg = "A SAXException occurred while trying to persist an activity termination call for activity '%s'!";
         msg = String.format(msg, activity);
         throw new InternalServiceException(msg, saxe);
      } catch (XMLFormatException xfe) {
         String msg = "An XMLFormatException occurred while trying to persist an activity termination call for activity '%s'!";
         msg = String.format(msg, activity);
         throw new InternalServiceException(msg, xfe);
      }
   }

   /**
    * Submits a new retry task only if none is pending or running, so many successful signals in a
    * row start at most one pass at a time.
    */
   protected void checkPersistedCalls() {
      synchronized (unpersistorSync) {
         if (unpersistor == null) {
            unpersistor = new UnpersistCall();
            terminator.submit(unpersistor);
         }
      }
   }

   /**
    * Inner class so that it reads dir, registry, sessionFactory and the unpersistor field of the
    * enclosing instance directly.
    */
   protected class UnpersistCall implements Runnable {

      @Override
      public void run() {
         try {
            // Each .xml file in the directory is handled on its own; a failure on one file mostly
            // skips just that file, and the file stays for the next pass.
            for (File f : dir.listFiles(new FileSuffixFilter(".xml"))) {
               // A fresh token for this service is built for every file and later serves as the
               // caller session when the stored token is substituted.
               SessionToken callerSession = sessionFactory.getSessionToken(getURIs());
               Document doc = null;

               try {
                  Schema schema = ClientPersistenceXMLConstants.getClientPersistenceSchema();
                  doc = XMLHelperTools.getDocumentFromFile(f, schema, null);
               } catch (FileNotFoundException fnfe) {
                  String msg = "Cannot retrieve file '%s' containing a persisted termination. Retrying later.";
                  logger.log(Level.INFO, String.format(msg, f), fnfe);
                  continue;
               } catch (XMLFormatException xmlfe) {
                  String msg = "Cannot read the file '%s' containing a persisted termination. Ignoring file and retrying later.";
                  logger.log(Level.INFO, String.format(msg, f), xmlfe);
                  continue;
               } catch (IOException ioe) {
                  String msg = "Cannot read the file '%s' containing a persisted termination. Ignoring file and retrying later.";
                  logger.log(Level.INFO, String.format(msg, f), ioe);
                  continue;
               } catch (SAXException saxe) {
                  String msg = "Cannot parse the file '%s' containing a persisted termination. Ignoring file and retrying later.";
                  logger.log(Level.INFO, String.format(msg, f), saxe);
                  continue;
               }

               ProcessModelFactory factory;

               try {
                  factory = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
               } catch (ServiceNotKnownException snke) {
                  String msg = "Cannot retrieve the process model factory for unpersisting the activity termination call in file '%s'. Retrying later.";
                  logger.log(Level.INFO, String.format(msg, f), snke);
                  return;
               }

               ClientPersistenceXMLConstants.ClientPersistence persistence = ClientPersistenceXMLImport.getClientPersistenceFromDocument(doc, factory);
               EBPInstanceReference activity = persistence.getActivity();
               DataContainer dataContainer = persistence.getDataContainer();
               SessionToken session;

               try {
                  Map<String, String> attributes = new HashMap<String, String>();
                  long delay = 0;
                  long currentTime = System.currentTimeMillis();

                  // Delay is now minus the stored termination time, and 0 if the clock reads
                  // earlier. Example: stored 1000 and now 4500 give a TerminationSignalDelay of
                  // 3500 milliseconds.
                  if (currentTime > persistence.getTerminationTime()) {
                     delay = currentTime - persistence.getTerminationTime();
                  }

                  attributes.put("TerminationSignalDelay", Long.toString(delay));
                  // The session for the replay is derived from the security token stored with the
                  // call, so the manager sees the original signer plus the delay attribute.
                  session = sessionFactory.getSubstituteSessionToken(callerSession, persistence.getToken(), attributes);
               } catch (SecurityTokenIntegrityException stie) {
                  String msg = "Cannot retrieve a substitute session token for processing persisted termination of activity '%s'. Retrying later.";
                  logger.log(Level.INFO, String.format(msg, activity), stie);
                  continue;
               }

               // Passing true means an execution manager that is still unknown just yields null,
               // and the file is kept without any new log entry.
               ActivityTermination at = getActivityTermination(session, activity, true);

               if (at != null) {
                  try {
                     // Dispatches on the stored type code back to the matching remote method with
                     // the restored activity, data container and failure details.
                     switch (persistence.getType()) {
                        case FINISHED:
                           at.activityFinished(session, activity, dataContainer);
                           break;
                        case SUSPENDED:
                           at.activitySuspended(session, activity, dataContainer);
                           break;
                        case RESET:
                           at.activityReset(session, activity);
                           break;
                        case FAILED:
                           at.activityFailed(session, activity, dataContainer, persistence.getErrorMessage(), 
                                    persistence.getState(), persistence.getErrorCode());
                           break;
                        // An unknown type is only logged; execution then falls through to the
                        // delete below, so such a file is not replayed again.
                        default:
                           String msg = "The activity '%s' has the unknown activity termination type '%s'. Deleting persisted data.";
                           msg = String.format(msg, activity, persistence.getType());
                           logger.warning(msg);
                           break;
                     }
                  } catch (InvalidActivityStateException iase) {
                     String msg = "An InvalidActivityStateException occurred while trying to retry the persisted activity termination call for activity %s. "
                           + "Probably the activity has been reset or executed otherwise.";
                     msg = String.format(msg, activity);
                     logger.log(Level.INFO, msg, iase);
                  }
                  
                  // Files are deleted only after a manager was found and the call returned or
                  // threw InvalidActivityStateException; any other exception from the remote call
                  // leaves run, and the file stays in place.
                  boolean deleted = f.delete();
                  if (deleted == false) {
                     String msg = "The client persistence file '%s' for activity '%s' could not be deleted! "
                           + "The activity termination call may be processed again, probably failing with an InvalidActivityStateException.";
                     msg = String.format(msg, f, activity);
                     logger.severe(msg);
                  }
                     
               }
            }
         } finally {
            // Runs on every way out of run, including an early return or an exception, so the flag
            // never stays set and blocks later passes.
            synchronized (unpersistorSync) {
               unpersistor = null;
            }
         }
      }

   }

}
