package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeNode;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.DecisionID;
import de.bellero.adept2.extensions.xorsupport.model.xml.DeserializeException;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.processmodel.DecisionStatement;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An ID for a particular decision, defined by a predicate subtree node's ancestors in the tree.
 */
public class DefaultDecisionID extends DefaultPluginDataContainer implements DecisionID {
	/**
	 * Placeholder text to use if no decision label and no expression could be found.
	 */
	protected final static String NO_STATEMENT = "<no statement> ";

	protected int index;
	protected String label;
	protected BranchTreeManager treeManager;

	/**
	 * Creates a new decision ID with an index and a label.
	 * 
	 * @param treeManager
	 *            The branch tree manager
	 * @param index
	 *            The index to use for the predicate
	 * @param label
	 *            The label attached to the decision
	 */
	public DefaultDecisionID(BranchTreeManager treeManager, int index, String label) {
		this.index = index;
		this.label = label;
		this.treeManager = treeManager;
		// Registers the index with the manager so it is counted as in use. A null manager skips
		// this.
		if (treeManager != null) {
			treeManager.decisionIDInUse(index);
		}
	}

	/**
	 * Creates a new decision ID with an index and label based on a model-level decision node.
	 * 
	 * @param treeManager
	 *            The branch tree manager
	 * @param decisionStatement
	 *            the decision node
	 */
	public DefaultDecisionID(BranchTreeManager treeManager, DecisionStatement decisionStatement) {
		super(decisionStatement);
		index = (int) decisionStatement.getDecisionID();
		this.label = decisionStatement.getDecisionLabel();
		this.treeManager = treeManager;
		if (treeManager != null) {
			treeManager.decisionIDInUse(index);
		}
	}

	public int getIndex() {
		return index;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		// Falls back from the label to the statement built from the tree paths, then to the
		// placeholder plus index, e.g. "<no statement> 3".
		if (label != null) {
			return label;
		} else {
			String stmt = calculateStatement();
			if (stmt != null) {
				return stmt;
			}
			return NO_STATEMENT + index;
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Index and label must both match. hashCode combines the same two fields.
		if ((obj == null) || !(obj instanceof DecisionID) || (index != ((DecisionID) obj).getIndex())) {
			return false;
		}

		return (((label == null) && (((DecisionID) obj).getLabel() == null)) || ((label != null) && label
				.equals(((DecisionID) obj).getLabel())));
	}

	public void loadFromXML(Element rootElement) throws DeserializeException {
		if (rootElement.hasAttribute("id")) {
			// index stored as attribute
			index = Integer.parseInt(rootElement.getAttribute("id"));
		} else {
			// index stored as text content
			index = Integer.parseInt(rootElement.getChildNodes().item(0).getNodeValue());
		}
		// The label is always the first child's text. In the text-only form, e.g. <x>4</x>, that
		// gives index 4 and label "4".
		Node labelNode = rootElement.getChildNodes().item(0);
		if (labelNode != null) {
			label = labelNode.getNodeValue();
		} else {
			label = null;
		}
	}

	public void saveToXML(Element rootElement, Document parentDoc) {
		rootElement.setAttributeNS(null, "id", Integer.toString(index));
		if (label != null) {
			rootElement.appendChild(parentDoc.createTextNode(label));
		}
	}

	/**
	 * Index Integer.MIN_VALUE sorts first. Labels decide only when both are non-null; otherwise,
	 * or on equal labels, the indices decide.
	 */
	public int compareTo(DecisionID o) {
		if (index == Integer.MIN_VALUE && o.getIndex() != Integer.MIN_VALUE) {
			return -1;
		}
		if (o.getIndex() == Integer.MIN_VALUE && index != Integer.MIN_VALUE) {
			return 1;
		}

		// order: alphabetical by labels, then numeric by indices
		// ignore labels equal to null, if there are other kinds of labels
		int rv = 0;
		if ((label != null) && (o.getLabel() != null)) {
			rv = label.compareTo(o.getLabel());
		}
		if (rv != 0) {
			// different labels
			return rv;
		}

		// same labels (possibly both "null")
		// check indices
		if (o.getIndex() < index) {
			return 1;
		} else if (o.getIndex() > index) {
			return -1;
		}

		// indices equal as well, rest equal too
		// (does happen if labels are the same for all compared items, so we
		// can't use this test as a shortcut)
		return 0;
	}

	@Override
	public int hashCode() {
		return index ^ ((label != null) ? label.hashCode() : 0);
	}

	/**
	 * Each path becomes one bracketed conjunction of its nodes after the first, e.g. [{a} && {b}],
	 * and paths are joined by " || " plus a line break. Returns null without a manager or paths.
	 */
	public String calculateStatement() {
		if (treeManager == null) {
			return null;
		}

		List<BranchTreeNode[]> paths = treeManager.getBranchTreePaths(this);
		if (paths.size() == 0) {
			return null;
		}

		StringBuilder res = new StringBuilder();
		for (BranchTreeNode[] p : paths) {
			res.append('[');
			for (int i = 1; i < p.length; i++) {
				res.append('{').append(p[i]).append('}').append(" && ");
			}
			// delete the trailing separator
			res.delete(res.length() - " && ".length(), res.length());
			res.append(']');
			res.append(" || ");
			res.append('\n');
		}

		// delete the trailing separator
		return res.substring(0, res.length() - " || ".length());
	}

	/**
	 * Attaches the localisation data under the "ProcessLocalisation" plugin key.
	 */
	public void setLocalisation(PluginData locData) {
		addSupportedPlugin("ProcessLocalisation", "ProcessLocalisation", locData);
	}
}
