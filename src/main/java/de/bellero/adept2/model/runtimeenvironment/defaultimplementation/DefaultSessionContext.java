package de.bellero.adept2.model.runtimeenvironment.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.model.common.defaultimplementation.DefaultUserAttributeContainer;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.InvalidExecutorThreadException;
import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;

import java.lang.ref.WeakReference;

/**
 * This class is an implementation of the interface SessionContext. It represents a session and provides user
 * attributes.
 * 
 * The following objects are part of the SessionContext:
 * <ul>
 * <li>The DataContext supports access to data values.</li>
 * <li>The GUIContext, the RuntimeEnvironment and the ProgressMonitor.</li>
 * <li>The current and the replied {@link Enquiry enquiry}.</li>
 * </ul>
 * 
 * Apart from the enquiries, access is only allowed from the component thread.
 */
public class DefaultSessionContext extends DefaultUserAttributeContainer implements SessionContext {

   private final ClientSessionFactory sessionFactory;

   private final String sessionID;

   private final EBPInstanceReference ebpInstanceReference;

   private final DataContext dataContext;

   private final GUIContext guiContext;

   private final RuntimeEnvironment runtimeEnvironment;

   private final ProgressMonitor progressMonitor;

   private final ProcessConstants.ExecutionMode executionMode;

   private final Enquiry currentEnquiry;

   private final Enquiry repliedEnquiry;

   /**
    * Held weakly; after the component thread has been collected, every thread-checked getter
    * throws InvalidExecutorThreadException.
    */
   private final WeakReference<Thread> componentThread;


   /**
    * Creates a new DefaultSessionContext object with the given values.
    */
   public DefaultSessionContext(ClientSessionFactory sessionFactory, String sessionID, EBPInstanceReference ebpInstanceReference, DataContext dataContext, GUIContext guiContext,
         RuntimeEnvironment runtimeEnvironment, ProgressMonitor progressMonitor, ProcessConstants.ExecutionMode executionMode, Enquiry currentEnquiry, Enquiry repliedEnquiry, Thread componentThread) {
      this.sessionFactory = sessionFactory;
      this.sessionID = sessionID;
      this.ebpInstanceReference = ebpInstanceReference;
      this.dataContext = dataContext;
      this.guiContext = guiContext;
      this.runtimeEnvironment = runtimeEnvironment;
      this.progressMonitor = progressMonitor;
      this.executionMode = executionMode;
      this.currentEnquiry = currentEnquiry;
      this.repliedEnquiry = repliedEnquiry;
      this.componentThread = new WeakReference<>(componentThread);
   }

   /**
    * Same thread rule as DefaultDataContext, but nothing is logged before throwing.
    */
   private void checkValidExecutorThread() throws InvalidExecutorThreadException {
      if (!Thread.currentThread().equals(this.componentThread.get())) {
         throw new InvalidExecutorThreadException();
      }
   }


   /**
    * Returns the {@link ClientSessionFactory session factory} for this client session.
    * 
    * @return the session factory instance
    */
   @Override
   public ClientSessionFactory getClientSessionFactory() {
      checkValidExecutorThread();
      return this.sessionFactory;
   }

   /**
    * Returns the session ID.
    * 
    * @return the session ID
    */
   @Override
   public String getSessionID() {
      checkValidExecutorThread();
      return this.sessionID;
   }

   /**
    * Returns the reference of the process instance this session belongs to.
    * 
    * @return the process instance reference
    */
   @Override
   public EBPInstanceReference getEBPInstanceReference() {
      checkValidExecutorThread();
      return this.ebpInstanceReference;
   }

   /**
    * Returns the data context. This object provides access to the data values of the session.
    *
    * @return the data context
    */
   @Override
   public DataContext getDataContext() {
      checkValidExecutorThread();
      return this.dataContext;
   }

   /**
    * Returns the GUI context.
    * 
    * @return the GUI context
    */
   @Override
   public GUIContext getGUIContext() {
      checkValidExecutorThread();
      return this.guiContext;
   }

   /**
    * Returns the technical runtime environment.
    * 
    * @return the runtime environment
    */
   @Override
   public RuntimeEnvironment getRuntimeEnvironment() {
      checkValidExecutorThread();
      return this.runtimeEnvironment;
   }

   /**
    * Returns the progress monitor.
    * 
    * @return the progress monitor
    */
   @Override
   public ProgressMonitor getProgressMonitor() {
      checkValidExecutorThread();
      return this.progressMonitor;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isTestMode() {
      // The thread is checked before the mode is read, so a wrong thread fails even when the mode
      // would be valid.
      checkValidExecutorThread();
      boolean ret;
      // executionMode must not be null here: switching on a null enum throws NullPointerException.
      // Only the two test modes count as test mode; any other constant falls to false.
      switch (this.executionMode) {
         case SUBSTITUTED_TEST:
         case COMPONENT_TEST:
            ret = true;
            break;
         case PRODUCTION:
         case VIEW_ONLY:
         default:
            ret = false;
            break;
      }
      return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isViewOnly() {
      checkValidExecutorThread();
      boolean ret;
      // Only VIEW_ONLY yields true; a null executionMode also throws NullPointerException here.
      switch (this.executionMode) {
         case VIEW_ONLY:
            ret = true;
            break;
         case PRODUCTION:
         case SUBSTITUTED_TEST:
         case COMPONENT_TEST:
         default:
            ret = false;
            break;
      }
      return ret;
   }


   /**
    * The enquiry getters skip the thread check, as the class comment allows, so any thread may
    * read them.
    */
   @Override
   public Enquiry getCurrentEnquiry() {
      return this.currentEnquiry;
   }

   @Override
   public Enquiry getRepliedEnquiry() {
      return this.repliedEnquiry;
   }
}
