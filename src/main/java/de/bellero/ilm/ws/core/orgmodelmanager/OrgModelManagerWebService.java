package de.bellero.ilm.ws.core.orgmodelmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.security.GlobalSecurityManagerWebService;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.apache.commons.configuration2.Configuration;

/**
 * Web service for an {@link OrgModelManager}. Provides access to its sub-services like {@link ModelExplorerWebService} and
 * {@link ModelChangeOperationsWebService}.
 */
public class OrgModelManagerWebService extends AbstractRootResourceWebService<OrgModelManager> {

	/**
	 * Configuration keys read by getRemItInitAliveTime(). The extension key is optional and falls
	 * back to the initial alive time.
	 */
	public static final String CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME = "RemItInitAliveTime";
	public static final String CONF_REM_IT_ALIVE_TIME_EXTENSION = "RemItAliveTimeExtension";

	/** Alive time for an iterator as {@link Pair} whose 1st is initial and 2nd extension */
	private Pair<Long, Long> remItAliveTime;

	/** @see #getPolicyResolution() */
	private final PolicyResolutionWebService pr = new PolicyResolutionWebService(getService().getPolicyResolution(), this);
	/** @see #getModelExplorer() */
	private final ModelExplorerWebService me = new ModelExplorerWebService(getService().getModelExplorer(), this);
	/** @see #getModelChangeOperations() */
	private final ModelChangeOperationsWebService mco = new ModelChangeOperationsWebService(getService().getModelChangeOperations(), this, me);
	/** @see #getClientAdministration() */
	private final ClientAdministrationWebService ca = new ClientAdministrationWebService(getService().getClientAdministration(), this);
	/** @see #getGlobalSecurityManager() */
	private final GlobalSecurityManagerWebService gsm = new GlobalSecurityManagerWebService(getService().getGlobalSecurityManager(), this);

	/**
	 * Initiate a new instance for given service and subtree.
	 * 
	 * @param service is service itself
	 * @param smd meta-data of service
	 */
	public OrgModelManagerWebService(OrgModelManager service, ServiceMetaData smd) {
		// The field initializers above run only after this call returns, so getService() is
		// already set when they create the sub-services. The model explorer field must stay
		// declared before the change-operations field, which receives it.
		super(service, smd);
	}

	/**
	 * Get alive time for an iterator, read lazily from the configuration of the service.
	 * 
	 * @return Initial and extension time
	 */
	protected Pair<Long, Long> getRemItInitAliveTime() {
		// The configuration is read once and the pair is cached, so later calls keep returning it
		// even if the configuration changes. The initial key must be present, because
		// Configuration.getLong without a default throws when the key is missing. For example,
		// RemItInitAliveTime 60000 with no extension key gives the pair (60000, 60000).
		if (null == remItAliveTime) {
			SessionToken session = getSessionFactory().getSessionToken(getServiceUris());
			Configuration ommConf = getService().getConfiguration(session);
			long remItInitAliveTime = ommConf.getLong(CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME);
			remItAliveTime = new Pair<>(remItInitAliveTime, ommConf.getLong(CONF_REM_IT_ALIVE_TIME_EXTENSION, remItInitAliveTime));
		}
		return this.remItAliveTime;
	}
	
	@Override
	public void shutdown() {
		// This resource is shut down before its sub-services. Each sub-service then shuts down its
		// own children, such as the qualified agent iterator service of policy resolution.
		super.shutdown();
		
		pr.shutdown();
		me.shutdown();
		mco.shutdown();
		ca.shutdown();
		gsm.shutdown();
	}

	/**
	 * Get the {@link PolicyResolutionWebService}.
	 * 
	 * @return used by policy resolution
	 */
	@NotNull
	public PolicyResolutionWebService getPolicyResolution() {
		return pr;
	}
	
	/**
	 * Get the {@link ModelExplorerWebService}.
	 * 
	 * @return used to get read-only access to the data in the organization model
	 */
	@NotNull
	public ModelExplorerWebService getModelExplorer() {
		return me;
	}
	
	/**
	 * Get the {@link ModelChangeOperationsWebService}.
	 * 
	 * @return used to manipulate data in the organization model
	 */
	@NotNull
	public ModelChangeOperationsWebService getModelChangeOperations() {
		return mco;
	}
	
	/**
	 * Get the {@link ClientAdministrationWebService}.
	 * 
	 * @return used to get user data and the roles assigned to the currently logged in user
	 */
	@NotNull
	public ClientAdministrationWebService getClientAdministration() {
		return ca;
	}
	
	/**
	 * Get the {@link GlobalSecurityManagerWebService}
	 * @return global security manager
	 */
	@NotNull
	public GlobalSecurityManagerWebService getGlobalSecurityManager() {
		return gsm;
	}

	/**
	 * Get a list of the classes of registered {@link OrgModelExtension}s.
	 * 
	 * @param session associated to request
	 * @return class names of extensions
	 * @throws ParameterException if session is null
	 */
	@NotNull
	public List<String> getOrgModelExtensions(@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session) throws ParameterException {
		// Transformation.fromIlm converts the web-service session token to the core one. It raises
		// ParameterException for a null session.
		Collection<String> omes = getService().getOrgModelExtensions(Transformation.fromIlm(getSessionFactory(), session));
		// The identity mapping only turns the collection into the List this method returns. The
		// class names stay unchanged.
		return CollectionTools.transformList(omes, Function.identity());
	}
	
	/**
	 * Synchronize the organization model.
	 * 
	 * @param session associated to request
	 * @throws ParameterException if session is null
	 */
	public void synchroniseModel(@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session) throws ParameterException {
		getService().synchroniseModel(Transformation.fromIlm(getSessionFactory(), session));
		
	}
}
