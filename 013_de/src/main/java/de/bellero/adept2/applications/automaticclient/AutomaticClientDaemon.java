package de.bellero.adept2.applications.automaticclient;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.core.registry.ServerBootstrap;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;

public class AutomaticClientDaemon implements Daemon
{

   @Override
   public void init(DaemonContext context) throws Exception
   {

   }

   @Override
   public void start()
   {
      try
      {
         ServerBootstrap.load();
         System.out.println("AutomaticClient started");
      } catch (RuntimeException re)
      {
         re.printStackTrace();
      } catch (AbortServiceException ase)
      {
         ase.printStackTrace();
      }
   }

   @Override
   public void stop()
   {
      try
      {
         System.out.println("shutting down...");
         ServerBootstrap.terminate();
         System.out.println("Have a nice day.");
      } catch (RuntimeException re)
      {
         re.printStackTrace();
      }
   }

   @Override
   public void destroy()
   {

   }

}
