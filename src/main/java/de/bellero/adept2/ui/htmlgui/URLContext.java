package de.bellero.adept2.ui.htmlgui;

import de.bellero.adept2.model.runtimeenvironment.GUIContext;

import java.net.URL;

/**
 * GUI context of activities whose user interface is a web page at a URL, shown by the client.
 */
public interface URLContext extends GUIContext
{
	/**
	 * @return the URL of the page showing the user interface of the activity
	 */
	URL getURL();
}
