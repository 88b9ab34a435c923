/*
 * One method per result type evaluates an XPath string; every method takes a ProcessNodeContext
 * and may throw XPathEvaluationException. The resource and resource-instance queries come in
 * pairs: one returns the whole Collection, the other a RemoteIterator.
 */
package de.bellero.adept2.core.resmodelmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.execution.ProcessNodeContext;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;

import java.util.Collection;
import java.util.List;

/**
 * Evaluates XPath expressions on the resource model, optionally in the context of a process
 * node (whose data elements the expression may use).
 */
@ProxyAllow
public interface ResModelExpressionEvaluation {

    /**
     * includeParents applies only to the Resource queries; the ResourceInstance queries take
     * includeChildren instead.
     */
    Collection<Resource> evaluateResources(SessionToken session, String xpath, ProcessNodeContext pnc,
            boolean includeParents) throws XPathEvaluationException;

    /**
     * The iterator variant yields Lists of resources, so callers receive results list by list
     * rather than as one Collection.
     */
    RemoteIterator<List<Resource>> evaluateResourcesIterator(SessionToken session, String xpath,
            ProcessNodeContext pnc, boolean includeParents) throws XPathEvaluationException;

    Collection<ResourceInstance> evaluateResourceInsts(SessionToken session, String xpath, ProcessNodeContext pnc,
            boolean includeChildren) throws XPathEvaluationException;

    RemoteIterator<List<ResourceInstance>> evaluateResourceInstsIterator(SessionToken session, String xpath,
            ProcessNodeContext pnc, boolean includeChildren) throws XPathEvaluationException;

    boolean evaluateBoolean(SessionToken session, String xpath, ProcessNodeContext pnc) throws XPathEvaluationException;

    /**
     * Numeric results come back as long for evaluateInteger and as double for evaluateFloat.
     */
    long evaluateInteger(SessionToken session, String xpath, ProcessNodeContext pnc) throws XPathEvaluationException;

    double evaluateFloat(SessionToken session, String xpath, ProcessNodeContext pnc) throws XPathEvaluationException;

    String evaluateString(SessionToken session, String xpath, ProcessNodeContext pnc) throws XPathEvaluationException;

    String evaluateXml(SessionToken session, String xpath, ProcessNodeContext pnc) throws XPathEvaluationException;
}
