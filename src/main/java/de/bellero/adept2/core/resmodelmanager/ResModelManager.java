package de.bellero.adept2.core.resmodelmanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyFollow;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import org.apache.commons.configuration2.Configuration;

/**
 * The central entry point to the resource model. Access to the resource model goes
 * through this interface in the first place, see its various returned objects.
 * The output interfaces comprise XPath based traversal and lookup operations
 * of existing resource models as well as manipulating them.
 * 
 * A resource model is a tree of resources complemented by a UDT area. Note, that the
 * resource tree model is modeled as an unbounded hierarchy. Additionally, each resource
 * may integrate data that originates from external data sources (see "resource connectors").
 * 
 */
@ProxyAllow
public interface ResModelManager extends ADEPT2Service {
    
    /**
     * The interface which allows to explore (query/traverse) the resource model.
     * 
     * @return the object that allows to traverse (using XPath) and query the resource model
     */
    @ProxyFollow
    ResModelExplorer getResModelExplorer();
    
    
    
    /**
     * Allows to make changes to the resource model.
     * 
     * @return the object allowing to make changes to the resource model
     */
    @ProxyFollow
    ResModelChangeOperations getResModelChangeOperations();

    /**
     * Allows to evaluate XPath expressions on the resource model.
     *
     * @return the object evaluating expressions on the resource model
     */
    @ProxyFollow
    ResModelExpressionEvaluation getResModelExpressionEvaluation();

    /**
     * @return the configuration of this resource model manager
     */
    Configuration getConfiguration(SessionToken session);
}
