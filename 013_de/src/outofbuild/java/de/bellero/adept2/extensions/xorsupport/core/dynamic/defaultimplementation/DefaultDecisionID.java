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
 * Class acting as an enum for decision IDs.
 * 
 */
public class DefaultDecisionID extends DefaultPluginDataContainer implements DecisionID {

	/**
	 * The trailing space separates the index appended in toString, as in "<no statement> 7".
	 */
	protected static final String	NO_STATEMENT	= "<no statement> ";

	protected int					index;
	protected String				label;

	protected BranchTreeManager		treeManager;

	/**
	 * Standard constructor.
	 * 
	 * @param treeManager
	 *            The corresponding branch tree manager object.
	 * @param index
	 *            The index to use internally for that code; this is the value tested in the
	 *            <code>switch-case</code> statement.
	 * @param label
	 *            Human-readable label for the code (may be <code>null</code>).
	 */
	public DefaultDecisionID(BranchTreeManager treeManager, int index, String label) {
		this.index = index;
		this.label = label;
		this.treeManager = treeManager;

		// The index is reported to the manager as in use; without a manager nothing is registered.
		if (treeManager != null) treeManager.decisionIDInUse(index);
	}

	/**
	 * Constructor that uses an ADEPT2 decision statement as its basis.
	 * 
	 * @param treeManager
	 *            The corresponding branch tree manager object.
	 * @param decisionStatement
	 *            The decision statement.
	 */
	public DefaultDecisionID(BranchTreeManager treeManager, DecisionStatement decisionStatement) {
		super(decisionStatement);

		// The cast keeps only the low 32 bits of the long ID.
		index = (int) decisionStatement.getDecisionID();
		label = decisionStatement.getDecisionLabel();

		this.treeManager = treeManager;

		if (treeManager != null) treeManager.decisionIDInUse(index);
	}

	/**
	 * @return the index controlling the decision result
	 */
	@Override
	public int getIndex() {
		return index;
	}

	/**
	 * @return the human-readable label for the decision result, may be <code>null</code>
	 */
	@Override
	public String getLabel() {
		return label;
	}

	/**
	 * @return the decision label or, if that is <code>null</code>, the calculated decision statement
	 */
	@Override
	public String toString() {
		if (label != null) return label;
		String stmt = calculateStatement();
		if (stmt != null) return stmt;

		return NO_STATEMENT + index;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		// Both index and label must match, with two null labels counting as equal, and any
		// DecisionID implementation may compare equal. hashCode combines the same two fields.
		return obj != null && obj instanceof DecisionID && index == ((DecisionID) obj).getIndex() &&
				((label == null && ((DecisionID) obj).getLabel() == null) || (label != null && label.equals(((DecisionID) obj).getLabel())));
	}

	/**
	 * Loads the decision ID from XML.
	 */
	@Override
	public void loadFromXML(Element rootElement) throws DeserializeException {
		// Without an "id" attribute the index is read from the first child's text, and that same
		// text also becomes the label.
		if (rootElement.hasAttribute("id"))
			index = Integer.parseInt(rootElement.getAttribute("id"));
		else index = Integer.parseInt(rootElement.getChildNodes().item(0).getNodeValue());

		// An ID saved without a label has no child node, so its label reads back as null.
		Node labelNode = rootElement.getChildNodes().item(0);
		if (labelNode != null) label = labelNode.getNodeValue();
		else label = null;
	}

	/**
	 * Saves the decision ID as XML.
	 */
	@Override
	public void saveToXML(Element rootElement, Document parentDoc) {
		rootElement.setAttributeNS(null, "id", Integer.toString(index));
		if (label != null) rootElement.appendChild(parentDoc.createTextNode(label));
	}

	/**
	 * Compares the index and the label of the two decision IDs.
	 * 
	 * @return a number less than 0 if <code>this</code> is less than <code>o</code>, 0 if they are equal or greater than 0 if <code>this</code>
	 *         is greater than <code>o</code>
	 */
	@Override
	public int compareTo(DecisionID o) {
		// Index Integer.MIN_VALUE, the value the generated branch code returns when no predicate
		// matches, sorts before everything else.
		if (index == Integer.MIN_VALUE && o.getIndex() != Integer.MIN_VALUE) return -1;
		if (o.getIndex() == Integer.MIN_VALUE && index != Integer.MIN_VALUE) return 1;

		// compare labels first; if they are null, consider them equal
		int rv = 0;
		// Labels decide only when both are present. For "A" with index 5 and "B" with index 1, "A"
		// comes first.
		if (label != null && o.getLabel() != null) rv = label.compareTo(o.getLabel());

		if (rv != 0) return rv;

		// if labels are equal, compare their indices
		if (o.getIndex() < index) return 1;
		if (o.getIndex() > index) return -1;

		return 0;
	}

	/**
	 * @return the XOR of index and the label's hashcode
	 */
	@Override
	public int hashCode() {
		return index ^ (label != null ? label.hashCode() : 0);
	}

	/**
	 * Calculates a standard boolean decision statement from the paths in the tree that lead to this decision ID.
	 * {@inheritDoc}
	 */
	@Override
	public String calculateStatement() {
		// Each path becomes a bracketed conjunction of its nodes, skipping p[0], as in "[{a} &&
		// {b}]". Paths are joined with " || " and a line break. This returns null without a
		// manager or when no path leads to this ID.
		if (treeManager == null) return null;

		final String OR_SEPARATOR = " || ";
		final String AND_SEPARATOR = " && ";

		List<BranchTreeNode[]> paths = treeManager.getBranchTreePaths(this);
		if (paths.size() == 0) return null;
		else {
			StringBuilder res = new StringBuilder();

			for (BranchTreeNode[] p : paths) {
				res.append('[');
				for (int i = 1; i < p.length; ++i) {
					res.append('{').append(p[i]).append('}');
					res.append(AND_SEPARATOR);
				}

				res.delete(res.length() - AND_SEPARATOR.length(), res.length());
				res.append(']');
				res.append(OR_SEPARATOR);
				res.append('\n');
			}

			return res.substring(0, res.length() - OR_SEPARATOR.length());
		}
	}

	@Override
	public void setLocalisation(PluginData locData) {
		addSupportedPlugin("ProcessLocalisation", "ProcessLocalisation", locData);
	}
}
