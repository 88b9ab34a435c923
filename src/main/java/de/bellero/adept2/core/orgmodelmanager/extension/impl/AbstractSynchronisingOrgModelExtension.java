package de.bellero.adept2.core.orgmodelmanager.extension.impl;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultOrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.extension.OrgModelSyncAccess;
import de.bellero.adept2.core.orgmodelmanager.extension.SyncService;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.util.DataSourceException;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import org.apache.commons.configuration2.Configuration;

/**
 * Implements the part of the OrgModelExtension interface and of the
 * AbstractOrgModelExtension that is related to synchronisation. If constructed
 * with a positive synchronisation period, this extension runs synchronisation
 * tasks periodically.
 */
@ConfigurationDescription(properties = {
	@Property(name = AbstractSynchronisingOrgModelExtension.CONF_INITIAL_SYNC_DELAY, type = Property.Type.LONG, defaultValue = "10", description = "The initial delay before the first synchronisation run in seconds."
		+ " Use 0 to run without delay."),
	@Property(name = AbstractSynchronisingOrgModelExtension.CONF_SYNC_PERIOD, type = Property.Type.INT, defaultValue = "1440", description = "The time between two synchronisation runs in minutes."
		+ " Use 0 or a negative value to disable synchronisation."),
	@Property(name = AbstractSynchronisingOrgModelExtension.CONF_DISABLE_DELETED_ENTITIES, type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether entities no longer present"
		+ " in the org model extension should be disabled instead of deleted in the org model.") })
public abstract class AbstractSynchronisingOrgModelExtension extends AbstractOrgModelExtension {

	public static final String		CONF_INITIAL_SYNC_DELAY			= "InitialDelay";
	public static final String		CONF_SYNC_PERIOD				= "SyncInterval";
	public static final String		CONF_DISABLE_DELETED_ENTITIES	= "DisableDeletedEntities";

	protected final long			initSyncDelay;
	protected long					syncPeriod;

	private SyncService				syncService;
	protected final OrgModelSyncAccess	omsa;
	protected final boolean			disableDeleted;

	/**
	 * 
	 * @param conf     the configuration to read this extensions properties from
	 * @param omm      the DefaultOrgModelManager this extension will be registered at
	 * @param registry the Registry containing this extension
	 * @throws AbortServiceException if there was a problem with org model
	 */
	public AbstractSynchronisingOrgModelExtension(Configuration conf, DefaultOrgModelManager omm, Registry registry) throws AbortServiceException {
		super(conf, omm, registry);

		// The delay is configured in seconds and stored in milliseconds, e.g. the default 10
		// becomes 10000.
		this.initSyncDelay = conf.getLong(CONF_INITIAL_SYNC_DELAY) * 1000;
		// The period is configured in minutes. The 60L forces long arithmetic so large values
		// cannot overflow int. The default 1440 becomes 86400000 ms, one day. Zero or a negative
		// value disables periodic synchronisation.
		this.syncPeriod = conf.getInt(CONF_SYNC_PERIOD) * 60L * 1000L;
		// This needs extensionId, which the super constructor has already set.
		this.omsa = omm.getOrgModelSyncAccess(extensionId);
		this.disableDeleted = conf.getBoolean(CONF_DISABLE_DELETED_ENTITIES);

	}

	@Override
	public final void init() throws AbortServiceException {
		SessionToken session = omsa.createSession();
		// The default has no uid column size hint and no relevant entity types. Extensions needing
		// either must call the protected overload with their own values.
		init(session, 0, Collections.emptySet());
	}

	/**
	 * Calls the super init method and initialises the attributes of the org
	 * model sync access.
	 * 
	 * @param session        the session token to use
	 * @param uidColSizeHint a size hint for the uid column
	 * @param relevantTypes  the entity types relevant for this extension
	 * @throws AbortServiceException if there was a problem with org model
	 */
	protected final void init(SessionToken session, int uidColSizeHint, Collection<EntityType> relevantTypes) throws AbortServiceException {
		// The superclass is initialised before the sync access attributes are set up.
		super.init();
		try {
			omsa.initAttributes(session, disableDeleted, getOrgPosDomain(), uidColSizeHint, relevantTypes);
		} catch (DataSourceException dse) {
			// Data source failures abort service initialisation instead of leaving the extension
			// half-initialised.
			throw new AbortServiceException(dse);
		}
	}

	@Override
	public void start() throws AbortServiceException {
		super.start();
		// The sync service exists only after start. Until then, startSynchronisation and shutdown
		// would dereference null.
		this.syncService = omsa.initSyncService(initSyncDelay, syncPeriod, createSyncRunnable());
		((AbstractSubService<?>) syncService).start();
	}

	protected abstract BiConsumer<Long, SessionToken> createSyncRunnable();

	@Override
	public void shutdown() {
		((AbstractSubService<?>) syncService).shutdown(false);
		super.shutdown();
	}

	@Override
	public void setEntityAttributes(String uid, Map<String, String> attributes) {
		String msg = "This extension does not support synchronisation to the external model.";
		throw new UnsupportedOperationException(msg);
	}

	@Override
	public Future<Boolean> startSynchronisation(SessionToken session) {
		// This only works after start has created the sync service.
		return this.syncService.startSync(session, true);
	}

}
