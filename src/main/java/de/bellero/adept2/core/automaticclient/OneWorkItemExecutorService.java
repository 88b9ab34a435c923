package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.executor.ObjectOneWorkRunnable;
import de.bellero.adept2.util.threading.executor.ScheduledObjectOneWorkExecutor;

import java.util.Comparator;
import java.util.logging.Level;

/**
 * Multi-threaded {@link ExecutorService} to execute {@link WorklistItem}s (managing a priority queue internally) by sticking to the
 * one work item one thread principle by using {@link ObjectOneWorkRunnable}s.
 */
public class OneWorkItemExecutorService extends ScheduledObjectOneWorkExecutor<WorklistItem>
{
   /**
    * Kept separately from the thread factory name so that execute() and terminated() can name the
    * pool in their log messages.
    */
   protected final String myName;

   
   
   /**
    * Class for comparing two {@link Runnable} objects representing two {@link WorklistItem} objects. If one or both of the objects
    * is not a {@link OneWorkItemRunnable}, it has a higher priority than the other one.
    */
   protected static class OneWorkItemRunnableComparator implements Comparator<Runnable>
   {
      /**
       * Decides the order only when both runnables being compared are OneWorkItemRunnables.
       */
      private final Comparator<WorklistItem> worklistItemComparator;


      
      /**
       * Creates a {@link OneWorkItemRunnableComparator}. The given {@link Comparator} must be able to compare two
       * {@link WorklistItem} objects.
       */
      protected OneWorkItemRunnableComparator(Comparator<WorklistItem> worklistItemComparator)
      {
         this.worklistItemComparator = worklistItemComparator;
      }


      /**
       * Any runnable that is not a OneWorkItemRunnable sorts ahead of work item runnables. Two
       * work item runnables are ordered by the comparator of their worklist items.
       */
      @Override
      public int compare(Runnable executor1, Runnable executor2)
      {
         int ret;

         // A negative result orders executor1 first. This test comes before the one on executor2.
         if(!(executor1 instanceof OneWorkItemRunnable))
         {
            ret = -1;
         }
         else if(!(executor2 instanceof OneWorkItemRunnable))
         {
            ret = 1;
         }
         else
         {
            WorklistItem item1 = ((OneWorkItemRunnable) executor1).getRegisteredObject();
            WorklistItem item2 = ((OneWorkItemRunnable) executor2).getRegisteredObject();
            // The result of the worklist item comparator is returned unchanged, so its sign
            // convention decides which item runs first.
            ret = worklistItemComparator.compare(item1, item2);
         }

         return ret;
      }
   }

   
   
   /**
    * Creates a new service for executing {@link WorklistItem}s.
    * 
    * @param maxPoolSize
    *           The maximum size of the threadpool. To support that each {@link WorklistItem} has an own URI (and the ability to run
    *           individually from other {@link WorklistItem}s), this number corresponds to the maximum number of {@link WorklistItem}s
    *           that can run at the same time. If additional {@link WorklistItem}s are added, the internal threadpool will queue them
    *           until the time have come for them to execute (i.e., having another thread available for executing).
    * @param scheduledPoolSize
    *           The size for the internal threadpool managing the priority queue for executing the {@link WorklistItem}s. This is used
    *           for scheduled execution of {@link WorklistItem}s only, such that no scheduling thread will be blocked and no active
    *           event loop required.
    * @param threadPriority
    *           The priority of the threads.
    * @param stackSize
    *           The stack size of the threads, in bytes.
    * @param worklistItemComparator
    *           A comparator to compare two {@link WorklistItem} objects.
    * @param executorName
    *           Name for the OneWorkItemExecutorService. Used for naming the update threads and logging.
    * @param logService
    *           A log service.
    * @param minLogLevelPoolStatistics
    *           The minimum log level to log pool statistics.
    */
   public OneWorkItemExecutorService(int maxPoolSize, int scheduledPoolSize, int threadPriority, long stackSize,
                                     Comparator<WorklistItem> worklistItemComparator, String executorName, LogService logService,
                                     Level minLogLevelPoolStatistics)
   {
      // Core pool size 0 without core-thread timeout, so no core threads are kept and every worker
      // counts against maxPoolSize. executorName goes through ArgChecks.notBlank before the thread
      // factory is built. A null logService fails here with a NullPointerException.
      super(  false, // allowCoreThreadTimeOut
            0, //corePoolSize
            maxPoolSize,
            scheduledPoolSize,
            new OneWorkItemRunnableComparator(worklistItemComparator),
            new Adept2ThreadFactory(ArgChecks.notBlank(executorName, "executorName"),
                                    stackSize,
                                    threadPriority,
                                    logService.getClassSpecificJulLogger(OneWorkItemExecutorService.class)),
            minLogLevelPoolStatistics);

      // Assigned only after super() returns. Anything the super constructor calls on this object
      // still sees null.
      myName = executorName;
   }

   
   
   /**
    * Creates a new service for executing {@link WorklistItem}s.
    * 
    * @param corePoolSize
    *           Specifies the core pool size for the ThreadPoolExecutor.
    * @param maxPoolSize
    *           The maximum size of the threadpool. To support that each {@link WorklistItem} has an own URI (and the ability to run
    *           individually from other {@link WorklistItem}s), this number corresponds to the maximum number of {@link WorklistItem}s
    *           that can run at the same time. If additional {@link WorklistItem}s are added, the internal threadpool will queue them
    *           until the time have come for them to execute (i.e., having another thread available for executing).
    * @param prestart
    *           Whether to prestart the core pool of threads.
    * @param scheduledPoolSize
    *           The size for the internal threadpool managing the priority queue for executing the {@link WorklistItem}s. This is used
    *           for scheduled execution of {@link WorklistItem}s only, such that no scheduling thread will be blocked and no active
    *           event loop required.
    * @param threadPriority
    *           The priority of the threads.
    * @param stackSize
    *           The stack size of the threads, in bytes.
    * @param worklistItemComparator
    *           A comparator to compare two {@link WorklistItem} objects.
    * @param executorName
    *           Name for the OneWorkItemExecutorService. Used for naming the update threads and logging.
    * @param logService
    *           A log service.
    * @param minLogLevelPoolStatistics
    *           The minimum log level to log pool statistics.
    */
   @Deprecated(since = "14.4.0", forRemoval = true)
   public OneWorkItemExecutorService(int corePoolSize, int maxPoolSize, boolean prestart, int scheduledPoolSize, int threadPriority,
                                     long stackSize, Comparator<WorklistItem> worklistItemComparator, String executorName,
                                     LogService logService, Level minLogLevelPoolStatistics)
   {
      // Deprecated variant in which the caller chooses corePoolSize and prestart. Core-thread
      // timeout stays disabled, so core threads remain alive once started.
      super(  false, //allowCoreThreadTimeOut,
            corePoolSize,
            maxPoolSize,
            prestart,
            scheduledPoolSize,
            new OneWorkItemRunnableComparator(worklistItemComparator),
            new Adept2ThreadFactory(ArgChecks.notBlank(executorName, "executorName"),
                                    stackSize,
                                    threadPriority,
                                    logService.getClassSpecificJulLogger(OneWorkItemExecutorService.class)),
            minLogLevelPoolStatistics);

      myName = executorName;
   }

   
   
   /**
    * Creates a new service for executing {@link WorklistItem}s.
    * 
    * @param maxPoolSize
    *           The maximum size of the threadpool. To support that each {@link WorklistItem} has an own URI (and the ability to run
    *           individually from other {@link WorklistItem}s), this number corresponds to the maximum number of {@link WorklistItem}s
    *           that can run at the same time. If additional {@link WorklistItem}s are added, the internal threadpool will queue them
    *           until the time have come for them to execute (i.e., having another thread available for executing).
    * @param scheduledPoolSize
    *           The size for the internal threadpool managing the priority queue for executing the {@link WorklistItem}s. This is used
    *           for scheduled execution of {@link WorklistItem}s only, such that no scheduling thread will be blocked and no active
    *           event loop required.
    * @param threadPriority
    *           The priority of the threads.
    * @param stackSize
    *           The stack size of the threads, in bytes.
    * @param worklistItemComparator
    *           A comparator to compare two {@link WorklistItem} objects.
    * @param executorName
    *           Name for the {@link OneWorkItemExecutorService}. Used for naming the update threads and logging.
    * @param logService
    *           A log service.
    * @param queueLimitPoolStatistics
    *           The log entry limit for pool statistics, i.e., the maximum number of tasks as of size of the queue to log.
    * @param minLogLevelPoolStatistics
    *           The minimum log level to log pool statistics.
    */
   public OneWorkItemExecutorService(int maxPoolSize, int scheduledPoolSize, int threadPriority, long stackSize,
                                     Comparator<WorklistItem> worklistItemComparator, String executorName, LogService logService,
                                     int queueLimitPoolStatistics, Level minLogLevelPoolStatistics)
   {
      // Same as the first constructor, and also passes the queue limit for logging pool
      // statistics.
      super(  false, // allowCoreThreadTimeOut
            0, //corePoolSize
            maxPoolSize,
            scheduledPoolSize,
            new OneWorkItemRunnableComparator(worklistItemComparator),
            new Adept2ThreadFactory(ArgChecks.notBlank(executorName, "executorName"),
                                    stackSize,
                                    threadPriority,
                                    logService.getClassSpecificJulLogger(OneWorkItemExecutorService.class)),
            queueLimitPoolStatistics,
            minLogLevelPoolStatistics);

      myName = executorName;
   }

   
   
   /**
    * Creates a new service for executing {@link WorklistItem}s.
    * 
    * @param corePoolSize
    *           Specifies the core pool size for the ThreadPoolExecutor.
    * @param maxPoolSize
    *           The maximum size of the threadpool. To support that each {@link WorklistItem} has an own URI (and the ability to run
    *           individually from other {@link WorklistItem}s), this number corresponds to the maximum number of {@link WorklistItem}s
    *           that can run at the same time. If additional {@link WorklistItem}s are added, the internal threadpool will queue them
    *           until the time have come for them to execute (i.e., having another thread available for executing).
    * @param prestart
    *           Whether to prestart the core pool of threads.
    * @param scheduledPoolSize
    *           The size for the internal threadpool managing the priority queue for executing the {@link WorklistItem}s. This is used
    *           for scheduled execution of {@link WorklistItem}s only, such that no scheduling thread will be blocked and no active
    *           event loop required.
    * @param threadPriority
    *           The priority of the threads.
    * @param stackSize
    *           The stack size of the threads, in bytes.
    * @param worklistItemComparator
    *           A comparator to compare two {@link WorklistItem} objects.
    * @param executorName
    *           Name for the {@link OneWorkItemExecutorService}. Used for naming the update threads and logging.
    * @param logService
    *           A log service.
    * @param queueLimitPoolStatistics
    *           The log entry limit for pool statistics, i.e., the maximum number of tasks as of size of the queue to log.
    * @param minLogLevelPoolStatistics
    *           The minimum log level to log pool statistics.
    */
   @Deprecated(since = "14.4.0", forRemoval = true)
   public OneWorkItemExecutorService(int corePoolSize, int maxPoolSize, boolean prestart, int scheduledPoolSize, int threadPriority,
                                     long stackSize, Comparator<WorklistItem> worklistItemComparator, String executorName,
                                     LogService logService, int queueLimitPoolStatistics, Level minLogLevelPoolStatistics)
   {
      // Deprecated variant with caller-chosen core size, prestart and queue limit for statistics.
      super(  false, // allowCoreThreadTimeOut
            corePoolSize,
            maxPoolSize,
            prestart,
            scheduledPoolSize,
            new OneWorkItemRunnableComparator(worklistItemComparator),
            new Adept2ThreadFactory(ArgChecks.notBlank(executorName, "executorName"),
                                    stackSize,
                                    threadPriority,
                                    logService.getClassSpecificJulLogger(OneWorkItemExecutorService.class)),
            queueLimitPoolStatistics,
            minLogLevelPoolStatistics);

      myName = executorName;
   }
   
   
   
   /**
    * Calls super first, then logs at FINER. The description is only built when FINER is enabled,
    * to avoid formatting costs otherwise.
    */
   @Override
   protected void beforeExecute(Thread t, Runnable r)
   {     
      super.beforeExecute(t, r);
      
      String runnable = "";
      
      if(logger.isLoggable(Level.FINER))
      {
         // Work item runnables are identified by their worklist item ID rather than by toString().
         if(r instanceof OneWorkItemRunnable)
         {
            WorklistItem item = ((OneWorkItemRunnable) r).getRegisteredObject();
            runnable = "OneWorkItemRunnable for worklist item with ID '%s'.";
            runnable = String.format(runnable, item.getID());
         }
         else
         {
            // Other runnables, such as non-item tasks, fall back to their own toString().
            runnable = r.toString();
         }
         
         String msg = String.format("'%s' is about to execute runnable: %s", t.getName(), runnable);         
         logger.finer(msg);
      }
   }
   
   
   
   /**
    * Here t is the Throwable, not the thread. The worker name therefore comes from
    * Thread.currentThread(), as afterExecute runs on the worker thread.
    */
   @Override
   protected void afterExecute(Runnable r, Throwable t)
   {
      super.afterExecute(r, t);
      
      String runnable = "";
      
      if(logger.isLoggable(Level.FINER))
      {
         if(r instanceof OneWorkItemRunnable)
         {
            WorklistItem item = ((OneWorkItemRunnable) r).getRegisteredObject();
            runnable = "OneWorkItemRunnable for worklist item with ID '%s'.";
            runnable = String.format(runnable, item.getID());
         }
         else
         {
            runnable = r.toString();
         }      
         
         // A null t means the runnable completed normally. Otherwise the throwable is attached to
         // the FINER record.
         if(t == null)
         {
            String msg = "'%s' has successfully executed runnable: %s";
            msg = String.format(msg, Thread.currentThread().getName(), runnable);         
            logger.finer(msg);
         }
         else
         {
            String msg = "'%s' has unsuccessfully (with an exception) executed runnable: %s";
            msg = String.format(msg, Thread.currentThread().getName(), runnable);         
            logger.log(Level.FINER, msg, t);
         }
      }
   }
   
   
   
   /**
    * Logs the offer, delegates, then logs the acceptance and statistics. If super.execute throws,
    * the exception propagates and neither of the later log entries is written.
    */
   @Override
   public void execute(Runnable runnable)
   {
      String runnableStr = "";
      
      // runnableStr stays empty while FINER is disabled. Because FINEST is finer than FINER, the
      // FINEST branch below always sees a filled-in description.
      if(logger.isLoggable(Level.FINER))
      {
         if(runnable instanceof OneWorkItemRunnable)
         {
            WorklistItem item = ((OneWorkItemRunnable) runnable).getRegisteredObject();
            runnableStr = "OneWorkItemRunnable for worklist item with ID '%s'.";
            runnableStr = String.format(runnableStr, item.getID());
         }
         else
         {
            runnableStr = runnable.toString();
         }
         
         logger.finer(String.format("Threadpool '%s' was offered the runnable: %s", myName, runnableStr));
      }
      
      super.execute(runnable);
      
      if(logger.isLoggable(Level.FINER))
      {
         logger.finer(String.format("Threadpool '%s' has successfully accepted: %s", myName, runnableStr));
      }
      
      if(logger.isLoggable(Level.FINEST))
      {
         // %,d uses the default locale's grouping, e.g. a task count of 1234567 prints as
         // "1,234,567".
         String msg = "Pool statistics after accepting runnable: %s\n"
                      + "CorePoolSize: %,d, (Current)PoolSize: %,d, MaxPoolSize: %,d, ActiveThreads: %,d, TotalTasks: %,d";
         msg = String.format(msg, runnableStr,
                             Integer.valueOf(getCorePoolSize()),
                             Integer.valueOf(getPoolSize()),
                             Integer.valueOf(getMaximumPoolSize()),
                             Integer.valueOf(getActiveCount()),
                             Long.valueOf(getTaskCount()));
                    
         logger.finest(msg);
      }
   }
   
   
   
   @Override
   protected void terminated()
   {
      super.terminated();
      String msg = "Threadpool '%s' has successfully signalled its shutdown. Some threads may still be executing yet.";
      // Logged without an isLoggable guard, so the message is formatted even when FINER is
      // disabled.
      logger.finer(String.format(msg, myName));
   }
   
   
   
   /**
    * Each worklist item gets its own runnable, sharing this executor's abortCount, flushPending
    * and logger.
    */
   @Override
   protected ObjectOneWorkRunnable<WorklistItem, ScheduledObjectOneWorkExecutor.ScheduledRuntimeData> createObjectOneWorkRunnable(WorklistItem object)
   {
      return new OneWorkItemRunnable(object, this, abortCount, flushPending, logger);
   }
}
