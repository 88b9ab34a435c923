/*
 * Extra view whose target URL, link text and link image are set from outside instead of being
 * fixed.
 */
package de.bellero.adept2.ui.extraview;

public interface URLExtraView extends ExtraView {
	void setURL(String url);
	void setLinkText(String linkText);
	void setLinkImage(String linkImage);
}
