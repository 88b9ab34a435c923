package de.bellero.adept2.ui.util;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Control;

/**
 * This class collects helper methods relating to fonts, as for example the adaption of one font to another one.
 */
public final class FontTools {

    /**
     * Static helpers only; not instantiable.
     */
    private FontTools() {
        // Noop.
    }
    
    /**
     * Derives a font from the given fonts having the specified <code>style</code>.
     * All other font properties are taken from the original.
     * 
     * @param originalFont The original font.
     * @param style The style of the new font
     * @return A new Font object describing a font with the specified style. You can and have to dispose
     *         the new font yourself!
     */
    public static Font deriveFontStyle(Font originalFont, int style) {
        // The style is applied to every FontData entry of the original font. The returned Font is
        // new and owned by the caller.
        FontData[] fontData = originalFont.getFontData();
        for (FontData fontDataElement: fontData) {
            fontDataElement.setStyle(style);
        }
        Font derivedFont = new Font(originalFont.getDevice(), fontData);
        return derivedFont;
    }
    
    /**
     * Derives a new font with the given <code>height</code> and <code>style</code>. All other
     * font properties are taken from the original font.
     * 
     * @param originalFont The original font.
     * @param height The font size of the new font
     * @param style The style of the new font
     * @return A new Font object describing a font with the specified height and style. You can and have to dispose
     *         the new font yourself!
     */
    public static Font deriveFont(Font originalFont, int height, int style) {
        FontData[] fontData = originalFont.getFontData();
        for (FontData fontDataElement: fontData) {
            fontDataElement.setHeight(height);
            fontDataElement.setStyle(style);
        }
        Font derivedFont = new Font(originalFont.getDevice(), fontData);
        return derivedFont;
    }

    /**
     * Derives a new height from the font of the given <code>originalFont</code> and the given <code>heightDelta</code>.
     * All other font properties are taken from the original font.
     * 
     * @param originalFont The original font. 
     * @param heightDelta The change in the height of the font
     * @param style The style of the new font
     * @return A new Font object describing a font with the specified height and style. You can and have to dispose
     *         the new font yourself!
     */
    public static Font deriveFontHeightDelta(Font originalFont, int heightDelta, int style) {
        // Example: an original height of 9 with a delta of 2 gives 11. A negative delta shrinks
        // the font.
        FontData[] fontData = originalFont.getFontData();
        for (FontData fontDataElement: fontData) {
            fontDataElement.setHeight(fontDataElement.getHeight() + heightDelta);
            fontDataElement.setStyle(style);
        }
        Font derivedFont = new Font(originalFont.getDevice(), fontData);
        return derivedFont;
    }

    /**
     * Changes the font of a given control by adapting its height and style.
     * 
     * @param control
     *            Control to change the font.
     * @param heightDelta
     *            The change in the height of the font
     * @param style
     *            New font style, or -1 to keep the current style
     */
    public static void changeFont(Control control, int heightDelta, int style) {
        FontData[] fontData = control.getFont().getFontData();
        for (FontData fontDataElement: fontData) {
            fontDataElement.setHeight(fontDataElement.getHeight() + heightDelta);
            // A style of -1 keeps each entry's current style; only the height changes.
            if (style != -1) {
                fontDataElement.setStyle(style);
            }
        }
        final Font derivedFont = new Font(control.getDisplay(), fontData);
        // Ties the derived font's lifetime to the control so it is disposed with it. Each call
        // creates and attaches another font.
        control.addDisposeListener(new DisposeListener() {
            
            @Override
            public void widgetDisposed(DisposeEvent e) {
                derivedFont.dispose();
            }
        });
        // setFont is called only after the dispose listener is registered.
        control.setFont(derivedFont);
    }
}
