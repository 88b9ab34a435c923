package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

/**
 * This class has access to messages for the template view.
 */
public final class TemplateViewMessages {
    
    // TV_* are for the template view
    
    /** Message id for the template view menu */
    public static final String TV_MENU = "TemplView.Menu";
    /** Message id for the display options */
    public static final String TV_DISPLAY_OPTIONS = "TemplView.DisplayOptions";
    /** Message id for zooming to fit the width */
    public static final String TV_ZOOM_FIT_WIDTH = "TemplView.ZoomFitWidth";
    /** Message id for zooming to the width */
    public static final String TV_ZOOM_WIDTH = "TemplView.ZoomWidth";
    /** Message id for zooming to fit the height */
    public static final String TV_ZOOM_FIT_HEIGHT = "TemplView.ZoomFitHeight";
    /** Message id for zooming to the height */
    public static final String TV_ZOOM_HEIGHT = "TemplView.ZoomHeight";
    /** Message id for zooming to fit */
    public static final String TV_ZOOM_FIT = "TemplView.ZoomFit";
    /** Message id for zooming to the window */
    public static final String TV_ZOOM_WINDOW = "TemplView.ZoomWindow";
    /** Message id for locking the zoom */
    public static final String TV_LOCK_ZOOM = "TemplView.LockZoom";
    /** Message id for retaining the zoom level */
    public static final String TV_RETAIN_ZOOM_LEVEL = "TemplView.RetainZoomLevel";
    /** Message id for zooming in */
    public static final String TV_ZOOM_IN = "TemplView.ZoomIn";
    /** Message id for zooming out */
    public static final String TV_ZOOM_OUT = "TemplView.ZoomOut";
    
    /** Message id for the title of the show sub process action */
    public static final String SSPA_TITLE = "Action.ShowSubProc.Title";
    
    /** Message id for the message of the show sub process action */
    public static final String SSPA_MESSAGE = "Action.ShowSubProc.Message";
    
    /** Message id for the OK button of the show sub process action */
    public static final String SSPAOK_BUTTON = "Action.ShowSubProc.OKButton";

    /** The messages provider */
    private static final MessagesProvider msgProvider = new MessagesProvider(TemplateViewMessages.class);
    
    /**
     * Returns the messages object for the given locale
     * 
     * @param locale
     *        The locale to get the messages object for
     * @return the messages object for the locale
     */
    public static Messages forLocale(Locale locale) {
        // Delegates to the single static provider, created once when the class is initialised and
        // keyed on TemplateViewMessages.class. Any locale handling, such as fallback or null, is
        // whatever MessagesProvider does; this method adds none.
        return msgProvider.forLocale(locale);
    }
    
    /**
     * Returns the provider of {@link Messages} for the {@link TemplateViewMessages} class.
     * @return the messages provider.
     */
    public static Function<Locale, Messages> getProvider() {
        // The shared provider is returned directly, which compiles only because MessagesProvider
        // is usable as a Function<Locale, Messages>. Every call hands back the same instance that
        // forLocale uses, so callers that apply the function get the same lookup as forLocale.
        return msgProvider;
    }
}
