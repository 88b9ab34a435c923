/*
 * An Eclipse view that shows a web page in a browser widget. The URL, link text and link image may
 * be set before or after the control exists. setURL stores the URL and loads it only when a live
 * browser is already there, and createPartControl loads any URL stored before it. The view always
 * reports itself visible and ignores link activation.
 */
package de.bellero.adept2.ui.extraview;

import de.bellero.adept2.ui.swtgui.SelectedBrowser;

import java.util.Locale;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * An {@link URLExtraView} showing the page at its URL in a browser. URL, link text and link image
 * are set from the attributes of the extension that contributes the view.
 */
public class URLViewPart extends BelleRoViewPart implements URLExtraView {

	public static final String ID = URLViewPart.class.getName();

	protected String url;
	protected String linkText;
	protected String linkImage;

	protected Browser browser;

	/**
	 * @return the ID of this class followed by the URL, so views of different URLs differ
	 */
	@Override
	public String getID() {
		// A URL u gives the class name followed by #u, and with no URL the ID is the class name
		// alone.
		return url == null ? ID : ID + "#" + url;
	}

	@Override
	public void setURL(String url) {
		this.url = url;
		// The isDisposed check keeps the browser from being used after the view's widgets are
		// gone. A null URL is stored but never loaded.
		if (browser != null && !browser.isDisposed() && url != null) {
			browser.setUrl(url);
		}
	}

	@Override
	public void setLinkText(String linkText) {
		this.linkText = linkText;
	}

	@Override
	public void setLinkImage(String linkImage) {
		this.linkImage = linkImage;
	}

	@Override
	public BelleRoViewPart getViewPart() {
		return this;
	}

	/**
	 * @return the link text of the extension, whatever the locale
	 */
	@Override
	public String getLinkText(Locale locale) {
		return linkText;
	}

	@Override
	public String getLinkImage() {
		return linkImage;
	}

	@Override
	public void linkActivated(TypedEvent event) {
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		// With the fill layout, the browser takes up the whole view.
		browser = new SelectedBrowser(parent).getBrowser();
		if (url != null) {
			browser.setUrl(url);
		}
	}

	@Override
	public void setFocus() {
		if (browser != null && !browser.isDisposed()) {
			browser.setFocus();
		}
	}
}
