package de.bellero.adept2.ui.processvisualisation.actions;

import java.io.OutputStream;

import org.eclipse.swt.SWT;

/**
 * Default implementation of {@link ImageOptions}.
 */
public class DefaultImageOptions implements ImageOptions {
    
	/**
	 * Defaults used by the one-argument constructor: PNG at scale 1.0, so the image has the
	 * figure's own size.
	 */
	private int fileFormat = SWT.IMAGE_PNG;
    private double scaleFactor = 1.0;
    private OutputStream outputStream = null;

    /**
     * @param outputStream
     *            The stream used to write the image to. Can be {@code null}.
     */
    public DefaultImageOptions(OutputStream outputStream) {
        this.outputStream = outputStream;
    }
    
    /**
     * @param outputStream
     *            The stream used to write the image to. Can be {@code null}.
     * @param fileFormat
     *            An enumeration constant of the type of the {@link SWT SWT.IMAGE_...}constants.
     * @param scaleFactor
     *            The zoom factor (1 = 100% of the original size).
     */
    public DefaultImageOptions(OutputStream outputStream, int fileFormat,
            double scaleFactor) {
        // Delegates so the stream is set in one place; the two assignments below then replace the
        // PNG and 1.0 defaults.
        this(outputStream);
        this.fileFormat = fileFormat;
        this.scaleFactor = scaleFactor;
    }

    @Override
    public int getFileFormat() {
        return fileFormat;
    }

	@Override
    public double getScaleFactor() {
        return scaleFactor;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }    
}
