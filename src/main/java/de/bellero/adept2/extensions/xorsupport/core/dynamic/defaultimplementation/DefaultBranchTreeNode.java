/*
 * Models one level of a decision tree: each node holds a predicate on one expression, its parent,
 * its children and a decision ID, and the manager is told when IDs change. A subtree whose leaves
 * all share one ID is treated as a single outcome. saveToXML and loadFromXML mirror the tree
 * through predicate IDs, and loading only fills nodes that already exist. writeCode emits bytecode
 * that tests the children's predicates in sorted order, moves to the next expression index on a
 * match, and returns a decision index or Integer.MIN_VALUE.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeNode;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.CodeGenerator;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.DecisionID;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Predicate;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.DataType;
import de.bellero.adept2.extensions.xorsupport.model.xml.DeserializeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A branch is a condition-determined alternative for a part of the workflow graph.
 */
public class DefaultBranchTreeNode implements BranchTreeNode {
	protected Predicate predicate;
	protected BranchTreeNode parent;
	/**
	 * These sub-branches have 'this'->{predicates of the subbranches} branches
	 */
	protected List<BranchTreeNode> children;
	protected DecisionID decisionID;

	protected BranchTreeManager manager;

	public DefaultBranchTreeNode(BranchTreeManager manager, BranchTreeNode parent, Predicate predicate, DecisionID decisionID) {
		children = new ArrayList<BranchTreeNode>();
		this.manager = manager;
		this.parent = parent;
		this.predicate = predicate;
		this.decisionID = decisionID;
	}

	public List<BranchTreeNode> getChildren() {
		return children;
	}

	public BranchTreeNode getParent() {
		return parent;
	}

	public Predicate getPredicate() {
		return predicate;
	}

	public DecisionID getDecisionID() {
		return decisionID;
	}

	@Override
	public String toString() {
		return predicate.toString();
	}

	/**
	 * A null predicate sorts first, and the same predicate object, including both null, gives 0;
	 * writeCode sorts children by this order.
	 */
	public int compareTo(BranchTreeNode o) {
		if (predicate == o.getPredicate()) {
			return 0;
		}
		if (predicate == null) {
			return -1;
		}
		if (o.getPredicate() == null) {
			return 1;
		}

		return predicate.compareTo(o.getPredicate());
	}

	/**
	 * Subclass children get the recursive call without a manager notification, while other
	 * implementations go through their public setDecisionID.
	 */
	protected void internalSetDecisionID(DecisionID newID, boolean updateSubtree) {
		if (!newID.equals(decisionID)) {
			decisionID = newID;
		}

		if (updateSubtree) {
			for (BranchTreeNode n : getChildren()) {
				if (n instanceof DefaultBranchTreeNode) {
					((DefaultBranchTreeNode) n).internalSetDecisionID(newID, updateSubtree);
				} else {
					n.setDecisionID(newID, updateSubtree);
				}
			}
		}
	}

	/**
	 * The manager is notified once, for this node, after the whole subtree has been updated.
	 */
	public void setDecisionID(DecisionID newID, boolean updateSubtree) {
		internalSetDecisionID(newID, updateSubtree);
		manager.nodeUpdated(this, updateSubtree);
	}

	/**
	 * A leaf with a null ID makes the whole result null; for example, leaves A, A give A, while A,
	 * B give null.
	 */
	public DecisionID getSubtreeDecisionID() {
		if (getChildren().size() == 0) {
			return getDecisionID();
		}

		// check if all children have the same decision ID
		DecisionID result = null;
		for (BranchTreeNode child : getChildren()) {
			DecisionID childID = child.getSubtreeDecisionID();
			if (childID == null) {
				return null;
			}
			if (result == null) {
				result = childID;
			} else if (!childID.equals(result)) {
				return null;
			}
		}

		return result;
	}

	/**
	 * Child elements named node are matched to existing children by their predicate attribute, and
	 * a missing or unknown ID throws. An empty decisionID attribute means UNASSIGNED, and a
	 * non-numeric one makes Integer.parseInt throw NumberFormatException.
	 */
	public void loadFromXML(Element rootElement) throws DeserializeException {
		String decisionIDAttr = rootElement.getAttribute("decisionID");
		if (decisionIDAttr.length() > 0) {
			decisionID = manager.lookupDecisionID(Integer.parseInt(decisionIDAttr));
			if (decisionID == null) {
				throw new DeserializeException("Invalid decision ID.");
			}
		} else {
			decisionID = DecisionID.UNASSIGNED;
		}

		if (children.size() > 0) {
			NodeList childNodes = rootElement.getChildNodes();
			// load children
			Map<Long, BranchTreeNode> predicateMap = new HashMap<Long, BranchTreeNode>();
			for (BranchTreeNode child : children) {
				predicateMap.put(child.getPredicate().getID(), child);
			}

			for (int i = 0; i < childNodes.getLength(); i++) {
				Node node = childNodes.item(i);
				if (node.getNodeName().equals("node")) {
					Element el = (Element) node;
					String predID = el.getAttribute("predicate");
					if (predID.length() == 0) {
						throw new DeserializeException("No predicate ID found for a child.");
					}
					BranchTreeNode child = predicateMap.get(Long.valueOf(predID));
					if (child == null) {
						throw new DeserializeException("Invalid predicate ID found.");
					}
					child.loadFromXML(el);
				}
			}
		}
	}

	public void saveToXML(Element rootElement, Document parentDoc) {
		if (predicate != null) {
			rootElement.setAttributeNS(null, "predicate", Long.toString(predicate.getID()));
		}
		// Only leaves other than the root store a decisionID, since inner IDs are derived from the
		// leaves.
		if ((decisionID != null) && (children.size() == 0) && !(this instanceof RootTreeNode)) {
			rootElement.setAttributeNS(null, "decisionID", Integer.toString(decisionID.getIndex()));
		}
		for (BranchTreeNode node : children) {
			Element elem = parentDoc.createElement("node");
			node.saveToXML(elem, parentDoc);
			rootElement.appendChild(elem);
		}
	}

	public InstructionHandle writeCode(CodeGenerator gen, int expressionIndex, int comparatorVarIndex) {
		// are we a leaf node?
		DecisionID treeID = getSubtreeDecisionID();
		// A subtree with one common decision ID needs no tests, so it compiles to a single return
		// of that index.
		if (treeID != null) {
			gen.addReturn(treeID.getIndex());
			return gen.getLastFirstInstruction();
		}

		// if we have sub-branches, take decision based on all of them
		Collections.sort(children);

		// store data type's comparator (for the corresponding expression) in a
		// local variable
		gen.addGetDataType(manager.getExpressionList().get(expressionIndex).getDataType().getJavaDataType());
		// Before this, children are sorted in place, which also changes the order later saves
		// write them in. The expression's data type is then fetched and cast so its comparator can
		// be kept in the local slot comparatorVarIndex for the predicate tests.
		gen.addCast(DataType.class, CoverableDataType.class);
		InstructionHandle ih = gen.getLastFirstInstruction();
		try {
			gen.addMethodCall(CoverableDataType.class.getMethod("getComparator"));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		gen.addSetLocalVariable(comparatorVarIndex, Comparator.class);

		// jumpList1 receives the current predicate's failure jumps. After the swap they sit in
		// jumpList2 and are aimed at the next predicate or the final no-match return; with
		// children P1 and P2, P1's failure jumps land on P2, and P2's land on the return of
		// Integer.MIN_VALUE.
		List<BranchInstruction> jumpList1 = new ArrayList<BranchInstruction>();
		List<BranchInstruction> jumpList2 = new ArrayList<BranchInstruction>();
		List<BranchInstruction> matchJumps = new ArrayList<BranchInstruction>();
		InstructionHandle matchHandle;

		for (BranchTreeNode node : children) {
			matchJumps.clear();
			jumpList1.clear();
			// for each predicate...
			InstructionHandle curPred = node.getPredicate().writeCode(gen, expressionIndex, comparatorVarIndex, jumpList1,
					matchJumps);
			for (BranchInstruction branch : jumpList2) {
				branch.setTarget(curPred);
			}
			List<BranchInstruction> tmp = jumpList2;
			jumpList2 = jumpList1;
			jumpList1 = tmp;
			// for each sub-branch
			matchHandle = node.writeCode(gen, expressionIndex + 1, comparatorVarIndex);
			// Match jumps go to the child's subtree, which is written right after its predicate
			// against the next expression index.
			for (BranchInstruction branch : matchJumps) {
				branch.setTarget(matchHandle);
			}
		}

		// if we've reached this point, no condition matched
		// write No-Match-found information (i.e. -2^31)
		gen.addReturn(Integer.MIN_VALUE);
		InstructionHandle dummyPred = gen.getLastFirstInstruction();
		for (BranchInstruction branch : jumpList2) {
			branch.setTarget(dummyPred);
		}

		return ih;
	}

	/**
	 * Counts leaves whose ID is null or UNASSIGNED; assigned leaf IDs are added to assignedIDs
	 * when it is non-null, so duplicates collapse in the set.
	 */
	public int numberOfUnassignedDecisionIDs(Set<DecisionID> assignedIDs) {
		if (children.size() == 0) {
			// leaf: check for unassigned decision ID
			if (hasUnassignedDecisionID()) {
				return 1;
			} else {
				if (assignedIDs != null) {
					assignedIDs.add(decisionID);
				}
				return 0;
			}
		}

		int res = 0;
		for (BranchTreeNode child : children) {
			res += child.numberOfUnassignedDecisionIDs(assignedIDs);
		}
		return res;
	}

	/**
	 * Returns the first unassigned leaf, depth-first in the current child order, or null if every
	 * leaf has an ID.
	 */
	public BranchTreeNode nextUnassignedDecisionID() {
		if (children.size() == 0) {
			// leaf: check for unassigned decision ID
			if (hasUnassignedDecisionID()) {
				return this;
			}
			return null;
		}

		for (BranchTreeNode child : children) {
			BranchTreeNode res = child.nextUnassignedDecisionID();
			if (res != null) {
				return res;
			}
		}

		return null;
	}

	protected boolean hasUnassignedDecisionID() {
		if ((decisionID == null) || decisionID.equals(DecisionID.UNASSIGNED)) {
			return true;
		}
		return false;
	}

	/**
	 * Every node in the subtree holding this ID is reset to UNASSIGNED, and the manager is
	 * notified per node without a subtree update.
	 */
	public void removeDecisionID(DecisionID id) {
		if ((decisionID != null) && id.equals(decisionID)) {
			decisionID = DecisionID.UNASSIGNED;
			manager.nodeUpdated(this, false);
		}

		for (BranchTreeNode child : children) {
			child.removeDecisionID(id);
		}
	}
}
