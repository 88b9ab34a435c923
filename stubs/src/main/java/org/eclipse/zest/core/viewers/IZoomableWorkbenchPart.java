// Stand-in for Eclipse Zest (not served by Maven Central): a workbench part that shows a zoomable viewer.
package org.eclipse.zest.core.viewers;

/**
 * A part that hands out its graph viewer.
 */
public interface IZoomableWorkbenchPart {

	AbstractZoomableViewer getZoomableViewer();
}
