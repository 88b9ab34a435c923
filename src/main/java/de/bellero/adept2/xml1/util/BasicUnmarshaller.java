package de.bellero.adept2.xml1.util;

import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * This class contains various methods to unmarshal {@link Object}s from XML.
 */
public class BasicUnmarshaller {
	/**
	 * Unmarshals an {@link UUID} from a {@link Node}.
	 * 
	 * @param node
	 *            the node to use
	 * @return the marshalled {@link UUID}
	 */
	public static UUID unmarshalUUID(Node node) {
		// The whole text content is parsed as it stands. Surrounding whitespace or malformed text
		// makes UUID.fromString throw IllegalArgumentException.
		return UUID.fromString(node.getTextContent());
	}

	/**
	 * Unmarshals a {@link List} of {@link UUID}s from a {@link Node}.
	 * 
	 * @param node
	 *            the node to use
	 * @return the marshalled {@link List} of {@link UUID}s
	 */
	public static List<UUID> unmarshalUUIDList(Node node) {
		List<UUID> ret = new ArrayList<UUID>();
		// Each element child found by the helper yields one UUID, in document order. If no element
		// child is found, the list is empty.
		for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools.nextElement(child)) {
			ret.add(unmarshalUUID(child));
		}
		return ret;
	}

	/**
	 * Unmarshals a {@link Boolean} from a {@link Node}.
	 * 
	 * @param node
	 *            the node to use
	 * @return the marshalled {@link Boolean}
	 */
	public static boolean unmarshalBoolean(Node node) {
		return ConfigurationTools.parseBoolean(node.getTextContent());
	}

	/**
	 * Unmarshals a {@link Boolean} array from a {@link Node}.
	 * 
	 * @param node
	 *            the node to use
	 * @return the marshalled {@link Boolean} array
	 */
	public static boolean[] unmarshalBooleanArray(Node node) {
		List<Boolean> list = new ArrayList<Boolean>();
		for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools.nextElement(child)) {
			list.add(unmarshalBoolean(child));
		}
		// Copying into the primitive array cannot fail on unboxing, because unmarshalBoolean
		// returns a primitive and the list never holds null.
		boolean[] ret = new boolean[list.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = list.get(i);
		}
		return ret;
	}

	/**
	 * Unmarshals a {@link Double} from a {@link Node}.
	 * 
	 * @param node
	 *            the node to use
	 * @return the marshalled {@link Double}
	 */
	public static double unmarshalDouble(Node node) {
		// Double.parseDouble ignores leading and trailing whitespace, but Integer.parseInt and
		// Long.parseLong below do not. They throw NumberFormatException on padded text.
		return Double.parseDouble(node.getTextContent());
	}

	/**
	 * Unmarshals an {@link Integer} from a {@link Node}.
	 * 
	 * @param node
	 *            the node to use
	 * @return the marshalled {@link Integer}
	 */
	public static int unmarshalInteger(Node node) {
		return Integer.parseInt(node.getTextContent());
	}

	/**
	 * Unmarshals a {@link Long} from a {@link Node}.
	 * 
	 * @param node
	 *            the node to use
	 * @return the marshalled {@link Long}
	 */
	public static long unmarshalLong(Node node) {
		return Long.parseLong(node.getTextContent());
	}

	/**
	 * Unmarshals a {@link List} of {@link Long}s from a {@link Node}.
	 * 
	 * @param node
	 *            the node to use
	 * @return the marshalled {@link List} of {@link Long}s
	 */
	public static List<Long> unmarshalLongList(Node node) {
		List<Long> ret = new ArrayList<Long>();
		for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools.nextElement(child)) {
			ret.add(unmarshalLong(child));
		}
		return ret;
	}

	/**
	 * Unmarshals a {@link Long} array from a {@link Node}.
	 * 
	 * @param node
	 *            the node to use
	 * @return the marshalled {@link Long} array
	 */
	public static long[] unmarshalLongArray(Node node) {
		List<Long> list = unmarshalLongList(node);
		long[] ret = new long[list.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = list.get(i);
		}
		return ret;
	}

	/**
	 * Unmarshals a {@link Map} of {@link String}s from a {@link Node}.
	 * 
	 * @param node
	 *            the node to use
	 * @return the marshalled {@link Map} of {@link String}s
	 */
	public static Map<String, String> unmarshalStringMap(Node node) {
		return unmarshalStringMap(new HashMap<String, String>(), node);
	}

	/**
	 * Unmarshals a {@link Map} of {@link String}s from a {@link Node}. The {@link Map}s used is passed as first parameter instead of creating a {@link Map}.
	 * 
	 * @param <T>
	 *            the type of the {@link Map} to use
	 * @param map
	 *            the {@link Map} to use
	 * @param node
	 *            the {@link Node} to use
	 * @return the method result
	 */
	public static <T extends Map<String, String>> T unmarshalStringMap(T map, Node node) {
		// Each entry may take one of two forms: a "key" attribute with the value as text, or a
		// "key" element followed directly by a "value" element. A missing part becomes null. If a
		// key repeats, the later entry wins.
		for (Element entry = XMLHelperTools.getElement(node.getFirstChild()); entry != null; entry = XMLHelperTools.nextElement(entry)) {
			String key;
			String value;

			if (entry.hasAttribute("key")) {
				key = entry.getAttribute("key");
				// Only the first child is checked. An empty element or one starting with a child
				// element gives a null value, which is different from an empty string.
				if (entry.getFirstChild() instanceof Text)
					value = entry.getTextContent();
				else
					value = null;
			} else {
				// The key is recognised only as the first element child, and the value only as the
				// element directly after it. Elements in any other position are ignored.
				Element child = XMLHelperTools.getElement(entry.getFirstChild());
				if (child != null && XMLHelperTools.hasTagName(child, "key")) {
					key = child.getTextContent();
					child = XMLHelperTools.nextElement(child);
				} else {
					key = null;
				}

				if (child != null && XMLHelperTools.hasTagName(child, "value")) {
					value = child.getTextContent();
				} else {
					value = null;
				}
			}
			// A null key is passed on as is. Whether it is accepted depends on the map given:
			// HashMap accepts it.
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Unmarshals a {@link Set} of {@link String}s from a {@link Node}.
	 * 
	 * @param node
	 *            the node to use
	 * @return the marshalled {@link Set} of {@link String}s
	 */
	public static Set<String> unmarshalStringSet(Node node) {
		// Duplicate texts collapse into one entry, and document order is not kept.
		Set<String> set = new HashSet<String>();
		for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools.nextElement(child)) {
			set.add(child.getTextContent());
		}
		return set;
	}

	/**
	 * Unmarshals a {@link String} array node.
	 * 
	 * @param node
	 *            the node to use
	 * @return the marshalled {@link String} array
	 */
	public static String[] unmarshalStringArray(Node node) {
		List<String> list = new ArrayList<String>();
		for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools.nextElement(child)) {
			list.add(child.getTextContent());
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Unmarshals a {@link URI} array node.
	 * 
	 * @param node
	 *            the node to use
	 * @return the marshalled {@link URI} array
	 */
	public static URI[] unmarshalURIArray(Node node) {
		List<URI> list = new ArrayList<URI>();
		for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools.nextElement(child)) {
			list.add(unmarshalURI(child));
		}
		return list.toArray(new URI[list.size()]);
	}

	/**
	 * Unmarshals an {@link URI} node.
	 * 
	 * @param node
	 *            the node to use
	 * @return the marshalled {@link URI}
	 */
	public static URI unmarshalURI(Node node) {
		// URI.create throws IllegalArgumentException when the text is not valid URI syntax.
		return URI.create(node.getTextContent());
	}

	/**
	 * Unmarshals a {@link Locale} array node.
	 * 
	 * @param node
	 *            the node to use
	 * @return the marshalled {@link Locale} array
	 */
	public static Locale[] unmarshalLocaleArray(Node node) {
		List<Locale> list = new ArrayList<Locale>();
		for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools.nextElement(child)) {
			list.add(unmarshalLocale(child));
		}
		return list.toArray(new java.util.Locale[list.size()]);
	}

	/**
	 * Unmarshals a {@link Locale} node.
	 * 
	 * @param node
	 *            the node to use
	 * @return the marshalled {@link Locale}
	 */
	public static Locale unmarshalLocale(Node node) {
		// The first element child is taken as the language, whatever its tag name. If the helper
		// yields null here, getTextContent throws NullPointerException.
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		String language = child.getTextContent();

		// These start as empty strings rather than null because the Locale constructor rejects
		// null parts. An absent country or variant therefore means "none".
		String country = "";
		String variant = "";
		// Country and variant may come in either order. Other tags are ignored, and a repeated tag
		// overwrites the earlier value.
		for (child = XMLHelperTools.nextElement(child); child != null; child = XMLHelperTools.nextElement(child)) {
			if (XMLHelperTools.hasTagName(child, "country"))
				country = child.getTextContent();
			if (XMLHelperTools.hasTagName(child, "variant"))
				variant = child.getTextContent();
		}
		return new Locale(language, country, variant);
	}

	/**
	 * Unmarshals a byte array from a {@link Node}.
	 * 
	 * @param node
	 *            the node to use
	 * @return byte[]
	 * @throws IOException
	 *             in case of errors
	 */
	public static byte[] unmarshalByteArray(Node node) throws IOException {
		// The text is expected to be Base64. Decoding problems surface as IOException.
		return Base64.decode(node.getTextContent());
	}

	/**
	 * Unmarshals a {@link Date} node.
	 * 
	 * @param node
	 *            the node to use
	 * @return the marshalled {@link Date}
	 */
	public static Date unmarshalDate(Node node) {
		return ConfigurationTools.parseDate(node.getTextContent());
	}
}
