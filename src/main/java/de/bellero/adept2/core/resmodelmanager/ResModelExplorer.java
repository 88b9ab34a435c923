package de.bellero.adept2.core.resmodelmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;

import java.util.Collection;

/**
 * An instance of this interface is returned by {@link ResModelManager#getResModelExplorer()}.
 * It allows evaluation of/querying of an existing resource model.
 */
@ProxyAllow
public interface ResModelExplorer {
    
    /**
     * @param session session
     * @return all resources managed on root level of the resource tree
     * @see ResModelExplorer
     */
    Collection<Resource> getAllResources(SessionToken session);
    
    
    
    /**
     * @param session session
     * @return all identified UDTs
     * @see ResModelExplorer
     */
    Collection<IdentifiedUdtValue> getAllUdts(SessionToken session);
    
    
    
    /**
     * @param session session to use for resolving parameters, ...
     * @param xPath XPath expression for querying the resource model
     * @param includeSubResources nested resources
     * @return all resources within the specified scope and that satisfy the given query
     * @see ResModelExplorer
     */
    Collection<Resource> getResources(SessionToken session, String xPath, boolean includeSubResources)
            throws XPathEvaluationException;
    
    
    

    
    
    
    /**
     * Lookup a resource by ID. If a resource with the specified ID is found, this
     * resource is returned. Else null.
     * 
     * @param session session
     * @param resId the resource ID
     * @param includeSubs also include nested resources in the search
     * @return the resource, or null if no such resource is found
     */
    Resource getResourceForId(SessionToken session, String resId, boolean includeSubs);
    
    
    
    /**
     * @param session session
     * @param udtId the UDT ID
     * @return the UDT, or null if no such UDT is found
     */
    IdentifiedUdtValue getUdtForId(SessionToken session, String udtId);
    
    
    
    /**
     * Like {@link #getResources(SessionToken, String, boolean) }, but also initializes the participating resources
     * (calls their {@link ResourceInstance#applyResourceConnector()}).
     * @param session session
     * @param xPath xPath
     * @param includeSubResources nested resources
     * @return the {@link ResourceInstance} for given scope and satisfying the given query
     */
    
    ResourceInstance getResourceInst(SessionToken session, String xPath, boolean includeSubResources)
            throws XPathEvaluationException;
    
    
    

    
    
    
    /**
     * Like {@link #getResourceForId(SessionToken, String, boolean)}, but returns a {@link ResourceInstance}.
     * In particular initializes all {@link Resource}s on the way
     * to the intended one, as well as the intended one (calls their {@link ResourceInstance#applyResourceConnector()}).
     * 
     * @param session session
     * @param resourceId the resource ID
     * @param includeSubResources also include nested resources in the search
     * @return the {@link ResourceInstance}, or null if no such resource is found
     */
    ResourceInstance getResourceInstForId(SessionToken session, String resourceId, boolean includeSubResources);

}
