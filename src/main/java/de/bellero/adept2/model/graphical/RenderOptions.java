/*
 * Describes what a renderer should draw and at what size: image format, optional size and view
 * port, a visibility flag per kind of element, and further named options.
 */
package de.bellero.adept2.model.graphical;

import java.io.Serializable;
import java.util.Map;

/**
 * The options for rendering a process image.
 */
public interface RenderOptions extends Serializable
{
	/** @return the image format, e.g. "PNG" */
	String getType();

	/** @return the requested width, 0 if not given */
	int getWidth();

	/** @return the requested height, 0 if not given */
	int getHeight();

	/** @return the part of the process image to render, <code>null</code> for all */
	Rectangle getViewPort();

	/**
	 * The flags follow the parameter order of GraphicalModelFactory.createRenderOptions.
	 */
	boolean dataEdgesVisible();

	boolean dataElementsVisible();

	boolean systemDataEdgesVisible();

	boolean systemDataElementsVisible();

	boolean decisionDataEdgesVisible();

	boolean decisionDataElementsVisible();

	boolean dataFlowLaneVisible();

	boolean syncEdgesVisible();

	boolean hiddenNodesVisible();

	/** @return further options of the renderer by name */
	Map<String, String> getAdvancedOptions();
}
