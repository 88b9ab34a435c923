package de.bellero.adept2.core.processmanager.filter;

import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;

/**
 * Checks whether an {@link Instance} has at least one {@link Node} which has a certain state.
 */
public final class InstancesWithFailedNodesFilter extends NodeStateAllFilter
{

    /**
     * Generated unique serial version identifier.
     */
    private static final long serialVersionUID = -74457698102586854L;

    /**
     * Creates a filter for a failed {@link Node} in an {@link Instance}.
     * 
     * @param ignoreReferencedSubs
     *            disregard nodes within a referenced subprocess
     */
    public InstancesWithFailedNodesFilter(boolean ignoreReferencedSubs)
    {
        // One state is paired with one operator, so both arrays have length one, as the base
        // constructor's length check requires.
        super(new NodeState[] { NodeState.NS_FAILED },
                new ComparisonOperator[] { ComparisonOperator.EQUALS },
                ignoreReferencedSubs);
    }

    @Override
    public boolean matches(Object o)
    {
        // A null or non-Instance argument fails the instanceof test and yields false.
        if (o instanceof Instance)
        {
            Instance inst = (Instance)o;

            // Nodes come from the template and their states from the instance. A template without
            // nodes yields false.
            for (Node n : inst.getTemplate().getNodes())
            {
                if (NodeState.NS_FAILED == inst.getNodeState(n.getID()))
                {
                    // A failed node is skipped only when the flag is set and the node executes a
                    // ReferencedProcess. Any other failed node matches at once.
                    if (ignoreReferencedSubs() && (n.getExecutableBusinessProcess() instanceof ReferencedProcess))
                    {
                        continue; // skip failed nodes within referenced subs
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
