package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.filter.Filter;

import java.io.Serializable;

/**
 * A configuration of the behavior of the ClientWorklist.
 */
public interface WorklistUpdateConfiguration extends UserAttributeContainer, Serializable
{
    /**
     * Serialization reads serialVersionUID only from a field declared in the serialized class
     * itself. Implementing classes therefore need their own declaration to fix their UID, since
     * this interface constant is not used for them.
     */
    public static final long serialVersionUID = -6210059842352142012L;

    /**
     * Obtain the threshold of changed worklist items at which full updates are retrieved instead of incremental ones.
     *
     * @return the threshold of changed worklist items at which full updates are retrieved
     *         instead of incremental ones
     */
    public int getUpdateModeThreshold();

    /**
     * The update interval of the cached worklist depending on the number of worklist
     * items.
     *
     * @param index
     *            the index
     * @return the index'th update interval
     */
    public long getUpdateInterval(int index);

    /**
     * The thresholds of worklist items at which the update intervals apply.
     *
     * @return the update interval thresholds
     */
    public int[] getUpdateIntervalThresholds();

    /**
     * Tells whether the worklist is updated incrementally.
     *
     * @return whether the worklist is updated incrementally
     */
    public boolean getUpdatesIncrementally();

    /**
     * @return the number of changed items up to which updates are done incrementally (negative: the default threshold)
     */
    public int getIncrementalUpdateThreshold();

    /**
     * Obtain a simple filter instance to request worklist items from the server.
     *
     * @return the worklist filter which determines which items shall be requested
     */
    public Filter getWorklistFilter();
}
