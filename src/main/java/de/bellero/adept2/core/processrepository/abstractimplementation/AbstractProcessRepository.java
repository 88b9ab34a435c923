/*
 * Base service for a process repository whose process types, data types and templates live in
 * storage backends that subclasses supply through the three abstract getters. The lifecycle has a
 * fixed order: init builds the DefaultProcessTemplateManager and then checks the stored templates,
 * start starts that manager before announcing the service, and shutdown waits for active sessions
 * before stopping it. The type-storage operations bracket their work with
 * sessionActive/sessionFinished and turn a DataSourceException into a logged
 * InternalServiceException. The usage searches and the parent tree load every template reachable
 * from the root templates of all process types, then filter them or invert their reference links.
 */
package de.bellero.adept2.core.processrepository.abstractimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processrepository.DataTypeManager;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.core.processrepository.ProcessTemplateManager;
import de.bellero.adept2.core.processrepository.storage.DataTypeStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTemplateStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTypeStorage;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.model.processmodel.tools.TemplateReferenceComparator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.DataSourceException;

import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.TemplateProxyComparator;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;
import java.util.ArrayList;
import java.util.Deque;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Declares the configuration keys that the constructor reads. UniqueName is required, CacheSize
 * defaults to 250 and SkipChecks defaults to false.
 */
@ConfigurationDescription(properties = {
		@Property(name = AbstractProcessRepository.CFG_UNIQUE_NAME, isRequired = true, description = "The unique repository name."),
		@Property(name = AbstractProcessRepository.CONF_CACHE_SIZE, type = Property.Type.LONG, defaultValue = "250", description = "Specifies the size for the cache to use. "
				+ "If this value is 0 or less, no caching will be used. The size specifies the "
				+ "amount of cached process templates."),
		@Property(name = AbstractProcessRepository.CONF_SKIP_CHECKS, type = Property.Type.BOOLEAN, defaultValue = "false", description = "Specifies whether the initial template checks should be performed (default) or if they should be skipped for performance reasons.") })
public abstract class AbstractProcessRepository extends AbstractAuthenticatedService implements ProcessRepository {
	// The %s takes an action phrase, so "retrieving all types" yields "Data source exception while
	// retrieving all types." for both the log entry and the wrapped exception.
	protected static final String MSG_DATA_SOURCE = "Data source exception while %s.";

	public static final String CFG_UNIQUE_NAME = "UniqueName";

	public static final String CONF_CACHE_SIZE = "CacheSize";
	// In this class the value is only compared with the number of loaded templates in
	// getAllAvailableTemplates, which logs a warning when it is exceeded.
	protected final long CACHE_SIZE;

	public static final String CONF_SKIP_CHECKS = "SkipChecks";
	// When true, checkTemplates returns at once and no stored template is validated during init.
	protected final boolean SKIP_CHECKS;

	// Taken from the constructor argument, not from configuration, and passed as the last argument
	// of checkProcessTemplate in checkTemplates.
	private final boolean SKIP_REFERENCED_CHECKS;

	// Returned unchanged by getDataTypeManager.
	protected DataTypeManager dataTypeManager;
	// Created and initialised in init, so start, shutdown, checkTemplates and getTemplateManager
	// rely on init having run first.
	protected DefaultProcessTemplateManager processTemplateManager;

	protected final String uniqueName;

	// Convenience form that adds no startup or runtime services beyond the ones the main
	// constructor always requires.
	protected AbstractProcessRepository(Configuration configuration, Registry registry, boolean skipReferenced)
			throws ConfigurationException {
		this(configuration, registry, new String[0], new String[0], skipReferenced);
	}

	// OrgModelManager and ProcessChecks are joined with the subclass's startup services, and
	// LicenceManager with its runtime services, before everything is passed to the
	// authenticated-service base. The configuration values are read only after the base is built.
	protected AbstractProcessRepository(Configuration configuration, Registry registry, String[] startupRequiredServices,
			String[] runtimeRequiredServices, boolean skipReferenced) throws ConfigurationException {
		super(configuration, registry,
				ArrayTools.join(new String[][] { { "OrgModelManager", "ProcessChecks" },
						startupRequiredServices }),
				ArrayTools.join(new String[][] { { "LicenceManager" }, runtimeRequiredServices }),
				ProcessRepository.class);
		CACHE_SIZE = configuration.getLong(CONF_CACHE_SIZE);
		SKIP_CHECKS = configuration.getBoolean(CONF_SKIP_CHECKS);
		SKIP_REFERENCED_CHECKS = skipReferenced;
		uniqueName = configuration.getString(CFG_UNIQUE_NAME);
	}

	// Order matters here: the base init must run before createSession and the registry lookups,
	// and the template manager must exist before checkTemplates, which reads every template
	// through it. An invalid instantiable template makes checkTemplates throw
	// AbortServiceException, which stops initialisation.
	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);

		// Initialisation of internal utilities:
		SessionToken initSession = createSession();

		// OrgModelManager is a startup-required service, so it is resolved here once with the init
		// session and handed to the template manager.
		OrgModelManager omm = registry.<OrgModelManager>getServiceOfType(initSession, "OrgModelManager",
				OrgModelManager.class);
		LocalisationFactory locFac = registry.<LocalisationFactory>getModelFactory(
				"LocalisationFactory", LocalisationFactory.class);

		// Initialisation of the sub-managers:
		processTemplateManager = new DefaultProcessTemplateManager(registry, getSessionFactory(), locFac, this, omm);
		// Must complete before checkTemplates, which fetches proxies and templates through this
		// manager.
		processTemplateManager.init();

		// Template checks:
		checkTemplates(initSession);
	}

	// The template manager is started before the base start and signalStart, so the service is
	// announced only after the manager is running.
	@Override
	public void start() throws AbortServiceException {
		processTemplateManager.start();

		super.start();
		super.signalStart();
	}

	// Waiting for active sessions first (honouring the emergency flag) keeps running requests from
	// using the template manager while it shuts down; the base shutdown comes last.
	@Override
	public void shutdown(boolean emergency) {
		super.awaitActiveSessions(emergency);

		processTemplateManager.shutdown(emergency);

		super.shutdown(emergency);
	}

	// Backend for process-type records; each type-related call fetches it again through this
	// getter.
	protected abstract ProcessTypeStorage getTypeStorage();

	protected abstract DataTypeStorage getDataTypeStorage();

	// Backend that createProcessType writes the root template of a new process type into.
	protected abstract ProcessTemplateStorage getTemplateStorage();

	// Marks the session active for the whole storage call; the finally block ends it even when the
	// storage throws, and a DataSourceException is logged as SEVERE and rethrown as
	// InternalServiceException.
	@Override
	public Set<ProcessType> getAllProcessTypes(SessionToken session) {
		ArgChecks.notNull(session, "session");

		super.sessionActive(session);

		try {
			return getTypeStorage().getAllProcessTypes();
		} catch (DataSourceException e) {
			String message = String.format(MSG_DATA_SOURCE, "retrieving all types");
			logger.log(Level.SEVERE, message, e);
			throw new InternalServiceException(message, e);
		} finally {
			super.sessionFinished(session);
		}
	}

	// The session is marked finished as soon as the iterator is returned, not when the caller has
	// consumed it.
	@Override
	public RemoteIterator<List<ProcessType>> getAllProcessTypesIterator(SessionToken session) {
		ArgChecks.notNull(session, "session");

		super.sessionActive(session);

		try {
			return getTypeStorage().getAllProcessTypesIterator();
		} catch (DataSourceException e) {
			String message = String.format(MSG_DATA_SOURCE, "retrieving all types iterator");
			logger.log(Level.SEVERE, message, e);
			throw new InternalServiceException(message, e);
		} finally {
			super.sessionFinished(session);
		}
	}

	// Steps run in this order: licence check, factory lookup, building an in-memory changeable
	// root template, the duplicate-name check, storing the template, and finally storing the type
	// record that points at the template's ID. Nothing is written to storage until the licence and
	// duplicate checks pass. A duplicate name raises IllegalArgumentException, which the
	// DataSourceException handler does not catch.
	@Override
	public ProcessType createProcessType(SessionToken session, String newProcessType) throws InvalidLicenceException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notEmpty(newProcessType, "newProcessType");

		super.sessionActive(session);

		try {
			// first check whether licence supports this process type
			if (!processTypeSupported(session, newProcessType)) {
				String msg = "Your licence does not support the process type '%s'. Creation of process type is aborted.";

				throw new InvalidLicenceException(String.format(msg, newProcessType));
			}

			// Retrieve process model factory
			final ProcessModelFactory pmf;
			try {
				pmf = registry.<ProcessModelFactory>getModelFactory("ProcessModelFactory",
						ProcessModelFactory.class);
			} catch (ServiceNotKnownException snke) {
				String msg = "Cannot retrieve process model factory to create new process type '%s'. Please check the registry configuration.";
				msg = String.format(msg, newProcessType);
				throw new InternalServiceException(msg, snke);
			}

			// Create a new template:
			pmf.setCreateChangeable(true);
			// The agent behind the session is resolved through getAgentForSession, which turns a
			// token integrity failure into ServiceAccessControlException.
			ChangeableTemplate rootTemplate = (ChangeableTemplate) pmf.createNullTemplate(getAgentForSession(session));
			rootTemplate.setName(newProcessType);
			UUID templateID = rootTemplate.getID();
			pmf.setCreateChangeable(false);

			// Check whether there already exists a process type with the same name
			for (ProcessType type : getAllProcessTypes(session)) {
				if (type.getName().equals(newProcessType)) {
					String msg = "Cannot create process type '%s' since it already exists!";
					msg = String.format(msg, newProcessType);
					throw new IllegalArgumentException(msg);
				}
			}

			// Create empty template
			String internalVersion = processTemplateManager.getInternalVersion(session, null);
			// The template is stored with the initial status from getInitialStatus and a null
			// parent argument before the type record is created, because that record refers to
			// templateID.
			getTemplateStorage().createTemplate(rootTemplate, getInitialStatus(templateID, pmf), null, newProcessType,
					internalVersion);

			// Create process type in storage
			ProcessType ret = getTypeStorage().createProcessType(newProcessType, templateID);

			return ret;
		} catch (DataSourceException e) {
			String message = String.format(MSG_DATA_SOURCE, "creating a new process type");
			logger.log(Level.SEVERE, message, e);
			throw new InternalServiceException(message, e);
		} finally {
			super.sessionFinished(session);
		}
	}

	// Finds templates in which any node's executable business process is an Activity whose
	// activity template version ID equals the argument. All reachable templates are loaded through
	// getAllAvailableTemplates and matched one by one, and the proxies of the matching ones are
	// returned in an unordered set, which is empty when nothing matches.
	@Override
	public Set<TemplateProxy> findUsageOfActivityTemplate(SessionToken session, UUID activityTemplateVersionID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(activityTemplateVersionID, "activityTemplateVersionID");

		// Prepare filter for matching against templates:
		final FilterFactory filterFac;
		try {
			filterFac = registry.<FilterFactory>getModelFactory("FilterFactory",
					FilterFactory.class);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not retrieve filter factory for filtering process templates to find the usage of activity template '%s'. Aborting search.";
			throw new InternalServiceException(String.format(msg, activityTemplateVersionID), snke);
		}
		// The attribute path runs from the template through each entry of getNodes down to
		// getExecutableBusinessProcess cast to Activity, so the comparison filter tests that
		// activity's version ID. The contains-any filter then matches a template when at least one
		// of its nodes passes.
		AttributeFactory afTempl = filterFac.createAttributeFactory(Template.class);
		AttributeFactory afNode = afTempl.getFactoryForCollectionAttribute("getNodes");
		afNode.goDownAndCast("getExecutableBusinessProcess", Activity.class);
		Filter nodeFilter = filterFac.createComparisonFilter(afNode.selectAttribute("getActivityTemplateVersionID"),
				ComparisonOperator.EQUALS, activityTemplateVersionID);
		Filter templateFilter = filterFac.createContainsAnyFilter(afTempl.selectAttribute("getNodes"), nodeFilter);

		// Apply filter on all available templates:
		Map<Template, TemplateProxy> allTemplates = getAllAvailableTemplates(session);
		Set<TemplateProxy> ret = new HashSet<>();
		for (Map.Entry<Template, TemplateProxy> entry : allTemplates.entrySet()) {
			if (templateFilter.matches(entry.getKey())) {
				ret.add(entry.getValue());
			}
		}

		return ret;
	}

	// Copies the search result into a TreeSet ordered by TemplateReferenceComparator, which gives
	// the iterator a stable order and drops proxies that the comparator ranks as equal.
	@Override
	public RemoteIterator<List<TemplateProxy>> findUsageOfActivityTemplateIterator(SessionToken session,
			UUID activityTemplateVersionID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(activityTemplateVersionID, "activityTemplateVersionID");

		// perform search
		Set<TemplateProxy> ret = new TreeSet<>(new TemplateReferenceComparator());
		ret.addAll(findUsageOfActivityTemplate(session, activityTemplateVersionID));
		return new MemoryBasedCopyingRemoteIterator<TemplateProxy>(ret);
	}

	// Same search as for activity templates, but nodes are cast to ReferencedProcess and their
	// getTemplateID is compared, so the result lists templates that directly reference the given
	// process template.
	@Override
	public Set<TemplateProxy> findUsageOfProcessTemplate(SessionToken session, UUID processTemplateID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(processTemplateID, "processTemplateID");

		// Prepare filter for matching against templates:
		final FilterFactory filterFac;
		try {
			filterFac = registry.<FilterFactory>getModelFactory("FilterFactory",
					FilterFactory.class);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not retrieve filter factory for filtering process templates to find the usage of process template '%s'. Aborting search.";
			throw new InternalServiceException(String.format(msg, processTemplateID), snke);
		}
		AttributeFactory afTempl = filterFac.createAttributeFactory(Template.class);
		AttributeFactory afNode = afTempl.getFactoryForCollectionAttribute("getNodes");
		// Only nodes whose executable business process is a ReferencedProcess can match the
		// template ID below.
		afNode.goDownAndCast("getExecutableBusinessProcess", ReferencedProcess.class);
		Filter nodeFilter = filterFac.createComparisonFilter(afNode.selectAttribute("getTemplateID"),
				ComparisonOperator.EQUALS, processTemplateID);
		Filter templateFilter = filterFac.createContainsAnyFilter(afTempl.selectAttribute("getNodes"), nodeFilter);

		// Apply filter on all available templates:
		Map<Template, TemplateProxy> allTemplates = getAllAvailableTemplates(session);
		Set<TemplateProxy> ret = new HashSet<>();
		for (Map.Entry<Template, TemplateProxy> entry : allTemplates.entrySet()) {
			if (templateFilter.matches(entry.getKey())) {
				ret.add(entry.getValue());
			}
		}

		return ret;
	}

	@Override
	public RemoteIterator<List<TemplateProxy>> findUsageOfProcessTemplateIterator(SessionToken session,
			UUID processTemplateID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(processTemplateID, "processTemplateID");

		// perform search
		Set<TemplateProxy> ret = new TreeSet<>(new TemplateReferenceComparator());
		ret.addAll(findUsageOfProcessTemplate(session, processTemplateID));
		return new MemoryBasedCopyingRemoteIterator<TemplateProxy>(ret);
	}

	@Override
	public String getUniqueRepositoryName() {
		return uniqueName;
	}

	@Override
	public ProcessTemplateManager getTemplateManager() {
		return processTemplateManager;
	}

	@Override
	public DataTypeManager getDataTypeManager() {
		return dataTypeManager;
	}

	// Walks all templates breadth-first: the list starts with each process type's root template
	// ID, child IDs are appended as each entry is visited, and index advances until it reaches the
	// list's growing end. Only templates whose buildtime state is VALID or RELEASED are checked. A
	// failed check aborts initialisation if the template is instantiable at either level;
	// otherwise it is logged at INFO when outdated at some level and at WARNING when it is not.
	protected void checkTemplates(SessionToken session) throws AbortServiceException {
		if (!SKIP_CHECKS) {
			// The first exported URI is the base of each CheckReport, so at least one URI must be
			// present when checks run.
			URI base = getURIs()[0];
			Set<ProcessType> procTypes = getAllProcessTypes(session);
			List<UUID> templIds = new LinkedList<>();
			int index = 0;

			for (ProcessType procType : procTypes) {
				templIds.add(procType.getRootTemplate().getID());
			}

			while (templIds.size() > index) {
				UUID currId = templIds.get(index++);
				TemplateProxy currProxy = this.processTemplateManager.getTemplateProxy(session, currId);
				Template currTempl = this.processTemplateManager.getTemplate(session, currId);
				// Appending the children here lets the loop cover the whole template tree without
				// recursion.
				templIds.addAll(currProxy.getChildTemplateIDs());

				if (ProcessConstants.TemplateBuildtimeState.VALID == currProxy.getBuildtimeState()
						|| ProcessConstants.TemplateBuildtimeState.RELEASED == currProxy.getBuildtimeState()) {
					CheckReport cr = new CheckReport(base);

					// Each check runs on a child session of the init session.
					SessionToken subSession = super.createChildSession(session);

					if (!this.processTemplateManager
							.checkProcessTemplate(subSession, currTempl, cr, SKIP_REFERENCED_CHECKS).getFirst()) {
						if (currProxy.isInstantiable(false) || currProxy.isInstantiable(true)) {
							// i.e. the process or subprocess (or both) have been marked as instantiable altough the control flow check found problems:
							String msg2;
							// Argument false means top level and true means subprocess level, e.g.
							// isInstantiable(false) true and isInstantiable(true) false gives
							// "top-level" in the message.
							if (currProxy.isInstantiable(false) && currProxy.isInstantiable(true)) {
								msg2 = "top-level and subprocess level";
							} else if (currProxy.isInstantiable(false)) {
								msg2 = "top-level";
							} else {
								msg2 = "subprocess level";
							}
							String msg = "Process template '%s' in process repository '%s' is invalid although its buildtime state is '%s'. "
									+ "Aborting initialisation since it is instantiable (%s). "
									+ "The template needs to be fixed manually within the storage:\n%s";
							msg = String.format(msg, currId, getUniqueRepositoryName(), currProxy.getBuildtimeState(), msg2,
									cr.getReportSummary());
							throw new AbortServiceException(msg);
						} else {
							// print log statement, but no need to abort the service initialisation as the process is not instantiable currently:
							String msg;
							Level level;
							// Uses the same level mapping as the instantiable case, with false for
							// top level and true for subprocess level.
							if (currProxy.isOutdated(false) || currProxy.isOutdated(true)) {
								String msg2;
								if (currProxy.isOutdated(false) && currProxy.isOutdated(true)) {
									msg2 = "top-level and subprocess level";
								} else if (currProxy.isOutdated(false)) {
									msg2 = "top-level";
								} else {
									msg2 = "subprocess level";
								}
								msg = "Process template '%s' in process repository '%s' is invalid altough its buildtime state is '%s'. "
										+ "It is outdated on %s, so this is only for information purpose:\n%s";
								msg = String.format(msg, currId, getUniqueRepositoryName(), currProxy.getBuildtimeState(), msg2,
										cr.getReportSummary());
								level = Level.INFO;
							} else {
								msg = "Process template '%s' in process repository '%s' is invalid altough its buildtime state is '%s'. "
										+ "It is not instantiable but also not outdated. Either fix the problem or outdate the "
										+ "template:\n%s";
								msg = String.format(msg, currId, getUniqueRepositoryName(), currProxy.getBuildtimeState(),
										cr.getReportSummary());
								level = Level.WARNING;
							}
							logger.log(level, msg);
						}
					}
				}
			}
		}
	}

	// Brackets the lookup with sessionActive/sessionFinished and returns the top-level agent of
	// the session; a token that fails integrity verification becomes
	// ServiceAccessControlException.
	protected QualifiedAgent getAgentForSession(SessionToken session) {
		super.sessionActive(session);
		try {
			return this.getSessionFactory().checkAndGetTopLevelAgent(session);
		} catch (SecurityTokenIntegrityException e) {
			String msg = "Failed to verify the security token providing the agent. "
					+ "The user is not authenticated properly at the corresponding security manager.";
			throw new ServiceAccessControlException(msg, e);
		} finally {
			super.sessionFinished(session);
		}
	}

	// The SystemRole capability bypasses the licence entirely. Otherwise the licence is fetched
	// through a child session: a null limit array allows every type, an empty array allows none,
	// and any other array allows only exact matches. For example, with the limit {"A","B"}, "B" is
	// supported and "b" is not. A missing licence manager is logged and rethrown as
	// InternalServiceException.
	protected boolean processTypeSupported(SessionToken session, String processType) {
		try {
			if (sessionHasCapability(session, "SystemRole")) {
				return true;
			} else {
				SessionToken subSession = createChildSession(session);
				LicenceManager licMgr = registry.getServiceOfType(subSession,
						"LicenceManager", LicenceManager.class);
				LicenceInformation licence = licMgr.getLicenceInformation(subSession);
				String[] types = licence.getProcessTypeLimit();

				if (types != null) {
					for (String type : types) {
						if (type.equals(processType)) {
							return true;
						}
					}
				} else {
					return true;
				}

				return false;
			}
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not retrieve licence manager for checking for process type restrictions. Aborting.";
			logger.log(Level.SEVERE, msg, snke);
			throw new InternalServiceException(msg, snke);
		}
	}

	// Builds the status of a freshly created root template: buildtime state VALID, usage
	// NO_SUBPROCESS and top-level usage true. Every derivable, outdated, instantiable, migratable
	// and changeable flag is false with an empty comment, and the starter rule is fixed. A new
	// type therefore cannot be instantiated until its status is changed.
	protected TemplateStatus getInitialStatus(UUID templateID, ProcessModelFactory pmf) {
		boolean topLevelUsage = true;
		boolean derivable = false;
		String derivableComment = "";
		boolean tlOutdated = false;
		String tlOutdatedComment = "";
		boolean spOutdated = false;
		String spOutdatedComment = "";
		boolean tlInstantiable = false;
		String tlInstantiableComment = "";
		boolean spInstantiable = false;
		String spInstantiableComment = "";
		boolean tlInstancesMigratableTo = false;
		String tlInstancesMigratableComment = "";
		boolean spInstancesMigratableTo = false;
		String spInstancesMigratableComment = "";
		boolean tlInstancesChangeable = false;
		String tlInstancesChangeableComment = "";
		boolean spInstancesChangeable = false;
		String spInstancesChangeableComment = "";
		String starterRule = "Agent(username='supervisor')";

		return pmf.createTemplateStatus(templateID, ProcessConstants.TemplateBuildtimeState.VALID, ProcessConstants.TemplateUsage.NO_SUBPROCESS, topLevelUsage,
				derivable, derivableComment, tlOutdated, tlOutdatedComment, spOutdated, spOutdatedComment, tlInstantiable, tlInstantiableComment,
				spInstantiable, spInstantiableComment, tlInstancesMigratableTo, tlInstancesMigratableComment, spInstancesMigratableTo, spInstancesMigratableComment, tlInstancesChangeable, tlInstancesChangeableComment, spInstancesChangeable, spInstancesChangeableComment, starterRule);
	}

	// Delegates to ProcessModelTools, which builds a status equal to the given one except for the
	// buildtime state VALID.
	protected TemplateStatus getValidStatus(TemplateStatus status, ProcessModelFactory pmf) {
		return ProcessModelTools.updateTemplateStatus(status, ProcessConstants.TemplateBuildtimeState.VALID, pmf);
	}

	// Same as getValidStatus but sets the buildtime state RELEASED.
	protected TemplateStatus getReleaseStatus(TemplateStatus status, ProcessModelFactory pmf) {
		return ProcessModelTools.updateTemplateStatus(status, ProcessConstants.TemplateBuildtimeState.RELEASED, pmf);
	}

	// Collects each process type's root proxy plus all descendants into a HashSet, which keeps one
	// copy of a proxy reached through several parents, and then loads the full template for each
	// proxy. The result is keyed by Template, so the Template type's equality decides whether two
	// entries collapse. If the count exceeds CACHE_SIZE, a warning is logged, e.g. 300 templates
	// against the default 250; with a size of 0 or less, any non-empty result triggers it.
	protected Map<Template, TemplateProxy> getAllAvailableTemplates(SessionToken session) {
		Map<Template, TemplateProxy> ret = new HashMap<>();
		Collection<ProcessType> processTypes = getAllProcessTypes(session);
		Collection<TemplateProxy> templateProxies = new HashSet<>();

		for (ProcessType processType : processTypes) {
			TemplateProxy current = processType.getRootTemplate();
			templateProxies.add(current);
			addChildren(session, current, templateProxies);
		}

		for (TemplateProxy templateProxy : templateProxies) {
			ret.put(getTemplateManager().getTemplate(session, templateProxy.getID()), templateProxy);
		}

		if (ret.size() > CACHE_SIZE) {
			String msg = "The process repository cache should be enlarged, the amount of template proxies (%d) exceeded the cache size (%d)!";
			logger.warning(String.format(msg, ret.size(), CACHE_SIZE));
		}

		return ret;
	}

	// Depth-first recursion over child template IDs. There is no visited set, so a child shared by
	// several parents is walked again for each parent, and the caller's set removes the repeats.
	private void addChildren(SessionToken session, TemplateProxy parent, Collection<TemplateProxy> templateProxies) {
		List<UUID> childTemplates = parent.getChildTemplateIDs();
		TemplateProxy current;

		for (UUID childTemplate : childTemplates) {
			current = getTemplateManager().getTemplateProxy(session, childTemplate);
			templateProxies.add(current);
			addChildren(session, current, templateProxies);
		}
	}

	// Returns every ancestor link of templId: each key is a template on the path upwards and its
	// value is that template's direct parents, sorted by TemplateProxyComparator. For example, if
	// A references B and B references C, the call for C yields {C: [B], B: [A]}, and a template
	// nobody references yields an empty map. The work has three phases: build the parent-to-child
	// reference map, invert it, then walk upwards breadth-first from templId.
	@Override
	public Map<TemplateProxy, Collection<TemplateProxy>> getParentTree( SessionToken session, UUID templId )
	{
		ArgChecks.notNull( session, "session" );
		ArgChecks.notNull( templId, "templId" );

		Map<Template, TemplateProxy> tlParents = getAllAvailableTemplates( session );
		Map<UUID, TemplateProxy> proxies = new HashMap<>( tlParents.size() );
		// First, we create the parent -> child relationship map
		Deque<Pair<Template, UUID>> toInspect = new LinkedList<>();
		for( Map.Entry<Template, TemplateProxy> entry : tlParents.entrySet() )
		{
			Template curr = entry.getKey();
			proxies.put( curr.getID(), entry.getValue() );
			// Each queue entry pairs a template to scan with the ID its references are credited
			// to; for top-level templates both are the same template.
			toInspect.offerLast( new Pair<>( curr, curr.getID() ) );
		}
		Map<UUID, Collection<UUID>> parent2child = new HashMap<>( tlParents.size() );
		while( !toInspect.isEmpty() )
		{
			Pair<Template, UUID> current = toInspect.pollFirst();
			Template currTempl = current.getFirst();
			// computeIfAbsent gives every scanned ID an entry, even one with no children, and lets
			// embedded templates add to their owner's existing set.
			Collection<UUID> currChildren = parent2child.computeIfAbsent( current.getSecond(), k -> new HashSet<>() );
			Map<UUID, Collection<Integer>> subNodes = ProcessModelTools.getDirectChildTemplateNodes
			(
				currTempl, false
			);
			for( Collection<Integer> subNodeIds : subNodes.values() )
			{
				for( Integer subNode : subNodeIds )
				{
					ExecutableBusinessProcess ebp = currTempl.getNode( subNode ).getExecutableBusinessProcess();
					if( ebp instanceof VariableParallelismEBP )
					{
						// The light-weight process inside a variable-parallelism node is
						// unwrapped, so it is classified as embedded or referenced like any other
						// node.
						ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
					}
					// An embedded template is queued under the owning template's ID, so references
					// found inside it count as children of the outer template rather than of the
					// embedded one.
					if( ebp instanceof EmbeddedProcess )
					{
						// embedded process
						Template embd = ((EmbeddedProcess) ebp).getTemplate();
						// continue inspection at embedded template
						toInspect.offerLast( new Pair<>( embd, current.getSecond() ) );
					}
					else
					{
						// ref process
						currChildren.add( ((ReferencedProcess) ebp).getTemplateID() );
					}
				}
			}
		}
		// now we create the reverse map
		Map<UUID, Collection<UUID>> child2parent = new HashMap<>();
		// Inverts the map so each referenced template ID points to the set of template IDs that
		// reference it.
		for( Map.Entry<UUID, Collection<UUID>> p2c : parent2child.entrySet() )
		{
			for( UUID childId : p2c.getValue() )
			{
				child2parent.computeIfAbsent( childId, k -> new HashSet<>() ).add( p2c.getKey() );
			}
		}
		// ready to create the result map
		Map<TemplateProxy, Collection<TemplateProxy>> ret = new HashMap<>( child2parent.size() );
		Deque<UUID> children = new LinkedList<>();
		children.offerLast( templId );
		Collection<UUID> inspected = new HashSet<>();
		while( !children.isEmpty() )
		{
			UUID currId = children.pollFirst();
			// The inspected set stops the walk from visiting a template twice when several paths
			// lead to it.
			if( inspected.add( currId ) )
			{
				Collection<UUID> parentIds = child2parent.get( currId );
				if( null != parentIds && !parentIds.isEmpty() )
				{
					// put the parent tree for this child to the result map
					Collection<TemplateProxy> parentProxies = new TreeSet<>( new TemplateProxyComparator() );
					ret.put( proxies.get( currId ), parentProxies );
					// append parents to list of children to be inspected
					for( UUID parentId : parentIds )
					{
						parentProxies.add( proxies.get( parentId ) );
						children.add( parentId );
					}
				}
			}
		}
		return( ret );
	}

	// Flattens the parent tree into (child, parent) pairs. Children are sorted with
	// TemplateReferenceComparator, and each child's parents are re-sorted into the same reused set
	// with that comparator. With the example A→B→C and a query for C, the list holds (B, A) and
	// (C, B) in comparator order of B and C.
	@Override
	public RemoteIterator<List<SerialisablePair<TemplateProxy, TemplateProxy>>> getParentTreeIterator
	(
		SessionToken session, UUID templId
	)
	{
		ArgChecks.notNull( session, "session" );
		ArgChecks.notNull( templId, "templId" );

		Map<TemplateProxy, Collection<TemplateProxy>> tree = getParentTree( session, templId );
		TemplateReferenceComparator comp = new TemplateReferenceComparator();
		Set<TemplateProxy> sortedChildren = new TreeSet<>( comp );
		sortedChildren.addAll( tree.keySet() );
		Collection<TemplateProxy> parents = new TreeSet<>( comp );
		// The factor of five only sizes the initial capacity; the list grows if children have more
		// parents.
		List<SerialisablePair<TemplateProxy, TemplateProxy>> ret = new ArrayList<>( 5 * sortedChildren.size() );
		for( TemplateProxy child : sortedChildren )
		{
			// The set is reused for every child, so clearing it first stops parents of the
			// previous child from leaking into this one.
			parents.clear();
			parents.addAll( tree.get( child ) );
			for( TemplateProxy parent : parents )
			{
				ret.add( new SerialisablePair<TemplateProxy, TemplateProxy>( child, parent ) );
			}
		}
		return( new MemoryBasedCopyingRemoteIterator<SerialisablePair<TemplateProxy, TemplateProxy>>( ret ) );
	}
}
