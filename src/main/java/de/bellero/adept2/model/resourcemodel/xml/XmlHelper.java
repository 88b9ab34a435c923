package de.bellero.adept2.model.resourcemodel.xml;

import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helper class for XML functionality. Currently contains XPath 1.0 generators for UDT directives.
 *
 */
public class XmlHelper {

  /**
   * Generates an XPath 1.0 query for the provided {@link XdmNode} in relation to the root UDT
   * value. This query should be usable independent of where this function is called. Steps are
   * identified via the "id" attribute in the UDT XML streams.
   * @param node the {@code XdmNode} to generate the directive for
   * @return an XPath 1.0 query to identify this node inside the root UDT value
   */
  public static String getXPathToRootId(XdmNode node) {
    // Pairs come root first, and nodes without a name, such as the document node, are left out. So
    // a node c under b under a gives "/a/b/c", with a predicate on each step that has an id.
    List<Pair<String, String>> list = getPathToRoot(node, n -> n.attribute("id"));
    StringBuilder path = new StringBuilder();
    for (Pair<String, String> pair : list) {
      path.append('/').append(pair.getFirst());
      if (StringTools.hasValue(pair.getSecond())) {
        // Steps with a null or empty id get no predicate, so they match every sibling with that
        // name.
        path.append("[@id = ").append(toXPathLiteral(pair.getSecond())).append("]");
      }
    }
    return path.toString();
  }

  /**
   * Generates an XPath 1.0 query for the provided {@link XdmNode} in relation to the root UDT
   * value. This query should be usable independent of where this function is called. Steps are
   * identified via the "name" element in the UDT XML streams.
   * @param node the {@code XdmNode} to generate the directive for
   * @return an XPath 1.0 query to identify this node inside the root UDT value
   */
  public static String getXPathToRootName(XdmNode node) {
    List<Pair<String, String>> list = getPathToRoot(node, n -> {
      String ret = null;
      // Only the first "name" child is used. Any later "name" children are ignored.
      Iterator<XdmNode> children = n.children("name").iterator();
      if (children.hasNext()) {
        ret = children.next().getStringValue();
      }
      return ret;
    });
    StringBuilder path = new StringBuilder();
    for (Pair<String, String> pair : list) {
      path.append('/').append(pair.getFirst());
      if (StringTools.hasValue(pair.getSecond())) {
        // The predicate compares the text of a "name" child, which matches the element read at
        // line 56.
        path.append("[name/text() = ").append(toXPathLiteral(pair.getSecond())).append("]");
      }
    }
    return path.toString();
  }

  /**
   * Quotes the given value as an XPath 1.0 string literal.
   * @param value the value to quote
   * @return the XPath 1.0 literal for {@code value}
   */
  private static String toXPathLiteral(String value) {
    // XPath 1.0 has no escapes, so the quote kind is chosen by content. For example, it's becomes
    // "it's", and a'b"c becomes concat('a', "'", 'b"c').
    if (value.indexOf('\'') < 0) {
      return "'" + value + "'";
    }
    if (value.indexOf('"') < 0) {
      return "\"" + value + "\"";
    }
    // XPath 1.0 has no escape sequences, so mixed quotes need concat()
    return "concat('" + value.replace("'", "', \"'\", '") + "')";
  }

  /**
   * Walks up the parents to the root and collects the local name of each named node together with
   * the value nameRetr extracts. The list is reversed so it runs from the root down to node. A
   * null node gives an empty list.
   */
  public static List<Pair<String, String>> getPathToRoot(XdmNode node,
      Function<XdmNode, String> nameRetr) {
    List<Pair<String, String>> ret = new ArrayList<>();
    while (node != null) {
      QName nodeName = node.getNodeName();
      if (nodeName != null) {
        ret.add(new Pair<>(nodeName.getLocalName(), nameRetr.apply(node)));
      }
      node = node.getParent();
    }
    Collections.reverse(ret);
    return ret;
  }

  /**
   * Returns the name of the UDT identified by the given id. Returns {@code null} if the UDT with
   * the given id could not be resolved.
   * @param node the {@link org.w3c.dom.Node} that should be used to access the XML
   * @param id id of the UDT to return
   * @return the name of the UDT or {@code null}
   */
  public static String getUdtNameForId(Node node, String id) {
    // Only "udtValue" elements that are siblings after the first child element of the document
    // element are searched. The first match wins, and null is returned when none match. id must
    // not be null.
    String ret = null;
    Document doc = node.getOwnerDocument();
    Element current = XMLHelperTools.getElement(doc.getDocumentElement().getFirstChild());
    if (current != null) {
      current = XMLHelperTools.nextElement(current, "udtValue");
    }
    while (current != null) {
      String idAttr = current.getAttribute("id");
      if (id.equals(idAttr)) {
        // DOM returns an empty string, not null, for a missing attribute, so a match without
        // "udtName" yields "".
        ret = current.getAttribute("udtName");
        break;
      }
      // Starting from the next sibling moves the search forward, so the same element is not found
      // again.
      current = XMLHelperTools.nextElement(current.getNextSibling(), "udtValue");
    }
    return ret;
  }

}
