package de.bellero.adept2.extensions.formdesigner.ui;

/**
 * The Css Class Generator for the worksheet.
 * Its generate the concrete css declaration for a style.
 */
public class CssClassGenerator
{
	
	/** 
	 * Generate the css declaration for the given style.
	 */
	public static String generateCssClassDesignString(String fontName, String fontSize, boolean isItalic, boolean isBold,
			boolean isUnderlined, String foreColor, String backColor)
	{
		StringBuilder strAttributes = new StringBuilder();

		// creates the font-name
		strAttributes.append("font-family: \""); //$NON-NLS-1$
		strAttributes.append(fontName + "\";\n"); //$NON-NLS-1$

		// creates the font-size
		strAttributes.append("font-size: "); //$NON-NLS-1$
		// Ends with "; " instead of a line break, so font-size and font-weight share a line.
		strAttributes.append(fontSize + "; "); //$NON-NLS-1$

		// creates the font-weight ( == bold)
		strAttributes.append("font-weight: "); //$NON-NLS-1$
		if(isBold)
		{
			strAttributes.append("bold;\n"); //$NON-NLS-1$
		}
		else
		{
			strAttributes.append("normal;\n"); //$NON-NLS-1$
		}

		// creates the font-style ( == italic)
		strAttributes.append("font-style: "); //$NON-NLS-1$
		if(isItalic)
		{
			strAttributes.append("italic;\n"); //$NON-NLS-1$
		}
		else
		{
			strAttributes.append("normal;\n"); //$NON-NLS-1$
		}

		// creates the text-decoration (only underline is handled)
		if(isUnderlined)
		{
			strAttributes.append("text-decoration: underline;\n"); //$NON-NLS-1$
		}

		// creates the background-color (alpha "00" means transparent)
		if(backColor.startsWith("00")) { //$NON-NLS-1$
			strAttributes.append("background-color: transparent;\n"); //$NON-NLS-1$
		} else {
			// The alpha digits are dropped, so any alpha other than "00" gives a fully opaque
			// color.
			strAttributes.append("background-color:#" + backColor.substring(2) + ";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// creates the font color
		strAttributes.append("color: #" + foreColor.substring(2) + ";\n"); //$NON-NLS-1$ //$NON-NLS-2$

		return strAttributes.toString();
	}
}
