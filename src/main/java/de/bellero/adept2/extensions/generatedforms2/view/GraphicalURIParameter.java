/*
 * Offers a URI parameter whose text can be typed freely or replaced by a file chosen in an open
 * dialog. The dialog handler stores the choice as a file URI string, which the inherited binding
 * writes into the text field.
 */
package de.bellero.adept2.extensions.generatedforms2.view;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A "graphical parameter" that allows to enter a uri from a string or a file dialogue
 */
public class GraphicalURIParameter extends GraphicalTextButtonParameter<String> {

	/**
	 * Text-enabled handler holding a String, so typed text passes through convert unchanged and
	 * the button opens the dialog on the given shell.
	 */
	protected static class FileOpenURIDialogue extends TextEnabledButtonObservable<String> {
		protected final Shell parent;

		public FileOpenURIDialogue(Shell parent) {
			super(String.class, "");
			this.parent = parent;
		}

		@Override
		public void widgetSelected(SelectionEvent se) {
			String dir = System.getProperty("user.dir");

			final String[] value = new String[1];

			getRealm().exec(new Runnable() {

				@Override
				public void run() {
					value[0] = (String) getValue();
				}
			});

			if (value[0] != null && value[0].length() > 0) {
				URI fileURI;

				try {
					fileURI = new URI(value[0]);

					File target;

					try {
						target = new File(fileURI);

					} catch (IllegalArgumentException e1) {
						target = new File(value[0]);

					}

					if (target.exists()) {
						dir = target.getAbsolutePath();
					}

				} catch (URISyntaxException e) {
					// ignore
				}

			}

			FileDialog dialogue = new FileDialog(parent, SWT.OPEN);
			dialogue.setText("Choose file-URI");

			value[0] = dialogue.open();

			final String fileURI;

			if (value[0] != null) {
				fileURI = new File(value[0]).toURI().toString();
			} else {
				fileURI = null;
			}

			// On cancel the value is left as it was; otherwise setValue runs inside the value's
			// realm.
			getRealm().exec(new Runnable() {

				@Override
				public void run() {
					if (fileURI != null) {
						setValue(fileURI);
					}
				}
			});
		}

		/**
		 * Anything other than a String, including null, converts to the empty string.
		 */
		@Override
		public String convert(Object fromObject) {
			String ret = "";

			if (fromObject instanceof String) {
				ret = (String) fromObject;
			}

			return ret;
		}
	}

	/**
	 * A null URI shows an empty text field; the dialog is parented to the shell of the given
	 * composite.
	 */
	public GraphicalURIParameter(URI initialValue, Composite parent) {
		super(initialValue != null ? initialValue.toString() : "",
				new FileOpenURIDialogue(parent.getShell()));
	}
}
