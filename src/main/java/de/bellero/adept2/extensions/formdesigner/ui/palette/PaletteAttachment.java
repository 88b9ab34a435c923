/*
 * Palette entry for attachments, using the attachment icon and label.
 */
package de.bellero.adept2.extensions.formdesigner.ui.palette;

public class PaletteAttachment extends AbstractPaletteElement {

	public PaletteAttachment() {
		super("img/attachment.png", "Attachment");
	}
}
