/*
 * Nodes pair a predicate with a decision ID and form a branch tree whose leaves carry the decision
 * IDs held by a BranchTreeManager. A tree level tests one expression: each child's predicate is
 * tried in sorted order, and a match descends to the next expression. Nodes save and restore their
 * structure as nested XML "node" elements keyed by predicate ID, find and count leaves without a
 * decision ID, and emit bytecode through a CodeGenerator. Decision ID changes are reported to the
 * manager through nodeUpdated. Loading from XML needs the child nodes to exist already, since it
 * only matches them by predicate ID.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeNode;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.CodeGenerator;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.DecisionID;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Predicate;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.DataType;
import de.bellero.adept2.extensions.xorsupport.model.xml.DeserializeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Default standard implementation of a branch tree node.
 * 
 */
public class DefaultBranchTreeNode implements BranchTreeNode {

	/**
	 * May be null; compareTo and saveToXML both allow for that.
	 */
	protected Predicate			predicate;
	protected BranchTreeNode	parent;
	/**
	 * Returned directly by getChildren, and writeCode sorts it in place, so callers see the
	 * changed order.
	 */
	protected List<BranchTreeNode>	children	= new ArrayList<>();
	protected DecisionID			decisionID;
	protected BranchTreeManager	manager;

	/**
	 * Standard constructor setting the corresponding attributes.
	 * 
	 * @param manager
	 *            The branch tree manager this node belongs to.
	 * @param parent
	 *            The parent to this node (null if it is a root node).
	 * @param predicate
	 *            The predicate registered at this node.
	 * @param decisionID
	 *            The decision ID belonging to this node.
	 */
	public DefaultBranchTreeNode(BranchTreeManager manager, BranchTreeNode parent, Predicate predicate, DecisionID decisionID) {

		this.manager = manager;
		this.parent = parent;
		this.predicate = predicate;
		this.decisionID = decisionID;
	}

	/**
	 * @return children
	 */
	@Override
	public List<BranchTreeNode> getChildren() {
		return children;
	}

	/**
	 * @return parent
	 */
	@Override
	public BranchTreeNode getParent() {
		return parent;
	}

	/**
	 * @return predicate
	 */
	@Override
	public Predicate getPredicate() {
		return predicate;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DecisionID getDecisionID() {
		return decisionID;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return predicate.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(BranchTreeNode o) {
		// Two null predicates compare equal, and a null predicate sorts before any other, so after
		// sorting such a child is tested first.
		if (predicate == o.getPredicate()) return 0;
		if (predicate == null) return -1;
		if (o.getPredicate() == null) return 1;

		return predicate.compareTo(o.getPredicate());
	}

	/**
	 * Internal method to set the decision ID of a sub-tree without triggering the node update event.
	 * 
	 * @param newID
	 *            The new decision ID.
	 * @param updateSubtree
	 *            Whether or not to propagate the update on to the current node's children.
	 */
	protected void internalSetDecisionID(DecisionID newID, boolean updateSubtree) {
		if (!newID.equals(decisionID)) {
			decisionID = newID;
		}

		// Children are updated even when this node already had an equal ID. Nodes of other types
		// get the public setDecisionID, which may send their own notifications.
		if (updateSubtree) {
			for (BranchTreeNode n : getChildren()) {
				if (n instanceof DefaultBranchTreeNode)
					((DefaultBranchTreeNode) n).internalSetDecisionID(newID, updateSubtree);
				else n.setDecisionID(newID, updateSubtree);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDecisionID(DecisionID newID, boolean updateSubtree) {
		// The whole subtree is changed first, then the manager gets a single notification for this
		// node.
		internalSetDecisionID(newID, updateSubtree);
		manager.nodeUpdated(this, updateSubtree);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DecisionID getSubtreeDecisionID() {
		// A leaf yields its own ID. An inner node yields an ID only if every child subtree yields
		// the same non-null one: leaves A, A give A, while A, B give null.
		if (getChildren().size() == 0) return getDecisionID();
		DecisionID result = null;
		for (BranchTreeNode child : getChildren()) {
			DecisionID childID = child.getSubtreeDecisionID();
			if (childID == null) return null;
			if (result == null) result = childID;
			else if (!childID.equals(result)) return null;
		}

		return result;
	}

	/**
	 * Load the tree structure from xml.
	 * 
	 * @param rootElement
	 *            XML element representing the current node.
	 */
	@Override
	public void loadFromXML(Element rootElement) throws DeserializeException {

		// getAttribute returns an empty string for a missing attribute, which maps to UNASSIGNED.
		// A non-numeric value throws NumberFormatException.
		String decisionIDAttr = rootElement.getAttribute("decisionID");
		if (decisionIDAttr.length() > 0) {
			decisionID = manager.lookupDecisionID(Integer.parseInt(decisionIDAttr));
			if (decisionID == null) throw new DeserializeException("Invalid decision ID.");
		} else decisionID = DecisionID.UNASSIGNED;

		// An XML child naming a predicate ID not found among the existing children raises
		// DeserializeException. Children absent from the XML keep their state. If two children
		// share a predicate ID, the later one wins in the map.
		if (children.size() > 0) {
			NodeList childNodes = rootElement.getChildNodes();

			HashMap<Long, BranchTreeNode> predicateMap = new HashMap<>();
			for (BranchTreeNode child : children)
				predicateMap.put(child.getPredicate().getID(), child);

			for (int i = 0; i < childNodes.getLength(); ++i) {
				Node node = childNodes.item(i);
				if (node.getNodeName().equals("node")) {
					Element el = (Element) node;
					BranchTreeNode child;

					String predID = el.getAttribute("predicate");
					if (predID.length() == 0) throw new DeserializeException("No predicate ID found for a child.");

					child = predicateMap.get(Long.valueOf(predID));
					if (child == null) throw new DeserializeException("Invalid predicate ID found.");

					child.loadFromXML(el);
				}
			}
		}
	}

	/**
	 * Save the tree structure as xml.
	 * 
	 * @param rootElement
	 *            Root element on which to add the current tree.
	 * @param parentDoc
	 *            The document containing the xml document and used to create new child elements.
	 */
	@Override
	public void saveToXML(Element rootElement, Document parentDoc) {

		if (predicate != null) {
			rootElement.setAttributeNS(null, "predicate", Long.toString(predicate.getID()));
		}

		// Only leaves other than RootTreeNode store a decisionID, because getSubtreeDecisionID
		// derives the ID for inner nodes.
		if (decisionID != null && children.size() == 0 && !(this instanceof RootTreeNode))
			rootElement.setAttributeNS(null, "decisionID", Integer.toString(decisionID.getIndex()));

		for (BranchTreeNode node : children) {
			Element elem = parentDoc.createElement("node");
			node.saveToXML(elem, parentDoc);

			rootElement.appendChild(elem);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InstructionHandle writeCode(CodeGenerator gen, int expressionIndex, int comparatorVarIndex) {

		// When the whole subtree leads to one ID, a single return of its index replaces all
		// predicate tests.
		DecisionID treeID = getSubtreeDecisionID();
		if (treeID != null) {
			gen.addReturn(treeID.getIndex());
			return gen.getLastFirstInstruction();
		}

		// Fixes the test order using compareTo. This changes the stored children list.
		Collections.sort(children);
		// Loads the data type of the expression at expressionIndex, then stores its comparator in
		// local comparatorVarIndex for the predicate code. ih marks the start of this block, which
		// is what callers jump to.
		gen.addGetDataType(((Expression) manager.getExpressionList().get(expressionIndex)).getDataType().getJavaDataType());
		gen.addCast(DataType.class, CoverableDataType.class);
		InstructionHandle ih = gen.getLastFirstInstruction();

		try {
			// A failed reflective lookup is rethrown unchecked.
			gen.addMethodCall(CoverableDataType.class.getMethod("getComparator"));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		gen.addSetLocalVariable(comparatorVarIndex, Comparator.class);

		// Each predicate fills jumpList1 with branches that must reach the next child's test.
		// After the next predicate is written, those pending branches (now in jumpList2) are aimed
		// at its first instruction, and the lists swap. With children P1 and P2, P1's branches go
		// to P2, and P2's go to the final return.
		List<BranchInstruction> jumpList1 = new ArrayList<>();
		List<BranchInstruction> jumpList2 = new ArrayList<>();
		List<BranchInstruction> matchJumps = new ArrayList<>();
		for (BranchTreeNode node : children) {
			matchJumps.clear();
			jumpList1.clear();
			InstructionHandle curPred = node.getPredicate().writeCode(gen, expressionIndex, comparatorVarIndex, jumpList1, matchJumps);

			for (BranchInstruction branch : jumpList2)
				branch.setTarget(curPred);

			List<BranchInstruction> tmp = jumpList2;
			jumpList2 = jumpList1;
			jumpList1 = tmp;

			// The child block tests expressionIndex + 1, so tree depth matches position in the
			// expression list. Match branches jump to the start of that block.
			InstructionHandle matchHandle = node.writeCode(gen, expressionIndex + 1, comparatorVarIndex);
			for (BranchInstruction branch : matchJumps)
				branch.setTarget(matchHandle);
		}

		// Returned when no child predicate matches.
		gen.addReturn(Integer.MIN_VALUE);
		InstructionHandle dummyPred = gen.getLastFirstInstruction();
		for (BranchInstruction branch : jumpList2)
			branch.setTarget(dummyPred);

		return ih;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int numberOfUnassignedDecisionIDs(Set<DecisionID> assignedIDs) {
		// Counts leaves only; an inner node's own ID is ignored. IDs of assigned leaves are
		// collected when assignedIDs is non-null.
		if (children.size() == 0) {
			if (hasUnassignedDecisionID()) return 1;
			else {
				if (assignedIDs != null) assignedIDs.add(decisionID);
				return 0;
			}
		} else {
			int res = 0;
			for (BranchTreeNode child : children)
				res += child.numberOfUnassignedDecisionIDs(assignedIDs);
			return res;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BranchTreeNode nextUnassignedDecisionID() {
		// Depth-first search in children order that returns the first unassigned leaf.
		if (children.size() == 0) {
			if (hasUnassignedDecisionID()) return this;
			else return null;
		} else {
			for (BranchTreeNode child : children) {
				BranchTreeNode res = child.nextUnassignedDecisionID();
				if (res != null) return res;
			}

			return null;
		}
	}

	protected boolean hasUnassignedDecisionID() {
		// Both a null ID and UNASSIGNED count as unassigned.
		return decisionID == null || decisionID.equals(DecisionID.UNASSIGNED);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeDecisionID(DecisionID id) {
		// Clears the ID in inner nodes as well as leaves. Each matching node notifies the manager
		// separately, without the subtree flag.
		if (decisionID != null && id.equals(decisionID)) {
			decisionID = DecisionID.UNASSIGNED;
			manager.nodeUpdated(this, false);
		}

		for (BranchTreeNode child : children) {
			child.removeDecisionID(id);
		}
	}
}
