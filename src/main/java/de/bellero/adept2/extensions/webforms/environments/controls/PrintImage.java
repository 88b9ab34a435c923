/*
 * Replaces the image source with the bytes of the local file named by the control's value, inlined
 * as a base64 data URI so the picture needs no separate request. All other markup is inherited
 * from Image.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.FileTools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;

/**
 * This type of image is embedded directly into the resulting HTML code.
 * <p>
 * The 'src' attribute of such images contains the image as a string of base 64 characters, i.e., in the following
 * format: {@code "data:image/Format;base64,Image"}.
 * <p>
 * For a resource named {@code 'abc.png'} the 'src' attribute would be:
 * <pre>
 * {@code 'src':'data:image/png;base64,iVBORw0KGgoAAAAN...ErkJggg=='}
 * </pre>
 */
public class PrintImage extends Image {
    /**
     * Default constructor.
     */
    public PrintImage() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getImageSource() {
        try {
            java.io.File imageFile = new java.io.File(getValue());
            byte[] image = FileTools.toByteArray(imageFile);
            String encImage = Base64.encodeBytes(image);
            // The lowercased file extension becomes the MIME subtype, so photo.PNG yields
            // data:image/png;base64,... The extension is used as is, so a jpg file gives
            // image/jpg.
            String ext = FileTools.getExtension(imageFile).toLowerCase();
            return "data:image/" + ext + ";base64," + encImage;
        } catch (FileNotFoundException ex) {
            // A missing file is logged and produces an empty src instead of aborting the page. Any
            // other read failure is rethrown unchecked.
            String msg = "The image could not be retrieved from '%s'.";
            msg = String.format(msg, getValue());
            getRuntimeContext().getLogger().log(Level.SEVERE, msg, ex);
            return "";
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
