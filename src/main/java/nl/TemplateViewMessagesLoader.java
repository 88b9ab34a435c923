/*
 * Holds the message keys for the template view and its show-subprocess action, and hands out
 * localized Messages from one MessagesProvider built when the class initializes. The provider
 * finds its resource bundles through a class loaded by name, so callers of forLocale and
 * getProvider share that single instance.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

public final class TemplateViewMessagesLoader {

    /**
     * Keys to look up in the Messages returned by forLocale; the Action.ShowSubProc ones name a
     * title, message and OK button.
     */
    public static final String TV_MENU = "TemplView.Menu";
    public static final String TV_DISPLAY_OPTIONS = "TemplView.DisplayOptions";
    public static final String TV_ZOOM_FIT_WIDTH = "TemplView.ZoomFitWidth";
    public static final String TV_ZOOM_WIDTH = "TemplView.ZoomWidth";
    public static final String TV_ZOOM_FIT_HEIGHT = "TemplView.ZoomFitHeight";
    public static final String TV_ZOOM_HEIGHT = "TemplView.ZoomHeight";
    public static final String TV_ZOOM_FIT = "TemplView.ZoomFit";
    public static final String TV_ZOOM_WINDOW = "TemplView.ZoomWindow";
    public static final String TV_LOCK_ZOOM = "TemplView.LockZoom";
    public static final String TV_RETAIN_ZOOM_LEVEL = "TemplView.RetainZoomLevel";
    public static final String TV_ZOOM_IN = "TemplView.ZoomIn";
    public static final String TV_ZOOM_OUT = "TemplView.ZoomOut";
    public static final String SSPA_TITLE = "Action.ShowSubProc.Title";
    public static final String SSPA_MESSAGE = "Action.ShowSubProc.Message";
    public static final String SSPAOK_BUTTON = "Action.ShowSubProc.OKButton";

    /**
     * Class used to locate the resource bundles holding the messages.
     */
    private final static String LOADER_CLASS = "nl.TemplateViewMessages";

    private static final MessagesProvider msgProvider;

    static {
        try {
            // A missing class fails class initialization itself, so the first use of this loader
            // throws ExceptionInInitializerError wrapping this RuntimeException.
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
     * Returns the same provider as a Function, letting callers map a Locale to Messages without
     * depending on MessagesProvider.
     */
    public static Function<Locale, Messages> getProvider() {
        return msgProvider;
    }

}
