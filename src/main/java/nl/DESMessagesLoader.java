/*
 * Loads the localized message bundle for the data element selection UI and exposes its keys as
 * constants. The provider is built once, when the class initializes, from a class looked up by
 * name. If that class is absent, initialization throws a RuntimeException naming it, so the first
 * use of this class fails.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

public final class DESMessagesLoader
{
    public static final String DES_AVAIL_DE_LABEL = "DESAvailDeLabel";

    public static final String DES_SELECTED_DE_LABEL = "DESSelDeLabel";

    public static final String DES_TITLE = "DESTitle";

    public static final String COL_NAME = "DataElement";

    public static final String DES_COL_SUBINSTANCE = "DESColSubinstance";

    private static final String LOADER_CLASS = "nl.DESMessages";

    private static final MessagesProvider msgProvider;

    static
    {
        try
        {
            msgProvider = new MessagesProvider( Class.forName( LOADER_CLASS ) );
        }
        catch ( ClassNotFoundException cnfe )
        {
            String msg = "Unable to find class '%s' for loading resource bundles. Are the corresponding localisation/branding libraries/fragments in the classpath?";
            msg = String.format( msg, LOADER_CLASS );
            throw new RuntimeException( msg, cnfe );
        }
    }

    public static Messages forLocale( Locale locale )
    {
        return msgProvider.forLocale( locale );
    }

    /**
     * Returns the shared provider itself, usable as a function from locale to messages.
     */
    public static Function<Locale, Messages> getProvider()
    {
        return msgProvider;
    }

}
