package de.bellero.adept2.model.graphical;

import java.io.Serializable;
import java.util.Map;

/**
 * A rendered process image together with the areas of its nodes and data elements.
 */
public interface ProcessImageData extends Serializable
{
	/** @return the image format, e.g. "PNG" */
	String getType();

	/** @return the encoded image */
	byte[] getImage();

	/** @return the size of the image */
	Rectangle getImageSize();

	/** @return the areas of the nodes by node ID */
	Map<Integer, Rectangle> getNodeArea();

	/** @return the areas of the data elements by data element ID */
	Map<Integer, Rectangle> getDataElementArea();
}
