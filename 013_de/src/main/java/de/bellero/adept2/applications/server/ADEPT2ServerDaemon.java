package de.bellero.adept2.applications.server;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.core.registry.ServerBootstrap;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;

/**
 * Windows and Unix daemon class
 */
public class ADEPT2ServerDaemon implements Daemon
{
   @Override
   public void init(DaemonContext context)
   {   
   }   
   
   @Override
   public void start() throws AbortServiceException
   {  
      ServerBootstrap.load(); 
   }   
   
   @Override
   public void stop()
   {  
      System.out.println("shutting down...");
      ServerBootstrap.terminate();
      System.out.println("Have a nice day.");
   }
   
   @Override
   public void destroy()
   {
   }
}
