/*
 * Looks up a message bundle class by name once, when this class is initialised, and wraps it in
 * one shared MessagesProvider. The two static methods both hand out that provider: forLocale
 * returns the Messages for a given locale, and getProvider returns the provider itself as a
 * function. The string constants are key names for the instance data view texts. If the named
 * class is missing at runtime, initialisation fails, and the static methods cannot be used.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

/**
 * Loads messages for the instance data view.
 */
public final class InstanceDataViewMessagesLoader
{

   /**
    * Each constant holds a key string. Changing the string value changes which entry it names,
    * while renaming the constant does not.
    */
   public static final String IDV_TITLE = "IDVTitle";


   public static final String IDV_SEARCH = "IDVSearch";
   public static final String IDV_REFRESH = "IDVRefresh";
   public static final String IDV_E_EXPORT = "IDVEExport";
   public static final String IDV_FILTER_WARNING = "IDVFilterWarning";
   public static final String IDV_INSTANCE_NAME_FILTER = "IDVInstanceNameFilter";
   public static final String IDV_LINK_LABEL = "IDVLinkLabel";
   public static final String IDV_STARTETD_LBL = "IDVStartetdLbl";
   public static final String IDV_PT_LABEL = "IDVPTLabel";
   public static final String IDV_DE_LABEL = "IDVDELabel";
   public static final String IDV_START_DATE_WARNING = "IDVStartDateWarning";
   public static final String IDV_START_DATE_WARNING_MSG = "IDVStartDateWarningMsg";
   public static final String IDV_UDT_CLONE_PROBLEM = "IDVUdtCloneProblem";
   public static final String IDV_UNEXPECTED_PROBLEM = "IDVUnexpectedProblem";
   public static final String IDV_PERMISSION_DENIED = "IDVPermissionDenied";
   public static final String IDV_FINISHED_LABEL = "IDVFinishedLabel";
   public static final String IDV_SEARCH_FINISHED = "IDVSearchFinished";
   public static final String IDV_SEARCHING = "IDVSearching";
   public static final String IDV_EMPTY_RES = "IDVEmptyRes";

   public static final String EE_SUCCESS_TITLE = "EEsuccessTitle";
   public static final String EE_SUCCESS_MSG = "EEsuccessMsg";
   public static final String EE_FAIL_TITLE = "EEfailTitle";
   public static final String EE_FAIL_MSG = "EEfailMsg";
   public static final String EE_COL_NAME = "EEColName";
   public static final String EE_COL_VERSION = "EEColVersion";
   public static final String EE_COL_CREATIONTIME = "EEColCreationTime";

   public static final String DTD_TITLE = "DTDTitle";
   public static final String DTD_START_DATE_TITLE = "DTDStartDateTitle";
   public static final String DTD_FINISH_DATE_TITLE = "DTDFinishDateTitle";
   public static final String DTD_START_DATE_LBL = "DTDStartDateLbl";
   public static final String DTD_END_DATE_LBL = "DTDEndDateLbl";
   public static final String DTD_OK_BTN = "DTDOkBtn";
   public static final String DTD_CANCEL_BTN = "DTDCancelBtn";

   /**
    * The class is found by name through reflection rather than referenced directly, so this code
    * compiles without it but needs it on the classpath at runtime.
    */
   private static final String LOADER_CLASS = "nl.InstanceDataViewMessages";
   private static final MessagesProvider msgProvider;

   static
   {
      try
      {
         // Class.forName with one argument also initialises the class it finds.
         final Class<?> clazz = Class.forName(LOADER_CLASS);
         msgProvider = new MessagesProvider(clazz);
      }
      catch (ClassNotFoundException cnfe)
      {
         String msg = "Unable to find class '%s' for loading resource bundles. Are the corresponding "
               + "localisation/branding libraries/fragments in the classpath?";
         msg = String.format(msg, LOADER_CLASS);
         // An unchecked exception is needed because a static initialiser cannot throw checked
         // ones. The JVM wraps it in an ExceptionInInitializerError and the class stays unusable
         // afterwards.
         throw new RuntimeException(msg, cnfe);
      }
   }

   /**
    * Returns a {@link Messages} for the given locale.
    *
    * @param locale which determines which language to use.
    * @return {@link Messages} for this locale
    */
   public static Messages forLocale(Locale locale)
   {
      return msgProvider.forLocale(locale);
   }

   /**
    * the messages provider allows to get a Messages-instance for a given locale.
    *
    * @return the messages provider.
    */
   public static Function<Locale, Messages> getProvider()
   {
      // The provider is typed as Function<Locale, Messages>. Callers get the same shared instance
      // that forLocale uses.
      return msgProvider;
   }

}
