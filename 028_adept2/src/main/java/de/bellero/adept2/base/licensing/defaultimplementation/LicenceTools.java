package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.util.xml.XMLHelperTools;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LicenceTools {

	public static final String NS_LIC = "http://www.bellero.de/adept2/licence";
	public static final String NS_VIOL = "http://www.bellero.de/adept2/violations";

	/**
	 * Returns the trimmed text of the first matching descendant at any depth, or null if there is
	 * none.
	 */
	public static String getElementsTextContentNS(Element root, String namespaceURI, String localName) {
		Element element = getFirstElementWithTagnameNS(root, namespaceURI, localName);
		if (element == null) {
			return null;
		}
		return element.getTextContent().trim();
	}

	public static Element getFirstElementWithTagnameNS(Element root, String namespaceURI, String localName) {
		NodeList nodeList = root.getElementsByTagNameNS(namespaceURI, localName);
		if (nodeList.getLength() == 0) {
			return null;
		}
		return XMLHelperTools.getElement(nodeList.item(0));
	}

}
