/*
 * Implements the template, instance and process manager roles in one object over a TemplateStorage
 * and an InstanceStorage that subclasses set up. Templates are checked as a batch and stored only
 * if all pass, together with the templates embedded in them. Status changes of templates and
 * instances follow lock, then set or unlock; each lock is recorded in the storage and mirrored in
 * an agent map, whose entry goes only when the storage reports no remaining lock. Execution runs
 * under a separate reentrant in-memory lock per instance held by a session ID. Every public call
 * brackets its work with sessionActive and sessionFinished.
 */
package de.bellero.adept2.core.processmanager.abstractimplementation;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.core.processmanager.checks.DecisionActivityCheck;
import de.bellero.adept2.core.processmanager.checks.LWPReferenceCheck;
import de.bellero.adept2.core.processmanager.checks.NullNodeCheck;
import de.bellero.adept2.core.processmanager.checks.NullNodeParameterCheck;
import de.bellero.adept2.core.processmanager.checks.StaffAssignmentRuleCheck;
import de.bellero.adept2.core.processmanager.storage.InstanceStorage;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterNotSupportedException;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceNode;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateNode;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.SerialisablePair;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration2.Configuration;

/**
 * <p>
 * The common part of the ProcessManager implementations: the management of the deployed templates and
 * of the instances on top of a template storage and an instance storage, which the implementations
 * create in {@link #init(URI[], URI[])}.
 * </p>
 * <p>
 * Templates are checked before they are stored. Template status and instance status are changed under a
 * lock of the changing agent, which the storages keep persistently. Instances are executed under an
 * execution lock of the executing session.
 * </p>
 */
@ConfigurationDescription(properties = {
		@Property(name = AbstractProcessManager.CONF_CACHE_SIZE, type = Property.Type.INT, defaultValue = "250", description = "Specifies the size "
				+ "of the cache to use. If this value is 0 or less, no caching will be used."),
		@Property(name = AbstractProcessManager.CONF_SKIP_CHECKS, type = Property.Type.BOOLEAN, defaultValue = "false", description = "Specifies "
				+ "whether the initial template checks should be performed (default) or if they should be skipped for performance reasons."),
		@Property(name = AbstractProcessManager.CONF_LOG_CACHE_STACKS, type = Property.Type.BOOLEAN, defaultValue = "false", description = "Specifies "
				+ "whether the caching storage logs the stacks of the accesses to the cached objects."),
		@Property(name = AbstractProcessManager.CONF_REM_IT_INIT_ALIVE_TIME, type = Property.Type.LONG, defaultValue = "80000", description = "The "
				+ "initial alive time of remote iterators in milliseconds."),
		@Property(name = AbstractProcessManager.CONF_REM_IT_ALIVE_TIME_EXTENSION, type = Property.Type.LONG, defaultValue = "80000", description = "The "
				+ "extension of the alive time of remote iterators on each access in milliseconds.") })
public abstract class AbstractProcessManager extends AbstractAuthenticatedService
		implements ProcessManager, TemplateManager, InstanceManager, TemplateStatusProvider {

	// The configuration keys are read once, in the constructor, into final fields.
	public static final String CONF_CACHE_SIZE = "CacheSize";

	public static final String CONF_SKIP_CHECKS = "SkipChecks";

	public static final String CONF_LOG_CACHE_STACKS = "LogCacheStacks";

	public static final String CONF_REM_IT_INIT_ALIVE_TIME = "RemItInitAliveTime";

	public static final String CONF_REM_IT_ALIVE_TIME_EXTENSION = "RemItAliveTimeExtension";

	/** The services needed to start a process manager: the checks of the templates need them. */
	private static final String[] STARTUP_REQUIRED_SERVICES = { "OrgModelManager", "ProcessChecks", "LogManager" };

	/** The lock type of the execution locks of instances. */
	protected static final String LOCK_EXECUTION = "instance execution";

	/** The time in ms to wait for the execution lock of an instance that another session holds. */
	private static final long EXECUTION_LOCK_WAIT = 30000;

	/** The lock type of the status locks of instances. */
	protected static final String LOCK_INSTANCE_STATUS = "instance status";

	/** The lock type of the status locks of templates. */
	protected static final String LOCK_TEMPLATE_STATUS = "template status";

	/** The size of the cache of the storage, no cache if 0 or less. */
	protected final int CACHE_SIZE;

	/** Whether the checks of the stored templates are skipped on initialisation. */
	protected final boolean SKIP_CHECKS;

	/** Whether the caching storage logs the stacks of the accesses. */
	protected final boolean LOG_CACHE_STACKS;

	/** The initial alive time of remote iterators. */
	protected final long REM_IT_INIT_ALIVE_TIME;

	/** The extension of the alive time of remote iterators. */
	protected final long REM_IT_ALIVE_TIME_EXTENSION;

	/** The storage of the templates, set by the implementation in init. */
	protected TemplateStorage templateStorage;

	/** The storage of the instances, set by the implementation in init. */
	protected InstanceStorage instanceStorage;

	/** The agents holding a status lock of a template, by template ID. */
	protected Map<UUID, QualifiedAgent> templateUpdateLocks;

	/** The agents holding a status lock of an instance, by instance ID. */
	protected Map<UUID, QualifiedAgent> instanceChangeLocks;

	/** The (top-level) sessions holding the execution lock of an instance, by instance ID. */
	private final Map<UUID, UUID> executionLocks;

	/** The number of times the execution lock of an instance was taken by its holder. */
	private final Map<UUID, Integer> executionLockCounts;

	/**
	 * Creates a process manager.
	 * 
	 * @param configuration The configuration of the process manager.
	 * @param registry The registry.
	 */
	public AbstractProcessManager(Configuration configuration, Registry registry) {
		// Needs only the fixed services, with no further startup or runtime services.
		this(configuration, registry, new String[0], new String[0]);
	}

	/**
	 * Creates a process manager that needs further services.
	 * 
	 * @param configuration The configuration of the process manager.
	 * @param registry The registry.
	 * @param startupRequiredServices The further services needed for the start.
	 * @param runtimeRequiredServices The further services needed at runtime.
	 */
	public AbstractProcessManager(Configuration configuration, Registry registry, String[] startupRequiredServices, String[] runtimeRequiredServices) {
		// The fixed services are joined with the further ones, since the template checks look up
		// OrgModelManager and ProcessChecks and getExecutionLogManager looks up LogManager.
		super(configuration, registry, ArrayTools.join(new String[][] { STARTUP_REQUIRED_SERVICES, startupRequiredServices }), runtimeRequiredServices,
				ProcessManager.class);
		this.CACHE_SIZE = configuration.getInt(CONF_CACHE_SIZE, 250);
		this.SKIP_CHECKS = configuration.getBoolean(CONF_SKIP_CHECKS, false);
		this.LOG_CACHE_STACKS = configuration.getBoolean(CONF_LOG_CACHE_STACKS, false);
		this.REM_IT_INIT_ALIVE_TIME = configuration.getLong(CONF_REM_IT_INIT_ALIVE_TIME, 80000L);
		// The extension defaults to the configured initial alive time, not to a fixed value:
		// setting only RemItInitAliveTime to 50000 makes both 50000.
		this.REM_IT_ALIVE_TIME_EXTENSION = configuration.getLong(CONF_REM_IT_ALIVE_TIME_EXTENSION, REM_IT_INIT_ALIVE_TIME);
		// The status lock maps are concurrent so that getChangeLockingAgent and
		// getInstanceChangeable can read them without a monitor; compound steps still synchronize
		// on the map itself.
		this.templateUpdateLocks = new ConcurrentHashMap<>();
		this.instanceChangeLocks = new ConcurrentHashMap<>();
		// Plain maps, touched only inside synchronized (executionLocks), whose monitor also serves
		// the wait and notify of lockForExecution.
		this.executionLocks = new HashMap<>();
		this.executionLockCounts = new HashMap<>();
	}

	// ---------------------------------------------------------------------------------------------
	// ProcessManager
	// ---------------------------------------------------------------------------------------------

	@Override
	public TemplateManager getTemplateManager() {
		// The same object serves all three roles, so template and instance calls share the lock
		// maps.
		return this;
	}

	@Override
	public InstanceManager getInstanceManager() {
		return this;
	}

	@Override
	public URI[] getExecutionLogManager(SessionToken session) {
		// The registry lookup runs in a child session of the caller; the finally pairs
		// sessionActive with sessionFinished even when the lookup fails.
		sessionActive(session);
		try {
			return this.registry.getServiceOfType(createChildSession(session), "LogManager", LogManager.class).getURIs();
		} catch (ServiceNotKnownException snke) {
			throw new InternalServiceException("The LogManager holding the execution history is not known.", snke);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public Configuration getConfiguration(SessionToken session) {
		sessionActive(session);
		try {
			return this.configuration;
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * Returns the checks a template has to pass to be stored in this process manager.
	 * 
	 * @param session The session of the caller.
	 * @param templates The templates that are checked (and stored) together, which may reference each
	 *            other.
	 * @return The checks.
	 */
	protected ProcessTemplateCheck[] getChecks(SessionToken session, Template[] templates) {
		// The first two checks come from other services, and the whole call fails if either
		// service is unknown; the rest are built here.
		List<ProcessTemplateCheck> checks = new ArrayList<>();
		try {
			checks.add(this.registry.getServiceOfType(session, "ProcessChecks", ProcessCheckService.class).getExecutionProductionChecks());
			checks.add(new StaffAssignmentRuleCheck(session,
					this.registry.getServiceOfType(session, "OrgModelManager", OrgModelManager.class).getPolicyResolution()));
		} catch (ServiceNotKnownException snke) {
			throw new InternalServiceException("The services checking the templates are not known.", snke);
		}
		// Gets the whole batch, so templates stored together can be checked as references of each
		// other.
		checks.add(new LWPReferenceCheck(this, templates, getSessionFactory(), getURIs()));
		checks.add(new DecisionActivityCheck());
		checks.add(new NullNodeCheck());
		checks.add(new NullNodeParameterCheck());
		return checks.toArray(new ProcessTemplateCheck[checks.size()]);
	}

	/**
	 * @param template A template.
	 * @return The IDs of the templates embedded in the template, also those embedded in embedded
	 *         templates. The IDs of the embedding templates come before those of the templates
	 *         embedded in them.
	 */
	public static Collection<UUID> getTransitiveEmbeddedChildTemplates(Template template) {
		// Walks the nodes depth first and adds each embedded template before the ones embedded in
		// it. Example: A embeds B and D, and B embeds C: the result is B, C, D.
		List<UUID> ret = new ArrayList<>();
		for (Node node : template.getNodes()) {
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			// A node with variable parallelism wraps its process; unwrapping finds an embedded
			// process inside it.
			if (ebp instanceof VariableParallelismEBP) {
				ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
			}
			if (ebp instanceof EmbeddedProcess) {
				EmbeddedProcess embedded = (EmbeddedProcess) ebp;
				ret.add(embedded.getTemplateID());
				ret.addAll(getTransitiveEmbeddedChildTemplates(embedded.getTemplate()));
			}
		}
		return ret;
	}

	// ---------------------------------------------------------------------------------------------
	// TemplateStatusProvider
	// ---------------------------------------------------------------------------------------------

	@Override
	public TemplateStatus getTemplateStatus(UUID templateID) throws DataSourceException {
		// instance specific and embedded templates have the status of the template they belong to
		UUID statusID = this.templateStorage.getBaseTemplateID(templateID);
		// Example: a base ID that is not negative is read directly; a negative base ID reads the
		// status of its parent template; a null parent ID falls back to the base ID.
		UUID parentID = UUIDTools.isNegative(statusID) ? this.templateStorage.getParentTemplateID(statusID) : null;
		// Reads without the true flag that getAndLockTemplateStatus passes.
		return this.templateStorage.getTemplateStatus(null != parentID ? parentID : statusID, false);
	}

	// ---------------------------------------------------------------------------------------------
	// TemplateManager
	// ---------------------------------------------------------------------------------------------

	@Override
	public CheckReport storeNewTemplate(SessionToken session, Template template, TemplateStatus templateStatus, Locale[] locales) {
		return storeNewTemplates(session, new Template[] { template }, new TemplateStatus[] { templateStatus }, locales);
	}

	@Override
	public CheckReport storeNewTemplates(SessionToken session, Template[] templates, TemplateStatus[] templateStatuses) {
		// An empty locale array makes the report use its default locale.
		return storeNewTemplates(session, templates, templateStatuses, new Locale[0]);
	}

	/**
	 * Checks the templates together and stores those not stored yet, if no check failed. The report
	 * tells for each template under the check ID {@link ProcessManagerTools#TEMPLATE_STORAGE_CHECK_ID}
	 * whether it was stored (OK), was already stored (INFO) or was not stored (FAILURE).
	 */
	@Override
	public CheckReport storeNewTemplates(SessionToken session, Template[] templates, TemplateStatus[] templateStatuses, Locale[] locales) {
		// The arguments are checked before sessionActive, so a failure here leaves no session to
		// finish.
		ArgChecks.notNull(templates, "templates");
		ArgChecks.notNull(templateStatuses, "templateStatuses");
		if (templates.length != templateStatuses.length) {
			throw new IllegalArgumentException("Each template needs a template status.");
		}
		sessionActive(session);
		try {
			// The report is rooted at the first template's identifier; an empty batch gets a URI
			// built from the instance name alone.
			URI base = templates.length > 0 ? ProcessElementIdentifierTools.getTemplateIdentifier(templates[0], this.registry.getInstanceName())
					: URI.create("template://" + this.registry.getInstanceName());
			// Only the first locale is used.
			CheckReport report = (null != locales && locales.length > 0) ? new CheckReport(base, locales[0]) : new CheckReport(base);

			// The checks get a child session of the caller for their service lookups.
			ProcessTemplateCheckRunner runner = new ProcessTemplateCheckRunner(false, getChecks(createChildSession(session), templates));
			boolean ok = true;
			for (Template template : templates) {
				// &= rather than && runs every template through the checks, so the report lists
				// the problems of all of them even after one failed.
				ok &= runner.performCheck(template, new NodeRelations(template), report);
			}

			// Existence test and creation run under the template lock monitor, which
			// createInstance also holds, so two calls here cannot both create the same template
			// and no instance is created while a batch is being stored.
			synchronized (this.templateUpdateLocks) {
				for (int i = 0; i < templates.length; i++) {
					Template template = templates[i];
					URI[] affected = { ProcessElementIdentifierTools.getTemplateIdentifier(template, this.registry.getInstanceName()) };
					// One failing template fails the whole batch: with three templates and one
					// failure, all three get a FAILURE entry and none is stored.
					if (!ok) {
						report.addReportEntry(ProcessManagerTools.TEMPLATE_STORAGE_CHECK_ID, CheckReport.ResultType.FAILURE,
								String.format("The template '%s' was not stored, since it did not pass the checks.", template.getID()), affected);
					} else if (templateExists(template.getID())) {
						report.addReportEntry(ProcessManagerTools.TEMPLATE_STORAGE_CHECK_ID, CheckReport.ResultType.INFO,
								String.format("The template '%s' is already stored.", template.getID()), affected);
					} else {
						this.templateStorage.createTemplate(template, templateStatuses[i]);
						// The embedded templates are stored right after their top-level template
						// and tied to its ID.
						createEmbeddedTemplates(template, template.getID());
						report.addReportEntry(ProcessManagerTools.TEMPLATE_STORAGE_CHECK_ID, CheckReport.ResultType.OK,
								String.format("The template '%s' was stored.", template.getID()), affected);
					}
				}
			}
			// The report comes back even on failure; ProcessManagerTools.templatesStored tells
			// from it whether the batch is stored.
			return report;
		} catch (DataSourceException dse) {
			// Templates stored earlier in the loop remain stored when a later storage call fails.
			throw new InternalServiceException("The templates could not be stored.", dse);
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * Stores the templates embedded in the template (also those embedded in embedded templates), so
	 * that their instances can be created; they have the status of the top-level template.
	 */
	private void createEmbeddedTemplates(Template template, UUID topLevelID) throws DataSourceException {
		for (Node node : template.getNodes()) {
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			if (ebp instanceof VariableParallelismEBP) {
				ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
			}
			if (ebp instanceof EmbeddedProcess) {
				Template embedded = ((EmbeddedProcess) ebp).getTemplate();
				if (!templateExists(embedded.getID())) {
					// Stored with a null status and tied to the top-level template, whose status
					// it takes.
					this.templateStorage.createTemplate(embedded, null);
					this.templateStorage.updateEmbeddedTemplateIDs(embedded.getID(), topLevelID);
				}
				// Recurses even when the embedded template already existed, so templates embedded
				// deeper are still created if missing.
				createEmbeddedTemplates(embedded, topLevelID);
			}
		}
	}

	private boolean templateExists(UUID templateID) throws DataSourceException {
		try {
			// A template counts as existing if the storage returns it; a null result or the
			// exception below counts as missing.
			return null != this.templateStorage.getTemplate(templateID);
		} catch (IllegalArgumentException iae) {
			// the storages throw this for unknown templates
			return false;
		}
	}

	@Override
	public Template getTemplate(SessionToken session, UUID templateID) {
		ArgChecks.notNull(templateID, "templateID");
		sessionActive(session);
		try {
			return this.templateStorage.getTemplate(templateID);
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The template '%s' could not be read.", templateID), dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public TemplateKind getTemplateKind(SessionToken session, UUID templateID) {
		ArgChecks.notNull(templateID, "templateID");
		sessionActive(session);
		try {
			// An ID that is not negative is a normal template. For a negative ID the base ID
			// decides: none or itself gives EMBEDDED, another negative ID EMBEDDED_MODIFIED, one
			// that is not negative INSTANCE_SPECIFIC. Example: a negative ID whose base is a
			// normal template's ID is INSTANCE_SPECIFIC.
			if (!UUIDTools.isNegative(templateID)) {
				return TemplateKind.NORMAL;
			}
			// the storages return the ID itself for a template without base template
			UUID baseTemplateID = this.templateStorage.getBaseTemplateID(templateID);
			if (null == baseTemplateID || baseTemplateID.equals(templateID)) {
				return TemplateKind.EMBEDDED;
			}
			return UUIDTools.isNegative(baseTemplateID) ? TemplateKind.EMBEDDED_MODIFIED : TemplateKind.INSTANCE_SPECIFIC;
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The kind of the template '%s' could not be read.", templateID), dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public Set<UUID> getAllTemplateIDs(SessionToken session) {
		// Only normal templates; the other kinds need the overload with a kind.
		return getAllTemplateIDs(session, TemplateKind.NORMAL);
	}

	@Override
	public Set<UUID> getAllTemplateIDs(SessionToken session, TemplateKind kind) {
		ArgChecks.notNull(kind, "kind");
		sessionActive(session);
		try {
			return this.templateStorage.getAllTemplateIDs(kind.getMask());
		} catch (DataSourceException dse) {
			throw new InternalServiceException("The IDs of the templates could not be read.", dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<UUID>> getAllTemplateIDsIterator(SessionToken session, TemplateKind kind) {
		ArgChecks.notNull(kind, "kind");
		sessionActive(session);
		try {
			return this.templateStorage.getAllTemplateIDsIterator(kind.getMask());
		} catch (DataSourceException dse) {
			throw new InternalServiceException("The IDs of the templates could not be read.", dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public Set<TemplateReference> getAllTemplateReferences(SessionToken session) {
		sessionActive(session);
		try {
			// This manager is passed as TemplateStatusProvider, so each reference gets its status
			// through getTemplateStatus(UUID), which resolves embedded templates to their parent.
			return this.templateStorage.getAllTemplateReferences(this);
		} catch (DataSourceException dse) {
			throw new InternalServiceException("The references of the templates could not be read.", dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public TemplateReference getTemplateReference(SessionToken session, UUID templateID) {
		ArgChecks.notNull(templateID, "templateID");
		sessionActive(session);
		try {
			return this.templateStorage.getTemplateReference(templateID, this);
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The reference of the template '%s' could not be read.", templateID), dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public Set<TemplateReference> findTemplates(SessionToken session, Filter templateFilter, Filter templateStatusFilter) {
		sessionActive(session);
		try {
			// Scans only normal templates, in storage order, which the LinkedHashSet keeps. A null
			// filter matches everything, and the status is read only once the template filter has
			// passed.
			Set<TemplateReference> ret = new LinkedHashSet<>();
			for (UUID templateID : this.templateStorage.getAllTemplateIDs(TemplateKind.NORMAL.getMask())) {
				if ((null == templateFilter || templateFilter.matches(this.templateStorage.getTemplate(templateID)))
						&& (null == templateStatusFilter || templateStatusFilter.matches(this.templateStorage.getTemplateStatus(templateID, false)))) {
					ret.add(this.templateStorage.getTemplateReference(templateID, this));
				}
			}
			return ret;
		} catch (DataSourceException dse) {
			throw new InternalServiceException("The templates could not be searched.", dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<TemplateReference>> findTemplatesIterator(SessionToken session, Filter templateFilter, Filter templateStatusFilter) {
		// The full result is built first, with its own session handling, and the iterator hands it
		// out from memory; the alive times come from the configuration.
		return new MemoryBasedCopyingRemoteIterator<>(findTemplates(session, templateFilter, templateStatusFilter), this.REM_IT_INIT_ALIVE_TIME,
				this.REM_IT_ALIVE_TIME_EXTENSION, this.logger);
	}

	@Override
	public TemplateNode getTemplateTree(SessionToken session, UUID templateID) {
		ArgChecks.notNull(templateID, "templateID");
		sessionActive(session);
		try {
			// Each tree starts with a fresh, empty path set.
			return createTemplateTree(this.templateStorage.getTemplate(templateID), new HashSet<UUID>());
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The tree of the template '%s' could not be read.", templateID), dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public Map<UUID, TemplateNode> getTemplateTrees(SessionToken session, String processType) {
		sessionActive(session);
		try {
			Map<UUID, TemplateNode> ret = new LinkedHashMap<>();
			for (UUID templateID : this.templateStorage.getAllTemplateIDs(TemplateKind.NORMAL.getMask())) {
				Template template = this.templateStorage.getTemplate(templateID);
				// A null process type takes every normal template; otherwise a template with a
				// null process type never matches.
				if (null == processType || processType.equals(template.getProcessType())) {
					ret.put(templateID, createTemplateTree(template, new HashSet<UUID>()));
				}
			}
			return ret;
		} catch (DataSourceException dse) {
			throw new InternalServiceException("The trees of the templates could not be read.", dse);
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * Creates the tree of the template with the trees of its (embedded or referenced) subprocess
	 * templates as children of the nodes that start them.
	 * 
	 * @param template The template.
	 * @param onPath The IDs of the templates on the path from the root, to stop at recursive references.
	 */
	private TemplateNode createTemplateTree(Template template, Set<UUID> onPath) throws DataSourceException {
		TemplateNode ret = new TemplateNode(template);
		// The path holds only the templates from the root down to this one, since the ID is
		// removed again on the way back. A template that is its own ancestor is skipped (A, then
		// B, then A stops at B), while a template reached through two branches appears under both.
		onPath.add(template.getID());
		for (Map.Entry<UUID, Collection<Integer>> child : ProcessModelTools.getDirectChildTemplateNodes(template, false).entrySet()) {
			if (!onPath.contains(child.getKey())) {
				// The child tree is built once and the same object is added under every node that
				// starts that template.
				TemplateNode childTree = createTemplateTree(this.templateStorage.getTemplate(child.getKey()), onPath);
				for (Integer nodeID : child.getValue()) {
					ret.addChild(nodeID, childTree);
				}
			}
		}
		onPath.remove(template.getID());
		return ret;
	}

	@Override
	public TemplateStatus getTemplateStatus(SessionToken session, UUID templateID) {
		ArgChecks.notNull(templateID, "templateID");
		sessionActive(session);
		try {
			// Reads without locking, so a status locked by another agent can still be read.
			return this.templateStorage.getTemplateStatus(templateID, false);
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The status of the template '%s' could not be read.", templateID), dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public TemplateStatus getAndLockTemplateStatus(SessionToken session, UUID templateID) throws LockException {
		ArgChecks.notNull(templateID, "templateID");
		sessionActive(session);
		try {
			QualifiedAgent agent = getAgentForSession(session);
			// The same agent may lock again; only a different owner is refused. The status is read
			// before the storage lock is taken, and the map entry is written last.
			synchronized (this.templateUpdateLocks) {
				QualifiedAgent owner = this.templateUpdateLocks.get(templateID);
				if (null != owner && !owner.equals(agent)) {
					throw new LockException(templateID, owner, LOCK_TEMPLATE_STATUS);
				}
				TemplateStatus ret = this.templateStorage.getTemplateStatus(templateID, true);
				this.templateStorage.lockTemplateForUpdates(templateID, agent);
				this.templateUpdateLocks.put(templateID, agent);
				return ret;
			}
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The status of the template '%s' could not be locked.", templateID), dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public void setTemplateStatus(SessionToken session, TemplateStatus templateStatus) throws LockException, InvalidTemplateStateException {
		ArgChecks.notNull(templateStatus, "templateStatus");
		sessionActive(session);
		try {
			UUID templateID = templateStatus.getTemplateID();
			// embedded templates have the status of the template embedding them
			if (UUIDTools.isNegative(templateID)) {
				throw new InvalidTemplateStateException(String.format("The template '%s' is embedded and has no status of its own.", templateID));
			}
			QualifiedAgent agent = getAgentForSession(session);
			synchronized (this.templateUpdateLocks) {
				// Unlike the lock call, a missing lock fails here too: the agent must hold it.
				checkLockOwner(this.templateUpdateLocks, templateID, agent, LOCK_TEMPLATE_STATUS);
				this.templateStorage.updateTemplateStatus(templateStatus);
				// Released only after the update; if the update throws, the lock stays with the
				// agent.
				releaseTemplateLock(templateID);
			}
		} catch (DataSourceException dse) {
			throw new InternalServiceException("The status of the template could not be stored.", dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public void unlockTemplateStatus(SessionToken session, UUID templateID) throws LockException {
		ArgChecks.notNull(templateID, "templateID");
		sessionActive(session);
		try {
			QualifiedAgent agent = getAgentForSession(session);
			synchronized (this.templateUpdateLocks) {
				// Only the lock holder can release the lock.
				checkLockOwner(this.templateUpdateLocks, templateID, agent, LOCK_TEMPLATE_STATUS);
				releaseTemplateLock(templateID);
			}
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The status of the template '%s' could not be unlocked.", templateID), dse);
		} finally {
			sessionFinished(session);
		}
	}

	private void releaseTemplateLock(UUID templateID) throws DataSourceException {
		// The map entry is dropped only when the storage's unlock returns zero or less; a positive
		// result leaves the agent recorded as owner.
		if (0 >= this.templateStorage.unlockTemplateForUpdates(templateID)) {
			this.templateUpdateLocks.remove(templateID);
		}
	}

	@Override
	public SerialisablePair<Collection<UUID>, Map<UUID, UUID>> archiveTemplate(SessionToken session, UUID templateID)
			throws InvalidTemplateStateException, InvalidInstanceStateException, LockException, DataConsistencyException {
		ArgChecks.notNull(templateID, "templateID");
		sessionActive(session);
		try {
			TemplateStatus status = this.templateStorage.getTemplateStatus(templateID, false);
			// Neither top-level nor subprocess instantiation may still be allowed.
			if (status.isInstantiable(false) || status.isInstantiable(true)) {
				throw new InvalidTemplateStateException(String.format("The template '%s' is still instantiable and cannot be archived.", templateID));
			}
			// archive the top-level instances first; subinstances are archived with their parents
			Map<UUID, UUID> archivedInstances = new LinkedHashMap<>();
			// All instances, found recursively, are scanned, but only those without a parent
			// activity are archived from here; their subinstances go with them, and the
			// containsKey check skips any already in the result.
			for (UUID instanceID : this.instanceStorage.getInstanceIdsForTemplate(templateID, true)) {
				Instance instance = this.instanceStorage.getInstance(instanceID, false);
				if (null == instance.getParentEBPReference() && !archivedInstances.containsKey(instanceID)) {
					archivedInstances.putAll(archiveInstance(session, instanceID));
				}
			}

			QualifiedAgent agent = getAgentForSession(session);
			List<UUID> archivedTemplates = new ArrayList<>();
			synchronized (this.templateUpdateLocks) {
				QualifiedAgent owner = this.templateUpdateLocks.get(templateID);
				// A status lock of another agent stops the call here, after the instances have
				// already been archived.
				if (null != owner && !owner.equals(agent)) {
					throw new LockException(templateID, owner, LOCK_TEMPLATE_STATUS);
				}
				Template template = this.templateStorage.getTemplate(templateID);
				// the embedded templates are removed before the templates embedding them
				List<UUID> toRemove = new ArrayList<>(getTransitiveEmbeddedChildTemplates(template));
				java.util.Collections.reverse(toRemove);
				toRemove.add(templateID);
				for (UUID removeID : toRemove) {
					Template removeTemplate = removeID.equals(templateID) ? template : this.templateStorage.getTemplate(removeID);
					// Each template is locked for the agent in the storage and in the map before
					// its data is removed.
					this.templateStorage.lockTemplateForUpdates(removeID, agent);
					this.templateUpdateLocks.put(removeID, agent);
					try {
						this.templateStorage.removeTemplateData(removeTemplate, agent, false);
						archivedTemplates.add(removeID);
					} finally {
						// If the storage still holds an update lock for the template, the counted
						// release runs; otherwise only the map entry is dropped.
						if (this.templateStorage.getUpdateLocks().containsKey(removeID)) {
							releaseTemplateLock(removeID);
						} else {
							this.templateUpdateLocks.remove(removeID);
						}
					}
				}
			}
			return new SerialisablePair<Collection<UUID>, Map<UUID, UUID>>(archivedTemplates, archivedInstances);
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The template '%s' could not be archived.", templateID), dse);
		} finally {
			sessionFinished(session);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// InstanceManager
	// ---------------------------------------------------------------------------------------------

	@Override
	public ExecutableInstance createInstanceOf(SessionToken session, UUID templateID, String instanceName, QualifiedAgent supervisorAgent,
			long creationTime) throws LockException, InvalidTemplateStateException {
		// A null parent activity makes it a top-level instance.
		return createInstance(session, templateID, instanceName, supervisorAgent, null, creationTime);
	}

	@Override
	public ExecutableInstance createSubInstanceOf(SessionToken session, UUID templateID, String instanceName, QualifiedAgent supervisorAgent,
			EBPInstanceReference parentActivity, long creationTime) throws LockException, InvalidTemplateStateException {
		ArgChecks.notNull(parentActivity, "parentActivity");
		return createInstance(session, templateID, instanceName, supervisorAgent, parentActivity, creationTime);
	}

	/**
	 * Creates an instance of the template, which must be instantiable (as top-level process or, with a
	 * parent activity, as subprocess) and must not be locked for a status change. The new instance is
	 * locked for execution by the session.
	 */
	private ExecutableInstance createInstance(SessionToken session, UUID templateID, String instanceName, QualifiedAgent supervisorAgent,
			EBPInstanceReference parentActivity, long creationTime) throws LockException, InvalidTemplateStateException {
		ArgChecks.notNull(templateID, "templateID");
		sessionActive(session);
		try {
			boolean subprocess = null != parentActivity;
			ExecutableInstance ret;
			synchronized (this.templateUpdateLocks) {
				// embedded (and instance specific) templates have the status of the template they belong to
				boolean ownStatus = !UUIDTools.isNegative(templateID);
				// An ID that is not negative has its own status; otherwise the status comes from
				// the parent template.
				UUID statusID = ownStatus ? templateID : this.templateStorage.getParentTemplateID(templateID);
				QualifiedAgent owner = this.templateUpdateLocks.get(statusID);
				// Any status lock on that template blocks creation, even one held by the calling
				// agent.
				if (null != owner) {
					throw new LockException(statusID, owner, LOCK_TEMPLATE_STATUS);
				}
				// the instances of an embedded template are started by the instance of the template it
				// belongs to, so only templates of their own have to be instantiable
				if (ownStatus) {
					TemplateStatus status = this.templateStorage.getTemplateStatus(statusID, false);
					// A top-level instance needs a template that is top-level usable and
					// instantiable(false); a subinstance needs only instantiable(true). Example: a
					// template instantiable only as subprocess fails createInstanceOf but passes
					// createSubInstanceOf.
					if ((!subprocess && !status.isTopLevelUsable()) || !status.isInstantiable(subprocess)) {
						throw new InvalidTemplateStateException(String.format("The template '%s' is not instantiable%s.", templateID,
								subprocess ? " as subprocess" : ""));
					}
				}
				// The creating agent comes from the session, the supervisor from the caller.
				ret = this.instanceStorage.createInstance(templateID, instanceName, supervisorAgent, getAgentForSession(session), parentActivity,
						creationTime);
			}
			// The execution lock is taken after leaving the monitor, so a wait in lockForExecution
			// does not hold up template operations.
			lockForExecution(session, ret.getID());
			return ret;
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("No instance of the template '%s' could be created.", templateID), dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public Instance getInstance(SessionToken session, UUID instanceID) {
		ArgChecks.notNull(instanceID, "instanceID");
		sessionActive(session);
		try {
			// Reads without the true flag that the execution path passes.
			return this.instanceStorage.getInstance(instanceID, false);
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The instance '%s' could not be read.", instanceID), dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public InstanceReference getInstanceReference(SessionToken session, UUID instanceID) {
		ArgChecks.notNull(instanceID, "instanceID");
		sessionActive(session);
		try {
			return this.instanceStorage.getInstanceReference(instanceID, this);
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The reference of the instance '%s' could not be read.", instanceID), dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public UUID getLogicalInstanceID(SessionToken session, UUID logID) {
		ArgChecks.notNull(logID, "logID");
		sessionActive(session);
		try {
			// For an ID the storage rejects, a readable instance status shows it is an instance's
			// own ID and yields null; if that read fails too, the first exception is thrown.
			return this.instanceStorage.getLogicalInstanceID(logID);
		} catch (IllegalArgumentException iae) {
			// the storages throw this for an ID that is no log ID: null for an instance's own ID, which stands as it is
			try {
				this.instanceStorage.getInstanceStatus(logID, false);
				return null;
			} catch (DataSourceException | IllegalArgumentException noInstance) {
				throw iae;
			}
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public ExecutableInstance getAndLockInstanceForExecution(SessionToken session, UUID instanceID) throws LockException {
		ArgChecks.notNull(instanceID, "instanceID");
		sessionActive(session);
		try {
			// The lock comes first; if the read then fails, the lock taken here is undone so its
			// count stays balanced, and the exception is passed on.
			lockForExecution(session, instanceID);
			try {
				return this.instanceStorage.getInstance(instanceID, true);
			} catch (DataSourceException | RuntimeException e) {
				unlockForExecution(session, instanceID);
				throw e;
			}
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The instance '%s' could not be read for its execution.", instanceID), dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public void setExecutableInstance(SessionToken session, ExecutableInstance instance) throws LockException {
		ArgChecks.notNull(instance, "instance");
		sessionActive(session);
		try {
			// Only the owner check needs the monitor; the update runs outside it. A missing lock
			// fails too, since a session ID never equals null. The lock is kept: the caller ends
			// it with unlockExecutableInstance.
			synchronized (this.executionLocks) {
				UUID owner = this.executionLocks.get(instance.getID());
				if (!session.getSessionID().equals(owner)) {
					throw new LockException(instance.getID(), owner, LOCK_EXECUTION);
				}
			}
			this.instanceStorage.updateInstance(instance);
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The instance '%s' could not be stored.", instance.getID()), dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public void unlockExecutableInstance(SessionToken session, UUID instanceID) throws LockException {
		ArgChecks.notNull(instanceID, "instanceID");
		sessionActive(session);
		try {
			// Releases one level of the reentrant lock.
			unlockForExecution(session, instanceID);
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * Locks the instance for its execution by the (top-level) session. The lock can be taken several
	 * times by the same session; it is released when it was unlocked as often. The lock of another
	 * session is waited for up to {@value #EXECUTION_LOCK_WAIT} ms, since the execution manager hands
	 * the next steps of an instance (e.g. its end node) to other threads while it still holds it.
	 */
	private void lockForExecution(SessionToken session, UUID instanceID) throws LockException {
		synchronized (this.executionLocks) {
			UUID owner = this.executionLocks.get(instanceID);
			// The deadline is fixed once, so repeated wake-ups share one budget: woken after 10000
			// ms with the lock taken again, the session waits at most 20000 ms more.
			long end = System.currentTimeMillis() + EXECUTION_LOCK_WAIT;
			while (null != owner && !owner.equals(session.getSessionID())) {
				long rest = end - System.currentTimeMillis();
				if (rest <= 0) {
					throw new LockException(instanceID, owner, LOCK_EXECUTION);
				}
				try {
					// wait releases the monitor so the owner can unlock in the meantime; the owner
					// is read again after each wake-up, since notifyAll wakes every waiter and
					// wake-ups can be spurious.
					this.executionLocks.wait(rest);
				} catch (InterruptedException ie) {
					// Restores the interrupt flag before failing.
					Thread.currentThread().interrupt();
					throw new LockException(instanceID, owner, LOCK_EXECUTION);
				}
				owner = this.executionLocks.get(instanceID);
			}
			// Reentrant: the first lock sets the count to 1, and each further lock by the same
			// session adds 1.
			this.executionLocks.put(instanceID, session.getSessionID());
			this.executionLockCounts.merge(instanceID, 1, Integer::sum);
		}
	}

	private void unlockForExecution(SessionToken session, UUID instanceID) throws LockException {
		synchronized (this.executionLocks) {
			UUID owner = this.executionLocks.get(instanceID);
			// Unlocking an instance that is not locked, or that is locked by another session,
			// fails.
			if (!session.getSessionID().equals(owner)) {
				throw new LockException(instanceID, owner, LOCK_EXECUTION);
			}
			// Example: count 2 becomes 1 and the lock stays; count 1 becomes 0, both entries go
			// and all waiters are woken.
			int count = this.executionLockCounts.get(instanceID) - 1;
			if (count > 0) {
				this.executionLockCounts.put(instanceID, count);
			} else {
				this.executionLockCounts.remove(instanceID);
				this.executionLocks.remove(instanceID);
				this.executionLocks.notifyAll();
			}
		}
	}

	@Override
	public QualifiedAgent getChangeLockingAgent(UUID instanceID) {
		// Reads the concurrent map without a monitor, so the answer can be outdated at once.
		return this.instanceChangeLocks.get(instanceID);
	}

	@Override
	public ChangeableInstance getInstanceChangeable(SessionToken session, UUID instanceID) throws LockException {
		ArgChecks.notNull(instanceID, "instanceID");
		sessionActive(session);
		try {
			// The agent must hold the status lock; the check runs without the monitor.
			checkLockOwner(this.instanceChangeLocks, instanceID, getAgentForSession(session), LOCK_INSTANCE_STATUS);
			return this.instanceStorage.getInstanceChangeable(instanceID);
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The instance '%s' could not be read for changing.", instanceID), dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public UUID updateChangeableInstance(SessionToken session, ChangeableInstance instance, Template embdReplacedTemplate)
			throws LockException {
		ArgChecks.notNull(instance, "instance");
		ArgChecks.notNull(embdReplacedTemplate, "embdReplacedTemplate");
		sessionActive(session);
		try {
			UUID instanceID = instance.getID();
			QualifiedAgent agent = getAgentForSession(session);
			synchronized (this.instanceChangeLocks) {
				checkLockOwner(this.instanceChangeLocks, instanceID, agent, LOCK_INSTANCE_STATUS);
				// The storage may return a new instance ID; then the lock moves: the new ID is
				// locked for the agent in storage and map before the old lock is released.
				UUID ret = this.instanceStorage.updateChangeableInstance(instance, embdReplacedTemplate);
				// embedded templates have the status of the template they belong to
				UUID baseID = instance.getBaseTemplateID();
				// The embedded templates of the replaced template are stored under the top-level
				// ID of the instance's template: a negative base ID leads to its parent, any other
				// base ID is that top-level ID itself.
				createEmbeddedTemplates(embdReplacedTemplate, UUIDTools.isNegative(baseID) ? this.templateStorage.getParentTemplateID(baseID) : baseID);
				if (!ret.equals(instanceID)) {
					this.instanceStorage.lockInstanceForChanging(ret, agent);
					this.instanceChangeLocks.put(ret, agent);
					releaseInstanceLock(instanceID);
				}
				return ret;
			}
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The changed instance '%s' could not be stored.", instance.getID()), dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public InstanceStatus getInstanceStatus(SessionToken session, UUID instanceID) {
		ArgChecks.notNull(instanceID, "instanceID");
		sessionActive(session);
		try {
			return this.instanceStorage.getInstanceStatus(instanceID, false);
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The status of the instance '%s' could not be read.", instanceID), dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public InstanceStatus getAndLockInstanceStatus(SessionToken session, UUID instanceID) throws LockException {
		ArgChecks.notNull(instanceID, "instanceID");
		sessionActive(session);
		try {
			QualifiedAgent agent = getAgentForSession(session);
			synchronized (this.instanceChangeLocks) {
				// Same protocol as for template status: reentrant for the same agent, storage lock
				// before the map entry.
				QualifiedAgent owner = this.instanceChangeLocks.get(instanceID);
				if (null != owner && !owner.equals(agent)) {
					throw new LockException(instanceID, owner, LOCK_INSTANCE_STATUS);
				}
				InstanceStatus ret = this.instanceStorage.getInstanceStatus(instanceID, true);
				this.instanceStorage.lockInstanceForChanging(instanceID, agent);
				this.instanceChangeLocks.put(instanceID, agent);
				return ret;
			}
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The status of the instance '%s' could not be locked.", instanceID), dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public void setInstanceStatus(SessionToken session, InstanceStatus instanceStatus) throws LockException {
		ArgChecks.notNull(instanceStatus, "instanceStatus");
		sessionActive(session);
		try {
			UUID instanceID = instanceStatus.getInstanceID();
			QualifiedAgent agent = getAgentForSession(session);
			synchronized (this.instanceChangeLocks) {
				checkLockOwner(this.instanceChangeLocks, instanceID, agent, LOCK_INSTANCE_STATUS);
				this.instanceStorage.updateInstanceStatus(instanceStatus);
				// Released only after the status is stored; a failed update keeps the lock.
				releaseInstanceLock(instanceID);
			}
		} catch (DataSourceException dse) {
			throw new InternalServiceException("The status of the instance could not be stored.", dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public void unlockInstanceStatus(SessionToken session, UUID instanceID) throws LockException {
		ArgChecks.notNull(instanceID, "instanceID");
		sessionActive(session);
		try {
			QualifiedAgent agent = getAgentForSession(session);
			synchronized (this.instanceChangeLocks) {
				checkLockOwner(this.instanceChangeLocks, instanceID, agent, LOCK_INSTANCE_STATUS);
				releaseInstanceLock(instanceID);
			}
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The status of the instance '%s' could not be unlocked.", instanceID), dse);
		} finally {
			sessionFinished(session);
		}
	}

	private void releaseInstanceLock(UUID instanceID) throws DataSourceException {
		if (0 >= this.instanceStorage.unlockInstanceForChanging(instanceID)) {
			this.instanceChangeLocks.remove(instanceID);
		}
	}

	@Override
	public void setExecutionStatus(SessionToken session, UUID instanceID, InstanceExecutionStatus executionStatus, String comment)
			throws LockException {
		ArgChecks.notNull(instanceID, "instanceID");
		ArgChecks.notNull(executionStatus, "executionStatus");
		sessionActive(session);
		try {
			QualifiedAgent agent = getAgentForSession(session);
			synchronized (this.instanceChangeLocks) {
				// Works with no lock or with one held by the same agent, and neither takes nor
				// releases a lock. The new status copies the migration fields of the old one and
				// carries the current time with the new execution status.
				QualifiedAgent owner = this.instanceChangeLocks.get(instanceID);
				if (null != owner && !owner.equals(agent)) {
					throw new LockException(instanceID, owner, LOCK_INSTANCE_STATUS);
				}
				InstanceStatus old = this.instanceStorage.getInstanceStatus(instanceID, true);
				this.instanceStorage.updateInstanceStatus(getProcessModelFactory().createInstanceStatus(instanceID, old.getMigrationStatus(),
						old.getMigrationStatusDate(), old.getMigrationStatusComment(), executionStatus, System.currentTimeMillis(), comment));
			}
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The execution status of the instance '%s' could not be stored.", instanceID), dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public Set<UUID> getAllInstanceIDsOf(SessionToken session, UUID templateID, boolean recursively) {
		ArgChecks.notNull(templateID, "templateID");
		sessionActive(session);
		try {
			return this.instanceStorage.getInstanceIdsForTemplate(templateID, recursively);
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The instances of the template '%s' could not be read.", templateID), dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public Map<UUID, Set<UUID>> findInstanceIDsOf(SessionToken session, UUID[] templateIDs, boolean recursively, Filter instanceFilter,
			Filter instanceStatusFilter) {
		sessionActive(session);
		try {
			// Null template IDs stand for all normal templates.
			UUID[] ids = templateIDsOrAll(templateIDs);
			// Without filters the plain storage query suffices.
			if (null == instanceFilter && null == instanceStatusFilter) {
				return this.instanceStorage.getInstanceIdsForTemplates(ids, recursively);
			}
			try {
				return this.instanceStorage.getInstanceIdsForTemplates(ids, recursively, instanceFilter, instanceStatusFilter);
			} catch (FilterNotSupportedException fnse) {
				// the storage does not filter (e.g. the transient storage): its instances are filtered here
				Map<UUID, Set<UUID>> ret = this.instanceStorage.getInstanceIdsForTemplates(ids, recursively);
				for (Set<UUID> instanceIDs : ret.values()) {
					for (Iterator<UUID> it = instanceIDs.iterator(); it.hasNext();) {
						UUID instanceID = it.next();
						if ((null != instanceFilter && !instanceFilter.matches(this.instanceStorage.getInstance(instanceID, false)))
								|| (null != instanceStatusFilter && !instanceStatusFilter.matches(this.instanceStorage.getInstanceStatus(instanceID, false)))) {
							it.remove();
						}
					}
				}
				return ret;
			}
		} catch (DataSourceException dse) {
			throw new InternalServiceException("The instances could not be searched.", dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public Map<UUID, Set<InstanceReference>> findInstanceRefsOf(SessionToken session, UUID[] templateIDs, boolean recursively,
			Filter instanceFilter, Filter instanceStatusFilter) {
		sessionActive(session);
		try {
			UUID[] ids = templateIDsOrAll(templateIDs);
			if (null == instanceFilter && null == instanceStatusFilter) {
				return this.instanceStorage.getInstanceRefsForTemplates(ids, recursively, this);
			}
			// Unlike findInstanceIDsOf there is no fallback: an unsupported filter ends in an
			// IllegalArgumentException.
			return this.instanceStorage.getInstanceRefsForTemplates(ids, recursively, this, instanceFilter, instanceStatusFilter);
		} catch (FilterNotSupportedException fnse) {
			throw new IllegalArgumentException("The filter of the instances is not supported.", fnse);
		} catch (DataSourceException dse) {
			throw new InternalServiceException("The instances could not be searched.", dse);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<InstanceReference>> findInstanceRefsOfIterator(SessionToken session, UUID[] templateIDs, boolean recursively,
			Filter instanceFilter, Filter instanceStatusFilter) {
		sessionActive(session);
		try {
			UUID[] ids = templateIDsOrAll(templateIDs);
			if (null == instanceFilter && null == instanceStatusFilter) {
				return this.instanceStorage.getInstanceRefsForTemplatesIterator(ids, recursively, this);
			}
			return this.instanceStorage.getInstanceRefsForTemplatesIterator(ids, recursively, this, instanceFilter, instanceStatusFilter);
		} catch (FilterNotSupportedException fnse) {
			throw new IllegalArgumentException("The filter of the instances is not supported.", fnse);
		} catch (DataSourceException dse) {
			throw new InternalServiceException("The instances could not be searched.", dse);
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * @return The given template IDs or, if none are given, the IDs of all (normal) templates.
	 */
	private UUID[] templateIDsOrAll(UUID[] templateIDs) throws DataSourceException {
		// The given array is returned as it is, even when empty; only null widens to all normal
		// templates.
		if (null != templateIDs) {
			return templateIDs;
		}
		Set<UUID> all = this.templateStorage.getAllTemplateIDs(TemplateKind.NORMAL.getMask());
		return all.toArray(new UUID[all.size()]);
	}

	@Override
	public Collection<InstanceNode> getInstanceTreesOf(SessionToken session, UUID[] rootTemplateIDs, UUID[] templateIDs, Filter instanceFilter,
			Filter instanceStatusFilter) {
		sessionActive(session);
		try {
			Set<UUID> relevant = new HashSet<>();
			// An empty set means every child template is followed; the root instances are never
			// checked against it.
			if (null != templateIDs) {
				java.util.Collections.addAll(relevant, templateIDs);
			}
			Map<UUID, Set<UUID>> roots;
			if (null == instanceFilter && null == instanceStatusFilter) {
				// Only the instances of the root templates themselves, not recursively; the
				// filters apply to the roots alone.
				roots = this.instanceStorage.getInstanceIdsForTemplates(templateIDsOrAll(rootTemplateIDs), false);
			} else {
				roots = this.instanceStorage.getInstanceIdsForTemplates(templateIDsOrAll(rootTemplateIDs), false, instanceFilter, instanceStatusFilter);
			}
			List<InstanceNode> ret = new ArrayList<>();
			for (Set<UUID> instanceIDs : roots.values()) {
				for (UUID instanceID : instanceIDs) {
					Instance instance = this.instanceStorage.getInstance(instanceID, false);
					// only top-level instances are roots
					if (null == instance.getParentEBPReference()) {
						ret.add(createInstanceTree(instance, relevant));
					}
				}
			}
			return ret;
		} catch (FilterNotSupportedException fnse) {
			throw new IllegalArgumentException("The filter of the instances is not supported.", fnse);
		} catch (DataSourceException dse) {
			throw new InternalServiceException("The trees of the instances could not be read.", dse);
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * Creates the tree of the instance with the trees of the subinstances that its nodes started (per
	 * iteration of the node) as children. Of the subinstances started in parallel for one iteration
	 * (variable parallelism), the first is the child and the others are its siblings.
	 * 
	 * @param relevantTemplateIDs The templates of the subinstances to add, all if empty.
	 */
	private InstanceNode createInstanceTree(Instance instance, Set<UUID> relevantTemplateIDs) throws DataSourceException {
		// The node holds a reference built with this manager as status provider.
		InstanceNode ret = new InstanceNode(this.instanceStorage.getInstanceReference(instance.getID(), this));
		Template template = instance.getTemplate();
		for (Map.Entry<UUID, Collection<Integer>> child : ProcessModelTools.getDirectChildTemplateNodes(template, false).entrySet()) {
			if (!relevantTemplateIDs.isEmpty() && !relevantTemplateIDs.contains(child.getKey())) {
				continue;
			}
			for (Integer nodeID : child.getValue()) {
				// Iterations run from 0 up to the current iteration inclusive: a node in iteration
				// 2 yields children for 0, 1 and 2, and an iteration without subinstances adds
				// nothing.
				for (int iteration = 0; iteration <= instance.getNodeIteration(nodeID); iteration++) {
					List<UUID> subInstanceIDs = instance.getNodeLWPInstanceID(nodeID, iteration);
					if (null == subInstanceIDs || subInstanceIDs.isEmpty()) {
						continue;
					}
					InstanceNode first = null;
					for (UUID subInstanceID : subInstanceIDs) {
						InstanceNode subTree = createInstanceTree(this.instanceStorage.getInstance(subInstanceID, false), relevantTemplateIDs);
						// The first subinstance of an iteration becomes the child, and the later
						// ones hang on it as siblings.
						if (null == first) {
							first = subTree;
							ret.addChild(nodeID, iteration, first);
						} else {
							first.addVarParSibling(subTree);
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Archives the (finished or aborted) instance: its data and the data of its subinstances are removed
	 * from this process manager.
	 */
	@Override
	public Map<UUID, UUID> archiveInstance(SessionToken session, UUID instanceID)
			throws InvalidInstanceStateException, LockException, DataConsistencyException {
		ArgChecks.notNull(instanceID, "instanceID");
		sessionActive(session);
		try {
			Map<UUID, UUID> ret = new LinkedHashMap<>();
			// The map collects the instance IDs in the order they are archived, subinstances
			// before their parents, each mapped to the instance's log ID.
			archiveInstance(instanceID, getAgentForSession(session), ret);
			return ret;
		} catch (DataSourceException dse) {
			throw new InternalServiceException(String.format("The instance '%s' could not be archived.", instanceID), dse);
		} finally {
			sessionFinished(session);
		}
	}

	private void archiveInstance(UUID instanceID, QualifiedAgent agent, Map<UUID, UUID> archived)
			throws InvalidInstanceStateException, LockException, DataConsistencyException, DataSourceException {
		// State and execution lock are checked before anything is removed, and both checks apply
		// again to each subinstance in the recursion.
		InstanceExecutionStatus executionStatus = this.instanceStorage.getInstanceStatus(instanceID, false).getExecutionStatus();
		if (InstanceExecutionStatus.IE_FINISHED != executionStatus && InstanceExecutionStatus.IE_ABORTED != executionStatus) {
			throw new InvalidInstanceStateException(instanceID, executionStatus, "Only finished or aborted instances can be archived.");
		}
		// Any execution lock blocks archiving, even one held by the calling session.
		synchronized (this.executionLocks) {
			UUID owner = this.executionLocks.get(instanceID);
			if (null != owner) {
				throw new LockException(instanceID, owner, LOCK_EXECUTION);
			}
		}
		Instance instance = this.instanceStorage.getInstance(instanceID, false);
		// the subinstances are archived first
		for (UUID childTemplateID : ProcessModelTools.getDirectChildTemplates(instance.getTemplate(), false)) {
			for (UUID subInstanceID : this.instanceStorage.getInstanceIdsForTemplate(childTemplateID, false)) {
				EBPInstanceReference parent = this.instanceStorage.getInstance(subInstanceID, false).getParentEBPReference();
				if (null != parent && instanceID.equals(parent.getInstanceID()) && !archived.containsKey(subInstanceID)) {
					archiveInstance(subInstanceID, agent, archived);
				}
			}
		}
		synchronized (this.instanceChangeLocks) {
			QualifiedAgent owner = this.instanceChangeLocks.get(instanceID);
			// A status lock of another agent blocks; the agent's own lock is taken again around
			// the removal.
			if (null != owner && !owner.equals(agent)) {
				throw new LockException(instanceID, owner, LOCK_INSTANCE_STATUS);
			}
			this.instanceStorage.lockInstanceForChanging(instanceID, agent);
			this.instanceChangeLocks.put(instanceID, agent);
			try {
				this.instanceStorage.removeInstanceData(instance, agent);
				archived.put(instanceID, instance.getLogID());
			} finally {
				// If the storage still lists a change lock for the instance, the counted release
				// runs; otherwise only the map entry is dropped.
				if (this.instanceStorage.getChangeLocks().containsKey(instanceID)) {
					releaseInstanceLock(instanceID);
				} else {
					this.instanceChangeLocks.remove(instanceID);
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers
	// ---------------------------------------------------------------------------------------------

	/**
	 * Checks that the lock of the object is held by the agent.
	 */
	private static void checkLockOwner(Map<UUID, QualifiedAgent> locks, UUID id, QualifiedAgent agent, String lockType) throws LockException {
		QualifiedAgent owner = locks.get(id);
		// A missing lock fails like a foreign one, and the exception then carries a null owner.
		if (null == owner || !owner.equals(agent)) {
			throw new LockException(id, owner, lockType);
		}
	}

	/**
	 * @return The factory of the process model (creating unchangeable objects).
	 */
	protected ProcessModelFactory getProcessModelFactory() {
		try {
			ProcessModelFactory ret = this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			// The flag is set on every call, so callers always get a factory that creates
			// unchangeable objects.
			ret.setCreateChangeable(false);
			return ret;
		} catch (ServiceNotKnownException snke) {
			throw new InternalServiceException("The process model factory is not known.", snke);
		}
	}
}
