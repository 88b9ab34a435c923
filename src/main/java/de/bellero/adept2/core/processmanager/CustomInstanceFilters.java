package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.core.processmanager.filter.InstanceNodeStatesFilter;
import de.bellero.adept2.core.processmanager.filter.InstancesWithFailedNodesFilter;
import de.bellero.adept2.core.processmanager.filter.InstancesWithRunningNodesFilter;
import de.bellero.adept2.core.processmanager.filter.InstancesWithSuspendedNodesFilter;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;

/**
 * Allows one to create instances of needed filters, which are not supported by the filter builder.
 */
public final class CustomInstanceFilters
{

    /**
     * Creates a Filter that evaluates to <code>true</code> if an {@link Instance} has a {@link Node} with the state
     * failed.
     * 
     * @param ignoreReferencedSubs
     *            disregard nodes within a referenced subprocess
     * @return filter that evaluates to <code>true</code> if an {@link Instance} has a {@link Node} with the state
     *         failed
     */
    public static Filter getInstancesWithFailedNodesFilter(boolean ignoreReferencedSubs)
    {
        // Each call builds a new filter, and the flag stays fixed for that filter's lifetime. The
        // state and operator arrays the filter carries are only reported through its getters. Its
        // matches method compares the node state directly.
        return new InstancesWithFailedNodesFilter(ignoreReferencedSubs);
    }

    /**
     * Creates a Filter that evaluates to <code>true</code> if an {@link Instance} has a {@link Node} with the state
     * suspended.
     * 
     * @param ignoreReferencedSubs
     *            disregard nodes within a referenced subprocess
     * @return filter that evaluates to <code>true</code> if an {@link Instance} has a {@link Node} with the state
     *         suspended
     */
    public static Filter getInstancesWithSuspendedNodesFilter(boolean ignoreReferencedSubs)
    {
        // Same pattern as the failed-state factory; here the suspended state is the one matched.
        return new InstancesWithSuspendedNodesFilter(ignoreReferencedSubs);
    }

    /**
     * Creates a Filter that evaluates to <code>true</code> if an {@link Instance} has a {@link Node} with the state
     * running.
     * 
     * @param ignoreReferencedSubs
     *            disregard nodes within a referenced subprocess
     * @return filter that evaluates to <code>true</code> if an {@link Instance} has a {@link Node} with the state
     *         running
     */
    public static Filter getInstancesWithRunningNodesFilter(boolean ignoreReferencedSubs)
    {
        // Same pattern again; here the running state is the one matched.
        return new InstancesWithRunningNodesFilter(ignoreReferencedSubs);
    }

    /**
     * Creates a Filter that evaluates to <code>true</code> if an {@link Instance} has a {@link Node} with the state
     * failed.
     * 
     * @param ignoreReferencedSubs
     *            disregard nodes within a referenced subprocess
     * @param ignoreEmbeddedSubs
     *            disregard nodes within an embedded subprocess
     * @return filter that evaluates to <code>true</code> if an {@link Instance} has a {@link Node} with the state
     *         failed
     */
    public static Filter getInstancesWithFailedNodesFilter(boolean ignoreReferencedSubs, boolean ignoreEmbeddedSubs)
    {
        return new InstanceNodeStatesFilter(ignoreReferencedSubs, ignoreEmbeddedSubs, true, NodeState.NS_FAILED);
    }

    /**
     * Creates a Filter that evaluates to <code>true</code> if an {@link Instance} has a {@link Node} with the state
     * suspended.
     * 
     * @param ignoreReferencedSubs
     *            disregard nodes within a referenced subprocess
     * @param ignoreEmbeddedSubs
     *            disregard nodes within an embedded subprocess
     * @return filter that evaluates to <code>true</code> if an {@link Instance} has a {@link Node} with the state
     *         suspended
     */
    public static Filter getInstancesWithSuspendedNodesFilter(boolean ignoreReferencedSubs, boolean ignoreEmbeddedSubs)
    {
        return new InstanceNodeStatesFilter(ignoreReferencedSubs, ignoreEmbeddedSubs, true, NodeState.NS_SUSPENDED);
    }

    /**
     * Creates a Filter that evaluates to <code>true</code> if an {@link Instance} has a {@link Node} with the state
     * running.
     * 
     * @param ignoreReferencedSubs
     *            disregard nodes within a referenced subprocess
     * @param ignoreEmbeddedSubs
     *            disregard nodes within an embedded subprocess
     * @return filter that evaluates to <code>true</code> if an {@link Instance} has a {@link Node} with the state
     *         running
     */
    public static Filter getInstancesWithRunningNodesFilter(boolean ignoreReferencedSubs, boolean ignoreEmbeddedSubs)
    {
        return new InstanceNodeStatesFilter(ignoreReferencedSubs, ignoreEmbeddedSubs, true, NodeState.NS_RUNNING);
    }
}
