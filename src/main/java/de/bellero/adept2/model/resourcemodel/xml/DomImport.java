/*
 * Adapts the generic XML import to w3c-DOM elements. Child and sibling navigation goes through
 * helpers that return elements. Resource import starts at the document element. User-defined type
 * names are looked up by id in the same document, and user-defined values are resolved by id among
 * the root's children.
 */
package de.bellero.adept2.model.resourcemodel.xml;

import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.util.Collection;
import java.util.Optional;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implementation of {@link XmlImport} which uses {@link Element} of the w3c-DOM.<br>
 * <br>
 * 
 * Imports the resource model from XML.
 * 
 */
public class DomImport extends XmlImport<Element> {

	public DomImport(ResourceModelFactory rmf) {
		super(rmf);
	}

	/**
	 * @deprecated since 15.0.0, pass a {@link Logger} instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public Collection<Resource> getResources(Document doc) {
		return getResources(doc, (Logger) null);
	}
	
	public Collection<Resource> getResources(Document doc, Logger logger) {
		// The lambda captures doc, so each id is resolved against the document being imported.
		return getResources(doc.getDocumentElement(), (id) -> XmlHelper.getUdtNameForId(doc, id), logger);
	}

	@Override
	protected boolean hasLocalName(Element e, String... localNames) {
		return XMLHelperTools.hasTagName(e, localNames);
	}

	@Override
	protected boolean hasAttribute(Element e, String localName) {
		boolean ret = false;
		// A null element yields false instead of throwing.
		if (e != null) {
			ret = e.hasAttribute(localName);
		}
		return ret;
	}

	@Override
	protected Element getFirstChild(Element e) {
		return XMLHelperTools.getElement(e.getFirstChild());
	}

	@Override
	protected Element getNextSibling(Element e) {
		return XMLHelperTools.nextElement(e);
	}

	@Override
	protected String getAttribute(Element e, String localName) {
		return e.getAttribute(localName);
	}

	@Override
	protected String getTextContent(Element e) {
		return e.getTextContent();
	}

	@Override
	protected Element getUdtValue(Element e) {
		Element ret = null;
		// Present only when the document element is rootResource; for any other root the method
		// returns null.
		Optional<NodeList> nodeListOpt = Optional.of(e.getOwnerDocument()).map(d -> d.getDocumentElement())
				.filter(el -> XMLHelperTools.hasTagName(el, "rootResource")).map(el -> el.getChildNodes());
		// The element's whole text content serves as the id. For example, text "u1" matches a
		// direct udtValue child with id="u1", and the first match wins.
		String idRef = e.getTextContent();
		if (nodeListOpt.isPresent()) {
			NodeList nodeList = nodeListOpt.get();
			for (int i = 0; nodeList.getLength() > i; i++) {
				Element curr = XMLHelperTools.getElement(nodeList.item(i));
				if (XMLHelperTools.hasTagName(curr, "udtValue") && idRef.equals(getAttribute(curr, "id"))) {
					ret = curr;
					break;
				}
			}
		}
		return ret;
	}
}
