/*
 * Declares how render options and rendered process images are built, so callers stay independent
 * of the implementing classes.
 */
package de.bellero.adept2.model.graphical;

import java.util.Map;

/**
 * Creates the objects of the graphical model.
 */
public interface GraphicalModelFactory
{
	/**
	 * Short form without width, height or view port; the long form takes the same flags in the
	 * same order.
	 */
	RenderOptions createRenderOptions(String type, boolean dataEdgesVisible, boolean dataElementsVisible, boolean systemDataEdgesVisible,
			boolean systemDataElementsVisible, boolean decisionDataEdgesVisible, boolean decisionDataElementsVisible,
			boolean dataFlowLaneVisible, boolean syncEdgesVisible, boolean hiddenNodesVisible, Map<String, String> advancedOptions);

	RenderOptions createRenderOptions(String type, int width, int height, Rectangle viewPort, boolean dataEdgesVisible,
			boolean dataElementsVisible, boolean systemDataEdgesVisible, boolean systemDataElementsVisible, boolean decisionDataEdgesVisible,
			boolean decisionDataElementsVisible, boolean dataFlowLaneVisible, boolean syncEdgesVisible, boolean hiddenNodesVisible,
			Map<String, String> advancedOptions);

	/**
	 * Receives the image size as width and height plus maps of node and data element areas keyed
	 * by ID.
	 */
	ProcessImageData createProcessImageData(String type, byte[] image, int width, int height, Map<Integer, Rectangle> nodeArea,
			Map<Integer, Rectangle> dataElementArea);
}
