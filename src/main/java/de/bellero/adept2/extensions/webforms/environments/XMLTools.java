package de.bellero.adept2.extensions.webforms.environments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contains various static XML/DOM tool functions
 *
 */
public class XMLTools
{
	/**
	 * Adds all key-value pairs of the provided element's attributes to the provided Map.<br/>
	 * For example, <code>&lt;SampleElement a="1" b="2" c="3" /&gt;</code> results in a map <code>{a=1, b=2, c=3}</code>
	 */
	public static void copyAttributesToMap(Element element, Map<String, String> targetMap)
	{
		// Keys already in targetMap are overwritten and nothing is removed. Each value is read
		// back by name through getAttribute.
		final NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			final String attrName = attributes.item(i).getNodeName();
			targetMap.put(attrName, element.getAttribute(attrName));
		}
	}

	/**
	 * Returns the provided node if it is an element, otherwise the next element among its following siblings
	 *
	 * @param node
	 *            the node to start searching at
	 * @return the element, or <code>null</code> if none could be found
	 */
	private static Element getElement(Node node)
	{
		if (node == null)
		{
			return null;
		}
		// Text and comment siblings are skipped by recursion, one call deeper per skipped node.
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			return (Element) node;
		}

		if (node.getNextSibling() == null)
		{
			return null;
		}
		return getElement(node.getNextSibling());
	}

	/**
	 * Returns the first child element which has the provided attribute name and value
	 *
	 * @param root
	 *            the element where to find the child element
	 * @param attrName
	 *            the name to search for
	 * @param attrValue
	 *            the value to search for
	 * @return the element, or <code>null</code> if none could be found
	 */
	public static Element getChildElementWithAttributeValue(Element root, String attrName, String attrValue)
	{
		// Only direct children are searched, whatever their tag name. attrValue must not be null,
		// since equals is called on it.
		Element next = getElement(root.getFirstChild());
		while (next != null)
		{
			if (attrValue.equals(next.getAttribute(attrName)))
			{
				return next;
			}
			next = getElement(next.getNextSibling());
		}
		return null;
	}

	/**
	 * Returns all child elements of a certain tag name and attribute values
	 *
	 * @param parent
	 *            the parent element
	 * @param tagName
	 *            the tag name of the child elements
	 * @param attrName
	 *            the attribute name to check
	 * @param attrValue
	 *            the attribute value to search for
	 * @return an element array with the child elements
	 */
	public static Element[] getChildElementsWithAttributeValue(Element parent, String tagName, String attrName, String attrValue)
	{
		// Only direct children are checked. The tag name is compared through getNodeName, which
		// includes any namespace prefix, so "f:string" does not match "string".
		List<Element> childElements = new ArrayList<Element>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node item = children.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals(tagName))
			{
				if (attrValue.equals(((Element) item).getAttribute(attrName)))
				{
					childElements.add((Element) item);
				}
			}
		}
		// Never null. The array is empty when no child matches.
		return childElements.toArray(new Element[childElements.size()]);
	}

	/**
	 * Searches a child element by the tag name
	 *
	 * @param parent
	 *            the parent node to process
	 * @param tagName
	 *            the tag name to search for
	 * @return the first found element, or <code>null</code> if none could be found
	 */
	public static Element getChildElementByTagName(Element parent, String tagName)
	{
		// Returns the first match in document order among direct children only.
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node item = children.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals(tagName))
			{
				return (Element) item;
			}
		}
		return null;
	}

	/**
	 * Searches all child elements by their tag name
	 *
	 * @param parent
	 *            the parent node to process
	 * @param tagName
	 *            the tag name to search for
	 * @return an array of all elements found
	 */
	public static Element[] getChildElementsByTagName(Element parent, String tagName)
	{
		List<Element> childElements = new ArrayList<Element>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node item = children.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals(tagName))
			{
				childElements.add((Element) item);
			}
		}
		// Never null. The array is empty when no child matches.
		return childElements.toArray(new Element[childElements.size()]);
	}

	/**
	 * Returns all localised strings for a specified locale.<br/>
	 * This method expects an XML tag structure as follows:
	 *
	 * <pre>
	 * (…)
	 *   &lt;Localisations&gt;
	 *      &lt;localisation locale="en"&gt;
	 *         &lt;string key="email"&gt;Email&lt;/string&gt;
	 *      &lt;/localisation&gt;
	 *      &lt;localisation locale="de"&gt;
	 *         &lt;string key="email"&gt;E-Mail&lt;/string&gt;
	 *      &lt;/localisation&gt;
	 *   &lt;/Localisations&gt;
	 * (…)
	 * </pre>
	 *
	 * For each such XML structure, this method would return the following map, depending on the locale:
	 *
	 * <pre>
	 * <code> {
	 *      "email": "Email"
	 *    }
	 * </code> </pre>
	 *
	 * @param element
	 *            the element which should be searched. Must either be a XML snipped or the "Localisations" content tag itself
	 * @param locale
	 *            the locale to get the content for
	 * @return a mapping of every key to its respective text value. Might be empty, but never <code>null</code>
	 */
	public static Map<String, String> getLocalisations(Element element, Locale locale)
	{
		if (element == null)
		{
			throw new IllegalArgumentException("element must not be null");
		}
		// also accept full tag if needed
		if (!element.getTagName().equals("Localisations"))
		{
			// Only a direct child named Localisations is found. A deeper one is ignored, and the
			// result is then empty.
			element = getChildElementByTagName(element, "Localisations");
		}
		Map<String, String> values = new HashMap<String, String>();
		if (element != null)
		{
			// Matched against locale.toString(). For example, Locale.GERMANY gives "de_DE", which
			// matches only locale="de_DE", not locale="de", and there is no fallback to the
			// language alone. Only the first matching localisation element is read.
			Element localisationElement = getChildElementWithAttributeValue(element, "locale", locale.toString());
			if (localisationElement != null)
			{
				Element[] stringElements = getChildElementsByTagName(localisationElement, "string");
				for (Element stringElement : stringElements)
				{
					String value = stringElement.getTextContent();
					// skip strings without text
					if (value == null || value.length() <= 0)
					{
						continue;
					}
					// For a repeated key, the text of the last string element is kept.
					values.put(stringElement.getAttribute("key"), value);
				}
			}
		}
		return values;
	}

	/**
	 * Returns a localised string for a provided locale key.<br/>
	 * This method expects an XML tag structure as follows:
	 *
	 * <pre>
	 * (…)
	 *   &lt;Localisations&gt;
	 *      &lt;localisation locale="en"&gt;
	 *         &lt;string key="email"&gt;Email&lt;/string&gt;
	 *      &lt;/localisation&gt;
	 *      &lt;localisation locale="de"&gt;
	 *         &lt;string key="email"&gt;E-Mail&lt;/string&gt;
	 *      &lt;/localisation&gt;
	 *   &lt;/Localisations&gt;
	 * (…)
	 * </pre>
	 *
	 * For each such XML structure, this method would return <code>"Email"</code> when called with en, or the default value when called with an
	 * unknown language key
	 *
	 * @param element
	 *            the element which should be searched. Must either be a XML snipped or the "Localisations" content tag itself
	 * @param locale
	 *            the locale to get the content for
	 * @param key
	 *            the locale key to search for
	 * @param defaultValue
	 *            a default value that is returned when no value could be found
	 * @return the text value of the key for the provided locale
	 */
	public static String getLocalisedString(Element element, Locale locale, String key, String defaultValue)
	{
		if (element == null)
		{
			throw new IllegalArgumentException("element must not be null");
		}
		// also accept full tag if needed
		if (!element.getTagName().equals("Localisations"))
		{
			// Only a direct child named Localisations is found. A deeper one leads to
			// defaultValue.
			element = getChildElementByTagName(element, "Localisations");
		}
		String value = null;
		if (element != null)
		{
			// Matched against locale.toString(), so "de_DE" does not match locale="de". Only the
			// first matching localisation element is read.
			Element localisationElement = getChildElementWithAttributeValue(element, "locale", locale.toString());
			if (localisationElement != null)
			{
				// Matches any child carrying this key, not only string elements.
				Element stringElement = getChildElementWithAttributeValue(localisationElement, "key", key);
				if (stringElement != null)
				{
					value = stringElement.getTextContent();
				}
			}
		}
		// Only a missing localisation or key falls back to defaultValue. An element that is found
		// but has no text returns its empty text content.
		if (value == null)
		{
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Returns a map of localised strings for a provided locale key.<br/>
	 * This method expects an XML tag structure as follows:
	 *
	 * <pre>
	 * (…)
	 *   &lt;Localisations&gt;
	 *      &lt;localisation locale="en"&gt;
	 *         &lt;stringList key="selectedValues"&gt;
	 *                &lt;string key="email"&gt;Email&lt;/string&gt;
	 *                &lt;string key="salutation"&gt;Salutation&lt;/string&gt;
	 *         &lt;/stringList&gt;
	 *      &lt;/localisation&gt;
	 *   &lt;/Localisations&gt;
	 * (…)
	 * </pre>
	 *
	 * For each such XML structure, this method would return <code>{"email": "Email", "salutation": "Salutation"}</code> when called with en (and the
	 * "selectedValues" key), or an empty map when called with an unknown language key.
	 *
	 * @param element
	 *            the element which should be searched. Must either be a XML snipped or the "Localisations" content tag itself
	 * @param locale
	 *            the locale to get the content for
	 * @param key
	 *            the locale key (to the <code>stringList</code> node) to search for
	 * @return the text values of the key for the provided locale
	 */
	public static Map<String, String> getLocalisedMap(Element element, Locale locale, String key)
	{
		if (element == null)
		{
			throw new IllegalArgumentException("element must not be null");
		}
		// also accept full tag if needed
		if (!element.getTagName().equals("Localisations"))
		{
			// Only a direct child named Localisations is found. A deeper one yields an empty map.
			element = getChildElementByTagName(element, "Localisations");
		}
		Map<String, String> values = new HashMap<String, String>();
		if (element != null)
		{
			Element localisationElement = getChildElementWithAttributeValue(element, "locale", locale.toString());
			if (localisationElement != null)
			{
				// Any child with this key is taken as the list, whatever its tag name.
				Element stringListElement = getChildElementWithAttributeValue(localisationElement, "key", key);
				if (stringListElement != null)
				{
					Element[] stringElements = XMLTools.getChildElementsByTagName(stringListElement, "string");
					for (Element stringElement : stringElements)
					{
						// Unlike getLocalisations, strings with empty text are kept here. For a
						// repeated key, the last one wins.
						values.put(stringElement.getAttribute("key"), stringElement.getTextContent());
					}
					return values;
				}
			}
		}
		return values;
	}

}
