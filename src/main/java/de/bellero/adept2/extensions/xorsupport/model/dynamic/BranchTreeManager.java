package de.bellero.adept2.extensions.xorsupport.model.dynamic;

import de.bellero.adept2.extensions.xorsupport.model.xml.DeserializeException;
import de.bellero.adept2.extensions.xorsupport.model.xml.XMLSerializable;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.util.CheckReport;

import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Set;

/**
 * Interface of the BranchTreeManager of the DecisionSupportPlugin.
 * 
 */
public interface BranchTreeManager extends XMLSerializable
{
	public List<Expression> getExpressionList();

	public void addPredicate( Predicate predicate );

	public void deletePredicate( Predicate predicate );

	public void rebuildTree();

	// getters
	public DecisionActivity getActivity();

	public BranchTreeNode getExclusionPredicatesRoot();

	public BranchTreeNode getBranchTreeRoot();

	public BranchTreeNode getOverallRoot();

	public VariableManager getVariables();

	/**
	 * Returns the listeners for structural changes of the decision tree
	 */
	public List<TreeChangeListener> getChangeListeners();

	public void expressionUpdated( Expression expression );

	public void predicateUpdated( Predicate predicate );

	public void nodeUpdated( BranchTreeNode nodeToUpdate, boolean includeSubtree );

	/**
	 * swap two expressions
	 * 
	 * @param indices positions to be swapped
	 */
	public void swapExpressions( int[] indices );

	/**
	 * Each array in the result is one path through the tree that leads to the given decision.
	 */
	public List<BranchTreeNode[]> getBranchTreePaths( DecisionID decision );

	public Set<DecisionID> getAvailableDecisionIDs();

	public DecisionID lookupDecisionID( int index );

	/**
	 * Called when a decision id is deleted by the user
	 * 
	 * @param decisionID the deleted decision id
	 */
	public void removeDecisionID( DecisionID decisionID );

	public void serializeToXML( Writer writer ) throws Exception;

	/**
	 * The shorter overload writes the same XML with default values for these two flags.
	 */
	public void serializeToXML( Writer writer, boolean includePluginData, boolean remapParameterMapping )
		throws Exception;

	public void deserializeFromXML( Reader reader, boolean keepConfiguration ) throws DeserializeException;

	/**
	 * An index passed to decisionIDInUse is one that is already taken. getNextPredicateID and
	 * predicateIDInUse work the same way for predicate IDs.
	 */
	public int getNextDecisionIDIndex();

	public void decisionIDInUse( int index );

	public long getNextPredicateID();

	public void predicateIDInUse( long id );

	/**
	 * Variables that depend on each other in a cycle cannot be ordered. In that case success is
	 * false and cycleNodes lists the variables in the cycle.
	 */
	public VariableOrderResult calculateGlobalVariableOrdering();

	public void writeCode( CodeGenerator codeGen );

	/**
	 * Performs a consistency-check of this manager
	 * 
	 * @param result capsule to pass out the list of messages
	 * @return <code>true</code> - if no inconsistency was found, else <code>false</code>
	 */
	public boolean performConsistencyChecks( CheckReport result );

	/**
	 * This is a plain result holder with public fields, filled only by its constructor.
	 */
	public class VariableOrderResult
	{
		public boolean success;

		public List<Variable> cycleNodes;

		public VariableOrderResult( boolean success_, List<Variable> cycleNodes_ )
		{
			this.success = success_;
			this.cycleNodes = cycleNodes_;
		}
	}
}
