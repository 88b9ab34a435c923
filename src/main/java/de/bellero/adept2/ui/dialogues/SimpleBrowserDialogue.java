package de.bellero.adept2.ui.dialogues;

import de.bellero.adept2.ui.swtgui.SelectedBrowser;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Embedded browser dialogue which provides the download of the given url
 * together with a dialogue based visualization of the document content.
 */
public class SimpleBrowserDialogue extends Dialog {

	private final String url;
	private Browser browser;

	/**
	 * Constructor.
	 * 
	 * @param parent the parent shell
	 * @param url the URL to display
	 */
	public SimpleBrowserDialogue(Shell parent, String url) {
		super(parent);
		this.url = url;
		setShellStyle(this.getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		getShell().setText(this.url);

		// Create the content.
		Composite composite = (Composite) super.createDialogArea(parent);

		try {
			// Downloadable file
			this.browser = (new SelectedBrowser(composite)).getBrowser();
			this.browser.setText(getBrowserText());

			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
			// This keeps the link strip to one line, and the second browser takes the remaining
			// space.
			gd.heightHint = 20;
			this.browser.setLayoutData(gd);

			// Internally displayed file
			Browser browser2 = (new SelectedBrowser(composite, SWT.BORDER)).getBrowser();
			browser2.setUrl(this.url);
			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.minimumHeight = 500;
			gd.minimumWidth = 650;
			browser2.setLayoutData(gd);
		} catch (SWTError swte) {
			Text text = SelectedBrowser.handleBrowserCreationProblem("Simple Browser Dialogue", swte, composite, null);
			text.append("\n\nCannot display URL: " + this.url);
		}

		return composite;
	}

	/**
	 * Returns the HTML showing a download link for the URL.
	 * 
	 * @return the HTML text
	 */
	private String getBrowserText() {

		int beginIndex = this.url.lastIndexOf('/') + 1;
		String fileName = beginIndex > 1 ? this.url.substring(beginIndex) : this.url;

		StringBuilder html = new StringBuilder();
		html.append("<span style='font-size:10pt;font-family:arial;'>");
		html.append("Right click to download: ");
		// onclick returns false, so a left click does not navigate the small browser. The link is
		// meant for the context menu.
		html.append("<a onclick='return false;' href='");
		html.append(escapeHtml(this.url));
		html.append("'>");
		html.append(escapeHtml(fileName));
		html.append("</a></span>");

		return html.toString();
	}

	/**
	 * Escapes the HTML special characters of the given text.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// "&" is replaced first, otherwise the "&" of the entities added afterwards would be
		// escaped again, e.g. "<" would end up as "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;")
				.replace("\"", "&quot;");
	}

	@Override
	public boolean close() {

		return super.close();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		// close button
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
}
