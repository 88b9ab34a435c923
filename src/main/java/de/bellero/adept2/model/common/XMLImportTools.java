/*
 * Parses the elements produced by the export tools back into maps, URI arrays and EBP instance
 * references. The readers walk direct child elements with nextElement, skipping text, whitespace
 * and comment nodes. They match children by local name, so prefixed and unprefixed documents are
 * read alike. Malformed content is not repaired: unknown reference children and unparsable UUIDs,
 * numbers or URIs throw runtime exceptions.
 */
package de.bellero.adept2.model.common;

import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultEBPInstanceReference;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the XML elements written by {@link XMLExportTools}.
 */
public class XMLImportTools
{
	protected XMLImportTools()
	{
	}

	/**
	 * @return the first element among the given node and its following siblings or
	 *         <code>null</code>
	 */
	protected static Element nextElement(Node node)
	{
		// Called with getFirstChild or getNextSibling, it skips non-element nodes; a null start
		// returns null, which ends the caller's loop.
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
			node = node.getNextSibling();
		return (Element) node;
	}

	/**
	 * @return the local name of the element, ignoring a prefix
	 */
	protected static String localName(Element element)
	{
		String name = element.getLocalName();
		// getLocalName is null for elements created without namespace support, so the tag name is
		// used with everything up to the first colon cut off; p:uri gives uri.
		if (name == null)
		{
			name = element.getTagName();
			int colon = name.indexOf(':');
			if (colon >= 0)
				name = name.substring(colon + 1);
		}
		return name;
	}

	/**
	 * @param userAttributesElement
	 *          the element filled by {@link XMLExportTools#fillUserAttributesElement}
	 * @return the user attributes by their name
	 */
	public static Map<String, String> getUserAttributes(Element userAttributesElement)
	{
		Map<String, String> ret = new HashMap<>();
		for (Element ua = nextElement(userAttributesElement.getFirstChild()); ua != null; ua = nextElement(ua.getNextSibling()))
		{
			// Only the exact text true in the null attribute marks a null value; an absent
			// attribute reads as an empty string, so the text is used.
			String value = "true".equals(ua.getAttribute("null")) ? null : ua.getTextContent();
			// A duplicate name keeps the value of the later element.
			ret.put(ua.getAttribute("name"), value);
		}
		return ret;
	}

	/**
	 * @param element
	 *          the element created by {@link XMLExportTools#createEBPInstanceReferenceElement}
	 * @return the reference
	 */
	public static EBPInstanceReference getEBPInstanceReference(Element element)
	{
		EBPType type = null;
		UUID instanceID = null;
		UUID instanceLogID = null;
		UUID baseTemplateID = null;
		int nodeID = 0;
		int nodeIteration = 0;
		URI[] executionManagerURIs = null;
		URI[] runtimeManagerURIs = null;
		for (Element child = nextElement(element.getFirstChild()); child != null; child = nextElement(child.getNextSibling()))
		{
			String text = child.getTextContent();
			// Child order is not checked, and a repeated child overwrites the earlier value.
			switch (localName(child))
			{
				case "type":
					type = EBPType.valueOf(text);
					break;
				case "instanceID":
					// The text null mirrors how the writer renders a null ID with String.valueOf.
					instanceID = "null".equals(text) ? null : UUID.fromString(text);
					break;
				case "instanceLogID":
					// There is no null check here because the writer omits a null log ID, and an
					// absent element leaves it null.
					instanceLogID = UUID.fromString(text);
					break;
				case "baseTemplateID":
					baseTemplateID = "null".equals(text) ? null : UUID.fromString(text);
					break;
				case "nodeID":
					nodeID = Integer.parseInt(text);
					break;
				case "nodeIteration":
					nodeIteration = Integer.parseInt(text);
					break;
				case "executionManagerURIs":
					executionManagerURIs = getURIArray(child);
					break;
				case "runtimeManagerURIs":
					runtimeManagerURIs = getURIArray(child);
					break;
				default:
					throw new IllegalArgumentException("Unknown element of an EBP instance reference: " + child.getTagName());
			}
		}
		return new DefaultEBPInstanceReference(type, instanceID, instanceLogID, baseTemplateID, nodeID, nodeIteration,
				executionManagerURIs, runtimeManagerURIs);
	}

	/**
	 * @param element
	 *          the element created by {@link XMLExportTools#createURIArrayElement}
	 * @return the URIs
	 */
	public static URI[] getURIArray(Element element)
	{
		List<URI> ret = new ArrayList<>();
		for (Element child = nextElement(element.getFirstChild()); child != null; child = nextElement(child.getNextSibling()))
		{
			String text = child.getTextContent();
			// Empty text maps back to a null slot, which matches the empty uri element the writer
			// emits for a null URI.
			ret.add(text == null || text.isEmpty() ? null : URI.create(text));
		}
		return ret.toArray(new URI[ret.size()]);
	}
}
