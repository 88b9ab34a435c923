/*
 * Gives the login dialogue its localised texts through one shared MessagesProvider, built once
 * when the class initialises from a class looked up by name at runtime. Callers either get
 * Messages for one Locale or take the provider itself as a Function from Locale to Messages.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

public class LoginDialogueMessagesLoader
{
   /**
    * Keys for entries in the Messages returned below.
    */
   public static final String CANCEL_BTN = "CancelBtn";
   public static final String PASSWORD_LBL = "PasswordLbl";
   public static final String USERNAME_LBL = "UsernameLbl";
   public static final String LOGIN_TITLE = "LoginTitle";
   public static final String ORG_POS_LBL = "OrgPosLbl";
   public static final String ORG_POSN_LBL = "OrgPosnLbl";
   public static final String LOGIN_BTN = "LoginBtn";
   public static final String AUTHENTICATE_BTN = "AuthenticateBtn";
   public static final String AFCSS_INIT_FAILED_MSG = "AFCSSInitFailedMsg";
   public static final String AFCSS_INIT_FAILED_TTL = "AFCSSInitFailedTtl";
   public static final String AFCSS_CON_FAILED_MSG = "AFCSSConFailedMsg";
   public static final String AFCSS_CON_FAILED_TTL = "AFCSSConFailedTtl";
   public static final String AFCSS_LICENCE = "AFCSSLicence";
   public static final String AFCSS_CONNECTING = "AFCSSConnecting";
   public static final String AFCSS_CANCELLING = "AFCSSCancelling";
   public static final String LD_AUTH_FAILED_MSG = "LDAuthFailedMsg";
   public static final String LD_AUTH_FAILED_TTL = "LDAuthFailedTtl";
   public static final String LD_MESSAGE1 = "LDMessage1";
   public static final String LD_MESSAGE10 = "LDMessage10";
   public static final String LD_MESSAGE2 = "LDMessage2";
   public static final String LD_MESSAGE3 = "LDMessage3";
   public static final String LD_MESSAGE4 = "LDMessage4";
   public static final String LD_MESSAGE5 = "LDMessage5";
   public static final String LD_MESSAGE6 = "LDMessage6";
   public static final String LD_MESSAGE7 = "LDMessage7";
   public static final String LD_MESSAGE8 = "LDMessage8";
   public static final String LD_MESSAGE9 = "LDMessage9";

   /**
    * Resolved by name at runtime, so the bundle class need not be present at compile time.
    */
   private static final String LOADER_CLASS = "nl.LoginDialogueMessages";
   /**
    * Assigned once in the static block and shared by every caller.
    */
   private static final MessagesProvider msgProvider;

   static
   {
      try
      {
         msgProvider = new MessagesProvider(Class.forName(LOADER_CLASS));
      }
      catch (ClassNotFoundException cnfe)
      {
         String msg = "Unable to find class '%s' for loading resource bundles. Are the corresponding localisation/branding libraries/fragments in the classpath?";
         msg = String.format(msg, LOADER_CLASS);
         // Thrown from a static initialiser, this makes the first use of the class fail with
         // ExceptionInInitializerError, and any later use fails with NoClassDefFoundError.
         throw new RuntimeException(msg, cnfe);
      }
   }

   public static Messages forLocale(Locale locale)
   {
      // Delegates to the shared provider, so each call with the same locale asks the same provider
      // instance.
      return msgProvider.forLocale(locale);
   }

   public static Function<Locale, Messages> getProvider()
   {
      // Returns the provider itself rather than a wrapper, which compiles only because
      // MessagesProvider is a Function from Locale to Messages.
      return msgProvider;
   }
}
