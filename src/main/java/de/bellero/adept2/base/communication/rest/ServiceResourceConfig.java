/*
 * Holds the settings handed to service resources: whether stack traces are suppressed, the default
 * iterator count and the log service. Its constructor creates its own SseHandler from the
 * reconnect delay and that log service. All fields are final and exposed only through getters.
 */
package de.bellero.adept2.base.communication.rest;

import de.bellero.adept2.base.service.LogService;

public class ServiceResourceConfig
{
   private final SseHandler sseHandler;
   protected final boolean suppressStack;
   protected final int iteratorDefaultCount;
   protected final LogService logService;
   
   public ServiceResourceConfig(boolean suppressStack, final int iteratorDefaultCount, final long sseReconnectDelay,
      LogService logService)
   {
      // Each config gets a new handler here, so resources that share this config also share one
      // SseHandler.
      this.sseHandler = new SseHandler(sseReconnectDelay, logService);
      this.suppressStack = suppressStack;
      this.iteratorDefaultCount = iteratorDefaultCount;
      this.logService = logService;
   }

   public boolean getSuppressStack()
   {
      return suppressStack;
   }

   public int getIteratorDefaultCount()
   {
      return iteratorDefaultCount;
   }

   public LogService getLogService()
   {
      return logService;
   }
   
   public SseHandler getSseHandler()
   {
      return sseHandler;
   }
}
