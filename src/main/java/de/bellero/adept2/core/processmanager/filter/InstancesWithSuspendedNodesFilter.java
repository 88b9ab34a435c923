package de.bellero.adept2.core.processmanager.filter;

import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;

/**
 * Checks whether an {@link Instance} has at least one {@link Node} which has a certain state.
 */
public final class InstancesWithSuspendedNodesFilter extends NodeStateAllFilter
{

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -8765533256588251259L;

    /**
     * Creates a filter for a suspended {@link Node} in an {@link Instance}.
     * 
     * @param ignoreReferencedSubs
     *            disregard nodes within a referenced subprocess
     */
    public InstancesWithSuspendedNodesFilter(boolean ignoreReferencedSubs)
    {
        // Both arrays hold one entry each, so the base constructor's length check passes.
        super(new NodeState[] { NodeState.NS_SUSPENDED },
                new ComparisonOperator[] { ComparisonOperator.EQUALS },
                ignoreReferencedSubs);
    }

    @Override
    public boolean matches(Object o)
    {
        // Anything other than an Instance, including null, yields false.
        if (o instanceof Instance)
        {
            Instance inst = (Instance)o;

            // Nodes are listed from the template but their states are read from the instance. An
            // empty node list gives false.
            for (Node n : inst.getTemplate().getNodes())
            {
                if (NodeState.NS_SUSPENDED == inst.getNodeState(n.getID()))
                {
                    // With the flag set, a suspended node that executes a ReferencedProcess does
                    // not count. Every other suspended node returns true immediately.
                    if (ignoreReferencedSubs() && (n.getExecutableBusinessProcess() instanceof ReferencedProcess))
                    {
                        continue; // skip suspended nodes within referenced subs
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
