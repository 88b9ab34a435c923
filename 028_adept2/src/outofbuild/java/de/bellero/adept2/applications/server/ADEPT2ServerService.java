package de.bellero.adept2.applications.server;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.SystemPropertyProvider;
import de.bellero.adept2.core.registry.BelleRoPlatform;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * This class runs the platform under the service wrapper, which calls start, stop and
 * controlEvent. Unlike the console, it takes no commands.
 */
public class ADEPT2ServerService implements WrapperListener
{
   private BelleRoPlatform platform;

   private ADEPT2ServerService()
   {
      super();
   }

   /**
    * Wrapper starter method.
    */
   public static void main(String[] args)
   {
      // WrapperManager.start hands control to the wrapper, which then calls start with the same
      // arguments.
      WrapperManager.start(new ADEPT2ServerService(), args);
   }

   /**
    * After the underlying BelleRoPlatform instance was created, this server
    * is ready to process commands.
    */
   @Override
   public Integer start(String[] args)
   {
      String cn = ConsoleTools.printProductInformation("Server", ADEPT2ServerService.class);
      
      // A null result means the Java check passed. Any other value is returned unchanged as the
      // exit code, and no platform is created.
      Integer ret = ConsoleTools.checkJava("Server");
      try
      {
        if(null == ret)
        {
          long start = System.nanoTime();

          platform = new BelleRoPlatform(new SystemPropertyProvider(true, true));
          ConsoleTools.retrieveAndPrintLicenceInformation(platform);
          
          ConsoleTools.printStartInformation(cn, "Server", start);
        }
      }
      catch (RuntimeException re)
      {
        // Distinct codes tell the failures apart: -2 for a runtime failure during startup, -4 for
        // an aborted service, and -3 in stop for a failed terminate.
        ret = -2;
        re.printStackTrace();
      }
      catch (AbortServiceException ase)
      {
        ret = -4;
        ase.printStackTrace();
      }
      return ret;
   }

   /**
    * Before the JVM exits, we use this hook to inform the BelleRoPlatform
    * instance about the impending death.
    */
   @Override
   public int stop(int exitCode)
   {
      int ret = exitCode;
      // The platform is null if start failed or never ran, so there is nothing to terminate.
      if (null != platform)
      {
         try
         {
           System.out.println("Shutting down...");
           platform.terminate();
           System.out.println("Have a nice day.");
         }
         catch (RuntimeException re)
         {
           ret = Integer.valueOf(-3);
           re.printStackTrace();
         }
      }
      return ret;
   }

   /**
    * Stops the service on the control events 200, 201 and 203 unless it is
    * controlled by the native wrapper.
    */
   @Override
   public void controlEvent(int event)
   {
      // Event 202 is not in this list, so it never stops the service.
      if (!WrapperManager.isControlledByNativeWrapper()
            && (event == 200
                  || event == 201 || event == 203))
      {
         WrapperManager.stop(0);
      }
   }
}
