/*
 * Runs an interactive server console, one pass of an outer loop per platform run. Each pass builds
 * a BelleRoPlatform from system properties alone, or from those plus a configuration assembled out
 * of command-line keyword/value pairs. It then authenticates a service agent if none is set and
 * prints licence details. A read loop takes one command per console line to shut down, reboot,
 * list templates with their instances, instantiate a template or archive one, fetching a fresh
 * session token for every command. Failures inside a command are printed and the loop goes on,
 * while authentication, data source or password failures end the pass. The platform is terminated
 * after every pass, and only the reboot command makes the outer loop start again with a new
 * platform.
 */
package de.bellero.adept2.applications.server;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationConstants;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.configuration.SystemPropertyProvider;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;

@SuppressWarnings("restriction")
public class ADEPT2ServerConsole
{
  public static void main(String[] args) throws ConfigurationException
  {
    // Set to false at the start of each pass and turned true only by the reboot or restart
    // command; the do-while condition reads it after the finally block has terminated the
    // platform.
    boolean reboot;
    // Declared outside the loop, so once set it stays on for later passes; the arguments are
    // parsed again on every pass, so it would be set again anyway.
    boolean echoInputStream = false;
    // Created once before the loop so that input already buffered from System.in is not dropped
    // when a reboot starts a new pass.
    final BufferedReader consoleReader = new BufferedReader(new InputStreamReader(
        System.in, Charset.defaultCharset()));
    
    // Every pass prints product information and runs the Java check again before a new platform is
    // built.
    do
    {
      // inits
      reboot = false;
      String cn = ConsoleTools.printProductInformation("Server", ADEPT2ServerConsole.class);
      
      // sanity check (exits if something is wrong)
      ConsoleTools.checkJavaAndExit("Server");
      
      // Start moment of this pass, handed to printStartInformation once the platform and licence
      // output are done.
      long start = System.nanoTime();
      try
      {
        BelleRoPlatform platform;
        
        // Used by both branches below; the configuration built from the arguments is passed
        // alongside it, not instead of it.
        ConfigurationPropertyProvider provider = new SystemPropertyProvider(true, true);
        if (args.length > 0)
        {
          System.out
          .print("The following configuration arguments will be used: ");
          System.out.println(Arrays.toString(args));
      
          // Holds only values given on the command line: the protocol under its
          // ConfigurationManager key, and host and port under keys prefixed with the protocol
          // scheme.
          Configuration conf = ConfigurationTools.newMapConfiguration(null);
          String protocolString = "minac"; // default protocol
          String host = "127.0.0.1"; // default host
          String port = "47999"; // default port
      
          for (int i = 0; i < args.length; i++)
          {

            if (args[i].equals("arflow.conf.MainCommunicationService"))
            {
              String key = "ConfigurationManager" + "."
                  + "confVar" + "."
                  + "MainCommunicationService";
              // Reads the token after the keyword, so this keyword needs a following argument.
              protocolString = args[i + 1];
              conf.addProperty(key, protocolString);
            }
            else if (args[i].equals("arflow.conf.Host"))
            {
              host = args[i + 1];
            }
            else if (args[i].equals("arflow.conf.Port"))
            {
              port = args[i + 1];
            }
            else if (args[i].equals("arflow.console.echoInputStream"))
            {
              echoInputStream = true;
            }
          }
      
          // The protocol name, given or defaulted, picks the scheme that prefixes the Host and
          // Port keys, so host and port are stored for that protocol only.
          ConfigurationConstants.CommunicationProtocol protocol = ConfigurationConstants.CommunicationProtocol.fromString(protocolString);

          conf.addProperty(protocol.getScheme() + "."
              + "Host", host);
          conf.addProperty(protocol.getScheme() + "."
              + "Port", port);
          

          platform = new BelleRoPlatform(conf, provider);
        }
        else
        {
          platform = new BelleRoPlatform(provider);
        }
        try
        {
          AdministrationService service = (AdministrationService) platform
            .getClientService();
          // Authenticates only when the service has no agents yet, using the ServiceAuthUserName,
          // ServiceAuthOrgPosID and ServiceAuthPassword values of the platform's root
          // configuration.
          if (service.getAuthenticatedAgents().length <= 0)
          {
            Configuration configuration = platform
              .getRootConfiguration();
            ClientSessionFactory sessionFactory = service
              .getAuthentication().authenticate(
                configuration
                .getString("ServiceAuthUserName"),
                configuration.getLong("ServiceAuthOrgPosID"),
                ConfigurationTools.parsePassword(configuration,
                    "ServiceAuthPassword"));
            // After this the service hands out the session tokens that the licence query and every
            // command below use.
            service.setAuthenticatedAgents(sessionFactory);
          }
      
          SessionToken session = service.getSessionToken();
          
          LicenceInformation licInf = service.getLicenceManager().getLicenceInformation(session);
          ConsoleTools.printLicenceInformation(licInf);
      
          // The reader is shared by all passes and uses the platform default charset for console
          // input.
          BufferedReader reader = consoleReader;
          boolean running = true;
      
          TemplateManager templateManager = service
            .getProcessManager().getTemplateManager();
          InstanceManager instanceManager = service
            .getProcessManager().getInstanceManager();
      
          ConsoleTools.printStartInformation(platform.getRegistry(), cn, "Server", start);
      
          while (running)
          {
            try
            {
              System.out.print("arflow> ");
              // readLine returns null once the input stream ends, which is treated like shutdown
              // below; with the echo flag the raw line is printed back first.
              String readLine = reader.readLine();
              if(echoInputStream)
              {
                System.out.println(readLine);
              }
              
              // Fetched again for each command, so a command does not use the token from the
              // licence query or from an earlier command.
              session = service.getSessionToken();
              
              // Commands must match the whole line exactly, so extra spaces or other letter case
              // fall through to the help text.
              if (readLine == null || readLine.equals("shutdown")
                  || readLine.equals("exit"))
              {
                running = false;
              }
              else if (readLine.equals("reboot") || readLine.equals("restart"))
              {
                // Ends the read loop; the finally block terminates the platform and the outer loop
                // then starts a new pass.
                reboot = true;
                running = false;
              }
              else if (readLine.equals("state") || readLine.equals("status"))
              {
                System.out.println("  ==================================================");
                System.out.println("  |                Known  templates                |");
                System.out.println("  ==================================================");
                // Each template is printed with its instances beneath it; every name is fetched by
                // a separate call with the current session.
                for (UUID templateID : templateManager
                    .getAllTemplateIDs(session))
                {
                  String tName = templateManager.getTemplate(session, templateID).getName();
                  System.out.println("  Template (" + templateID + "): " + tName);
                  
                  Set<UUID> allInstanceIDs = instanceManager.getAllInstanceIDsOf(session, templateID, true);
                  if(allInstanceIDs.size() > 0)
                  {
                    for(UUID instanceID : allInstanceIDs)
                    {
                      String iName = instanceManager.getInstance(session, instanceID).getName();
                      System.out.println("   - Instance (" + instanceID + "): " + iName);
                    }
                  }
                  System.out.println("  --------------------------------------------------");
                }
              }
              else if (readLine.startsWith("instantiate"))
              {
                try
                {
                  // Takes everything after the command word, trimmed; a line with no id leaves an
                  // empty string, which UUID.fromString rejects with an IllegalArgumentException
                  // caught by the middle handler.
                  String unparsedID = readLine.substring("instantiate".length()).trim();
                  try
                  {
                    UUID templateID = UUID.fromString(unparsedID);
                    
                    try
                    {
                      ExecutionManager execMgr = service.getExecutionManager();
                      // Called with null as the third argument; the handler below reports
                      // InvalidDataContainerException as a template with mandatory inputs,
                      // matching the help text.
                      execMgr.getInstanceControl().createAndStartInstance(session, templateID, null);
                    }
                    catch(InvalidTemplateStateException itse)
                    {
                      String msg = "The status of template '%s' does not allow to instantiate it.";
                      msg = String.format(msg, templateID);
                      System.out.println(msg);
                      itse.printStackTrace();
                    }
                    catch(InvalidDataContainerException idce)
                    {
                      String msg = "Template '%s' has mandatory input parameters and therefore cannot be started from command line.";
                      msg = String.format(msg, templateID);
                      System.out.println(msg);
                      idce.printStackTrace();
                    }
                    catch(RuntimeException re)
                    {
                      String msg = "There was an unexpected exception when trying to start an instance of template '%s'.";
                      msg = String.format(msg, templateID);
                      System.out.println(msg);
                      re.printStackTrace();
                    }
                  }
                  catch(RuntimeException re)
                  {
                    // Reports a malformed id, since UUID.fromString throws
                    // IllegalArgumentException, a RuntimeException, for input it cannot parse.
                    String msg = "There was an unexpected exception when trying to parse the UUID '%s' to instante a template.";
                    msg = String.format(msg, unparsedID);
                    System.out.println(msg);
                    re.printStackTrace();
                  }
                }
                catch(RuntimeException re)
                {
                  String msg = "There was an unexpected exception when parsing the input for the instantiation command: %s";
                  msg = String.format(msg, readLine);
                  System.out.println(msg);
                  re.printStackTrace();
                }
              }
              else if (readLine.startsWith("archive"))
              {
                String unparsedID = readLine.substring("archive".length()).trim();
                // Stays null until parsing succeeds, so the generic message below shows the parsed
                // id only when parsing got that far.
                UUID templateID = null;
                
                try
                {
                  templateID = UUID.fromString(unparsedID);
                  ExecutionManager execMgr = service.getExecutionManager();
                  execMgr.archiveTemplate(session, templateID);
                }
                catch (IllegalArgumentException iae) 
                {
                  // IllegalArgumentException is caught ahead of the general RuntimeException
                  // handler, so a malformed id gets this message instead of the generic one.
                  System.out.println("Invalid UUID specified. Please enter a valid UUID.");
                  iae.printStackTrace();
                }
                catch(DataConsistencyException dce)
                {
                  System.out.println("Cannot archive template since deleting "
                                     + "the template would lead to inconsistencies.");
                  dce.printStackTrace();
                }
                catch(InvalidInstanceStateException iise)
                {
                  System.out.println("Cannot archive template since not all of its "
                                     + "child instances are completed or aborted.");
                  iise.printStackTrace();
                }
                catch(InvalidTemplateStateException itse)
                {
                  System.out.println("Cannot archive template since not all of its "
                                     + "child templates are instantiable or not outdated yet.");
                  itse.printStackTrace();
                }
                catch(RuntimeException re)
                {
                  String msg = "There was an unexpected exception when trying archive template '%s'.";
                  msg = String.format(msg, templateID);
                  System.out.println(msg);
                  re.printStackTrace();
                }
              }
              else
              {
                // Any other line, empty lines included, prints this list of commands.
                String msg = "type\n'shutdown' for exit\n'reboot' for restarting"
                    + "\n'state' for a list of known templates and running instances"
                    + "\n'instantiate <UUID>' to create and start an instance of the "
                    + "designated template (which must not have mandatory input parameters)"
                    + "\n'archive <UUID>' to archive the template with the designated ID.";
                System.out.println(msg);
              }
            }
            catch (IOException e)
            {
              // nothing expected ...
            }
          }
        }
        catch (AuthenticationException e)
        {
          System.out
          .println("Exception while trying to set the session factory for the ADEPT2ServerConsole.");
          e.printStackTrace();
        }
        catch (DataSourceException e)
        {
          System.out
          .println("Exception while trying to set the session factory for the ADEPT2ServerConsole.");
          e.printStackTrace();
        }
        catch (GeneralSecurityException gse)
        {
          System.out
            .println("The password could not be parsed! Maybe it is not set.");
          gse.printStackTrace();
        }
        finally
        {
          // Runs after the read loop ends and also after an authentication, data source or
          // password failure, so the platform built in this pass is terminated before the next
          // pass or exit.
          platform.terminate();
          if (reboot)
          {
            System.out.println("The server is being rebooted.\n\n");
          }
          else
          {
            System.out.println("Have a nice day.");
          }
        }
      }
      catch (AbortServiceException ase)
      {
        // Reports the abort and leaves the pass; the outer loop repeats only if reboot was already
        // set in this pass, otherwise the program ends.
        ase.printStackTrace();
      }
    }
    while(reboot);
  }
}
