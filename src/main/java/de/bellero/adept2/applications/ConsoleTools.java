/*
 * Console helpers for a command-line application: product and release banners, a Java version
 * check that yields an exit code for a startup script, licence retrieval and printing, start-up
 * timing lines, shutdown-aware console line reading and hints for the user. All methods are
 * static; the only shared state is the cached console reader pair that nonBlockingReadLine reuses
 * across calls so no buffered input is lost. Licence retrieval logs on with service credentials
 * only when no agent is authenticated, and then logs off again in a finally block.
 */
package de.bellero.adept2.applications;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.JavaVersion;
import de.bellero.adept2.util.RequiredJavaVersion;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.Version;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.GlobalMessagesLoader;

import org.apache.commons.configuration2.Configuration;

public class ConsoleTools
{
   /**
    * Prints the product information for the given product name and returns the company name.
    */
   public static String printProductInformation(String p_sProductName, Class<?> p_cBootstrap)
   {
      // The company name comes from the root-locale message bundle; with company "C" and product
      // "P" the banner line becomes "C P", but a product name already containing "C" is printed
      // unchanged, so the company never appears twice.
      String  sNewProduct = GlobalMessagesLoader.forLocale(Locale.ROOT).getString("CompanyName");
      String  sProduct    = p_sProductName;
      
      if (!sProduct.contains(sNewProduct))
         sProduct = String.format("%s %s", sNewProduct, p_sProductName);
      
      System.out.println(sProduct);
      
      // The first element is the release text and the second flags a pre-release; the second is
      // unboxed, so it must not be null.
      Pair<String, Boolean>   pVersion = Version.getVersionInformation(p_cBootstrap);
      
      System.out.println("Release: " + pVersion.getFirst());
      System.out.println(JavaVersion.getCurrent());
      
      if (pVersion.getSecond().booleanValue())
      {
         System.err.println("*****  This is a pre-release.  *****");
      }
      
      System.out.println();
      
      // Returns only the company name, not the combined banner text; callers pass it on as
      // p_sNewProduct to printStartInformation.
      return sNewProduct;
   }
   
   /**
    * Checks the version of Java used and exits with the correct return value for a startup script if something fails or
    * is suspicious. If a failure is detected, the method will call System.exit() with '-1'. If there are deficiencies
    * like an earlier-than-tested version of Java, the method will write a warning on standard error and return. If
    * nothing bad is suspected, it will return silently.
    * 
    * @param   p_sAppGroup   The product name to use when retrieving the required Java version.
    */
   public static void checkJavaAndExit(String p_sAppGroup)
   {
      Integer   nJava = checkJava(p_sAppGroup);
      
      // Only a failure yields a non-null code (-1); warnings and a clean check return null, so the
      // process keeps running.
      if (null != nJava)
         System.exit(nJava.intValue());
   }
   
   /**
    * Checks the version of Java used and gives back an appropriate error code to an startup script if something fails or
    * is suspicious. This method returns null or an appropriate error code. If a failure is detected, the method will
    * return '-1'. If there are deficiencies like an earlier-than-tested version of Java, the method will write a warning
    * on standard error, but still return null. If nothing bad is suspected, it will also return null.
    * 
    * @param   p_sAppGroup   The product name to use when retrieving the required Java version.
    */
   public static Integer checkJava(String p_sAppGroup)
   {
      Integer                       nRet    = null;
      Pair<Boolean, String>   pResult = RequiredJavaVersion.checkJavaProduct(p_sAppGroup);
      Boolean                 bFail   = pResult.getFirst();
      String                  sMsg    = pResult.getSecond();
      
      // A failure with a message prints to standard output and returns -1; a non-failure with a
      // message is a warning on standard error; a null message or null flag returns null silently,
      // even when the flag is true.
      if (Boolean.TRUE.equals(bFail) && sMsg != null)
      {
         System.out.println(sMsg);
         nRet = Integer.valueOf(-1);
      }
      else if (Boolean.FALSE.equals(bFail) && sMsg != null)
      {
         System.err.println(sMsg);
      }
      
      return nRet;
   }
   
   public static LicenceInformation retrieveAndPrintLicenceInformation(BelleRoPlatform p_rPlatform)
   {
      LicenceInformation   licInf = null;
      
      try
      {
         // Both platform lookups can throw AbortServiceException, which is reported here with a
         // null result; failures during retrieval itself are handled inside the other overload.
         licInf = retrieveAndPrintLicenceInformation(p_rPlatform.getClientService(), p_rPlatform.getRootConfiguration());
      }
      catch (AbortServiceException eAb)
      {
         System.out.println("Could not acquire needed services to retrieve licence information.");
         eAb.printStackTrace();
      }
      
      return licInf;
   }
   
   public static LicenceInformation retrieveAndPrintLicenceInformation(ClientService p_rClientService, Configuration p_rConfig)
   {
      LicenceInformation   licInf = null;
      
      boolean              bLoggedOn = false;
      
      try
      {
         RichAgent[]   aAuth = p_rClientService.getAuthenticatedAgents();
         
         // Logs on only when no agent is authenticated yet, using the configured service user
         // name, org position ID and parsed password.
         if (null == aAuth || 0 >= aAuth.length)
         {
            ClientSessionFactory sessFact = p_rClientService.getAuthentication().authenticate
            (
               p_rConfig.getString("ServiceAuthUserName"),
               p_rConfig.getLong("ServiceAuthOrgPosID"),
               ConfigurationTools.parsePassword(p_rConfig, "ServiceAuthPassword")
            );
            
            p_rClientService.setAuthenticatedAgents(sessFact);
            // Set only after the agents are installed, so the finally block logs off a session
            // this method created and leaves an existing session untouched.
            bLoggedOn = true;
         }
         
         try
         {
            licInf = p_rClientService.getLicenceManager().getLicenceInformation();
         }
         catch (UndeclaredThrowableException eUndecl)
         {
            String   sMsg = "Your licence manager uses the old licence model. Please update the server and the licence.";
            System.out.println(sMsg);
            
            SessionToken   st = p_rClientService.getSessionToken();
            
            licInf = p_rClientService.getLicenceManager().getLicenceInformation(st);
         }
         
         printLicenceInformation(licInf);
      }
      catch (AbortServiceException eAb)
      {
         System.out.println("Could not acquire needed services to retrieve licence information.");
         eAb.printStackTrace();
      }
      catch (AuthenticationException eAuth)
      {
         System.out.println("Could not authenticate to retrieve licence information.");
         eAuth.printStackTrace();
      }
      catch (DataSourceException eDS)
      {
         // A data source failure is reported with the same text as an authentication failure; in
         // every caught case the result stays null.
         System.out.println("Could not authenticate to retrieve licence information.");
         eDS.printStackTrace();
      }
      catch (GeneralSecurityException eSec)
      {
         System.out.println("Could not authenticate to retrieve licence information: The password could not be parsed; maybe it is not set.");
         eSec.printStackTrace();
      }
      finally
      {
         if (bLoggedOn)
            p_rClientService.logoff();
      }
      
      return licInf;
   }
   
   public static void printLicenceInformation(LicenceInformation p_rLicInf)
   {
      StringBuilder  sbLicenceInfo = new StringBuilder();
      // The block is framed by two rules of 79 '=' characters; the closing rule has no newline
      // because println adds one.
      sbLicenceInfo.append(StringTools.repeat("=", 79)).append('\n');
      sbLicenceInfo.append(" Licence Information:").append('\n');
      sbLicenceInfo.append("  - licensed to:    ").append(p_rLicInf.getLicensee());
      sbLicenceInfo.append(" (").append(p_rLicInf.getCustomerID()).append(")\n");
      sbLicenceInfo.append("  - distributed by: ").append(p_rLicInf.getDistributorID()).append("\n");
      sbLicenceInfo.append("  - licence ID:     ").append(p_rLicInf.getLicenceID()).append('\n');
      sbLicenceInfo.append("  - licensed for:   ").append(p_rLicInf.getRelaseName());
      sbLicenceInfo.append(" (").append(p_rLicInf.getEdition()).append(')').append('\n');
      sbLicenceInfo.append("  - licence type:   ").append(p_rLicInf.getLicenceType()).append('\n');
      
      // The expiry line appears only for time-limited licences, formatted as year-month-day in the
      // default time zone.
      if (null != p_rLicInf.getTimeLimitEnd())
      {
         SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd");
         
         sbLicenceInfo.append("  - valid until:    ");
         sbLicenceInfo.append(sdf.format(p_rLicInf.getTimeLimitEnd()));
         sbLicenceInfo.append('\n');
      }
      
      sbLicenceInfo.append(StringTools.repeat("=", 79));
      
      System.out.println(sbLicenceInfo.toString());
   }
   
   public static void printStartInformation(Registry p_rRegistry, String p_sNewProduct, String p_sProduct, long p_lStart)
   {
      String   sClustName = p_rRegistry.getClusterName();
      String   sInstName  = p_rRegistry.getInstanceName();
      
      // The format string already adds the '/' separators, so a leading slash is removed: cluster
      // "c" and instance "/i" print as '/c/i'.
      if (sInstName.startsWith("/"))
         sInstName = sInstName.substring(1);
      
      printStartInformation(p_sNewProduct, p_sProduct, sClustName, sInstName, p_lStart);
   }
   
   public static void printStartInformation(String p_sNewProduct, String p_sProduct, String p_sClustName, String p_sInstName, long p_lStart)
   {
      printStartInformation(p_sNewProduct, p_sProduct, p_sClustName, p_sInstName, null, p_lStart);
   }
   
   public static void printStartInformation(String p_sNewProduct, String p_sProduct, String p_sClustName, String p_sInstName, Boolean p_bIsServer, long p_lStart)
   {
      // The PID is taken as the text before the first '@'; without an '@' the whole runtime name
      // is used.
      String         sName    = ManagementFactory.getRuntimeMXBean().getName();
      String         sPid     = sName.split("@")[0];
      StringBuilder  sbAddData = new StringBuilder();
      
      if (StringTools.hasValue(sPid))
         sbAddData.append("(PID: ").append(sPid);
      
      // The bracket is opened by whichever part comes first: PID "1234" with a server role gives
      // "(PID: 1234, Server Role) ", a client role alone gives "(Client Role) ", and neither
      // leaves the text empty so nothing appears before "started".
      if (null != p_bIsServer)
      {
         if (0 < sbAddData.length())
            sbAddData.append(", ");
         else
            sbAddData.append('(');
         
         if (p_bIsServer)
            sbAddData.append("Server Role");
         else
            sbAddData.append("Client Role");
      }
      
      if (0 < sbAddData.length())
         sbAddData.append(") ");
      
      String   sMsg = "%s %s '/%s/%s' %sstarted in %,.3f seconds.";
      // p_lStart must be a System.nanoTime value; the difference is divided by 1e9 and shown with
      // three decimals and grouping, e.g. 2,500,000,000 ns prints as 2.500 seconds in an English
      // locale.
      sMsg = String.format(sMsg, p_sNewProduct, p_sProduct, p_sClustName, p_sInstName, sbAddData.toString(), Float.valueOf((System.nanoTime()-p_lStart) / 1000000000F));
      
      System.out.println(sMsg);
   }
   
   public static void printStartInformation(String p_sNewProduct, String p_sProduct, long p_lStart)
   {
      String   sMsg = "%s %s started in %,.3f seconds.";
      // Same elapsed-time formula as above, for applications without cluster or instance names.
      sMsg = String.format(sMsg, p_sNewProduct, p_sProduct, Float.valueOf((System.nanoTime()-p_lStart) / 1000000000F));
      
      System.out.println(sMsg);
   }
   
   /** The stream {@link #consoleReader} reads from and its reader, kept between calls. */
   private static InputStream consoleIn;
   private static Reader      consoleReader;

   /**
    * One reader for the console input, so that what it has read ahead stays for the next line; a new one when
    * {@link System#in} was replaced.
    */
   private static synchronized Reader consoleReader()
   {
      // The synchronized check keeps stream and reader consistent; a new reader is built only on
      // first use or after System.in was reassigned, otherwise characters read ahead would be
      // lost.
      if (consoleReader == null || consoleIn != System.in)
      {
         consoleIn = System.in;
         consoleReader = new InputStreamReader(System.in, Charset.defaultCharset());
      }
      return consoleReader;
   }

   /**
    * Returns the line without its separator, or null when the shutdown flag is set, the thread is
    * interrupted or the stream ends before a full separator; any partial text is then discarded.
    * The loop condition consumes the interrupt status, so it is clear on return.
    */
   public static String nonBlockingReadLine(AtomicBoolean p_aShutdown) throws IOException
   {
      String         sRet   = null;
      
      StringBuilder  sbRead = new StringBuilder();
      Reader         read   = consoleReader();
      String         eolSep = System.lineSeparator();
      
      boolean        eol    = false;
      boolean        eol1   = false;
      int            data;
      
      while (!p_aShutdown.get() && !eol && !Thread.interrupted())
      {
         // Reads character by character only when input is available, so that the shutdown flag is checked
         // regularly; a line ends with the complete system line separator.
         
         if (!read.ready())
         {
            try
            {
               // Polling every 250 ms bounds how long a shutdown request or an interrupt waits to
               // be noticed.
               Thread.sleep(250);
            }
            catch (InterruptedException eInt)   // Bubble up interrupt
            {
               Thread.currentThread().interrupt();
            }
            continue;
         }
         
         data = read.read();
         
         if ((-1) != data)
         {
            // With separator "\r\n", a '\r' sets eol1 and is kept provisionally; a following '\n'
            // ends the line and removes that '\r', while any other character keeps the '\r' as
            // text and resets eol1. With "\n" the first branch is skipped and the line ends at
            // once.
            if ((!eol1 && data == eolSep.charAt(0)) || (eol1 && data == eolSep.charAt(1)))
            {
               if (1 < eolSep.length() && !(eol1 && data == eolSep.charAt(1)))
               {
                  eol1 = true;
                  sbRead.append((char)data);
               }
               else
               {
                  eol = true;
                  
                  if (eol1)
                     sbRead.deleteCharAt(sbRead.length() - 1);
                  
                  sRet = sbRead.toString();
               }
            }
            else
            {
               sbRead.append((char)data);
               eol1 = false;
            }
         }
         else
            eol = true;
      }
      
      return sRet;
   }
   
   public static void printNoEchoHint(boolean p_bNonBlockingRead)
   {
      // Shown only on Windows and only when the non-blocking reader is used, where typed
      // characters do not appear before the line is complete.
      if (p_bNonBlockingRead && GlobalProperties.getOsName().toLowerCase(Locale.ENGLISH).contains("windows"))
      {
         String   sMsg = "Note that input characters will not be shown before a complete line has been entered.";
         System.out.println();
         System.out.println(sMsg);
      }
   }
   
   public static void printH2UpdateHint(Throwable p_eTop)
   {
      Throwable   eTop = p_eTop;
      
      // The hint is decided by the innermost cause only, since the wrapping exceptions carry other
      // types and messages.
      while (null != eTop.getCause())
         eTop = eTop.getCause();
      
      // Compares the class name as a string, so the check needs no compile-time dependency on the
      // H2 library; both format phrases must appear in the root cause's message.
      if ("org.h2.mvstore.MVStoreException".equals(eTop.getClass().getCanonicalName())
            && eTop.getMessage().contains("write format 1")
            && eTop.getMessage().contains("supported format 2"))
      {
         StringBuilder  sb = new StringBuilder();
         
         sb.append("\nObviously you are using a H2 database version 1.4.197. The H2 library has been");
         sb.append(" updated to 2.x.x requiring a manual update of the database. Use ");
         sb.append("'bin/migrateH2To2m.");
         // The script extension matches the platform: .bat on Windows, .sh elsewhere.
         if (GlobalProperties.getOsName().toLowerCase(Locale.ENGLISH).contains("windows"))
            sb.append("bat");
         else
            sb.append("sh");
         sb.append("'. You do not need the path to the database, a user name or a password, unless ");
         sb.append("you changed/set them explicitly. If you changed them, just provide them ");
         sb.append("appropriately to the migration tool.");
         
         System.out.println(sb.toString());
      }
   }
}
