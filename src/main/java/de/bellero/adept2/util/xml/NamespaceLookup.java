/*
 * Resolves XPath namespace prefixes from the declarations visible at a document's root element
 * only. getNamespaceURI and getPrefix first answer the fixed xml and xmlns bindings and then ask
 * the root element through DOM. getPrefixes reuses getPrefix, so it yields at most one prefix per
 * URI, even when several are bound.
 */
package de.bellero.adept2.util.xml;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * {@link NamespaceContext} (e.g. for XPath expressions) resolving the prefixes declared in a document
 * (at its document element).
 */
public class NamespaceLookup implements NamespaceContext {

	protected final Element root;

	/**
	 * @param document the document whose namespace declarations are used
	 */
	public NamespaceLookup(Document document) {
		// Stays null for a document without a root element; both lookups then find no bindings
		// beyond xml and xmlns.
		this.root = document.getDocumentElement();
	}

	@Override
	public String getNamespaceURI(String prefix) {
		if (prefix == null) {
			throw new IllegalArgumentException("prefix must not be null");
		}
		if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
			return XMLConstants.XML_NS_URI;
		}
		if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
			return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
		}
		// DOM looks up the default namespace by a null prefix, so the empty prefix is passed as
		// null.
		String ret = root == null ? null : root.lookupNamespaceURI(prefix.isEmpty() ? null : prefix);
		return ret == null ? XMLConstants.NULL_NS_URI : ret;
	}

	@Override
	public String getPrefix(String namespaceURI) {
		if (namespaceURI == null) {
			throw new IllegalArgumentException("namespaceURI must not be null");
		}
		if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
			return XMLConstants.XML_NS_PREFIX;
		}
		if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) {
			return XMLConstants.XMLNS_ATTRIBUTE;
		}
		if (root == null) {
			return null;
		}
		// Checked first because DOM lookupPrefix does not report the default namespace, which has
		// no prefix.
		if (namespaceURI.equals(root.lookupNamespaceURI(null))) {
			return XMLConstants.DEFAULT_NS_PREFIX;
		}
		return root.lookupPrefix(namespaceURI);
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		String prefix = getPrefix(namespaceURI);
		return prefix == null ? Collections.emptyIterator() : Collections.singletonList(prefix).iterator();
	}
}
