/*
 * Matches an Instance whose template nodes are in given states, in one of two modes. In any mode
 * one qualifying node suffices; in all mode every considered node must qualify. Nodes whose
 * executable business process is a referenced or embedded subprocess can be skipped through two
 * flags. The referenced flag and the state array live in the superclass, which gets one EQUALS
 * operator per state.
 */
package de.bellero.adept2.core.processmanager.filter;

import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;

import java.util.Arrays;

/**
 * Checks the states of the {@link Node}s of an {@link Instance}: either at least one node is in one of
 * the given states, or all nodes are in one of them.
 */
public class InstanceNodeStatesFilter extends NodeStateAllFilter
{
    private static final long serialVersionUID = 1L;

    /**
     * Disregard nodes within an embedded subprocess?
     */
    private final boolean ignoreEmbeddedSubs;

    /**
     * Whether one node in one of the states suffices (else all nodes have to be in one of them).
     */
    private final boolean matchAny;

    /**
     * Creates a filter on the node states of an instance.
     * 
     * @param ignoreReferencedSubs
     *            disregard nodes within a referenced subprocess
     * @param ignoreEmbeddedSubs
     *            disregard nodes within an embedded subprocess
     * @param matchAny
     *            whether one node in one of the states suffices; else all nodes have to be in one of them
     * @param nodeStates
     *            the node states
     */
    public InstanceNodeStatesFilter(boolean ignoreReferencedSubs, boolean ignoreEmbeddedSubs, boolean matchAny, NodeState... nodeStates)
    {
        // The operator array has the same length as the state array and pairs with it element by
        // element, one EQUALS per state.
        super(nodeStates, equalsOperators(nodeStates.length), ignoreReferencedSubs);
        this.ignoreEmbeddedSubs = ignoreEmbeddedSubs;
        this.matchAny = matchAny;
    }

    /**
     * For example, count 3 gives [EQUALS, EQUALS, EQUALS]; count 0 gives an empty array.
     */
    private static ComparisonOperator[] equalsOperators(int count)
    {
        ComparisonOperator[] ret = new ComparisonOperator[count];
        Arrays.fill(ret, ComparisonOperator.EQUALS);
        return ret;
    }

    @Override
    public boolean ignoreEmbeddedSubs()
    {
        return this.ignoreEmbeddedSubs;
    }

    /**
     * @return whether one node in one of the states suffices
     */
    public boolean isMatchAny()
    {
        return this.matchAny;
    }

    @Override
    public boolean matches(Object o)
    {
        // Any other object, null included, never matches.
        if (!(o instanceof Instance))
        {
            return false;
        }
        Instance inst = (Instance) o;
        boolean anyChecked = false;
        for (Node n : inst.getTemplate().getNodes())
        {
            ExecutableBusinessProcess ebp = n.getExecutableBusinessProcess();
            if ((ignoreReferencedSubs() && ebp instanceof ReferencedProcess) || (this.ignoreEmbeddedSubs && ebp instanceof EmbeddedProcess))
            {
                continue;
            }
            anyChecked = true;
            // The node's state is looked up in the instance, not in the template, by node ID.
            boolean inStates = Arrays.asList(this.nodeStates).contains(inst.getNodeState(n.getID()));
            // Stops early in either mode: on the first hit in any mode, or on the first miss in
            // all mode.
            if (this.matchAny && inStates)
            {
                return true;
            }
            if (!this.matchAny && !inStates)
            {
                return false;
            }
        }
        // Reached only when no early return fired. Any mode therefore fails. All mode succeeds
        // only if at least one node was checked, so a template whose nodes were all skipped gives
        // false in both modes. Example: states {A}, nodes in A and B: any mode returns true at the
        // first node, and all mode returns false at the second.
        return !this.matchAny && anyChecked;
    }
}
