package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread that checks availability of the run-time manager and refreshes the time till which the user is logged on at the run-time
 * manager.
 */
public class RuntimeMgrLogonHandler extends Thread
{
   private static final String VM_ERROR_OUTPUT = "VirtualMachineError in RuntimeMgrLogonHandler-Thread.";

   // Required to perform a logon to the runtime manager
   protected final Logger logger;
   protected final ClientSessionFactory csf;
   protected final URI[] uris;

   protected final RuntimeManager rtMgr;
   protected final long rtMgrAvailPollRate;

   /**
    * Volatile so the loop condition sees terminate() without holding the lock. shutdownSync only
    * guards the wait/notify handshake.
    */
   protected volatile boolean shutdown;
   protected final Object shutdownSync;

   @Deprecated
   protected final Collection<SharedItemExecutorData> sharedData;

   protected final SharedItemRunnableData sharedRunnableData;


   /**
    * Creates a new thread that checks availability of the run-time manager and refreshes the time till which the user is logged on
    * at the run-time manager.
    * 
    * @param csf
    *           For logging on to the run-time manager.
    * @param rtMgr
    *           The runtime manager locally deployed.
    * @param rtMgrAvailPollRate
    *           The poll rate in milliseconds to check for availability of the run-time manager.
    * @param uris
    *           The URIs to connect to the locally deployed run-time manager.
    * @param logService
    *           A log service.
    * @param sharedData
    *           The data shared among all {@link ItemExecutor}s to be updated if the run-time manager status changes.
    */
   protected RuntimeMgrLogonHandler(ClientSessionFactory csf, RuntimeManager rtMgr, long rtMgrAvailPollRate, URI[] uris,
                                    LogService logService, SharedItemExecutorData... sharedData)
   {
      // Varargs constructor. Calling it with no sharedData passes an empty array, not null, so the
      // thread does not start out shut down.
      this(csf, rtMgr, rtMgrAvailPollRate, uris, logService, null, sharedData);
   }


   /**
    * Creates a new thread that checks availability of the run-time manager and refreshes the time till which the user is logged on
    * at the run-time manager.
    * 
    * @param csf
    *           For logging on to the run-time manager.
    * @param rtMgr
    *           The runtime manager locally deployed.
    * @param rtMgrAvailPollRate
    *           The poll rate in milliseconds to check for availability of the run-time manager.
    * @param uris
    *           The URIs to connect to the locally deployed run-time manager.
    * @param logService
    *           A log service.
    * @param sharedRunnableData
    *           The data shared among all {@link ObjectOneWorkRunnable}s to be updated if the run-time manager status changes.
    */
   protected RuntimeMgrLogonHandler(ClientSessionFactory csf, RuntimeManager rtMgr, long rtMgrAvailPollRate, URI[] uris,
                                    SharedItemRunnableData sharedRunnableData, LogService logService)
   {
      // No varargs are passed, so sharedData becomes an empty array and only sharedRunnableData is
      // updated.
      this(csf, rtMgr, rtMgrAvailPollRate, uris, logService, sharedRunnableData);
   }


   private RuntimeMgrLogonHandler(ClientSessionFactory csf, RuntimeManager rtMgr, long rtMgrAvailPollRate, URI[] uris,
                                  LogService logService, SharedItemRunnableData sharedRunnableData, SharedItemExecutorData... sharedData)
   {
      super("RuntimeMgrLogonHandler");

      this.logger = logService.getClassSpecificJulLogger(getClass());

      this.csf = csf;
      this.uris = uris;

      this.rtMgr = rtMgr;
      this.rtMgrAvailPollRate = rtMgrAvailPollRate;

      // Only when both are null is there nothing to update; run() then exits at once.
      if(sharedRunnableData == null && sharedData == null)
      {
         shutdown = true;
      }
      else
      {
         shutdown = false;
      }

      if(sharedData != null)
      {
         // Arrays.asList wraps the caller's array without copying it.
         this.sharedData = Arrays.asList(sharedData);
      }
      else
      {
         this.sharedData = Collections.emptyList();
      }

      this.sharedRunnableData = sharedRunnableData;

      this.shutdownSync = new Object();
   }


   /**
    * Terminates this {@link RuntimeMgrLogonHandler}. {@link #interrupt()} can be applied as well.
    */
   public void terminate()
   {
      synchronized(shutdownSync)
      {
         shutdown = true;
         shutdownSync.notifyAll();
      }
   }

   
   
   @Override
   public void run()
   {
      // interrupted() clears the interrupt flag as it tests it. An interrupt therefore ends the
      // loop only once.
      while(!interrupted() && !shutdown)
      {
         try
         {
            long rtMgrState;

            try
            {
               rtMgrState = rtMgr.ping();
            }
            catch(ServiceConnectionException e)
            {
               // Long.MIN_VALUE marks the runtime manager as unreachable. It is not positive, so
               // the URIs are set to null below.
               rtMgrState = Long.MIN_VALUE;
            }

            for(SharedItemExecutorData data: sharedData)
            {
               Pair<URI[], Long> pair = data.getRuntimeManagerURIs();

               // Only a change of state triggers work. An unchanged state skips both the logon and
               // the URI update.
               if(rtMgrState != pair.getSecond().longValue())
               {
                  URI[] rtMgrUris;

                  // A positive ping result counts as reachable. Zero or negative is handled like
                  // unreachable.
                  if(0 < rtMgrState)
                  {
                     // The logon is repeated for each data object whose stored state differs.
                     rtMgr.logon(csf.getSessionToken(uris), csf);
                     rtMgrUris = rtMgr.getLocalUris();
                  }
                  else
                  {
                     rtMgrUris = null;
                  }

                  data.setRuntimeManagerUris(rtMgrState, rtMgrUris);
               }
            }

            if(sharedRunnableData != null)
            {
               Pair<URI[], Long> pair = sharedRunnableData.getRuntimeManagerURIs();

               if(rtMgrState != pair.getSecond().longValue())
               {
                  URI[] rtMgrUris;

                  if(0 < rtMgrState)
                  {
                     rtMgr.logon(csf.getSessionToken(uris), csf);
                     rtMgrUris = rtMgr.getLocalUris();
                  }
                  else
                  {
                     rtMgrUris = null;
                  }

                  sharedRunnableData.setRuntimeManagerUris(rtMgrState, rtMgrUris);
               }
            }

            try
            {
               synchronized(shutdownSync)
               {
                  // Checked under the same lock as terminate(), so a terminate() arriving after
                  // the loop test is not lost before wait().
                  if(!shutdown)
                  {
                     // wait(0) waits until notified with no timeout. A negative poll rate throws
                     // IllegalArgumentException, which is caught and logged below, and the loop
                     // continues.
                     shutdownSync.wait(rtMgrAvailPollRate);
                  }
               }
            }
            catch(InterruptedException e)
            {
               // Restores the interrupt flag so the loop condition ends the loop.
               currentThread().interrupt();
            }
         }
         catch(RuntimeException re)
         {
            // Runtime failures such as a failed logon are logged and polling continues. The wait
            // is skipped for that pass.
            String msg = "An unexpected exception occured while checking the runtime manager for availability/logon. Continuing"
                         + " with checking.";
            logger.log(Level.INFO, msg, re);
         }
         catch(VirtualMachineError vme)
         {
            // VirtualMachineErrors are logged and not rethrown, so the loop keeps running.
            LoggerTools.logVirtualMachineErrorSafely(vme, VM_ERROR_OUTPUT);
         }
      }
   }
}
