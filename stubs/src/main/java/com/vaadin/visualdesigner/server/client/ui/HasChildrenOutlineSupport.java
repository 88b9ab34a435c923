/* Stand-in for the Vaadin 6 visual designer add-on (com.vaadin.visualdesigner, not served by Maven Central): only the members the form designer calls. */
package com.vaadin.visualdesigner.server.client.ui;

/**
 * A client-side container that can outline its child containers, and theirs in turn.
 */
public interface HasChildrenOutlineSupport {

	public void showChildOutlinesRecursive();

	public void hideChildOutlinesRecusive();
}
