package de.bellero.adept2.core.processrepository.abstractimplementation;

import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.service.ADEPT2ServiceException;
import de.bellero.adept2.base.service.AbortTransactionException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.processmanager.abstractimplementation.AbstractProcessManager;
import de.bellero.adept2.core.processmanager.abstractimplementation.EBPWrappingTemplate;
import de.bellero.adept2.core.processmanager.abstractimplementation.TemplateReferenceKind;
import de.bellero.adept2.core.processrepository.ProcessTemplateManager;
import de.bellero.adept2.core.processrepository.storage.ProcessTemplateStorage;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.IDWrappingTemplate;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.TemplateProxy;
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
import de.bellero.adept2.util.locking.AcquireLockException;
import de.bellero.adept2.util.locking.ReleaseLockException;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import nl.GlobalMessagesLoader;

import org.w3c.dom.Document;

/**
 * Implementation of the template manager based on the template storage of the AbstractProcessRepository (available through the constructor argument).
 * It also offers some helper methods that may be overridden by subclasses:
 * <ul>
 * <li>{@link #notifyProcessManagers(SessionToken, TemplateStatus)}</li>
 * <li>{@link #checkProcessTemplate(SessionToken, Template, CheckReport, boolean)}</li>
 * </ul>
 */
public class DefaultProcessTemplateManager extends AbstractSubService<AbstractProcessRepository> implements ProcessTemplateManager {

	protected static final String BUNDLE = "de.bellero.adept2.core.processrepository.abstractimplementation.PTMBundle";

	protected final Registry registry;

	protected final SessionFactory sessionFactory;
	protected final LocalisationFactory locFactory;

	protected final AbstractProcessRepository repository;

	protected OrgModelManager omm;

	/**
	 * Cache of the template locks, mapping the template ID to the agent holding the lock. Restored from the storage on start.
	 */
	protected Map<UUID, QualifiedAgent> templateLocks;

	/**
	 * Creates the supplier object.
	 * 
	 * @param registry The registry for retrieving services and factories.
	 * @param sessionFactory A session factory supplier object.
	 * @param locFactory A localisation factory supplier object.
	 * @param repository The service using this sub service.
	 * @param omm An orgmodel manager supplier object.
	 */
	protected DefaultProcessTemplateManager(Registry registry, SessionFactory sessionFactory, LocalisationFactory locFactory, AbstractProcessRepository repository,
			OrgModelManager omm) {
		super(repository);
		this.registry = registry;
		this.sessionFactory = sessionFactory;
		this.locFactory = locFactory;
		this.repository = repository;
		this.omm = omm;
	}

	/**
	 * Caches the locks from storage.
	 */
	@Override
	public void start() {
		try {
			// Copied into a HashMap. This map is also the monitor for every lock operation, so it
			// must be set before any lock call and must not be replaced while locks are in use.
			this.templateLocks = new HashMap<UUID, QualifiedAgent>(this.repository.getTemplateStorage().getTemplateLocks());
		} catch (DataSourceException dse) {
			throw new InternalServiceException("Failed to restore the persistent locks from the storage.", dse);
		}
	}

	/**
	 * This implementation aggregates all templates from {@link AbstractProcessRepository#getAllAvailableTemplates(SessionToken)} and applies the provided filter using local execution.
	 */
	@Override
	public Set<TemplateProxy> getAllTemplateProxies(SessionToken session, Filter filter) {
		ArgChecks.notNull(session, "session");
		super.sessionActive(session);
		try {
			Map<Template, TemplateProxy> allTemplates = this.repository.getAllAvailableTemplates(session);
			Set<TemplateProxy> ret = new HashSet<TemplateProxy>();
			// A null filter returns all available templates.
			if (filter != null) {
				for (TemplateProxy templProxy : allTemplates.values()) {
					if (filter.matches(templProxy)) {
						ret.add(templProxy);
					}
				}
			} else {
				ret.addAll(allTemplates.values());
			}
			return ret;
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Internally this implementation uses {@link #getAllTemplateProxies(SessionToken, Filter)} and wraps the result into a {@link MemoryBasedCopyingRemoteIterator}.
	 */
	@Override
	public RemoteIterator<List<TemplateProxy>> getAllTemplateProxiesIterator(SessionToken session, Filter filter) {
		ArgChecks.notNull(session, "session");
		super.sessionActive(session);
		try {
			Set<TemplateProxy> ret = getAllTemplateProxies(session, filter);
			// The whole result is collected in memory before the iterator is created.
			return new MemoryBasedCopyingRemoteIterator<TemplateProxy>(ret);
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Trivial implementation that only externalises the behaviour of {@link ProcessTemplateStorage#getTemplateProxy(UUID)}.
	 */
	@Override
	public TemplateProxy getTemplateProxy(SessionToken session, UUID templateID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateID, "templateID");
		super.sessionActive(session);
		try {
			return this.repository.getTemplateStorage().getTemplateProxy(templateID);
		} catch (DataSourceException dse) {
			String msg = "Failed when accessing the template storage for retrieval of template proxy for %s.";
			msg = String.format(msg, templateID);
			this.logger.severe(msg);
			throw new InternalServiceException(msg, dse);
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Trivial implementation that only externalises the behaviour of {@link ProcessTemplateStorage#getTemplate(UUID)}.
	 */
	@Override
	public Template getTemplate(SessionToken session, UUID templateID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateID, "templateID");
		super.sessionActive(session);
		try {
			return this.repository.getTemplateStorage().getTemplate(templateID);
		} catch (DataSourceException dse) {
			String msg = "Failed when accessing the template storage for retrieval of template %s.";
			msg = String.format(msg, templateID);
			this.logger.severe(msg);
			throw new InternalServiceException(msg, dse);
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * This implementation refuses to lock a template that is already released, then acquires the lock and gets the stored template with {@link ProcessTemplateStorage#getChangeableTemplate(UUID, boolean)}.
	 */
	@Override
	public ChangeableTemplate getAndLockTemplate(SessionToken session, UUID templateID) throws InvalidTemplateStateException, LockException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateID, "templateID");
		super.sessionActive(session);
		try {
			TemplateStatus status;
			try {
				status = this.repository.getTemplateStorage().getTemplateStatus(templateID, false);
			} catch (DataSourceException dse) {
				String msg = String.format("Cannot get status for template %s ", templateID);
				this.logger.severe(msg);
				throw new InternalServiceException(msg, dse);
			}
			// Checked before locking, so a released template is rejected without ever taking the
			// lock.
			if (ProcessConstants.TemplateBuildtimeState.RELEASED == status.getBuildtimeState()) {
				String msg = "Cannot get and lock template %s since it is already released.";
				msg = String.format(msg, templateID);
				this.logger.info(msg);
				throw new InvalidTemplateStateException(msg);
			}

			// Records whether the changeable template was obtained. On any exception the lock
			// taken just below is given back in the finally block; on success the caller keeps the
			// lock.
			boolean successful = false;
			lockTemplate(session, templateID);
			try {
				ChangeableTemplate ret = this.repository.getTemplateStorage().getChangeableTemplate(templateID, true);
				successful = true;
				return ret;
			} catch (DataSourceException dse) {
				String msg = "Failed when accessing the template storage  for retrieving the changeable template '%1$s'.";
				msg = String.format(msg, templateID);
				throw new InternalServiceException(msg, dse);
			} finally {
				if (!successful) { // give lock back since the template could not be retrieved
					internalUnlockTemplate(session, templateID);
				}
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * This implementation refuses storing a template, if the process type is not supported by the licence or the session does not hold the template lock.
	 * It then optionally checks the template, if the validity flag is true, stores the embedded templates and finally updates the template in the storage.
	 */
	@Override
	public CheckReport storeTemplate(SessionToken session, Template newProcessTemplate, boolean checkValidity, Document history, TemplateDeltaLayer structuralChanges,
			Locale... locales) throws InvalidLicenceException, ReleaseLockException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(newProcessTemplate, "newProcessTemplate");
		super.sessionActive(session);
		try {
			String processType = newProcessTemplate.getProcessType();
			if (!this.repository.processTypeSupported(session, processType)) {
				String msg = "Your licence does not support the process type '%s'. Storing a new template is aborted.";
				throw new InvalidLicenceException(String.format(msg, processType));
			}

			// The lock is only checked, not taken. The caller must already hold it, for example
			// from getAndLockTemplate, and still holds it after this returns.
			if (!hasTemplateLock(session, newProcessTemplate.getID())) {
				throw new ReleaseLockException(newProcessTemplate.getID(), false, session, "TemplateLock");
			}

			// Without checkValidity the returned report is null and the template is stored as
			// IN_CONSTRUCTION. Only a passing check stores it as VALID.
			boolean valid = false;
			CheckReport ret = null;
			if (checkValidity) {
				URI base = getURIs()[0];
				ret = LocalisedCheckReport.createLocalisedCheckReport(base, this.locFactory, locales);
				// Referenced templates are followed as well, so a missing one makes the check
				// fail.
				valid = checkProcessTemplate(session, newProcessTemplate, ret, false).getFirst();
			}

			ProcessModelFactory pmf;
			try {
				pmf = this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			} catch (ServiceNotKnownException snke) {
				String msg = "Cannot retrieve process model factory to store embedded templates of template '%s'. Please check the registry configuration";
				msg = String.format(msg, newProcessTemplate.getID());
				throw new InternalServiceException(msg, snke);
			}

			// Embedded templates are stored first under fresh IDs. Then the stored embedded
			// templates of this template that the adapted one no longer reaches are deleted, and
			// only after that is the template itself updated.
			newProcessTemplate = storeAndAdaptEmbeddedTemplates(newProcessTemplate, newProcessTemplate.getID(), newProcessTemplate.getID(), pmf);
			Collection<UUID> children = AbstractProcessManager.getTransitiveEmbeddedChildTemplates(newProcessTemplate);
			ProcessTemplateStorage ts = this.repository.getTemplateStorage();
			ts.deleteEmbeddedTemplatesOfExcept(newProcessTemplate.getID(), children);

			ts.updateTemplate(newProcessTemplate, history, structuralChanges,
					valid ? ProcessConstants.TemplateBuildtimeState.VALID : ProcessConstants.TemplateBuildtimeState.IN_CONSTRUCTION);

			return ret;
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not retrieve the check service for checking template '%s'. Cannot store an unchecked template.";
			msg = String.format(msg, newProcessTemplate.getID());
			this.logger.severe(msg);
			throw new InternalServiceException(msg, snke);
		} catch (DataSourceException dse) {
			String msg = "Failed when accessing the template storage for updating template '%s'.";
			msg = String.format(msg, newProcessTemplate.getID());
			this.logger.severe(msg);
			throw new InternalServiceException(msg, dse);
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Stores the embedded templates of the given template recursively in the template storage and replaces the embedded processes
	 * by ones referring to the stored embedded templates.
	 *
	 * @param template The template to save embedded templates of.
	 * @param embdId The id of the embedded template.
	 * @param topLevelId The id of the top level template.
	 * @param pmf The process model factory
	 * @return The possibly adapted template with new EmbeddedProcess nodes for all embedded processes.
	 */
	@Deprecated
	public Template storeAndAdaptEmbeddedTemplates(Template template, UUID embdId, UUID topLevelId, ProcessModelFactory pmf) throws DataSourceException {
		Map<Integer, ExecutableBusinessProcess> embeddedEBPs = new HashMap<Integer, ExecutableBusinessProcess>();
		for (Node node : template.getNodes()) {
			// Only light-weight EBPs can carry embedded processes. A variable parallelism EBP is
			// unwrapped to its inner process and later rewrapped around the new embedded process,
			// keeping its original parameters.
			if ((node.getExecutableBusinessProcess() != null) && (node.getExecutableBusinessProcess().getType() == EBPType.LWP)) {
				ExecutableBusinessProcess newEbp = null;
				ExecutableBusinessProcess oldEbp = node.getExecutableBusinessProcess();
				boolean varPar = oldEbp instanceof VariableParallelismEBP;
				if (varPar) {
					oldEbp = ((VariableParallelismEBP) oldEbp).getLightWeightProcess();
				}
				if (oldEbp instanceof EmbeddedProcess) {
					EmbeddedProcess embdProcess = (EmbeddedProcess) oldEbp;

					// Each call gives every embedded template a new negative random ID.
					UUID newId = UUIDTools.createNegativeRandomUUID();
					// Depth-first recursion, so nested embedded templates are stored before the
					// template embedding them.
					Template storedEmbd = storeAndAdaptEmbeddedTemplates(embdProcess.getTemplate(), newId, topLevelId, pmf);

					newEbp = pmf.createEmbeddedProcess(storedEmbd, topLevelId, newId, null, null, embdProcess.getExecutionControlProperties(), embdProcess,
							embdProcess.getUserAttributes());

					if (varPar) {
						VariableParallelismEBP outerEBP = (VariableParallelismEBP) node.getExecutableBusinessProcess();
						newEbp = pmf.createVariableParallelismEBP((LightWeightProcess) newEbp, outerEBP.getIndexedInputParameters(), null, null,
								outerEBP.getExecutionControlProperties(), outerEBP.getParameters(ActivityConstants.AccessType.READ),
								outerEBP.getParameters(ActivityConstants.AccessType.WRITE), outerEBP, outerEBP.getUserAttributes());
					}
				}
				if (newEbp != null) {
					embeddedEBPs.put(node.getID(), newEbp);
				}
			}
		}
		// Existing wrappers are changed in place rather than wrapped a second time.
		if (embeddedEBPs.size() > 0) {
			if (template instanceof EBPWrappingTemplate) {
				((EBPWrappingTemplate) template).changeEBPs(embeddedEBPs);
			} else {
				template = new EBPWrappingTemplate(template, embeddedEBPs);
			}
		}
		if (!template.getID().equals(embdId)) {
			if (template instanceof IDWrappingTemplate) {
				((IDWrappingTemplate) template).setTemplateID(embdId);
			} else {
				template = new IDWrappingTemplate(template, embdId);
			}
		}
		// Only embedded levels are created as embedded templates here; the top level is stored by
		// the caller.
		if (!topLevelId.equals(embdId)) {
			this.repository.getTemplateStorage().createEmbeddedTemplate(template, topLevelId);
		}
		return template;
	}

	/**
	 * Internally unlocks the lock if possible.
	 */
	@Override
	public int unlockTemplate(SessionToken session, UUID templateID) throws LockException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateID, "templateID");
		super.sessionActive(session);
		try {
			synchronized (this.templateLocks) {
				return internalUnlockTemplate(session, templateID);
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * This implementation performs all checks (including referenced templates) using {@link #checkProcessTemplate(SessionToken, Template, CheckReport, boolean)}
	 * and sets a template that is in construction to valid if all checks pass.
	 */
	@Override
	public CheckReport validateTemplate(SessionToken session, UUID templateId, Locale... locales) throws LockException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateId, "templateId");
		super.sessionActive(session);
		try {
			SessionToken subSession;
			try {
				subSession = this.sessionFactory.getChildSession(session, getURIs());
				Template template = getTemplate(subSession, templateId);
				URI base = getURIs()[0];
				CheckReport ret = LocalisedCheckReport.createLocalisedCheckReport(base, this.locFactory, locales);

				Pair<Boolean, Collection<UUID>> pair = checkProcessTemplate(session, template, ret, false);

				if (pair.getFirst()) {
					TemplateStatus status = this.repository.getTemplateStorage().getTemplateStatus(templateId, false);
					// Only an IN_CONSTRUCTION template is moved to the valid status; templates in
					// other states are only checked.
					if (status.getBuildtimeState() == ProcessConstants.TemplateBuildtimeState.IN_CONSTRUCTION) {
						// The status lock is taken after the check and is always released in the
						// finally block, even when setting the status fails.
						status = getAndLockTemplateStatus(subSession, templateId);
						try {
							ProcessModelFactory pmf;
							try {
								pmf = this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
							} catch (ServiceNotKnownException snke) {
								String msg = "Cannot retrieve process model factory to create appropriate status when validating template '%s'. Please check the registry configuration.";
								msg = String.format(msg, templateId);
								throw new InternalServiceException(msg, snke);
							}
							status = this.repository.getValidStatus(status, pmf);
							// Passing the non-instantiable referenced templates found by the check
							// keeps setTemplateStatus from searching the references again.
							setTemplateStatus(subSession, status, null, pair.getSecond(), ret);
						} catch (InvalidTemplateStateException e) {
							String msg = "InvalidTemplateStateException while saving the new generated status of template '%s'!";
							msg = String.format(msg, templateId);
							this.logger.severe(msg);
							throw new RuntimeException(msg);
						} finally {
							unlockTemplateStatus(subSession, templateId);
						}
					}
				}
				return ret;
			} catch (ServiceNotKnownException snke) {
				String msg = "Could not retrieve the check service for validating template '%s'. Aborting validation.";
				msg = String.format(msg, templateId);
				this.logger.severe(msg);
				throw new InternalServiceException(msg, snke);
			} catch (DataSourceException dse) {
				String msg = "Could not get the template status while validating template '%s'. Aborting validation.";
				msg = String.format(msg, templateId);
				this.logger.severe(msg);
				throw new InternalServiceException(msg, dse);
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * This implementation locks the parent template and refuses deriving, if the parent is not released, not derivable or its process type is not supported by the licence.
	 * It then creates a new internal version, stores embedded templates and finally stores and locks the new changeable template.
	 */
	@Override
	public ChangeableTemplate deriveNewChildTemplate(SessionToken session, UUID parentTemplateID) throws InvalidLicenceException, InvalidTemplateStateException, LockException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(parentTemplateID, "parentTemplateID");
		super.sessionActive(session);

		try {
			// The parent stays locked for the whole derivation and is released in the finally
			// block whatever the outcome.
			lockTemplate(session, parentTemplateID);
			try {
				TemplateStatus parentStatus = this.repository.getTemplateStorage().getTemplateStatus(parentTemplateID, false);
				if (ProcessConstants.TemplateBuildtimeState.RELEASED != parentStatus.getBuildtimeState()) {
					String msg = "Cannot derive a child template from parent template %s since the parent is not yet released!";
					msg = String.format(msg, parentTemplateID);
					throw new InvalidTemplateStateException(msg);
				}
				if (!parentStatus.isDerivable()) {
					String msg = "Cannot derive a child template from parent template %s since the parent is not derivable!";
					msg = String.format(msg, parentTemplateID);
					throw new InvalidTemplateStateException(msg);
				}
				ChangeableTemplate ret = this.repository.getTemplateStorage().getChangeableTemplate(parentTemplateID, true);
				String processType = ret.getProcessType();
				if (!this.repository.processTypeSupported(session, processType)) {
					String msg = "Your licence does not support the process type '%s'. Deriving a new child template is aborted.";
					throw new InvalidLicenceException(String.format(msg, processType));
				}

				// The clone gets a new positive ID before the embedded templates are stored, so
				// they are attached to the child rather than the parent.
				ret.updateID(UUIDTools.createPositiveUUID());

				ProcessModelFactory pmf;
				try {
					pmf = this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
				} catch (ServiceNotKnownException snke) {
					String msg = "Cannot retrieve process model factory to initial template status for new child of template '%s'. Please check the registry configuration";
					msg = String.format(msg, parentStatus);
					throw new InternalServiceException(msg, snke);
				}

				// Computed before the child is created, so the parent's child count does not yet
				// include the new template.
				String internalVersion = getInternalVersion(session, parentTemplateID);
				TemplateStatus initialStatus = this.repository.getInitialStatus(ret.getID(), pmf);

				// update the ID and the EBPs of subprocesses
				Template adapted = storeAndAdaptEmbeddedTemplates(ret, ret.getID(), ret.getID(), pmf);

				// clone again and switch pmf to return changeable for Wrapping templates.
				pmf.setCreateChangeable(true);
				try {
					ret = (ChangeableTemplate) ProcessModelTools.cloneTemplate(adapted, pmf);
				} finally {
					// Reset to false in finally, even when cloning fails.
					pmf.setCreateChangeable(false);
				}

				this.repository.getTemplateStorage().createTemplate(ret, initialStatus, parentTemplateID, ret.getProcessType(), internalVersion);

				try {
					// The child stays locked for the caller, who receives it as a changeable
					// template and must unlock it.
					lockTemplate(session, ret.getID());
				} catch (AcquireLockException ale) {
					String msg = "Severe failure when acquiring lock for the newly created (child) template '%1$s'.";
					msg = String.format(msg, ret.getID());
					this.logger.log(Level.SEVERE, msg, ale);
					throw new InternalServiceException(msg, ale);
				}
				return this.repository.getTemplateStorage().getChangeableTemplate(ret.getID(), true);
			} catch (DataSourceException dse) {
				String msg = "Failed when accessing the template storage for creating a new child template of parent template %s.";
				msg = String.format(msg, parentTemplateID);
				this.logger.severe(msg);
				throw new InternalServiceException(msg, dse);
			} finally {
				internalUnlockTemplate(session, parentTemplateID);
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * This implementation just requests the template status from the storage (locking it) and checks whether the target state is valid.
	 * The release status is eventually set using {@link #setTemplateStatus(SessionToken, TemplateStatus, ProcessModelFactory, Collection, CheckReport)}.
	 */
	@Override
	public void release(SessionToken session, UUID templateID) throws InvalidTemplateStateException, LockException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateID, "templateID");
		super.sessionActive(session);
		try {
			TemplateStatus status = getAndLockTemplateStatus(session, templateID);
			try {
				// valid status required for release
				switch (status.getBuildtimeState()) {
				// Any state other than RELEASED and IN_CONSTRUCTION goes on to release.
				case RELEASED: {
					String msg = "Cannot release template %s since it is already released!";
					msg = String.format(msg, templateID);
					throw new InvalidTemplateStateException(msg);
				}
				case IN_CONSTRUCTION: {
					String msg = "Cannot release template %s since it is not valid.";
					msg = String.format(msg, templateID);
					throw new InvalidTemplateStateException(msg);
				}
				default:
					ProcessModelFactory pmf;
					try {
						pmf = this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
					} catch (ServiceNotKnownException snke) {
						String msg = "Cannot retrieve process model factory to create appropriate status when releasing template '%s'. Please check the registry configuration.";
						msg = String.format(msg, templateID);
						throw new InternalServiceException(msg, snke);
					}
					TemplateStatus newStatus = this.repository.getReleaseStatus(status, pmf);
					// No factory is passed, so the status from getReleaseStatus is stored without
					// ProcessModelTools.updateTemplateStatus.
					setTemplateStatus(session, newStatus, null, null, null);
				}
			} finally {
				unlockTemplateStatus(session, templateID);
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * This implementation forwards the call to {@link #deployProcessTemplate(SessionToken, UUID, Collection, boolean, Locale...)} without deploying referenced subtemplates.
	 */
	@Override
	public void deployProcessTemplate(SessionToken session, UUID templateID, Set<URI[]> processManagerURIs) throws InvalidTemplateStateException, LockException {
		super.sessionActive(session);
		try {
			// Reports come back in the iteration order of processManagerURIs, so iterating the
			// same set again pairs each report with its process manager.
			Collection<CheckReport> reports = deployProcessTemplate(session, templateID, processManagerURIs, false);

			StringBuilder sb = new StringBuilder();
			Iterator<URI[]> pmIter = processManagerURIs.iterator();
			for (CheckReport report : reports) {
				URI[] currentPm = pmIter.next();
				// All refusing managers are collected into one exception, thrown after the other
				// managers have already stored the template.
				if (report.getCheckResult() == CheckReport.ResultType.FAILURE) {
					sb.append("The process manager manager at '").append(Arrays.toString(currentPm));
					sb.append("' declined the upload of the template. Check report:\n");
					sb.append(report.getReportSummary()).append('\n');
				}
			}
			if (sb.length() > 0) {
				throw new InternalServiceException(sb.toString());
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * See {@link ProcessTemplateManager#deployProcessTemplate(SessionToken, UUID, Collection, boolean, Locale...)} for the description of the task.
	 * The used implementation first acquires locks for all involved templates (including referenced ones, if requested).
	 * Then it gets all templates to be deployed from the storage and looks up the process managers to deploy the templates to.
	 * It finally re-stores the deployment URIs.
	 */
	@Override
	public Collection<CheckReport> deployProcessTemplate(SessionToken session, UUID templateId, Collection<URI[]> pmUris, boolean includeReferenced, Locale... locales)
			throws InvalidTemplateStateException, LockException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateId, "templateId");
		ArgChecks.noNulls(pmUris, "pmUris");
		super.sessionActive(session);
		try {
			// The requested template is locked here and again in the loop below. The lock count
			// for the same agent rises to two, and each lock is matched by one unlock.
			lockTemplate(session, templateId);
			try {
				List<CheckReport> ret;
				try {
					URI base = getURIs()[0];
					ret = new ArrayList<CheckReport>(pmUris.size());
					// Filled in depth-first post-order by findReferencedTemplates, so referenced
					// templates come before the templates referencing them and the requested
					// template comes last. Without includeReferenced it holds only the requested
					// template.
					LinkedHashSet<UUID> children = new LinkedHashSet<UUID>();
					if (includeReferenced) {
						SessionToken subSession = this.sessionFactory.getChildSession(session, getURIs());
						// This temporary report at index 0 only collects the hierarchy check. It
						// is removed again, so the returned list holds one report per process
						// manager, in the iteration order of pmUris.
						ret.add(LocalisedCheckReport.createLocalisedCheckReport(base, this.locFactory, locales));
						if (!findReferencedTemplates(subSession, null, templateId, children, null, null, ret.get(0))) {
							String msg = "The template hierarchy is invalid. Cannot deploy template '%s' including referenced subprocesses. See check report details:\n\n%s";
							msg = String.format(msg, templateId, ret.get(0).getReportSummary());
							throw new InternalServiceException(msg);
						}
						ret.remove(0);
					} else {
						children.add(templateId);
					}
					UUID[] childArray = ArrayTools.toArray(children, UUID.class);

					// lock all templates to be deployed
					int lockedIndex = 0;
					try {
						SessionToken subSession = this.sessionFactory.getChildSession(session, getURIs());
						for (; lockedIndex < childArray.length; lockedIndex++) {
							lockTemplate(subSession, childArray[lockedIndex]);
						}

						Template[] templs = new Template[childArray.length];
						TemplateStatus[] statuses = new TemplateStatus[childArray.length];
						for (int i = 0; i < childArray.length; i++) {
							templs[i] = this.repository.getTemplateStorage().getTemplate(childArray[i]);
							statuses[i] = this.repository.getTemplateStorage().getTemplateStatus(childArray[i], false);
						}

						List<ProcessManager> pms = new ArrayList<ProcessManager>(pmUris.size());
						for (URI[] pmUri : pmUris) {
							try {
								pms.add(this.registry.getService(session, pmUri, ProcessManager.class));
							} catch (ServiceNotKnownException e) {
								String msg = "Caught a ServiceNotKnownException when trying to access the given process manager at '%s'.";
								msg = String.format(msg, Arrays.toString(pmUri));
								throw new IllegalArgumentException(msg, e);
							} catch (ADEPT2ServiceException e) {
								String msg = "Caught an ADEPT2ServiceException when trying to access the given process manager at '%s'.";
								msg = String.format(msg, Arrays.toString(pmUri));
								throw new IllegalArgumentException(msg, e);
							}
						}

						// The stored set is copied before it is changed. The result is the earlier
						// URIs plus every process manager that did not report FAILURE, and this
						// same set is then stored for every deployed template.
						Set<URI[]> storedUris = this.repository.getTemplateStorage().getDeploymentProcessManagerURIs(templateId);
						storedUris = new HashSet<URI[]>(storedUris);
						for (ProcessManager pm : pms) {
							CheckReport report = pm.getTemplateManager().storeNewTemplates(session, templs, statuses, locales);
							ret.add(report);
							if (CheckReport.ResultType.FAILURE != report.getCheckResult()) {
								storedUris.add(pm.getURIs());
							}
						}
						for (Template templ : templs) {
							this.repository.getTemplateStorage().setDeploymentProcessManagerURIs(templ.getID(), storedUris);
						}
					} finally {
						lockedIndex--;
						for (; lockedIndex >= 0; lockedIndex--) {
							internalUnlockTemplate(session, childArray[lockedIndex]);
						}
					}
				} catch (DataSourceException dse) {
					String msg = "Failed when accessing the template storage for storing deployed process manager URIs for template %s.";
					msg = String.format(msg, templateId);
					throw new InternalServiceException(msg, dse);
				}

				return ret;
			} finally {
				internalUnlockTemplate(session, templateId);
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * This implementation simply directly accesses the storage.
	 */
	@Override
	public TemplateStatus getTemplateStatus(SessionToken session, UUID templateID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateID, "templateID");
		super.sessionActive(session);
		try {
			return this.repository.getTemplateStorage().getTemplateStatus(templateID, false);
		} catch (DataSourceException dse) {
			String msg = "Failed when accessing the template storage for retrieving the template status of '%s'.";
			msg = String.format(msg, templateID);
			this.logger.severe(msg);
			throw new InternalServiceException(msg, dse);
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * This implementation acquires the lock in the storage and returns the template status from {@link ProcessTemplateStorage#getTemplateStatus(UUID, boolean)}.
	 * If something goes wrong, the lock is given back.
	 */
	@Override
	public TemplateStatus getAndLockTemplateStatus(SessionToken session, UUID templateID) throws LockException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateID, "templateID");
		super.sessionActive(session);
		try {
			boolean successful = false;
			lockTemplate(session, templateID);
			try {
				TemplateStatus ret = this.repository.getTemplateStorage().getTemplateStatus(templateID, true);
				successful = true;
				return ret;
			} catch (DataSourceException dse) {
				String msg = "Failed when accessing the template storage for retrieving the template status of '%1$s'.";
				msg = String.format(msg, templateID);
				throw new InternalServiceException(msg, dse);
			} finally {
				if (!successful) { // give lock back if the status could not be retrieved
					internalUnlockTemplate(session, templateID);
				}
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Just forwards to {@link #setTemplateStatus(SessionToken, TemplateStatus, ProcessModelFactory, Collection, CheckReport)} providing a ProcessModelFactory supplier object.
	 */
	@Override
	public void setTemplateStatus(SessionToken session, TemplateStatus templateStatus) throws ReleaseLockException, InvalidTemplateStateException {
		ProcessModelFactory pmf;
		try {
			pmf = this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
		} catch (ServiceNotKnownException snke) {
			String msg = "Cannot retrieve process model factory to set status for template '%s'. Please check the registry configuration";
			msg = String.format(msg, templateStatus.getTemplateID());
			throw new InternalServiceException(msg, snke);
		}
		setTemplateStatus(session, templateStatus, pmf, null, null);
	}

	/**
	 * Sets the given template status. The status must not be changed, if the template becomes instantiable while referenced templates are not instantiable
	 * or if the template becomes non-instantiable while instantiable templates still reference it.
	 * If a process model factory is given and the buildtime state changes, the status is updated with
	 * {@link ProcessModelTools#updateTemplateStatus(TemplateStatus, ProcessConstants.TemplateBuildtimeState, ProcessModelFactory)} before it is stored via
	 * {@link ProcessTemplateStorage#updateTemplateStatus(TemplateStatus)}.
	 * The status is then read again from the storage and distributed with {@link #notifyProcessManagers(SessionToken, TemplateStatus)}.
	 */
	@SuppressWarnings("boxing")
	protected void setTemplateStatus(SessionToken session, TemplateStatus templateStatus, ProcessModelFactory pmf, Collection<UUID> referencedTemplates, CheckReport report)
			throws ReleaseLockException, InvalidTemplateStateException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateStatus, "templateStatus");
		super.sessionActive(session);
		try {
			if (!hasTemplateLock(session, templateStatus.getTemplateID())) {
				throw new ReleaseLockException(templateStatus.getTemplateID(), false, session, "TemplateStatusUpdateLock");
			}
			TemplateStatus oldStatus = this.repository.getTemplateStorage().getTemplateStatus(templateStatus.getTemplateID(), false);

			// isInstantiable(false) serves the top-level case and isInstantiable(true) the
			// sub-process case. Each flag records a transition between the stored status and the
			// new one.
			boolean topSetToInstantiable = !oldStatus.isInstantiable(false) && templateStatus.isInstantiable(false);
			boolean topSetToNotInstantiable = oldStatus.isInstantiable(false) && !templateStatus.isInstantiable(false);
			boolean subSetToInstantiable = !oldStatus.isInstantiable(true) && templateStatus.isInstantiable(true);
			boolean subSetToNotInstantiable = oldStatus.isInstantiable(true) && !templateStatus.isInstantiable(true);
			Set<UUID> referencingTemplates = null;
			UUID templateID = templateStatus.getTemplateID();
			// Referenced templates are searched only when the template becomes instantiable and
			// the caller passed none; a caller's collection is used instead of the search. If the
			// template does not become instantiable, the collection is set to null.
			if ((topSetToInstantiable || subSetToInstantiable) && null == referencedTemplates) {
				referencedTemplates = new HashSet<UUID>();
				// With a null report, a missing referenced template raises
				// IllegalArgumentException instead of making this return false.
				if (!findReferencedTemplates(session, null, templateID, null, null, (Set<UUID>) referencedTemplates, report)) {
					String msg = "The template hierarchy is invalid. Cannot change the status of template '%s' without checking referenced child templates. See check report details:\n\n%s";
					msg = String.format(msg, templateID, report.getReportSummary());
					throw new InternalServiceException(msg);
				}
			} else if (!(topSetToInstantiable || subSetToInstantiable)) {
				referencedTemplates = null;
			}
			// Losing top-level instantiability concerns forked references, and losing sub-process
			// instantiability concerns embedded and non-forked references. Any referencing
			// template still instantiable through such a reference blocks the change.
			int referenceMask = 0;
			if (topSetToNotInstantiable) {
				// forked references
				referenceMask |= TemplateReferenceKind.FORKED.getMask();
			}
			if (subSetToNotInstantiable) {
				// embedded and referenced (non-forked) references
				referenceMask |= TemplateReferenceKind.REFERENCED.getMask();
				referenceMask |= TemplateReferenceKind.EMBEDDED.getMask();
			}
			if (referenceMask > 0) {
				referencingTemplates = findReferencingInstantiableTemplates(session, templateID, referenceMask);
			}

			if ((referencedTemplates != null && referencedTemplates.size() > 0) || (referencingTemplates != null && referencingTemplates.size() > 0)) {
				StringBuilder sb = new StringBuilder();
				if (referencedTemplates != null && referencedTemplates.size() > 0) {
					sb.append("The following referenced templates are not instantiable: ");
					for (UUID tID : referencedTemplates) {
						Template t = getTemplate(session, tID);
						sb.append("\n");
						sb.append(t.getName());
						sb.append(" (");
						sb.append(tID);
						sb.append(")");
					}
				}
				if (referencingTemplates != null && referencingTemplates.size() > 0) {
					sb.append("The following referencing templates are still instantiable: ");
					for (UUID tID : referencingTemplates) {
						Template t = getTemplate(session, tID);
						sb.append("\n");
						sb.append(t.getName());
						sb.append(" (");
						sb.append(tID);
						sb.append(")");
					}
				}
				String msg = "The template status of template %s may not be changed in this manner because the template is referenced by, or referencing other templates. The following templates are problematic: \n%s";
				msg = String.format(msg, templateStatus.getTemplateID(), sb.toString());
				throw new InvalidTemplateStateException(msg);
			}

			// The buildtime state is adapted only when a factory is given; release passes none.
			if (null != pmf && !oldStatus.getBuildtimeState().equals(templateStatus.getBuildtimeState())) {
				templateStatus = ProcessModelTools.updateTemplateStatus(templateStatus, oldStatus.getBuildtimeState(), pmf);
			}
			this.repository.getTemplateStorage().updateTemplateStatus(templateStatus);
			// Read back so the process managers receive the status exactly as stored.
			TemplateStatus newStatus = this.repository.getTemplateStorage().getTemplateStatus(templateStatus.getTemplateID(), false);
			notifyProcessManagers(session, newStatus);
		} catch (DataSourceException dse) {
			String msg = "Failed when accessing the template storage for updating template status of '%1$s'.";
			msg = String.format(msg, templateStatus.getTemplateID());
			throw new InternalServiceException(msg, dse);
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Immediately forwards to {@link #internalUnlockTemplate(SessionToken, UUID)}.
	 */
	@Override
	public int unlockTemplateStatus(SessionToken session, UUID templateID) throws ReleaseLockException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateID, "templateID");
		super.sessionActive(session);
		try {
			return internalUnlockTemplate(session, templateID);
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public TemplateDeltaLayer retrieveTemplateDeltaLayer(SessionToken session, UUID processTemplateID) {
		throw new UnsupportedOperationException("Not yet implemented!");
	}

	@Override
	public TemplateDeltaLayer retrieveTemplateDeltaLayer(SessionToken session, UUID processTemplateID, UUID ancestorTemplateID) {
		throw new UnsupportedOperationException("Not yet implemented!");
	}

	/**
	 * Locks the template for the top level agent of the session, both persistently in the {@link ProcessTemplateStorage} and in the lock cache.
	 * Increases the lock counter, if the caller has already the lock.
	 */
	protected int lockTemplate(SessionToken session, UUID templateID) throws AcquireLockException {
		super.sessionActive(session);
		try {
			synchronized (this.templateLocks) {
				QualifiedAgent requestingAgent = this.sessionFactory.checkAndGetTopLevelAgent(session);
				// Locking is re-entrant for the same top-level agent. An existing lock only blocks
				// other agents, and for the holder the storage raises the count.
				if (this.templateLocks.containsKey(templateID) && !hasTemplateLock(session, templateID)) {
					throw new AcquireLockException(templateID, this.templateLocks.get(templateID), requestingAgent, "TemplateLock");
				}
				try {
					// The storage returns the lock count, which is passed on to the caller.
					int ret = this.repository.getTemplateStorage().lockTemplate(templateID, requestingAgent);
					// The cache entry is written only after the storage lock succeeded, so a
					// DataSourceException leaves the cache without the entry.
					this.templateLocks.put(templateID, requestingAgent);
					if (this.logger.isLoggable(Level.FINE)) {
						String msg = "Template '%1$s' locked for '%2$s'.";
						msg = String.format(msg, templateID, requestingAgent);
						this.logger.fine(msg);
					}
					return ret;
				} catch (DataSourceException dse) {
					String msg = "Failed to lock template '%1$s' for '%2$s'.";
					msg = String.format(msg, templateID, requestingAgent);
					this.logger.severe(msg);
					throw new InternalServiceException(msg, dse);
				}
			}
		} catch (SecurityTokenIntegrityException stie) {
			String msg = "Failed to verify the session token when locking template '%s'. The user is not authenticated properly at the corresponding security manager.";
			msg = String.format(msg, templateID);
			this.logger.severe(msg);
			throw new ServiceAccessControlException(msg, stie);
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Helper to check whether the top level agent of the session is the owner of the lock.
	 */
	protected boolean hasTemplateLock(SessionToken session, UUID templateID) {
		super.sessionActive(session);
		try {
			synchronized (this.templateLocks) {
				if (!this.templateLocks.containsKey(templateID)) {
					return false;
				}
				QualifiedAgent lockingAgent = this.templateLocks.get(templateID);
				QualifiedAgent requestingAgent = this.sessionFactory.checkAndGetTopLevelAgent(session);
				return requestingAgent.equals(lockingAgent);
			}
		} catch (SecurityTokenIntegrityException stie) {
			String msg = "Failed to verify the session token when checking for lock on template '%s'. The user is not authenticated properly at the corresponding security manager.";
			msg = String.format(msg, templateID);
			this.logger.severe(msg);
			throw new ServiceAccessControlException(msg, stie);
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Gives back one level of the template lock. Agents with the SupervisorRole capability may
	 * also release locks held by other agents. Returns the remaining count from the storage, and
	 * throws ReleaseLockException when no lock is cached or when the caller neither holds the lock
	 * nor is a supervisor.
	 */
	protected int internalUnlockTemplate(SessionToken session, UUID templateID) throws ReleaseLockException {
		super.sessionActive(session);
		try {
			synchronized (this.templateLocks) {
				if (!this.templateLocks.containsKey(templateID)) {
					String msg = "Template '%1$s' has no lock, unlocking impossible.";
					msg = String.format(msg, templateID);
					this.logger.severe(msg);
					throw new ReleaseLockException(templateID, false, session, "TemplateLock");
				}

				QualifiedAgent lockingAgent = this.templateLocks.get(templateID);
				QualifiedAgent requestingAgent = this.sessionFactory.checkAndGetTopLevelAgent(session);
				if (!requestingAgent.equals(lockingAgent) && !this.sessionFactory.hasCapability(session, "SupervisorRole")) {
					String msg = "'%1$s' has not locked template '%2$s'. Refusing unlock.";
					msg = String.format(msg, requestingAgent, templateID);
					this.logger.severe(msg);
					throw new ReleaseLockException(templateID, lockingAgent, session, "TemplateLock");
				}
				try {
					int ret = this.repository.getTemplateStorage().unlockTemplate(templateID);
					// The cache keeps the entry while the count is still positive, so nested locks
					// of the same agent stay in force until the last unlock.
					if (0 >= ret) {
						this.templateLocks.remove(templateID);
					}
					if (this.logger.isLoggable(Level.FINE)) {
						String msg = "Template '%1$s' unlocked for '%2$s'. New LockCount %3$s.";
						msg = String.format(msg, templateID, requestingAgent, ret);
						this.logger.fine(msg);
					}
					return ret;
				} catch (DataSourceException dse) {
					String msg = "Failed to unlock template '%1$s' for '%2$s'.";
					msg = String.format(msg, templateID, requestingAgent);
					this.logger.severe(msg);
					throw new InternalServiceException(msg, dse);
				}
			}
		} catch (SecurityTokenIntegrityException stie) {
			String msg = "Failed to verify the session token when unlocking template '%s'. The user is not authenticated properly at the corresponding security manager.";
			msg = String.format(msg, templateID);
			this.logger.severe(msg);
			throw new ServiceAccessControlException(msg, stie);
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * This method tries to synchronise the new status of a template over all process managers the template is deployed to.
	 * Process managers that do not know the template any more are removed from the deployment URIs.
	 */
	protected void notifyProcessManagers(SessionToken session, TemplateStatus newStatus) {

		// for each subscribed process manager try to notify it.
		ProcessManager[] processManagers = getProcessManagers(session, newStatus.getTemplateID());

		Set<URI[]> pmURIsToRemove = new HashSet<URI[]>();
		AbortTransactionException ate = null;

		// storage for old values
		Map<ProcessManager, TemplateStatus> lockedStatuses = new HashMap<ProcessManager, TemplateStatus>(processManagers.length);
		// collection with all ProcessManager, which have template status changed successful
		List<ProcessManager> changedProcessManager = new LinkedList<ProcessManager>();
		try {
			for (ProcessManager processManager : processManagers) {

				// The entry is null for a process manager the registry could not resolve; such
				// entries are skipped.
				if (processManager != null) {
					TemplateManager templateManager = processManager.getTemplateManager();
					SessionToken subSession = this.sessionFactory.getChildSession(session, getURIs()); // hide caller
					try {
						// lock the template status at the process manager
						TemplateStatus oldStatus = templateManager.getAndLockTemplateStatus(subSession, newStatus.getTemplateID());
						lockedStatuses.put(processManager, oldStatus);
						try {
							// changing of template status
							templateManager.setTemplateStatus(subSession, newStatus);
							changedProcessManager.add(processManager);
						} catch (InvalidTemplateStateException itse) {
							String msg = "Unable to notify process manager '%s' for status synchronisation, because new template status is invalid!";
							msg = String.format(msg, Arrays.toString(processManager.getURIs()));
							this.logger.log(Level.SEVERE, msg, itse);
							// The first invalid status stops the loop. Managers already changed
							// get their old status back, the remaining ones are not notified, and
							// the exception is thrown only after all locks are released.
							ate = new AbortTransactionException(session, msg, itse);

							// try to restore the old state on each process manager that has already been changed
							for (ProcessManager changedPM : changedProcessManager) {
								// getting of the old status
								oldStatus = lockedStatuses.get(changedPM);
								try {
									changedPM.getTemplateManager().setTemplateStatus(subSession, oldStatus);
								} catch (Throwable t) {
									msg = "Unable to restore old template status for template '%s' for process manager '%s' due to an exception.";
									msg = String.format(msg, oldStatus.getTemplateID(), Arrays.toString(changedPM.getURIs()));
									this.logger.log(Level.SEVERE, msg, t);
								}
							}

							break;
						} catch (IllegalArgumentException e) {
							String msg = "Unable to notify process manager '%s' for status synchronisation, because the template does not exist (any more). Will later try to remove the PM from the 'deployed process managers'.";
							msg = String.format(msg, Arrays.toString(processManager.getURIs()));
							this.logger.log(Level.INFO, msg, e);
							// store for later removal of the PM from the deployment URIs
							pmURIsToRemove.add(processManager.getURIs());
						}
					} catch (LockException e) {
						// A manager whose status cannot be locked is skipped and stays in the
						// deployment URIs.
						String msg = "Unable to access process manager '%s' for status synchronisation.";
						msg = String.format(msg, Arrays.toString(processManager.getURIs()));
						this.logger.log(Level.SEVERE, msg, e);
					}
				}
			}

		} finally {

			// unlocking must be done on all ProcessManager which have locked a status
			for (Map.Entry<ProcessManager, TemplateStatus> lockEntry : lockedStatuses.entrySet()) {
				ProcessManager processManager = lockEntry.getKey();
				TemplateStatus lockedStatus = lockEntry.getValue();
				try { // unlock each separately so that a failure does not prevent unlocking the others
					processManager.getTemplateManager().unlockTemplateStatus(session, lockedStatus.getTemplateID());
				} catch (LockException e) {
					String msg = "Unable to unlock the template status, for template %s on process manager %s maybe locking it failed, before.";
					msg = String.format(msg, newStatus.getTemplateID(), Arrays.toString(processManager.getURIs()));
					this.logger.log(Level.SEVERE, msg, e);
				}
			}

			if (ate != null) {
				throw ate;
			}
		}

		// remove process managers which do not have the given template
		UUID templateID = newStatus.getTemplateID();
		Set<URI[]> serviceURIs = null;
		boolean somethingChanged = false;
		try {
			Set<URI[]> originalURIs = this.repository.getTemplateStorage().getDeploymentProcessManagerURIs(templateID);
			serviceURIs = new HashSet<URI[]>(originalURIs);
			Iterator<URI[]> i = serviceURIs.iterator();
			// A stored manager is dropped if any of its URIs appears in any URI array marked for
			// removal. The storage is written only when something was dropped, and a storage
			// failure here is only logged.
			nextProcessManager: while (i.hasNext()) {
				URI[] origURIs = i.next();
				for (URI[] removeURIs : pmURIsToRemove) {
					List<URI> removeURIList = Arrays.asList(removeURIs);
					for (URI uri : origURIs) {
						if (removeURIList.contains(uri)) {
							// if one of the URIs is equal, remove this process manager and continue with the next one
							i.remove();
							somethingChanged = true;
							continue nextProcessManager;
						}
					}
				}
			}
			if (somethingChanged) {
				this.repository.getTemplateStorage().setDeploymentProcessManagerURIs(templateID, serviceURIs);
			}
		} catch (DataSourceException e) {
			String message = String.format("Unable to store new 'deployed process manager URIs' after removing process managers from the list which do not know the template with ID %s any more! New set is: %s.",
					templateID, serviceURIs);
			this.logger.log(Level.SEVERE, message, e);
		}

	}

	/**
	 * Gets all ProcessManagers, which are defined for the given Template
	 * 
	 * @param session
	 * @param templateID
	 * @return ProcessManager[]
	 */
	protected ProcessManager[] getProcessManagers(SessionToken session, UUID templateID) {
		Set<URI[]> processManagerURIs;
		try {
			processManagerURIs = this.repository.getTemplateStorage().getDeploymentProcessManagerURIs(templateID);
		} catch (DataSourceException e) {
			String message = String.format("Unable to retrieve the PM service URIs for template '%s' from the storage.", templateID);
			this.logger.log(Level.SEVERE, message, e);
			throw new InternalServiceException(message, e);
		}

		// Same size as the stored URI set. A manager that cannot be resolved leaves a null entry
		// and is only logged.
		ProcessManager[] processManagers = new ProcessManager[processManagerURIs.size()];
		int i = 0;
		for (URI[] processManagerURI : processManagerURIs) {
			try {
				processManagers[i] = this.registry.getService(session, processManagerURI, ProcessManager.class);
			} catch (ServiceNotKnownException e) {
				String message = String.format("Unable to access process manager '%s' for status synchronisation.", Arrays.toString(processManagerURI));
				this.logger.log(Level.SEVERE, message, e);
			} catch (ADEPT2ServiceException e) {
				String message = String.format("Unable to access process manager '%s' for status synchronisation", Arrays.toString(processManagerURI));
				this.logger.log(Level.SEVERE, message, e);
			}
			i++;
		}
		return processManagers;
	}

	/**
	 * Checks a template with the {@link ProcessCheckService#getExecutionProductionChecks()} checks and finds all non instantiable referenced templates.
	 * If the skipReferenced parameter is set to true, this method does not check for referenced templates, only the given one.
	 * The first element of the returned pair is the check result, if false, the second element MUST be ignored, if true the second element may
	 * or may not be filled, depending on the value of skipReferenced.
	 * 
	 * @param session
	 * @param template
	 * @param checkReport
	 * @param skipReferenced
	 * @return Pair where the first boolean is true if all checks passed and the second is a collection of all non instantiable referenced template IDs.
	 * @throws ServiceNotKnownException - if something goes wrong while determing the process check service
	 */
	protected Pair<Boolean, Collection<UUID>> checkProcessTemplate(SessionToken session, Template template, CheckReport checkReport, boolean skipReferenced)
			throws ServiceNotKnownException {
		if (this.logger.isLoggable(Level.FINE)) {
			String msg = "Running checks on the template with ID %s.";
			this.logger.fine(String.format(msg, template.getID()));
		}
		SessionToken subSession = this.sessionFactory.getChildSession(session, getURIs());
		ProcessTemplateCheck allChecks = this.registry.getServiceOfType(subSession, "ProcessChecks", ProcessCheckService.class)
				.getExecutionProductionChecks();

		ProcessTemplateCheckRunner checkRunner = new ProcessTemplateCheckRunner(false, new ProcessTemplateCheck[] { allChecks });
		boolean allOK = checkRunner.performCheck(template, new NodeRelations(template), checkReport);

		Collection<UUID> nonInstRefs;

		if (skipReferenced) {
			// With skipReferenced the second element is an immutable empty set.
			nonInstRefs = Collections.emptySet();
		} else {
			subSession = this.sessionFactory.getChildSession(session, getURIs());
			nonInstRefs = new HashSet<UUID>();
			// The &= keeps a failed structural check failed, and a missing referenced template
			// fails the check too. Non-instantiable references are only collected and do not count
			// as a failure.
			allOK &= findReferencedTemplates(subSession, template, template.getID(), null, null, (Set<UUID>) nonInstRefs, checkReport);
		}
		if (this.logger.isLoggable(Level.INFO)) {
			String msg = "Running the checks on the template with ID '%s' failed. Summary: %s";
			this.logger.info(String.format(msg, template.getID(), checkReport.getSimpleReportSummary()));
		}
		return Pair.pair(allOK, nonInstRefs);
	}

	/**
	 * Returns a Map of template IDs referencing the given template. All used references in a referencing template are returned.
	 * 
	 * @param session The working session token.
	 * @param templateId The ID of the referenced template.
	 * @return Map<TemplateID, Set<EBP>>
	 */
	@SuppressWarnings("boxing")
	protected Map<UUID, Set<ExecutableBusinessProcess>> findReferencingTemplates(SessionToken session, UUID templateId) {
		Map<UUID, Set<ExecutableBusinessProcess>> ret = new HashMap<UUID, Set<ExecutableBusinessProcess>>();

		// Scans every available template, so the cost grows with the size of the repository.
		Set<Template> allAvailableTemplates = this.repository.getAllAvailableTemplates(session).keySet();
		for (Template template : allAvailableTemplates) {
			// cannot be self-referencing
			UUID currentId = template.getID();
			if (currentId.equals(templateId)) {
				continue;
			}
			for (Node node : template.getNodes()) {
				UUID referencedId = null;
				ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
				if (ebp instanceof VariableParallelismEBP) {
					ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
				}
				// An embedded process counts as a reference when its template reaches templateId
				// through nested embedded processes. The embedded process itself is then recorded.
				if (ebp instanceof EmbeddedProcess) {
					Template embTmpl = ((EmbeddedProcess) ebp).getTemplate();
					if (hasTransitiveReference(session, templateId, embTmpl)) {
						referencedId = templateId;
					}
				} else if (ebp instanceof ReferencedProcess) {
					referencedId = ((ReferencedProcess) ebp).getTemplateID();
				}
				if (templateId.equals(referencedId)) {
					Set<ExecutableBusinessProcess> currNodes;
					if (!ret.containsKey(currentId)) {
						currNodes = new HashSet<ExecutableBusinessProcess>(4);
						ret.put(currentId, currNodes);
					} else {
						currNodes = ret.get(currentId);
					}
					currNodes.add(ebp);
				}
			}
		}
		return ret;
	}

	/**
	 * Checks recursively if a template or its embedded processes refer to the given template ID.
	 * 
	 * @param session The working session token.
	 * @param templateId The ID of the referenced template.
	 * @param toCheck The template to check for recursive references.
	 * @return true if a recursive reference is detected, otherwise false.
	 */
	protected boolean hasTransitiveReference(SessionToken session, UUID templateId, Template toCheck) {
		boolean ret = false;
		for (Node node : toCheck.getNodes()) {
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			if (ebp instanceof VariableParallelismEBP) {
				ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
			}
			// Only embedded templates are descended into; referenced templates are not followed.
			if (ebp instanceof ReferencedProcess && ((ReferencedProcess) ebp).getTemplateID().equals(templateId)) {
				ret = true;
				break;
			} else if (ebp instanceof EmbeddedProcess) {
				Template embTmpl = ((EmbeddedProcess) ebp).getTemplate();
				if (hasTransitiveReference(session, templateId, embTmpl)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns a set of instantiable template IDs referencing the given template (by using one of the referencing masks depending on the setTemplateStatus operation).
	 * 
	 * @param session The working session token.
	 * @param templateId The ID of the referenced template.
	 * @param refMask An integer referencing mask to limit the returned set.
	 * @return A set of template Ids
	 */
	protected Set<UUID> findReferencingInstantiableTemplates(SessionToken session, UUID templateId, int refMask) {
		Set<UUID> ret = new HashSet<UUID>();
		Map<UUID, Set<ExecutableBusinessProcess>> allReferences = findReferencingTemplates(session, templateId);
		boolean checkTemplate;
		for (Map.Entry<UUID, Set<ExecutableBusinessProcess>> current : allReferences.entrySet()) {
			check_EBPs: for (ExecutableBusinessProcess ebp : current.getValue()) {
				checkTemplate = false;
				if (0 != (TemplateReferenceKind.EMBEDDED.getMask() & refMask) && ebp instanceof EmbeddedProcess) {
					checkTemplate = true;
				} else if (ebp instanceof ReferencedProcess) {
					ReferencedProcess referencedProcess = (ReferencedProcess) ebp;
					boolean forked = referencedProcess.fork();
					// A forked reference counts only with the FORKED bit set, a non-forked one
					// only with REFERENCED. An embedded process needs the EMBEDDED bit.
					checkTemplate = !forked && 0 != (TemplateReferenceKind.REFERENCED.getMask() & refMask) || forked && 0 != (TemplateReferenceKind.FORKED.getMask() & refMask);
				}
				if (checkTemplate) {
					try {
						TemplateStatus templateStatus = this.repository.getTemplateStorage().getTemplateStatus(current.getKey(), false);
						// A referencing template counts if it is instantiable in either way, and
						// one matching EBP is enough to list it.
						if (templateStatus.isInstantiable(true) || templateStatus.isInstantiable(false)) {
							ret.add(current.getKey());
							break check_EBPs;
						}
					} catch (DataSourceException dse) {
						String msg = "Failed retrieving template status of template '%s' while searching for templates referencing '%s'.";
						msg = String.format(msg, current.getKey(), templateId);
						throw new InternalServiceException(msg, dse);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Finds the templates referenced by the given template recursively, including those referenced by embedded templates.
	 * Referenced templates are sorted into instantiable and non-instantiable ones.
	 * 
	 * @param session The current session to use.
	 * @param template A given template present in memory or null to load the template with the given ID from storage.
	 * @param templateId The ID of the template.
	 * @param children A set being filled with all referenced templates and the template itself in depth-first order OR NULL. The Set SHOULD be a LinkedHashSet (or something providing a similar iterating behaviour).
	 * @param instChildren A set being filled with all instantiable referenced templates OR NULL.
	 * @param nonInstChildren A set being filled with all non-instantiable referenced templates OR NULL.
	 * @param report A check report to which a failure is added, if one of the referenced templates is not found. Leave this parameter as null to have the IllegalArgumentException thrown in that case.
	 * @return true iff all referenced templates have been found.
	 */
	@SuppressWarnings("unchecked")
	protected boolean findReferencedTemplates(SessionToken session, Template template, UUID templateId, LinkedHashSet<UUID> children, Set<UUID> instChildren,
			Set<UUID> nonInstChildren, CheckReport report) {
		boolean ret = true;
		// A non-null template is an embedded template already in memory. It is not loaded and not
		// added to children; only its references are followed.
		boolean embd = null != template;
		if (!embd) {
			try {
				template = getTemplate(session, templateId);
			} catch (IllegalArgumentException iae) {
				if (null == report) {
					throw iae;
				}
				URI uri = ProcessElementIdentifierTools.getTemplateIdentifier(template, this.registry.getInstanceName());
				String msg = "ReferencedTemplateNotFound";
				LocalisedCheckReport.addLocalisedReportEntry(report, "Process Repository Storage Checks", CheckReport.ResultType.FAILURE,
						ArrayTools.toArray(new URI[] { uri }), "ProcRep." + msg, GlobalMessagesLoader.getProvider(), template);
				return false;
			}
		}
		for (Node n : template.getNodes()) {
			UUID refId = null;
			Template embdTmpl = null;
			ExecutableBusinessProcess ebp = n.getExecutableBusinessProcess();
			if (ebp instanceof VariableParallelismEBP) {
				ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
			}
			if (ebp instanceof EmbeddedProcess) {
				embdTmpl = ((EmbeddedProcess) ebp).getTemplate();
				refId = ((EmbeddedProcess) ebp).getTemplateID();
			} else if (ebp instanceof ReferencedProcess) {
				ReferencedProcess referenced = (ReferencedProcess) ebp;
				refId = referenced.getTemplateID();
				boolean forked = referenced.fork();
				try {
					TemplateStatus templateStatus = this.repository.getTemplateStorage().getTemplateStatus(refId, false);
					// A forked reference needs the target to be instantiable at top level (false),
					// and a non-forked one as a sub-process (true).
					if (templateStatus.isInstantiable(!forked)) {
						if (null != instChildren) {
							instChildren.add(refId);
						}
					} else {
						if (null != nonInstChildren) {
							nonInstChildren.add(refId);
						}
					}
				} catch (DataSourceException dse) {
					String msg = "Failed retrieving template status of template '%s' while searching for referenced templates of '%s'.";
					msg = String.format(msg, refId, template.getID());
					throw new InternalServiceException(msg, dse);
				} catch (IllegalArgumentException iae) {
					if (null == report) {
						throw iae;
					}
					URI uri = ProcessElementIdentifierTools.getTemplateIdentifier(template, this.registry.getInstanceName());
					String msg;
					if (forked) {
						msg = "ReferencedForkedTemplateNotFound";
					} else {
						msg = "ReferencedNonForkedTemplateNotFound";
					}
					LocalisedCheckReport.addLocalisedReportEntry(report, "Process Repository Storage Checks", CheckReport.ResultType.FAILURE,
							ArrayTools.toArray(new URI[] { uri }), "ProcRep." + msg, GlobalMessagesLoader.getProvider(), template, NonLocalisedString.nonLoc(refId));
					ret = false;
					refId = null; // do not follow references that do not exist in the storage
				}
			}
			if (null != refId || null != embdTmpl) {
				// The recursion result replaces ret. The check below then stops at the first
				// failure.
				ret = findReferencedTemplates(session, embdTmpl, refId, children, instChildren, nonInstChildren, report);
			}
			if (!ret) {
				break;
			}
		}
		// Added after all of its references, which gives post-order: every referenced template
		// precedes the templates that reference it.
		if (null != children && !embd) {
			children.add(templateId);
		}
		return ret;
	}

	/**
	 * Computes the internal version of a new child of the given parent template. If the parent has no children yet, the last
	 * number of its internal version is incremented, otherwise a new branch is created by appending the number of existing
	 * children minus one and ".0" to the internal version of the parent.
	 *
	 * @param parentTemplate If there is no parentTemplate given, then version "1" is returned. For non-null templates, the internal version of the new child is calculated.
	 */
	@SuppressWarnings("boxing")
	protected String getInternalVersion(SessionToken session, UUID parentTemplate) {
		String ret;
		if (parentTemplate != null) {
			TemplateProxy parent = getTemplateProxy(session, parentTemplate);
			String parentVersion = parent.getInternalVersion();
			int lastDot = parentVersion.lastIndexOf('.');
			// new child
			if (parent.getChildTemplateIDs().size() == 0) {
				String major = "";
				if (lastDot > -1) {
					// keep the prefix before the last dot
					major = parentVersion.substring(0, lastDot);
				}
				// The part after the last dot, or the whole string if there is no dot, must be a
				// decimal int; otherwise Integer.parseInt throws NumberFormatException.
				int minor = Integer.parseInt(parentVersion.substring(lastDot + 1, parentVersion.length()));
				minor++;
				ret = String.format("%s%s%d", major, (lastDot == -1 ? "" : "."), minor);
			} else {
				// branch
				ret = String.format("%s.%d.0", parentVersion, parent.getChildTemplateIDs().size() - 1);
			}
		} else {
			// Without a parent the first version is returned.
			ret = "1";
		}
		return ret;
	}
}
