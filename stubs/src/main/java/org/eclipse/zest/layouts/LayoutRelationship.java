// Stand-in for Eclipse Zest (not served by Maven Central): a connection as a layout algorithm sees it.
package org.eclipse.zest.layouts;

/**
 * A directed relationship between two layout entities.
 */
public interface LayoutRelationship extends LayoutItem {

	LayoutEntity getSourceInLayout();

	LayoutEntity getDestinationInLayout();

	/**
	 * @return the weight of the relationship (how strongly it pulls its ends together)
	 */
	double getWeightInLayout();
}
