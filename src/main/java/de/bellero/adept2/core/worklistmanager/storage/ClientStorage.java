package de.bellero.adept2.core.worklistmanager.storage;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;
import java.util.List;

/**
 * Per-agent record of worklist client call-back URIs. Each list element returned by getClientURIs
 * is the URI array registered together in one addClientURIsToAgent call. A null array on add is
 * allowed and counts as a reboot or relogin, and removal either deletes the entry or marks it as
 * ignored.
 */
public interface ClientStorage
{

    /**
     * Add worklist item client call-back URIs for notifying the agent about changes in their worklist.
     * 
     * @param agent
     *            the agent to add the URIs for
     * @param clientWorklistManagerURIs
     *            the worklist item client call-back URIs of the agent. May be <code>null</code> if none should be
     *            registered. This will be considered a worklist manager rebooting or relogging.
     * 
     * @throws DataSourceException
     */
    public void addClientURIsToAgent( QualifiedAgent agent, URI[] clientWorklistManagerURIs ) throws DataSourceException;

    /**
     * Removes worklist item client call-back URIs for notifying the agent about changes in their worklist.
     * 
     * @param agent
     *            the agent to remove the URIs for
     * @param clientWorklistManagerURIs
     *            the worklist item client call-back URIs of the agent to remove
     * @param removeOnly
     *            if <code>true</code>, deletes the client from the list, if <code>false</code> it sets its state to
     *            ignore.
     * @return <code>true</code> if there is at least one other worklist manager connected.
     * 
     * @throws DataSourceException
     */
    public boolean removeClientURIsFromAgent( QualifiedAgent agent, URI[] clientWorklistManagerURIs, boolean removeOnly )
            throws DataSourceException;

    /**
     * @param agent
     * @return a list with the worklist clients or <code>null</code> if none can be found
     * @throws DataSourceException
     */
    public List<URI[]> getClientURIs( QualifiedAgent agent ) throws DataSourceException;

    /**
     * Returns <code>true</code> if the worklist manager does know this agent and contains any information about it.
     * <code>false</code> otherwise.
     * 
     * @throws DataSourceException
     *             if accessing the runtimefacility fails
     */
    public boolean isUserKnown( QualifiedAgent agent ) throws DataSourceException;

}
