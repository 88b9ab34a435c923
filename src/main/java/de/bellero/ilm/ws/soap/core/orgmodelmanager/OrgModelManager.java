package de.bellero.ilm.ws.soap.core.orgmodelmanager;

import de.bellero.ilm.base.security.AuthenticationData;
import de.bellero.ilm.base.security.AuthenticationException;
import de.bellero.ilm.base.security.PasswordPolicyException;
import de.bellero.ilm.base.sessionmanagement.ClientSessionDetails;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgentIds;
import de.bellero.ilm.base.sessionmanagement.RichAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.core.orgmodelmanager.OrgModelException;
import de.bellero.ilm.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;
import de.bellero.ilm.model.common.collection.RemoteIteratorData;
import de.bellero.ilm.model.orgmodel.OrgPolicyReport;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.soap.base.service.Adept2Service;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * For intended use view {@link AbstractOrgModelManager}.
 *
 * {@rec.service AbstractOrgModelManager The documentation of the delegate is
 * more detailed}
 */
@WebService(
    name = "OrgModelManager",
    targetNamespace = "http://bellero.de/ilm/ws/soap/core/orgmodelmanager")
public interface OrgModelManager
    extends Adept2Service
{
    /**
     * {@rec.doc de.bellero.ilm.core.orgmodelmanager.OrgModelManager#checkSyntax(String,
     * boolean, boolean)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/policyResolution/checkSyntax")
    OrgPolicyReport checkSyntax(
            @WebParam(
                name = "orgPolicy")
            String orgPolicy,
            @WebParam(
                name = "createFullReport")
            Boolean createFullReport,
            @WebParam(
                name = "rejectParameterReferences")
            Boolean rejectParameterReferences);


    /**
     * {@rec.doc de.bellero.ilm.base.orgmodelmanager.AbstractOrgModelManager#checkResolvability(SessionToken,
     * String, boolean, boolean)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/policyResolution/checkResolvability")
    OrgPolicyReport checkResolvability(
            @WebParam(
                name = "session")
            SessionToken session,
            @WebParam(
                name = "orgPolicy")
            String orgPolicy,
            @WebParam(
                name = "createFullReport")
            Boolean createFullReport,
            @WebParam(
                name = "rejectParameterReferences")
            Boolean rejectParameterReferences)
        throws DataSourceException,
        ParameterException;

    /**
     * {@rec.doc de.bellero.ilm.core.orgmodelmanager.OrgModelManager#resolvePolicy(SessionToken, String)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/policyResolution/checkResolvability")
    Set<QualifiedAgent> resolvePolicy(
            @WebParam(
                name = "session")
            SessionToken session,
            @WebParam(
                name = "orgPolicy")
            String orgPolicy)
        throws PolicyResolutionException,
        DataSourceException,
        ParameterException;

    /**
     * {@rec.doc de.bellero.ilm.core.orgmodelmanager.OrgModelManager#resolvePolicyIterator(SessionToken,
     * String, Integer)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/policyResolution/resolvePolicyIterator")
    InitialRemoteIteratorData<QualifiedAgent> resolvePolicyIterator(
            @WebParam(
                name = "session")
            SessionToken session,
            @WebParam(
                name = "orgPolicy")
            String orgPolicy,
            @WebParam(
                name = "count")
            Integer count)
        throws ParameterException,
        PolicyResolutionException,
        DataSourceException,
        DataConsistencyException;

    /**
     * {@rec.doc de.bellero.ilm.core.orgmodelmanager.OrgModelManager#isMemberOrgPosId(de.bellero.ilm.base.sessionmanagement.SessionToken,
     * java.lang.Long, java.lang.String)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/policyResolution/isMemberOrgPosId")
    Boolean isMemberOrgPosId(
            @WebParam(
                name = "session")
            SessionToken session,
            @WebParam(
                name = "orgPositionID")
            Long orgPositionId,
            @WebParam(
                name = "orgPolicy")
            String orgPolicy)
        throws PolicyResolutionException,
        DataSourceException,
        ParameterException;

    /**
     * {@rec.doc de.bellero.ilm.base.orgmodelmanager.AbstractOrgModelManager#isMemberAgentName(de.bellero.ilm.base.sessionmanagement.SessionToken,
     * java.lang.String, java.lang.String)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/policyResolution/isMemberAgentName")
    Boolean isMemberAgentName(
            @WebParam(
                name = "session")
            SessionToken session,
            @WebParam(
                name = "agentName")
            String agentName,
            @WebParam(
                name = "orgPolicy")
            String orgPolicy)
        throws PolicyResolutionException,
        DataSourceException,
        ParameterException;

    /**
     * {@rec.doc de.bellero.ilm.base.orgmodelmanager.AbstractOrgModelManager#isMember(de.bellero.ilm.base.sessionmanagement.SessionToken,
     * java.lang.Long, java.lang.String, java.lang.String)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/policyResolution/isMember")
    Boolean isMember(
            @WebParam(
                name = "session")
            SessionToken session,
            @WebParam(
                name = "orgPositionID")
            Long orgPositionId,
            @WebParam(
                name = "agentName")
            String agentName,
            @WebParam(
                name = "orgPolicy")
            String orgPolicy)
        throws PolicyResolutionException,
        DataSourceException,
        ParameterException;

    /**
     * {@rec.doc de.bellero.ilm.base.orgmodelmanager.AbstractOrgModelManager$QualifiedAgentRemoteIterator#getNext(Integer,
     * Integer)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/qaRemoteIterator/getNext")
    RemoteIteratorData<QualifiedAgent> qaRemoteIteratorGetNext(
            @WebParam(
                name = "id")
            UUID id,
            @WebParam(
                name = "count")
            Integer count,
            @WebParam(
                name = "start")
            Integer start)
        throws DataSourceException,
        DataConsistencyException;

    /**
     * {@rec.doc de.bellero.ilm.base.orgmodelmanager.AbstractOrgModelManager$QualifiedAgentRemoteIterator#getPrevious(Integer)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/qaRemoteIterator/getPrevious")
    RemoteIteratorData<QualifiedAgent> qaRemoteIteratorGetPrevious(
            @WebParam(
                name = "id")
            UUID id,
            @WebParam(
                name = "count")
            Integer count)
        throws DataSourceException,
        DataConsistencyException;

    /**
     * {@rec.doc de.bellero.ilm.base.remotecollection.RemoteIteratorFactory.RemoteIterator#keepAlive(Long)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/qaRemoteIterator/keepAlive")
    Long qaRemoteIteratorKeepAlive(
            @WebParam(
                name = "id")
            UUID id,
            @WebParam(
                name = "aliveTime")
            Long aliveTime)
        throws IOException;

    /**
     * {@rec.doc de.bellero.ilm.base.remotecollection.RemoteIteratorFactory.RemoteIterator#close()}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/qaRemoteIterator/close")
    void qaRemoteIteratorClose(
            @WebParam(
                name = "id")
            UUID id)
        throws IOException;

    /**
     * {@rec.doc de.bellero.ilm.base.orgmodelmanager.AbstractOrgModelManager#getRichAgent(SessionToken,
     * QualifiedAgent)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/modelExplorer/getRichAgent")
    RichAgent getRichAgent(
            @WebParam(
                name = "session")
            SessionToken session,
            @WebParam(
                name = "agent")
            QualifiedAgent agent)
        throws OrgModelException,
        DataSourceException,
        ParameterException;

    /**
     * {@rec.doc de.bellero.ilm.base.orgmodelmanager.AbstractOrgModelManager#getRichAgents(SessionToken,
     * Collection)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/modelExplorer/getRichAgents")
    @WebResult(
        name = "_return")
    List<RichAgent> getRichAgents(
            @WebParam(
                name = "session")
            SessionToken session,
            @WebParam(
                name = "agents")
            Collection<QualifiedAgentIds> agents)
        throws DataSourceException,
        ParameterException;

    /**
     * {@rec.doc de.bellero.ilm.base.orgmodelmanager.AbstractOrgModelManager#getRichAgentsMap(SessionToken,
     * Collection)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/modelExplorer/getRichAgents")
    @WebResult(
        name = "_return")
    Map<QualifiedAgent, RichAgent> getRichAgentsMap(
            @WebParam(
                name = "session")
            SessionToken session,
            @WebParam(
                name = "agents")
            Collection<QualifiedAgent> agents)
        throws DataSourceException,
        ParameterException;

    /**
     * {@rec.doc de.bellero.ilm.base.orgmodelmanager.AbstractOrgModelManager#changePassword(SessionToken,
     * String, String)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/clientAdministration/changePassword")
    void changePassword(
            @WebParam(
                name = "session")
            SessionToken session,
            @WebParam(
                name = "oldPassword")
            String oldPassword,
            @WebParam(
                name = "newPassword")
            String newPassword)
        throws AuthenticationException,
        PasswordPolicyException,
        DataSourceException,
        ParameterException;

    /**
     * {@rec.doc de.bellero.ilm.base.orgmodelmanager.AbstractOrgModelManager#getMailAddress(SessionToken)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/clientAdministration/getMailAddress")
    String getMailAddress(
            @WebParam(
                name = "session")
            SessionToken session)
        throws DataSourceException,
        ParameterException;

    /**
     * {@rec.doc de.bellero.ilm.base.orgmodelmanager.AbstractOrgModelManager#changeMailAddress(SessionToken,
     * String)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/clientAdministration/changeMailAddress")
    RichAgent changeMailAddress(
            @WebParam(
                name = "session")
            SessionToken session,
            @WebParam(
                name = "mailAddress")
            String mailAddress)
        throws DataSourceException,
        ParameterException;

    /**
     * {@rec.doc de.bellero.ilm.base.orgmodelmanager.AbstractOrgModelManager#getPreferredLocale(SessionToken)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/clientAdministration/getPreferredLocale")
    String getPreferredLocale(
            @WebParam(
                name = "session")
            SessionToken session)
        throws DataSourceException,
        ParameterException;

    /**
     * {@rec.doc de.bellero.ilm.base.orgmodelmanager.AbstractOrgModelManager#changePreferredLocale(SessionToken,
     * String)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/clientAdministration/changePreferredLocale")
    RichAgent changePreferredLocale(
            @WebParam(
                name = "session")
            SessionToken session,
            @WebParam(
                name = "langTag")
            String langTag)
        throws DataSourceException,
        ParameterException;

    /**
     * {@rec.doc de.bellero.ilm.base.security.AbstractGlobalSecurityManager#preAuthenticate(AuthenticationData)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/globalSecurityManager/preAuthenticate")
    List<QualifiedAgent> preAuthenticate(
            @WebParam(
                name = "authData")
            AuthenticationData authData)
        throws AuthenticationException,
        DataSourceException;

    /**
     * {@rec.doc de.bellero.ilm.base.security.AbstractGlobalSecurityManager#preAuthenticate(String,
     * byte[],AuthenticationData)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/globalSecurityManager/preAuthenticateMethod")
    List<QualifiedAgent> preAuthenticateMethod(
            @WebParam(
                name = "method")
            String method,
            @WebParam(
                name = "arbData")
            byte[] arbData,
            @WebParam(
                name = "authData")
            AuthenticationData authData)
        throws AuthenticationException;

    /**
     * {@rec.doc de.bellero.ilm.base.security.AbstractGlobalSecurityManager#authenticate(AuthenticationData)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/globalSecurityManager/authenticate")
    ClientSessionDetails authenticate(
            @WebParam(
                name = "authData")
            AuthenticationData authData)
        throws AuthenticationException,
        DataSourceException,
        IOException;

    /**
     * {@rec.doc de.bellero.ilm.base.security.AbstractGlobalSecurityManager#authenticate(String,byte[],ClientAddress)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/globalSecurityManager/authenticateMethod")
    ClientSessionDetails authenticateMethod(
            @WebParam(
                name = "method")
            String method,
            @WebParam(
                name = "arbData")
            byte[] arbData,
            @WebParam(
                name = "authData")
            AuthenticationData authData)
        throws AuthenticationException,
        IOException;

    /**
     * {@rec.doc de.bellero.ilm.base.security.AbstractGlobalSecurityManager#authenticate(String,byte[],ClientAddress)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/globalSecurityManager/authenticateCombined")
    List<ClientSessionDetails> authenticateCombined(
            @WebParam(
                name = "method")
            String method,
            @WebParam(
                name = "arbData")
            byte[] arbData,
            @WebParam(
                name = "authData")
            AuthenticationData authData)
        throws AuthenticationException,
        IOException;

    /**
     * {@rec.doc de.bellero.ilm.base.security.AbstractGlobalSecurityManager#logoff(SessionToken)}
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/globalSecurityManager/logoff")
    void logoff(
            @WebParam(
                name = "session")
            SessionToken session)
        throws AuthenticationException,
        ParameterException;

    /**
     *
     * @see de.bellero.ilm.base.orgmodelmanager.AbstractOrgModelManager#getOrgModelExtensions(SessionToken)
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/synchroniseModel")
    List<String> getOrgModelExtensions(
            @WebParam(
                name = "session")
            SessionToken session)
        throws ParameterException;

    /**
     * @see de.bellero.ilm.ws.soap.adminclient.api.OrgModelManager#synchroniseModel(ClientSession)
     */
    @WebMethod(
        action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/synchroniseModel")
    void synchroniseModel(
            @WebParam(
                name = "session")
            SessionToken session)
        throws ParameterException;
}
