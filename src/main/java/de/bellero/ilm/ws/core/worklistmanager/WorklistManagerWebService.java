/*
 * Exposes a worklist manager as a root web resource. The constructor first reads two alive-time
 * settings from the wrapped service's configuration, then builds the three sub-resource web
 * services around the wrapped manager's own sub-services. One remote iterator web service is
 * created here and shared by the update manager and the delegation manager. Every call that takes
 * a session converts the ILM session token with Transformation.fromIlm and the inherited session
 * factory, then delegates to the wrapped manager. shutdown stops this resource first, then each
 * sub-service, and the shared iterator service last.
 */
package de.bellero.ilm.ws.core.worklistmanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.base.sessionmanagement.QaRemoteIteratorWebService;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.apache.commons.configuration2.Configuration;

/**
 * Web service for a {@link WorklistManager}. Provides access to its sub-services
 * {@link WorklistUpdateManagerWebService}, {@link DelegationManagerWebService} and
 * {@link WorklistAdministrationWebService}.
 */
public class WorklistManagerWebService extends AbstractRootResourceWebService<WorklistManager> {

	/**
	 * The time in ms to keep incremental worklists, incremental worklist updates and remote
	 * iterators alive after creating them.
	 */
	protected final long INITIAL_INCREMENTAL_ALIVE_TIME;

	/**
	 * The time in ms to extend the alive time after each access.
	 */
	protected final long INCREMENTAL_ALIVE_TIME_EXTENSION;

	/** Shared by the update manager and the delegation manager for their agent iterators. */
	protected final QaRemoteIteratorWebService qriws;

	private final WorklistUpdateManagerWebService wum;

	private final DelegationManagerWebService dm;

	private final WorklistAdministrationWebService wa;

	/**
	 * @param service the wrapped service
	 * @param smd the meta data of the export
	 * @throws ServiceNotKnownException if a model factory of the sub-services is not known
	 */
	public WorklistManagerWebService(WorklistManager service, ServiceMetaData smd) throws ServiceNotKnownException {
		super(service, smd);

		// Reading the wrapped manager's configuration needs a session, so one is built from the
		// export metadata and its URIs before any field is set.
		SessionToken session = smd.get().getSessionToken(smd.getUris());
		Configuration wmConf = service.getConfiguration(session);
		// The initial alive time is mandatory, the extension falls back to it, as in the worklist
		// manager itself.
		INITIAL_INCREMENTAL_ALIVE_TIME = wmConf.getLong(AbstractWorklistManager.CONF_INITIAL_INCREMENTAL_ALIVE_TIME);
		// Commons Configuration's getLong without a default throws NoSuchElementException when the
		// key is absent, so a missing initial time makes construction fail. For example, an
		// initial time of 60000 and no extension key gives 60000 for both fields.
		INCREMENTAL_ALIVE_TIME_EXTENSION = wmConf.getLong(AbstractWorklistManager.CONF_INCREMENTAL_ALIVE_TIME_EXTENSION,
				INITIAL_INCREMENTAL_ALIVE_TIME);

		// Must be created before wum and dm, because both receive this same instance for their
		// agent iterators.
		this.qriws = new QaRemoteIteratorWebService(this);
		this.wum = new WorklistUpdateManagerWebService(service.getWorklistUpdateManager(), this, qriws);
		this.dm = new DelegationManagerWebService(service.getDelegationManager(), this, qriws);
		// The administration service gets no iterator service, only this parent.
		this.wa = new WorklistAdministrationWebService(service.getAdministration(), this);
	}

	@Override
	public void shutdown() {
		// The shared iterator service is shut down only after both services that use it have
		// stopped.
		super.shutdown();
		wum.shutdown();
		dm.shutdown();
		wa.shutdown();
		qriws.shutdown();
	}

	/**
	 * Each of these getters returns the instance built in the constructor, so every caller shares
	 * the same sub-service and its state.
	 */
	@NotNull
	public WorklistUpdateManagerWebService getWorklistUpdateManager() {
		return wum;
	}

	@NotNull
	public DelegationManagerWebService getDelegationManager() {
		return dm;
	}

	@NotNull
	public WorklistAdministrationWebService getAdministration() {
		return wa;
	}

	@NotNull
	public UUID logon(@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session) throws ParameterException {
		// The returned UUID comes unchanged from the wrapped manager; conversion failures surface
		// as ParameterException.
		return getService().logon(Transformation.fromIlm(getSessionFactory(), session));
	}

	public void logoff(@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session) throws ParameterException {
		getService().logoff(Transformation.fromIlm(getSessionFactory(), session));
	}

	/**
	 * The map is returned as the wrapped manager gives it, with no copy or conversion.
	 */
	public Map<String, String> getWorklistConfiguration(@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session,
			@NotNull UUID worklistId) throws ParameterException {
		return getService().getWorklistConfiguration(Transformation.fromIlm(getSessionFactory(), session), worklistId);
	}

	public void setWorklistConfiguration(@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session,
			@NotNull UUID worklistId, @NotNull Map<String, String> conf) throws ParameterException {
		getService().setWorklistConfiguration(Transformation.fromIlm(getSessionFactory(), session), worklistId, conf);
	}

	@NotNull
	public List<URI> getOrgModelManager(@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session)
			throws ParameterException {
		// ArrayTools.toList turns the wrapped manager's result into the List this web method
		// declares.
		return ArrayTools.toList(getService().getOrgModelManager(Transformation.fromIlm(getSessionFactory(), session)));
	}
}
