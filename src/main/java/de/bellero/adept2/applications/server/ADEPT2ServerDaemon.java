/*
 * A Commons Daemon entry point for the server: start creates a BelleRoPlatform from system
 * properties, and stop terminates it.
 */
package de.bellero.adept2.applications.server;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.SystemPropertyProvider;
import de.bellero.adept2.core.registry.BelleRoPlatform;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;

/**
 * Windows and Unix daemon class
 */
public class ADEPT2ServerDaemon implements Daemon
{
   private BelleRoPlatform platform;

   @Override
   public void init(DaemonContext context)
   {   
   }   
   
   @Override
   public void start() throws AbortServiceException
   {  
      // An AbortServiceException from platform creation propagates to the daemon runner, leaving
      // platform null.
      platform = new BelleRoPlatform(new SystemPropertyProvider(true, true));
   }   
   
   @Override
   public void stop()
   {  
      System.out.println("shutting down...");
      // The null check covers a stop with no successful start.
      if (platform != null) platform.terminate();
      System.out.println("Have a nice day.");
   }
   
   @Override
   public void destroy()
   {
   }
}
