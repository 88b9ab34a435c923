package de.bellero.adept2.extensions.xorsupport.model.dynamic;

import de.bellero.adept2.extensions.xorsupport.model.xml.XMLSerializable;

import java.util.List;
import java.util.Set;

import org.apache.bcel.generic.InstructionHandle;

/**
 * Interface that represents a node in the decision tree. 
 * 
 */
public interface BranchTreeNode extends Comparable<BranchTreeNode>, XMLSerializable
{
	/**
	 * Returns the {@link Predicate} associated with this node. The method may return <code>null</code> if the node is the root of the decision
	 * tree (which has no associated Predicate).
	 * 
	 * @return the Predicate associated with this node (maybe <code>null</code>)
	 */
	public Predicate getPredicate();

	/**
	 * Returns the parent node of this node. The method returns <code>null</code> if this node is the root of the decision tree.
	 * 
	 * @return the parent node or <code>null</code> if the node is the root node
	 */
	public BranchTreeNode getParent();

	/**
	 * Returns a (defensive) list of the child nodes of this node.
	 * 
	 * @return a list of all child nodes
	 */
	public List<BranchTreeNode> getChildren();

	/**
	 * Returns the {@link DecisionID} directly assigned to this node. Most nodes of the tree do not have an assigned DecisionID, so the method
	 * returns null in this case.
	 * 
	 * @return the DecisionID directly assigned to this node or <code>null</code> if there is no directly assigned DecisionID
	 */
	public DecisionID getDecisionID();

	/**
	 * Returns the {@link DecisionID} associated with the current subtree. If there are multiple DecisionIDs directly assigned to the current node
	 * the method returns <code>null</code>.
	 * 
	 * @return the associated DecisionID or <code>null</code> if this subtree does not contain unique DecisionID
	 */
	public DecisionID getSubtreeDecisionID();

	/**
	 * Directly assigns a {@link DecisionID} to the current node. If desired, the DecisionID is also propagated upwards in the tree.
	 * 
	 * @param decision the DecisionID to assign to this node
	 * @param selfAssign determines whether the DecisionID should also be assigned to this node or only to parent nodes (<code>true</code> =
	 *            DecisionID is also assigned to the current node)
	 */
	public void setDecisionID( DecisionID decision, boolean selfAssign );

	/**
	 * Returns the number of sub-branches of the current node that have no DecisionID assigned.
	 * 
	 * @param usedDecisions_ a list of DecisionIDs that are used in other nodes of the tree (do not count them as unassigned even if they are not
	 *            assigned to a node of the current subtree)
	 * @return the number of unassigned branches in the current subtree
	 */
	public int numberOfUnassignedDecisionIDs( Set<DecisionID> usedDecisions_ );

	/**
	 * Get the next unassigned sub-branch of the current node. The node returned by this method has a {@link Predicate} associated with it that
	 * can be assigned a {@link DecisionID}.
	 * 
	 * @return the node of the next unassigned sub-branch
	 */
	public BranchTreeNode nextUnassignedDecisionID();

	/**
	 * Called when an unassigned DecisionID is deleted by the user. This removes the DecisionID association to this node.
	 * 
	 * @param decisionID the deleted decision id
	 */
	public void removeDecisionID( DecisionID decisionID );

	/**
	 * The returned handle is a BCEL InstructionHandle. That is the type a BCEL branch instruction
	 * targets, so the code written here can serve as a jump destination.
	 */
	public InstructionHandle writeCode( CodeGenerator codeGen, int lowerBound, int upperBound );
}
