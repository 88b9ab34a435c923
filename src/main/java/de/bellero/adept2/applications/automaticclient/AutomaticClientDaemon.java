/*
 * A Commons Daemon entry point that creates a BelleRoPlatform on start and terminates it on stop;
 * init and destroy do nothing.
 */
package de.bellero.adept2.applications.automaticclient;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.core.registry.BelleRoPlatform;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;

public class AutomaticClientDaemon implements Daemon
{
   private BelleRoPlatform platform;

   @Override
   public void init(DaemonContext context) throws Exception
   {

   }

   @Override
   public void start()
   {
      try
      {
         // The platform is created in start, not init, so nothing runs before the daemon runner
         // calls start.
         platform = new BelleRoPlatform();
         System.out.println("AutomaticClient started");
      } catch (RuntimeException re)
      {
         re.printStackTrace();
         throw re;
      } catch (AbortServiceException ase)
      {
         ase.printStackTrace();
         // This start declares no checked exceptions, so an AbortServiceException is printed and
         // rethrown inside a RuntimeException.
         throw new RuntimeException(ase);
      }
   }

   @Override
   public void stop()
   {
      try
      {
         System.out.println("shutting down...");
         // Runtime failures here, including when start never set platform, are printed and not
         // rethrown, so stop always returns.
         platform.terminate();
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
