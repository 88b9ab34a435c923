package de.bellero.adept2.ui.processvisualisation.actions;

import java.io.OutputStream;

/**
 * A set of options of what to do on image export.
 */
public interface ImageOptions {
    /**
     * @return An enumeration constant of the SWT typed SWT.IMAGE_... constants.
     */
    int getFileFormat();

    /**
     * The zoom factor (1 = 100% of the original size). Values larger than 1 zoom up,
     * values less than 1 zoom down.
     * 
     * @return The scale factor.
     */
    double getScaleFactor();

    /**
     * @return The stream used to write the image to. May be {@code null}.
     */
    OutputStream getOutputStream();
}
