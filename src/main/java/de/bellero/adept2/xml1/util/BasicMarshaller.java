/*
 * Static helpers that serialise basic values (UUIDs, booleans, numbers, strings, URIs, locales,
 * dates, byte arrays, pairs and maps) into DOM elements in the bsc namespace. Scalar helpers take
 * a node and set its text content. Collection helpers take a parent, create one child element per
 * item, fill it through a scalar helper and append it. Most helpers declare the bsc prefix on
 * nsRoot first, but the locale list and the localised message map declare it on the document
 * element instead. Map keys and pair lists are sorted so that the same content yields the same
 * element order.
 */
package de.bellero.adept2.xml1.util;

import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.i18n.LocaleComparator;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BasicMarshaller {

	/**
	 * Unlike marshalUUIDList, this method has no null guard, so uuids must be non-null; elements
	 * are written in array order.
	 */
	public static void marshalUUIDArray(UUID[] uuids, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "bsc", "http://bellero.de/adept2/xml1/basic");
		for (UUID uuid : uuids) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "uuid");
			marshalUUID(uuid, child);
			parent.appendChild(child);
		}
	}

	public static void marshalUUIDList(Collection<UUID> uuids, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "bsc", "http://bellero.de/adept2/xml1/basic");
		// A null collection produces no children, but the prefix is already declared, so
		// marshalUUIDListMap turns a key mapped to null into an empty entry that still carries its
		// key attribute.
		if (uuids == null) {
			return;
		}
		for (UUID uuid : uuids) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "uuid");
			marshalUUID(uuid, child);
			parent.appendChild(child);
		}
	}

	public static void marshalUUIDMap(Map<UUID, UUID> map, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "bsc", "http://bellero.de/adept2/xml1/basic");
		// Copying the keys into a TreeSet orders the entries by UUID.compareTo, independent of the
		// map's own iteration order. Keys and values must be non-null, because a TreeSet with
		// natural ordering rejects null and marshalUUID dereferences the value.
		for (UUID key : new TreeSet<UUID>(map.keySet())) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "entry");
			child.setAttributeNS(null, "key", key.toString());
			marshalUUID(map.get(key), child);
			parent.appendChild(child);
		}
	}

	public static void marshalUUIDListMap(Map<UUID, ? extends Collection<UUID>> map, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "bsc", "http://bellero.de/adept2/xml1/basic");
		for (UUID key : new TreeSet<UUID>(map.keySet())) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "entry");
			child.setAttributeNS(null, "key", key.toString());
			// For example, key K mapped to [a, b] becomes one entry with key K containing two
			// bsc:uuid children.
			marshalUUIDList(map.get(key), child, nsRoot);
			parent.appendChild(child);
		}
	}

	public static void marshalUUIDPairList(Collection<? extends Pair<UUID, UUID>> list, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "bsc", "http://bellero.de/adept2/xml1/basic");

		// pairs are sorted and written as entries keyed by their first UUID
		Collection<Pair<UUID, UUID>> sorted = new TreeSet<Pair<UUID, UUID>>(new UUIDPairComparator());
		// The TreeSet drops pairs that compare equal, so two identical (A, B) pairs yield one
		// entry. (A, B) and (A, C) are both kept, which gives two entries with key A. Although the
		// comparator orders null UUIDs, both halves must be non-null here because they are
		// dereferenced below.
		sorted.addAll(list);
		for (Pair<UUID, UUID> pair : sorted) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "entry");
			child.setAttributeNS(null, "key", pair.getFirst().toString());
			marshalUUID(pair.getSecond(), child);
			parent.appendChild(child);
		}
	}

	/**
	 * Orders pairs by first UUID, then by second UUID, and sorts null before non-null at both the
	 * pair level and the UUID level.
	 */
	protected static class UUIDPairComparator implements Serializable, Comparator<Pair<UUID, UUID>> {
		private static final long serialVersionUID = 7601691555661098258L;

		/**
		 * Two nulls leave ret at 0 and count as equal, while a null sorts before any non-null
		 * UUID.
		 */
		protected int compare(UUID o1, UUID o2) {
			int ret = 0;
			if (o1 == null) {
				if (o2 != null) {
					ret = -1;
				}
			} else if (o2 == null) {
				ret = 1;
			} else {
				ret = o1.compareTo(o2);
			}
			return ret;
		}

		@Override
		public int compare(Pair<UUID, UUID> o1, Pair<UUID, UUID> o2) {
			int ret = 0;
			if (o1 == null) {
				if (o2 != null) {
					ret = -1;
				}
			} else if (o2 == null) {
				ret = 1;
			} else {
				// For example, (A, B) against (A, C) ties on A and is decided by B.compareTo(C).
				ret = compare(o1.getFirst(), o2.getFirst());
				if (ret == 0) {
					ret = compare(o1.getSecond(), o2.getSecond());
				}
			}
			return ret;
		}
	}

	/**
	 * The UUID must be non-null, and it is written in the standard hyphenated 36-character form.
	 */
	public static void marshalUUID(UUID uuid, Node node) {
		node.setTextContent(uuid.toString());
	}

	/**
	 * Each half is written only when non-null, so a reader can tell which half is missing from the
	 * absence of its bsc:first or bsc:second element.
	 */
	public static void marshalUuidPair(Pair<UUID, UUID> pair, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "bsc", "http://bellero.de/adept2/xml1/basic");
		UUID uuid = pair.getFirst();
		if (uuid != null) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "first");
			marshalUUID(uuid, child);
			parent.appendChild(child);
		}
		uuid = pair.getSecond();
		if (uuid != null) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "second");
			marshalUUID(uuid, child);
			parent.appendChild(child);
		}
	}

	public static void marshalBoolean(boolean b, Node node) {
		node.setTextContent(Boolean.toString(b));
	}

	public static void marshalBooleanArray(boolean[] barr, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "bsc", "http://bellero.de/adept2/xml1/basic");
		for (boolean b : barr) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "boolean");
			marshalBoolean(b, child);
			parent.appendChild(child);
		}
	}

	/**
	 * Double.toString switches to exponent form for large values and writes special values by
	 * name, for example 1e10 becomes "1.0E10" and NaN becomes "NaN".
	 */
	public static void marshalDouble(double d, Node node) {
		node.setTextContent(Double.toString(d));
	}

	public static void marshalInteger(int i, Node node) {
		node.setTextContent(Integer.toString(i));
	}

	public static void marshalLong(long l, Node node) {
		node.setTextContent(Long.toString(l));
	}

	/**
	 * The constant's name() is used, so an overridden toString on the enum does not change the
	 * output.
	 */
	public static void marshalEnum(Enum<?> e, Node node) {
		node.setTextContent(e.name());
	}

	/**
	 * This uses the same bsc:first and bsc:second layout as marshalUuidPair, with null halves
	 * omitted.
	 */
	public static void marshalStringPair(Pair<String, String> triple, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "bsc", "http://bellero.de/adept2/xml1/basic");
		String string = triple.getFirst();
		if (string != null) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "first");
			child.setTextContent(string);
			parent.appendChild(child);
		}
		string = triple.getSecond();
		if (string != null) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "second");
			child.setTextContent(string);
			parent.appendChild(child);
		}
	}

	public static void marshalStringArray(String[] sarr, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "bsc", "http://bellero.de/adept2/xml1/basic");
		for (String s : sarr) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "entry");
			child.setTextContent(s);
			parent.appendChild(child);
		}
	}

	/**
	 * Strings are written in the collection's iteration order, unlike the map helpers, which sort.
	 */
	public static void marshalStringList(Collection<String> strList, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "bsc", "http://bellero.de/adept2/xml1/basic");
		for (String str : strList) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "entry");
			child.setTextContent(str);
			parent.appendChild(child);
		}
	}

	public static void marshalStringMap(Map<String, String> map, Node parent, Element nsRoot) {
		SortedMap<String, String> sorted;
		// A non-sorted map is copied into a TreeMap with NullableStringComparator. A SortedMap is
		// used as it is, so its own comparator sets the order.
		if (!(map instanceof SortedMap<?, ?>)) {
			sorted = new TreeMap<String, String>(new StringTools.NullableStringComparator());
			sorted.putAll(map);
		} else {
			sorted = (SortedMap<String, String>) map;
		}

		// An empty map writes nothing and declares no prefix, because the declaration happens
		// inside marshalStringMapEntry.
		for (Map.Entry<String, String> entry : sorted.entrySet()) {
			marshalStringMapEntry(entry, parent, nsRoot);
		}
	}

	/**
	 * A null key or null value omits that child, so an entry mapping null to "x" yields an entry
	 * holding only a bsc:value element.
	 */
	static void marshalStringMapEntry(Map.Entry<String, String> entry, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "bsc", "http://bellero.de/adept2/xml1/basic");
		Element entryElem = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "entry");
		if (entry.getKey() != null) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "key");
			child.setTextContent(entry.getKey());
			entryElem.appendChild(child);
		}
		if (entry.getValue() != null) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "value");
			child.setTextContent(entry.getValue());
			entryElem.appendChild(child);
		}
		parent.appendChild(entryElem);
	}

	/**
	 * Keys are sorted in natural String order, and each value is written through toString with its
	 * type lost, so Integer 5 and String "5" both produce "5". A null value and an empty string
	 * both give an empty entry.
	 */
	public static void marshalValuesMap(Map<String, Serializable> map, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "bsc", "http://bellero.de/adept2/xml1/basic");
		for (String key : new TreeSet<String>(map.keySet())) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "entry");
			child.setAttributeNS(null, "key", key);
			child.setTextContent(map.get(key) != null ? map.get(key).toString() : "");
			parent.appendChild(child);
		}
	}

	public static void marshalURIListArray(Collection<URI[]> uriListArray, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "bsc", "http://bellero.de/adept2/xml1/basic");
		// Each array becomes one bsc:uriList, for example [[u1, u2], [u3]] gives two uriList
		// elements holding two URIs and one URI.
		for (URI[] uriList : uriListArray) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "uriList");
			marshalURIArray(uriList, child, nsRoot);
			parent.appendChild(child);
		}
	}

	public static void marshalURIArray(URI[] uris, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "bsc", "http://bellero.de/adept2/xml1/basic");
		for (URI uri : uris) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "uri");
			marshalURI(uri, child);
			parent.appendChild(child);
		}
	}

	public static void marshalURI(URI uri, Node node) {
		node.setTextContent(uri.toString());
	}

	public static void marshalLocale(Locale locale, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "bsc", "http://bellero.de/adept2/xml1/basic");
		Element elem = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "language");
		elem.setTextContent(locale.getLanguage());
		parent.appendChild(elem);
		// Locale returns an empty string rather than null for an unset country or variant, so both
		// elements are written every time. For example, Locale.GERMAN gives language "de" with
		// empty country and variant elements.
		if (locale.getCountry() != null) {
			elem = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "country");
			elem.setTextContent(locale.getCountry());
			parent.appendChild(elem);
		}
		if (locale.getVariant() != null) {
			elem = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "variant");
			elem.setTextContent(locale.getVariant());
			parent.appendChild(elem);
		}
	}

	public static void marshalLocaleList(Collection<Locale> locales, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		// The prefix is declared on the document element, and nsRoot is only passed on to
		// marshalLocale, which declares it there as well.
		doc.getDocumentElement().setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/xml1/basic");
		for (Locale locale : locales) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:locale");
			marshalLocale(locale, child, nsRoot);
			parent.appendChild(child);
		}
	}

	public static void marshalLocalisedMessageMap(Map<Locale, String> localisedMessage, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		doc.getDocumentElement().setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/xml1/basic");
		// The TreeSet orders locales by LocaleComparator and collapses any locales it treats as
		// equal into a single entry.
		Collection<Locale> sorted = new TreeSet<Locale>(new LocaleComparator());
		sorted.addAll(localisedMessage.keySet());
		for (Locale locale : sorted) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:entry");
			// The message is stored as an attribute of the entry, and the locale's fields become
			// child elements of that same entry.
			child.setAttributeNS(null, "message", localisedMessage.get(locale));
			marshalLocale(locale, child, nsRoot);
			parent.appendChild(child);
		}
	}

	public static void marshalByteArray(byte[] byteArray, Node node) {
		node.setTextContent(Base64.encodeBytes(byteArray));
	}

	public static void marshalDate(Date date, Node node) {
		node.setTextContent(ConfigurationTools.toString(date));
	}

	/**
	 * Only the message is recorded. A null message appends nothing and declares no prefix.
	 */
	public static void marshalBasicException(Exception e, Node parent, Element nsRoot) {
		String message = e.getMessage();
		if (message != null) {
			Document doc = parent.getOwnerDocument();
			nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "bsc", "http://bellero.de/adept2/xml1/basic");
			org.w3c.dom.Node child = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:" + "message");
			child.setTextContent(message);
			parent.appendChild(child);
		}
	}
}
