package de.bellero.adept2.core.processmanager.filter;

import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;

/**
 * Checks whether an {@link Instance} has at least one {@link Node} which has a certain state.
 */
public final class InstancesWithRunningNodesFilter extends NodeStateAllFilter
{

    /**
     * Generated unique serial version identifier.
     */
    private static final long serialVersionUID = 2405234858435096046L;

    /**
     * Creates a filter for a running {@link Node} in an {@link Instance}.
     * 
     * @param ignoreReferencedSubs
     *            disregard nodes within a referenced subprocess
     */
    public InstancesWithRunningNodesFilter(boolean ignoreReferencedSubs)
    {
        // A single state with a single operator keeps both arrays at length one, as the base
        // constructor demands.
        super(new NodeState[] { NodeState.NS_RUNNING },
                new ComparisonOperator[] { ComparisonOperator.EQUALS },
                ignoreReferencedSubs);
    }

    @Override
    public boolean matches(Object o)
    {
        // Null and objects that are not an Instance never match.
        if (o instanceof Instance)
        {
            Instance inst = (Instance)o;

            for (Node n : inst.getTemplate().getNodes())
            {
                // Enum constants are compared by identity. The first running node that is not
                // skipped ends the search with true.
                if (NodeState.NS_RUNNING == inst.getNodeState(n.getID()))
                {
                    // Only running nodes whose executable business process is a ReferencedProcess
                    // are passed over, and only when the flag is set.
                    if (ignoreReferencedSubs() && (n.getExecutableBusinessProcess() instanceof ReferencedProcess))
                    {
                        continue; // skip running nodes within referenced subs
                    }
                    else
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
