/*
 * Builds one shared MessagesProvider when the class is first initialised, locating its anchor
 * class by name at run time, and hands out locale-specific Messages either directly or through the
 * provider itself as a Function.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

@SuppressWarnings("javadoc")
public final class EclipseGuiMgrMessagesLoader {
   public static final String SWT_SEND_REPLY = "SWTSendReply";
   public static final String SWT_YOUR_REPLY = "SWTYourReply";
   public static final String SWT_QUESTION = "SWTQuestion";
   public static final String SWT_DESCRIPTION = "SWTDescription";
   public static final String SWT_ENQ_MSG = "SWTEnqMsg";
   public static final String SWTV_WELCOME = "SWTVWelcome";

   /**
    * Resolved reflectively, so this class only needs to be present at run time, not at compile
    * time.
    */
   private static final String LOADER_CLASS = "nl.EclipseGuiMgrMessages";
   private static final MessagesProvider msgProvider;

   static {
      // A missing class becomes a RuntimeException here, which Java reports as
      // ExceptionInInitializerError on first use of this loader.
      try {
         msgProvider = new MessagesProvider(Class.forName(LOADER_CLASS));
      } catch (ClassNotFoundException cnfe) {
         String msg = "Unable to find class '%s' for loading resource bundles. Are the corresponding localisation/branding libraries/fragments in the classpath?";
         msg = String.format(msg, LOADER_CLASS);
         throw new RuntimeException(msg, cnfe);
      }
   }
   
   public static Messages forLocale(Locale locale) {
      return msgProvider.forLocale(locale); 
   }
   
   /**
    * Returns the same instance that forLocale uses, typed as a locale-to-Messages function for
    * callers expecting one.
    */
   public static Function<Locale, Messages> getProvider() {
      return msgProvider;
   }
}
