package de.bellero.adept2.model.resourcemodel.xml;

import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.resourcemodel.builder.SensorBuilder;
import de.bellero.adept2.util.ArgChecks;

import java.util.function.Function;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;

/**
 * Implementation of {@link XmlImport} which uses {@link XdmNode} of Saxon.<br>
 * <br>
 * 
 */
public class SaxonImport extends XmlImport<XdmNode> {
	
	public SaxonImport(ResourceModelFactory rmf) {
		super(rmf);
	}

	public SaxonImport(ResourceModelFactory rmf, Function<SensorBuilder, SensorBuilder> updateSensor) {
		super(rmf, updateSensor);
	}

	@Override
	protected boolean hasLocalName(XdmNode n, String... localNames) {
		// Only the local name is compared; the namespace is ignored. A null node or no names gives
		// false.
		boolean ret = false;
		if (n != null) {
			QName nodeName = n.getNodeName();
			for (String localName : localNames) {
				ret |= nodeName.getLocalName().equals(localName);
			}
		}
		return ret;
	}

	@Override
	protected boolean hasAttribute(XdmNode n, String localName) {
		boolean ret = false;
		if (n != null) {
			ret = n.attribute(localName) != null;
		}
		return ret;
	}

	@Override
	protected XdmNode getFirstChild(XdmNode n) {
		return getElement(n, Axis.CHILD);
	}

	@Override
	protected XdmNode getNextSibling(XdmNode n) {
		return getElement(n, Axis.FOLLOWING_SIBLING);
	}
	
	/**
	 * Returns the first element on the axis, skipping text, comment and other nodes. Returns null
	 * if there is none. For FOLLOWING_SIBLING this is the next element sibling.
	 */
	protected XdmNode getElement(XdmNode n, Axis axis) {
		XdmNode ret = null;
		XdmSequenceIterator<XdmNode> iterator = n.axisIterator(axis);
		while (iterator.hasNext()) {
			XdmNode curr = iterator.next();
			if (XdmNodeKind.ELEMENT == curr.getNodeKind()) {
				ret = curr;
				break;
			}
		}
		return ret;
	}

	@Override
	protected String getAttribute(XdmNode n, String localName) {
		return n.attribute(localName);
	}

	@Override
	protected String getTextContent(XdmNode n) {
		return n.getStringValue();
	}

	@Override
	protected XdmNode getUdtValue(XdmNode n) {
		// Only direct children of the tree's root element are searched. The whole string value of n
		// is the id. The first udtValue with an equal id wins.
		XdmNode ret = null;
		String idRef = n.getStringValue();
		XdmNode root = n.getRoot();
		if (XdmNodeKind.DOCUMENT == root.getNodeKind()) {
			root = getElement(root, Axis.CHILD);
		}
		for(XdmNode curr : root.children("http://workflow.example/model/resourcemodel", "udtValue")) {
			if (idRef.equals(getAttribute(curr, "id"))) {
				ret = curr;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Retrieve the first {@link XdmNode} of this name from the passed node or one of its ancestors.
	 * @param name - name identifying the searched-for node
	 * @param node - starting node
	 * @return - the XdmNode or null if not found
	 */
	public static XdmNode getNodeUpward(QName name, XdmNode node) {
		ArgChecks.notNull(name, "name");
		ArgChecks.notNull(node, "node");
		XdmNode ret;
		// The search starts at the node itself. The name comparison includes the namespace.
		// Returns null if no node up to the root matches.
		for(ret = node ; ret != null && ! name.equals(ret.getNodeName()) ; ret = ret.getParent()){}
		return ret;
	}
}
