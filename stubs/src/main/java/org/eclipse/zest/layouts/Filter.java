// Stand-in for Eclipse Zest (not served by Maven Central): leaves items out of a layout.
package org.eclipse.zest.layouts;

/**
 * Decides which items a layout algorithm ignores.
 */
public interface Filter {

	/**
	 * @return true if the item is left out of the layout
	 */
	boolean isObjectFiltered(LayoutItem object);
}
