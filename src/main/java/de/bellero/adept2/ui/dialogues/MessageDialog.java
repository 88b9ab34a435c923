/*
 * A thin subclass of the JFace message dialogue that only forwards its arguments. Making the
 * labels varargs lets callers list the buttons inline; e.g. passing default index 0 and the labels
 * "OK", "Cancel" makes OK the default button.
 */
package de.bellero.adept2.ui.dialogues;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * The message dialogue of the clients. The constructor takes the button labels last.
 */
public class MessageDialog extends org.eclipse.jface.dialogs.MessageDialog {

	/**
	 * @param parentShell
	 *            the parent shell, or null to create a top-level shell
	 * @param dialogTitle
	 *            the title, or null for none
	 * @param dialogTitleImage
	 *            the title image, or null for none
	 * @param dialogMessage
	 *            the message
	 * @param dialogImageType
	 *            one of the image type constants, e.g. {@link #ERROR}
	 * @param defaultIndex
	 *            the index of the default button in the labels
	 * @param dialogButtonLabels
	 *            the button labels, from left to right
	 */
	public MessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage,
			int dialogImageType, int defaultIndex, String... dialogButtonLabels) {
		// The varargs array is passed on unchanged as the JFace label array, so index and labels
		// must agree.
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, defaultIndex,
				dialogButtonLabels);
	}
}
