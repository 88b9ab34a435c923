package de.bellero.adept2.extensions.xorsupport.model.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Objects that write their state into a DOM element and rebuild it from one. Content that cannot
 * be read back is reported as DeserializeException.
 */
public interface XMLSerializable {

	/**
	 * Exports the content of this object to the specified xml node.
	 * 
	 * @param node
	 * 		the node to fill with content
	 * @param document
	 * 		the owning document used to create sub-nodes
	 */
	public void saveToXML(Element node, Document document);

	
	/**
	 * Initializes this object based on the content of the specified node.
	 *
	 * @param node
	 * 		the node with defining content for this object
	 */
	public void loadFromXML(Element node) throws DeserializeException;

}
