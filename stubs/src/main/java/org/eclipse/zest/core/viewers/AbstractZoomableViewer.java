// Stand-in for Eclipse Zest (not served by Maven Central): a structured viewer whose part can be handed to zoom contributions.
package org.eclipse.zest.core.viewers;

import org.eclipse.jface.viewers.StructuredViewer;

/**
 * Base class of the graph viewer, as returned by {@link IZoomableWorkbenchPart}.
 */
public abstract class AbstractZoomableViewer extends StructuredViewer {
}
