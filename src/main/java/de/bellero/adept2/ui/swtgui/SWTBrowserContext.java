/*
 * Adds to SWTContext the ability to publish stream content as a download URL; the deprecated
 * UDTValue overload opens the value's stream, delegates, closes it with try-with-resources and
 * rethrows an IOException as UncheckedIOException.
 */
package de.bellero.adept2.ui.swtgui;

import de.bellero.adept2.model.datamanagement.UDTValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

public interface SWTBrowserContext
extends SWTContext {

    @Deprecated(since = "13.0.0", forRemoval = true)
    default URL deployForDownload(final UDTValue content, final String filePrefix, final String fileSuffix)
    {
        try (InputStream is = content.getInputStream()) {
            return deployForDownload(is, filePrefix, fileSuffix);
        }
        catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    URL deployForDownload(final InputStream is, final String filePrefix, final String fileSuffix);

}
