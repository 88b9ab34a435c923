/*
 * SOAP endpoint for the organisational model manager that forwards every operation to an
 * OrgModelManagerWebService picked by service instance name. Two pieces of static state are shared
 * by all instances: the metadata built by init and the delegates map, which holds each registered
 * web service paired with its logger. init must run before exportService, which needs the metadata
 * to build the web service and its logger; unregisterService removes an entry and shuts its web
 * service down. The overrides of getWebService(String) and getLogger(String) give the
 * AbstractEndpoint base class its per-instance lookup, and each operation then delegates to a
 * sub-component of the resolved web service.
 */
package de.bellero.ilm.ws.soap.core.orgmodelmanager;

import com.sun.xml.ws.developer.SchemaValidation;

import de.bellero.adept2.base.communication.soap.SoapWsInitData;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.security.AuthenticationData;
import de.bellero.ilm.base.security.AuthenticationException;
import de.bellero.ilm.base.security.PasswordPolicyException;
import de.bellero.ilm.base.service.ServiceInstanceName;
import de.bellero.ilm.base.service.ServiceRelease;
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
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.orgmodelmanager.OrgModelManagerWebService;
import de.bellero.ilm.ws.soap.base.service.AbstractEndpoint;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.ws.WebServiceException;

/**
 * The SOAP version of the web service to access the organisational model manager.
 * <p>
 * To register a new instance, there are two methods: {@link #init(SoapWsInitData)} and
 * {@link #exportService(String, de.bellero.adept2.core.orgmodelmanager.OrgModelManager)}. The method
 * {@link #init(SoapWsInitData)} is used to prepare the related common resources used by the SOAP web services.
 * The method {@link #exportService(String, de.bellero.adept2.core.orgmodelmanager.OrgModelManager)} is used
 * to create a SOAP web service from an {@link de.bellero.adept2.core.orgmodelmanager.OrgModelManager}
 * delegate and register it.
 */
@WebService(targetNamespace = "http://bellero.de/ilm/ws/soap/core/orgmodelmanager", serviceName = "OrgModelManager", portName = "OrgModelManagerSOAPPort", endpointInterface = "de.bellero.ilm.ws.soap.core.orgmodelmanager.OrgModelManager")
@SchemaValidation
public class OrgModelManagerSoap
                extends
                AbstractEndpoint<de.bellero.adept2.core.orgmodelmanager.OrgModelManager, OrgModelManagerWebService>
                implements
                OrgModelManager {

        /** Logger of this class. */
        final static Logger classLogger = LoggerTools.getLogger(OrgModelManagerSoap.class);

        /** Delegate for all web service methods. */
        final static Map<String, Pair<OrgModelManagerWebService, Logger>> delegates = Collections
                        .synchronizedMap(new HashMap<>());

        /**
         * Shared by every later export and null until init has run; it is assigned without
         * synchronisation, and exportService reads whatever instance was stored last.
         */
        static ServiceMetaData serviceMetaData;

        /**
         * Initialise some general things.
         *
         * @param initData the paramters for the web service initialisation
         */
        public static void init(SoapWsInitData initData) {
                // Every part of the metadata comes from initData, so a second init call replaces
                // the metadata that later exports use.
                serviceMetaData = new ServiceMetaData(initData.getLogService(), initData, initData.getServiceUris(),
                                initData.getBaseUrl(), initData.getServiceAccess());
        }

        /**
         * Exports a SOAP web service for the given simple service name and the given
         * {@link de.bellero.adept2.core.orgmodelmanager.OrgModelManager} delegate.
         *
         * @param simpleServiceName of the service
         * @param delegate of the service
         */
        public static void exportService(String simpleServiceName,
                        de.bellero.adept2.core.orgmodelmanager.OrgModelManager delegate) {
                // The new web service wraps the delegate together with the shared metadata, so all
                // instances exported after one init call share the same metadata.
                OrgModelManagerWebService webService = new OrgModelManagerWebService(delegate, serviceMetaData);
                // If init has not run, serviceMetaData is null and this dereference throws a
                // NullPointerException before anything is registered.
                Logger logger = serviceMetaData.getLogger(OrgModelManagerSoap.class);
                // put replaces any entry already stored under the same name; the web service it
                // held is not shut down here, and unregisterService can only reach the entry that
                // is currently mapped.
                delegates.put(simpleServiceName, Pair.pair(webService, logger));
                // The message is formatted only when either logger logs at FINE, and it goes to
                // both loggers so that it appears in the instance log and in the class log.
                if (logger.isLoggable(Level.FINE) || classLogger.isLoggable(Level.FINE)) {
                        String msg = "Created and registered SOAP web service '%s' for '%s'.";
                        msg = String.format(msg, simpleServiceName, de.bellero.adept2.core.orgmodelmanager.OrgModelManager.class);
                        logger.fine(msg);
                        classLogger.fine(msg);
                }
        }

        /**
         * Unregisters a previously registered web service and shuts it down.
         *
         * @param simpleServiceName of the service that shall be unregistered
         */
        public static void unregisterService(String simpleServiceName) {
                // remove returns null for a name that was never exported or was already removed,
                // so a second call for the same name does no shutdown and only logs.
                Pair<? extends AbstractRootResourceWebService<?>, Logger> pair = delegates.remove(simpleServiceName);
                if (null != pair) {
                        pair.getFirst().shutdown();
                }
                // Because && binds tighter than ||, this reads as (pair present and its logger at
                // FINE) or class logger at FINE; when pair is null, only the class logger decides,
                // and the null check below keeps the instance logger from being dereferenced.
                if (null != pair && pair.getSecond().isLoggable(Level.FINE) || classLogger.isLoggable(Level.FINE)) {
                        String msg = "Unregistered SOAP web service '%s' for '%s'.";
                        msg = String.format(msg, simpleServiceName, de.bellero.adept2.core.orgmodelmanager.OrgModelManager.class);
                        if (null != pair) {
                                pair.getSecond().fine(msg);
                        }
                        classLogger.fine(msg);
                }
        }

        /**
         * @see de.bellero.ilm.ws.soap.base.service.AbstractEndpoint#getWebService(java.lang.String)
         */
        @Override
        protected OrgModelManagerWebService getWebService(String instName) {
                // The map is synchronised, so this single get is atomic against concurrent export
                // or unregister calls, but the result can be unregistered right after the lookup.
                Pair<OrgModelManagerWebService, ?> pair = delegates.get(instName);
                if (null == pair) {
                        String msg = "Could not retrieve SOAP web service for instance '%s' of '%s'. Make sure to export the corresponding service.";
                        msg = String.format(msg, instName, de.bellero.adept2.core.orgmodelmanager.OrgModelManager.class);
                        if (classLogger.isLoggable(Level.INFO)) {
                                classLogger.info(msg);
                        }
                        // An unexported instance name fails the request with a
                        // WebServiceException, which the JAX-WS runtime reports to the client as a
                        // fault; it is also logged at INFO for the operator.
                        throw new WebServiceException(msg);
                }
                return pair.getFirst();
        }

        /**
         * @see de.bellero.ilm.ws.soap.base.service.AbstractEndpoint#getLogger(java.lang.String)
         */
        @Override
        protected Logger getLogger(String instName) {
                // Starting from the class logger means this never returns null: an unknown
                // instance is only logged at INFO and falls back to classLogger, unlike
                // getWebService, which throws.
                Logger ret = classLogger;
                Pair<?, Logger> pair = delegates.get(instName);
                if (null == pair) {
                        String msg = "Could not retrieve logger for SOAP web service for instance '%s' of '%s'. "
                                        + "Make sure to export the corresponding service properly. Using this class logger instead.";
                        msg = String.format(msg, instName, de.bellero.adept2.core.orgmodelmanager.OrgModelManager.class);
                        if (classLogger.isLoggable(Level.INFO)) {
                                classLogger.info(msg);
                        }
                } else {
                        ret = pair.getSecond();
                }
                return ret;
        }

        /**
         * This operation and the ones below all follow one pattern: resolve the web service for
         * the current instance through the inherited getWebService(), forward the arguments
         * unchanged, and let its declared exceptions pass to the SOAP caller.
         */
        @Override
        public Long ping() {
                return getWebService().ping();
        }

        @Override
        public ServiceRelease getRelease() {
                return getWebService().getRelease();
        }

        @Override
        public ServiceInstanceName getServiceInstanceName() {
                return getWebService().getServiceInstanceName();
        }

        @Override
        public List<URI> getUris() {
                return getWebService().getUris();
        }

        @Override
        public OrgPolicyReport checkSyntax(String orgPolicy, Boolean createFullReport, Boolean rejectParameterReferences) {
                // Syntax checking is the only policy-resolution call here that takes no session
                // token, so it does not depend on a logged-in client.
                return getWebService().getPolicyResolution().checkSyntax(orgPolicy, createFullReport, rejectParameterReferences);
        }

        @Override
        public OrgPolicyReport checkResolvability(SessionToken session, String orgPolicy, Boolean createFullReport,
                        Boolean rejectParameterReferences)
                        throws DataSourceException, ParameterException {
                // Unlike checkSyntax, this path takes the session and can throw
                // DataSourceException, so resolving against stored data can fail with a data
                // source error.
                return getWebService().getPolicyResolution().checkResolvability(session, orgPolicy, createFullReport,
                                rejectParameterReferences);
        }

        @Override
        public Set<QualifiedAgent> resolvePolicy(SessionToken session, String orgPolicy)
                        throws PolicyResolutionException, DataSourceException, ParameterException {
                // Returns the whole resolved set in one response; resolvePolicyIterator below is
                // the paged alternative.
                return getWebService().getPolicyResolution().resolvePolicy(session, orgPolicy);
        }

        @Override
        public InitialRemoteIteratorData<QualifiedAgent> resolvePolicyIterator(SessionToken session, String orgPolicy,
                        Integer count)
                        throws ParameterException, PolicyResolutionException, DataSourceException, DataConsistencyException {
                // Returns only the initial iterator data with up to count entries; the
                // qaRemoteIterator operations below address iterators by UUID through the same
                // policy-resolution component.
                return getWebService().getPolicyResolution().resolvePolicyIterator(session, orgPolicy, count);
        }

        @Override
        public Boolean isMemberOrgPosId(SessionToken session, Long orgPositionID, String orgPolicy)
                        throws PolicyResolutionException, DataSourceException, ParameterException {
                // The three membership operations carry distinct SOAP names but all map onto
                // overloads of isMember, which differ in whether the position ID, the agent name
                // or both identify the member.
                return getWebService().getPolicyResolution().isMember(session, orgPositionID, orgPolicy);
        }

        @Override
        public Boolean isMemberAgentName(SessionToken session, String agentName, String orgPolicy)
                        throws PolicyResolutionException, DataSourceException, ParameterException {
                return getWebService().getPolicyResolution().isMember(session, agentName, orgPolicy);
        }

        @Override
        public Boolean isMember(SessionToken session, Long orgPositionID, String agentName, String orgPolicy)
                        throws PolicyResolutionException, DataSourceException, ParameterException {
                // Both identifiers are passed on together; how they combine is decided by the
                // policy-resolution component, not here.
                return getWebService().getPolicyResolution().isMember(session, orgPositionID, agentName, orgPolicy);
        }

        @Override
        public RemoteIteratorData<QualifiedAgent> qaRemoteIteratorGetNext(UUID id, Integer count, Integer start)
                        throws DataSourceException, DataConsistencyException {
                // getNext takes an explicit start position in addition to count, while getPrevious
                // below has only count.
                return getWebService().getPolicyResolution().getQaRemoteIteratorWebService().getNext(id, count, start);
        }

        @Override
        public RemoteIteratorData<QualifiedAgent> qaRemoteIteratorGetPrevious(UUID id, Integer count)
                        throws DataSourceException, DataConsistencyException {
                return getWebService().getPolicyResolution().getQaRemoteIteratorWebService().getPrevious(id, count);
        }

        @Override
        public Long qaRemoteIteratorKeepAlive(UUID id, Long aliveTime) throws IOException {
                // The requested alive time and the returned Long are passed through unchanged, and
                // any IOException from the iterator service reaches the client.
                return getWebService().getPolicyResolution().getQaRemoteIteratorWebService().keepAlive(id, aliveTime);
        }

        @Override
        public void qaRemoteIteratorClose(UUID id) throws IOException {
                // Closing goes to the same iterator service as getNext and getPrevious, selected
                // by the UUID.
                getWebService().getPolicyResolution().getQaRemoteIteratorWebService().close(id);
        }

        @Override
        public RichAgent getRichAgent(SessionToken session, QualifiedAgent agent)
                        throws OrgModelException, DataSourceException, ParameterException {
                // Looks up a single agent through the model explorer and, unlike the bulk
                // variants, can throw OrgModelException.
                return getWebService().getModelExplorer().getRichAgent(session, agent);
        }

        @Override
        public List<RichAgent> getRichAgents(@WebParam(name = "session") SessionToken session,
                        @WebParam(name = "agents") Collection<QualifiedAgentIds> agents)
                        throws DataSourceException, ParameterException {
                // The list variant takes QualifiedAgentIds, whereas the map variant below takes
                // QualifiedAgent keys and returns the result keyed by them.
                return getWebService().getModelExplorer().getRichAgents(session, agents);
        }

        @Override
        public Map<QualifiedAgent, RichAgent> getRichAgentsMap(@WebParam(name = "session") SessionToken session,
                        @WebParam(name = "agents") Collection<QualifiedAgent> agents)
                        throws DataSourceException, ParameterException {
                return getWebService().getModelExplorer().getRichAgentsMap(session, agents);
        }

        @Override
        public void changePassword(SessionToken session, String oldPassword, String newPassword)
                        throws AuthenticationException, PasswordPolicyException, DataSourceException, ParameterException {
                // Password changes go through client administration and may fail with
                // PasswordPolicyException as well as AuthenticationException.
                getWebService().getClientAdministration().changePassword(session, oldPassword, newPassword);
        }

        @Override
        public String getMailAddress(SessionToken session) throws DataSourceException, ParameterException {
                return getWebService().getClientAdministration().getMailAddress(session);
        }

        @Override
        public RichAgent changeMailAddress(SessionToken session, String mailAddress)
                        throws DataSourceException, ParameterException {
                // Both change operations return the updated RichAgent rather than void, so the
                // caller receives the agent after the change.
                return getWebService().getClientAdministration().changeMailAddress(session, mailAddress);
        }

        @Override
        public String getPreferredLocale(SessionToken session) throws DataSourceException, ParameterException {
                return getWebService().getClientAdministration().getPreferredLocale(session);
        }

        @Override
        public RichAgent changePreferredLocale(SessionToken session, String langTag)
                        throws DataSourceException, ParameterException {
                // The locale arrives as a language tag string and is passed on unparsed.
                return getWebService().getClientAdministration().changePreferredLocale(session, langTag);
        }

        @Override
        public List<QualifiedAgent> preAuthenticate(AuthenticationData authData)
                        throws AuthenticationException, DataSourceException {
                // The plain pre-authentication passes authData untouched; the method variants
                // below first merge arbData into it.
                return getWebService().getGlobalSecurityManager().preAuthenticate(authData);
        }

        @Override
        public List<QualifiedAgent> preAuthenticateMethod(String method, byte[] arbData, AuthenticationData authData)
                        throws AuthenticationException {
                // addArbData changes the caller's authData object in place before forwarding, so
                // the security manager receives the same instance with its data field possibly
                // replaced.
                return getWebService().getGlobalSecurityManager().preAuthenticate(method, addArbData(arbData, authData));
        }

        @Override
        public ClientSessionDetails authenticate(AuthenticationData authData)
                        throws AuthenticationException, DataSourceException, IOException {
                return getWebService().getGlobalSecurityManager().authenticate(authData);
        }

        @Override
        public ClientSessionDetails authenticateMethod(String method, byte[] arbData, AuthenticationData authData)
                        throws AuthenticationException, IOException {
                // Same merge as in preAuthenticateMethod, then a full authentication that yields
                // session details instead of candidate agents.
                return getWebService().getGlobalSecurityManager().authenticate(method, addArbData(arbData, authData));
        }

        @Override
        public List<ClientSessionDetails> authenticateCombined(String method, byte[] arbData, AuthenticationData authData)
                        throws AuthenticationException, IOException {
                // Returns a list of session details for the combined call; the arbData merge works
                // exactly as in the other method variants.
                return getWebService().getGlobalSecurityManager().authenticateCombined(method, addArbData(arbData, authData));
        }

        /**
         * Sets the given arbitrary data as data of the given authentication data, if neither of both is
         * {@code null}.
         *
         * @param arbData arbitrary data
         * @param authData authentication data
         * @return the provided instance {@code authData}, with the arbitrary data set if it is not {@code null}
         */
        private AuthenticationData addArbData(byte[] arbData, AuthenticationData authData) {
                // The given instance is returned, not a copy; a null authData gives null back and
                // discards arbData.
                AuthenticationData ret = authData;
                // Both must be non-null: with a 3-byte arbData and an authData whose data already
                // holds other bytes, data is replaced by the 3-byte array, and with a null arbData
                // any existing data stays.
                if (null != ret && null != arbData) {
                        ret.data = arbData;
                }
                return ret;
        }

        @Override
        public void logoff(SessionToken session) throws AuthenticationException, ParameterException {
                // Logoff goes to the global security manager like authentication, not to client
                // administration.
                getWebService().getGlobalSecurityManager().logoff(session);
        }

        @Override
        public List<String> getOrgModelExtensions(SessionToken session) throws ParameterException {
                // This and synchroniseModel call the web service itself instead of one of its
                // sub-components.
                return getWebService().getOrgModelExtensions(session);
        }

        @Override
        public void synchroniseModel(SessionToken session) throws ParameterException {
                // Returns nothing; only a ParameterException from the web service reaches the
                // caller.
                getWebService().synchroniseModel(session);
        }
}
