package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Collection;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Class for the data shared among {@link ItemExecutor}s (or other class implementing {@link Runnable}).
 * 
 * @deprecated Use {@link SharedItemRunnableData} instead.
 */
@Deprecated
public class SharedItemExecutorData
{
   protected final Logger logger;
   /**
    * The URIs and the state are replaced together as one volatile pair. Readers always see a
    * matching combination.
    */
   protected volatile Pair<URI[], Long> runtimeManager;

   protected final Registry registry;
   protected final WorklistHandler worklist;

   protected final Collection<ItemExecutor> pendingItems;
   protected final LimitedCollection<ClientWorklistItem> runningActivities;
   protected final ScheduledExecutorService executor;
   protected final long rescheduleTime;


   /**
    * Constructs new {@link SharedItemExecutorData}.
    * 
    * @param logger
    *           The {@link Logger} used for internal logging.
    * @param lastRtMgrState
    *           The state of the last access to the {@link RuntimeManager}.
    * @param runtimeManagerURIs
    *           The current run-time manager URIs to use (<code>null</code> if the run-time manager is not reachable).
    * @param registry
    *           The {@link Registry} to obtain {@link Service}s,
    * @param worklist
    *           The worklist to handle.
    * @param pendingItems
    *           The queue of pending {@link ItemExecutor}s.
    * @param runningActivities
    *           The queue of running {@link ClientWorklistItem}s.
    * @param executor
    *           The executor for rescheduling {@link ItemExecutor}s.
    * @param rescheduleTime
    *           Time in milliseconds to reschedule a {@link ItemExecutor} in case of new worklist items, not being subscribed yet.
    */
   public SharedItemExecutorData(Logger logger, long lastRtMgrState, URI[] runtimeManagerURIs, Registry registry,
                                 WorklistHandler worklist, Collection<ItemExecutor> pendingItems,
                                 LimitedCollection<ClientWorklistItem> runningActivities, ScheduledExecutorService executor,
                                 long rescheduleTime)
   {
      this.logger = logger;
      this.runtimeManager = Pair.pair(runtimeManagerURIs, lastRtMgrState);

      this.registry = registry;
      this.worklist = worklist;

      this.pendingItems = pendingItems;
      this.runningActivities = runningActivities;
      this.executor = executor;
      this.rescheduleTime = rescheduleTime;
   }


   /**
    * @return The current {@link Logger} to use.
    */
   public Logger getLogger()
   {
      return logger;
   }


   /**
    * Returns a pair for the run-time manager URIs and the state when the run-time manager was accessed for the last time. The first
    * value of the pair may be {@code null} if the run-time manager is not reachable.
    */
   public Pair<URI[], Long> getRuntimeManagerURIs()
   {
      // Returns the current pair itself. The URI array inside it is not copied on read.
      return runtimeManager;
   }


   /**
    * Sets the current state of the run-time manager URI pair.
    * 
    * @param lastRtMgrState
    *           The state of the last access to the {@link RuntimeManager}.
    * @param rtMgrUris
    *           The current run-time manager URIs to use (<code>null</code> if the run-time manager is not reachable).
    */
   public void setRuntimeManagerUris(long lastRtMgrState, URI[] rtMgrUris)
   {
      // Cloned so that later changes to the caller's array do not alter the stored URIs. A null
      // array stays null and means unreachable.
      if(rtMgrUris != null)
      {
         rtMgrUris = rtMgrUris.clone();
      }

      // A single volatile write publishes the new state and URIs together.
      runtimeManager = Pair.pair(rtMgrUris, lastRtMgrState);
   }


   /**
    * @return The {@link Registry} to obtain {@link Service}s,
    */
   public Registry getRegistry()
   {
      return registry;
   }


   /**
    * @return The worklist to handle.
    */
   public WorklistHandler getWorklist()
   {
      return worklist;
   }


   /**
    * @return The queue of pending {@link ItemExecutor}s.
    */
   public Collection<ItemExecutor> getPendingItems()
   {
      // Returns the shared collection itself, not a copy.
      return pendingItems;
   }


   /**
    * @return The queue of running {@link ClientWorklistItem}s.
    */
   public LimitedCollection<ClientWorklistItem> getRunningActivities()
   {
      return runningActivities;
   }


   /**
    * Reschedules the given {@link ItemExecutor} at the executor after the reschedule time in milliseconds.
    */
   public void reschedule(ItemExecutor itemExecutor)
   {
      // rescheduleTime is taken as milliseconds, e.g. 5000 delays the executor by five seconds.
      executor.schedule(itemExecutor, rescheduleTime, TimeUnit.MILLISECONDS);
   }
}
