/* Stand-in for the Vaadin 6 visual designer add-on (com.vaadin.visualdesigner, not served by Maven Central): only the members the form designer calls. */
package com.vaadin.visualdesigner.server.client.ui;

import com.google.gwt.user.client.ui.Focusable;
import com.vaadin.terminal.gwt.client.ui.VCustomComponent;

/**
 * Client side of the root of a designed view (server side: a custom component): renders the root
 * layout and can take the keyboard focus, so the designer receives key events.
 */
public class VWysiwygRoot extends VCustomComponent implements Focusable {

	public VWysiwygRoot() {
		super();
		setTabIndex(0);
	}

	public int getTabIndex() {
		return getElement().getTabIndex();
	}

	public void setAccessKey(char key) {
		getElement().setAttribute("accesskey", String.valueOf(key));
	}

	public void setFocus(boolean focused) {
		if (focused)
			getElement().focus();
		else
			getElement().blur();
	}

	public void setTabIndex(int index) {
		getElement().setTabIndex(index);
	}
}
