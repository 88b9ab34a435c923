/*
 * Publishes a GlobalUserConfiguration as a web service for reading and writing configurations by
 * namespace, either globally or per agent and org position. Each call turns the ILM session token
 * into an adept2 session with the current session factory and then calls the wrapped service.
 * Namespace listings go through an owned NamespaceRemoteIteratorWebService, which wraps the
 * returned iterator. Configurations are converted to ILM on the way out, and on the way in they
 * are built with a CommonModelFactory looked up once in the constructor. shutdown must therefore
 * also reach the iterator service.
 */
package de.bellero.ilm.ws.core.globalprovider;

import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.globalprovider.GlobalUserConfiguration;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.globalprovider.NamespaceInitialRemoteIteratorData;
import de.bellero.ilm.model.common.AfConfiguration;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

/**
 * Web service for a {@link GlobalUserConfiguration}: the global configurations and those of the
 * agents, each stored under a namespace.
 */
public class GlobalUserConfigurationWebService extends AbstractSubResourceWebService<GlobalUserConfiguration> {

	/**
	 * Serves the iterators returned by both namespace getters and shares this service's meta data.
	 */
	protected final NamespaceRemoteIteratorWebService nriws;

	/**
	 * Used only by the two setters to build adept2 configurations from incoming ILM ones.
	 */
	protected final CommonModelFactory cmf;

	/**
	 * @param service the wrapped service
	 * @param parent the parent web service
	 * @throws ServiceNotKnownException if the process model factory is not known
	 */
	public GlobalUserConfigurationWebService(GlobalUserConfiguration service, AbstractSubResourceWebService<?> parent)
			throws ServiceNotKnownException {
		super(service, parent);
		// Passing this makes the iterator service take over this service's meta data.
		this.nriws = new NamespaceRemoteIteratorWebService(this);
		// The configurations are built by the common model factory of the process model factory.
		this.cmf = parent.getServiceMetaData().getServiceAccess().getModelFactory("ProcessModelFactory",
				CommonModelFactory.class);
	}

	@Override
	public void shutdown() {
		// Shuts down the wrapped service first, then the namespace iterator service, which
		// super.shutdown() does not reach.
		super.shutdown();
		this.nriws.shutdown();
	}

	public NamespaceRemoteIteratorWebService getNamespaceRemoteIteratorWebService() {
		return this.nriws;
	}

	@Valid
	public NamespaceInitialRemoteIteratorData getGlobalNamespaces(@NotNull @Valid SessionToken session,
			@Positive Integer count) throws ParameterException, DataSourceException, DataConsistencyException {
		// The service's iterator and count go into nriws.init, which builds the returned initial
		// data. count may be null, because it is only @Positive.
		return this.nriws.init(getService().getGlobalNamespacesIterator(Transformation.fromIlm(getSessionFactory(), session)),
				count);
	}

	@Valid
	public NamespaceInitialRemoteIteratorData getNamespaces(@NotNull @Valid SessionToken session, @NotNull Long agentId,
			@NotNull Long orgPosId, @Positive Integer count)
			throws ParameterException, ServiceAccessControlException, DataSourceException, DataConsistencyException {
		// agentId and orgPosId are unboxed here, so @NotNull must have been enforced beforehand;
		// unboxing null throws a NullPointerException.
		return this.nriws.init(getService().getNamespacesIterator(Transformation.fromIlm(getSessionFactory(), session),
				agentId.longValue(), orgPosId.longValue()), count);
	}

	@Valid
	public AfConfiguration getGlobalConfiguration(@NotNull @Valid SessionToken session, @NotNull String namespace)
			throws ParameterException {
		// The result is converted by the common-model Transformation, named in full, not by the
		// session Transformation that is imported.
		return de.bellero.ilm.model.common.Transformation.toIlm(
				getService().getGlobalConfiguration(Transformation.fromIlm(getSessionFactory(), session), namespace));
	}

	/**
	 * @param conf the configuration, null to delete it
	 */
	public void setGlobalConfiguration(@NotNull @Valid SessionToken session, @NotNull String namespace,
			@Valid AfConfiguration conf) throws ParameterException, ServiceAccessControlException {
		// conf may be null, since it carries only @Valid. It passes through fromIlm with cmf
		// before it reaches the service.
		getService().setGlobalConfiguration(Transformation.fromIlm(getSessionFactory(), session), namespace,
				de.bellero.ilm.model.common.Transformation.fromIlm(cmf, conf));
	}

	@Valid
	public AfConfiguration getConfiguration(@NotNull @Valid SessionToken session, @NotNull String namespace,
			@NotNull Long agentId, @NotNull Long orgPosId) throws ParameterException, ServiceAccessControlException {
		// The IDs are unboxed as in getNamespaces, and the result is converted by the common-model
		// Transformation.
		return de.bellero.ilm.model.common.Transformation.toIlm(
				getService().getConfiguration(Transformation.fromIlm(getSessionFactory(), session), namespace,
						agentId.longValue(), orgPosId.longValue()));
	}

	/**
	 * @param conf the configuration, null to delete it
	 */
	public void setConfiguration(@NotNull @Valid SessionToken session, @NotNull String namespace, @NotNull Long agentId,
			@NotNull Long orgPosId, @Valid AfConfiguration conf) throws ParameterException, ServiceAccessControlException {
		// Works like setGlobalConfiguration, with the agent and org position IDs unboxed before
		// the call.
		getService().setConfiguration(Transformation.fromIlm(getSessionFactory(), session), namespace,
				agentId.longValue(), orgPosId.longValue(), de.bellero.ilm.model.common.Transformation.fromIlm(cmf, conf));
	}
}
