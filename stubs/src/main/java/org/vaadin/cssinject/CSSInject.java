/* Stand-in for the CSSInject Vaadin 6 add-on (org.vaadin.cssinject, not served by Maven Central): only the members the form designer calls. */
package org.vaadin.cssinject;

import com.vaadin.ui.Label;

/**
 * Puts a style sheet into the page: the CSS text is rendered as a style element, so its rules
 * apply to every component that carries the class names they select.
 */
public class CSSInject extends Label {

	public CSSInject() {
		super("", Label.CONTENT_XHTML);
		setSizeUndefined();
	}

	/**
	 * Replaces the injected style sheet with the given CSS text.
	 */
	public void setValue(String css) {
		super.setValue(css == null ? "" : "<style type=\"text/css\">" + css.replace("</", "<\\/") + "</style>");
	}
}
