package de.bellero.adept2.core.processmanager.filter;

import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;

/**
 * Filters according <code>NodeState</code>.
 */
public abstract class NodeStateAllFilter implements Filter, Serializable
{

    /**
     * Generated unique serial version identifier.
     */
    private static final long serialVersionUID = 8185172060606286055L;

    /**
     * The node states to use in conjunction with the operator to evaluate predictions.
     */
    protected final NodeState[] nodeStates;

    /**
     * The operator to use in conjunction with node states to evaluate predictions.
     */
    protected final ComparisonOperator[] operators;

    /**
     * Disregard nodes within a referenced subprocess?
     */
    protected final boolean ignoreReferencedSubs;

    /**
     * Creates a new filter using the provided node states and operators.
     * 
     * @param nodeStates
     *            the node states to use in conjunction with the operator to evaluate predictions
     * @param operators
     *            the operator to use in conjunction with node states to evaluate predictions
     * @param ignoreReferencedSubs
     *            disregard nodes within a referenced subprocess
     */
    protected NodeStateAllFilter(NodeState[] nodeStates, ComparisonOperator[] operators, boolean ignoreReferencedSubs)
    {
        // nodeStates must be checked before the length check below, because that check reads
        // nodeStates.length.
        ArgChecks.noNulls(nodeStates, "nodeStates");
        ArgChecks.noNulls(operators, "operators");
        // Operators pair with node states by index, so both arrays must be the same length. For
        // example, two states need exactly two operators.
        ArgChecks.length(operators, nodeStates.length, "operators");

        this.nodeStates = nodeStates;
        this.operators = operators;
        this.ignoreReferencedSubs = ignoreReferencedSubs;
    }

    /**
     * Get node states.
     *
     * @return the node states of this filter
     */
    public NodeState[] getNodeStates()
    {
        // This returns a copy, so changing the returned array leaves the filter's own states
        // unchanged.
        return nodeStates.clone();
    }

    /**
     * Get operators.
     *
     * @return the operators of this filter
     */
    public ComparisonOperator[] getOperators()
    {
        // This returns a copy for the same reason: callers cannot alter the stored operators
        // through it.
        return operators.clone();
    }

    /**
     * Check if this filter ignores (i.e. returns false) nodes within a referenced subprocess.
     *
     * @return true if referenced subprocesses are disregarded
     */
    public boolean ignoreReferencedSubs()
    {
        // Subclasses read the flag through this method inside matches.
        return ignoreReferencedSubs;
    }

    /**
     * Check if this filter ignores (i.e. returns false) nodes within an embedded subprocess.
     *
     * @return true if embedded subprocesses are disregarded
     */
    public boolean ignoreEmbeddedSubs()
    {
        return false;
    }
}
