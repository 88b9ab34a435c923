/*
 * Manages process templates in the repository: it reads templates, statuses and proxies from the
 * template storage, locks templates for editing, stores edited templates together with their
 * embedded sub-templates, and validates, releases, derives and deploys templates to process
 * managers. Edits follow a lock-first protocol. getAndLockTemplate or getAndLockTemplateStatus
 * take a per-template lock owned by the session's top-level agent, storeTemplate and
 * setTemplateStatus refuse to write without that lock, and unlockTemplate or unlockTemplateStatus
 * release it. Locks live both in the storage, which returns a count per template, and in the
 * in-memory templateLocks map loaded by start; that map is also the monitor for all lock
 * bookkeeping. A status change that alters instantiability is checked against referenced and
 * referencing templates, then pushed to every process manager the template was deployed to, and
 * managers that no longer know the template are dropped from the deployment list.
 */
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
import de.bellero.adept2.core.processrepository.storage.ProcessRepositoryStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTemplateStorage;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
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
import de.bellero.adept2.util.CheckReport.ResultType;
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
 * A sub-service of the repository. Every public method, and every protected helper that takes a
 * session, brackets its work with sessionActive and a sessionFinished in finally, so the brackets
 * nest when one method calls another.
 */
public class DefaultProcessTemplateManager extends AbstractSubService<AbstractProcessRepository>
		implements ProcessTemplateManager {

	protected final Registry				registry;
	protected final SessionFactory			sessionFactory;
	protected final LocalisationFactory		locFactory;
	protected final AbstractProcessRepository	repository;

	protected OrgModelManager				omm;

	/**
	 * Maps a template ID to the top-level agent that holds its lock. It stays null until start
	 * runs, so every locking method depends on start having been called. All reads and writes
	 * happen inside synchronized blocks on this map.
	 */
	protected Map<UUID,QualifiedAgent>		templateLocks;

	protected DefaultProcessTemplateManager(Registry registry, SessionFactory sessionFactory,
			LocalisationFactory locFactory, AbstractProcessRepository repository, OrgModelManager omm) {

		super(repository);

		this.registry = registry;
		this.sessionFactory = sessionFactory;
		this.locFactory = locFactory;
		this.repository = repository;

		this.omm = omm;
	}

	/**
	 * A storage failure while restoring the locks aborts the start as an InternalServiceException,
	 * and templateLocks then stays unset.
	 */
	@Override
	public void start() {
		try {
			// Use a copy to not modify the template locks from the
			// ProcessTemplateStorage.
			this.templateLocks = new HashMap<UUID,QualifiedAgent>(
					repository.getStorage().getProcessTemplateStorage().getTemplateLocks());

		} catch (DataSourceException dse) {

			throw new InternalServiceException("Failed to restore the persistent locks from the storage.", dse);
		}
	}

	@Override
	public Set<TemplateProxy> getAllTemplateProxies(SessionToken session, Filter filter) {

		ArgChecks.notNull(session, "session");

		super.sessionActive(session);
		try {
			// The map's values are the proxies; its keys are not used here.
			Map<Template,TemplateProxy> allTemplates = repository.getAllAvailableTemplates(session);

			Set<TemplateProxy> ret = new HashSet<TemplateProxy>();

			// With a null filter every available proxy is returned; otherwise only proxies the
			// filter matches.
			if (filter != null) {

				for (TemplateProxy templProxy : allTemplates.values()) {
					if (filter.matches(templProxy))
						ret.add(templProxy);
				}

				return ret;
			}

			// else

			ret.addAll(allTemplates.values());

			return ret;

		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<TemplateProxy>> getAllTemplateProxiesIterator(SessionToken session,
			Filter filter) {

		ArgChecks.notNull(session, "session");

		super.sessionActive(session);
		try {
			// The nested call brackets the same session a second time. Its result set is
			// snapshotted into an in-memory iterator, configured with the repository's initial
			// alive time and alive-time extension.
			Set<TemplateProxy> ret = getAllTemplateProxies(session, filter);

			return new MemoryBasedCopyingRemoteIterator<TemplateProxy>(ret, repository.REM_IT_INIT_ALIVE_TIME,
					repository.REM_IT_ALIVE_TIME_EXTENSION, logger);
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public TemplateProxy getTemplateProxy(SessionToken session, UUID templateID) {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateID, "templateID");

		super.sessionActive(session);
		try {

			// A DataSourceException is logged as severe and rethrown unchecked as
			// InternalServiceException; getTemplate and getTemplateStatus follow the same pattern.
			return repository.getStorage().getProcessTemplateStorage().getTemplateProxy(templateID);

		} catch (DataSourceException dse) {

			String msg = String.format(
					"Failed when accessing the template storage for retrieval of template proxy for %s.", templateID);
			logger.severe(msg);

			throw new InternalServiceException(msg, dse);

		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public Template getTemplate(SessionToken session, UUID templateID) {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateID, "templateID");

		super.sessionActive(session);
		try {

			return repository.getStorage().getProcessTemplateStorage().getTemplate(templateID);

		} catch (DataSourceException dse) {
			String msg = String.format("Failed when accessing the template storage for retrieval of template %s.",
					templateID);
			logger.severe(msg);

			throw new InternalServiceException(msg, dse);
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public ChangeableTemplate getAndLockTemplate(SessionToken session, UUID templateID)
			throws InvalidTemplateStateException, LockException {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateID, "templateID");

		super.sessionActive(session);
		try {
			// ensure that the template is not released
			ProcessTemplateStorage ts = repository.getStorage().getProcessTemplateStorage();

			TemplateStatus status = null;
			try {
				status = ts.getTemplateStatus(templateID, false);
			} catch (DataSourceException dse) {
				String msg = String.format("Cannot get status for template %s ", templateID);
				logger.severe(msg);

				throw new InternalServiceException(msg, dse);
			}

			// A released template is read-only, so only templates in another buildtime state may
			// be handed out for editing here.
			if (TemplateBuildtimeState.RELEASED == status.getBuildtimeState()) {
				// template has been released before
				String msg = String.format("Cannot get and lock template %s since it is already released.", templateID);
				logger.info(msg);

				throw new InvalidTemplateStateException(msg);
			}

			// successful turns true only after the template has been read. Only then does the lock
			// survive the finally block and pass to the caller, who must release it with
			// unlockTemplate. A failed read releases the lock at once.
			boolean successful = false;
			lockTemplate(session, templateID);
			try {

				ChangeableTemplate ret = ts.getChangeableTemplate(templateID, true);

				successful = true;

				return ret;
			} catch (DataSourceException dse) {

				String msg = "Failed when accessing the template storage  for retrieving the changeable template '%1$s'.";
				msg = String.format(msg, templateID);

				throw new InternalServiceException(msg, dse);

			} finally {
				if (!successful) {
					internalUnlockTemplate(session, templateID);
				}
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public CheckReport storeTemplate(SessionToken session, Template newProcessTemplate, boolean checkValidity,
			Document history, TemplateDeltaLayer structuralChanges, Locale... locales) throws InvalidLicenceException,
			ReleaseLockException {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(newProcessTemplate, "newProcessTemplate");

		super.sessionActive(session);
		try {

			// The licence is checked before the lock, so an unsupported process type is reported
			// even to a caller that holds the lock.
			String processType = newProcessTemplate.getProcessType();
			if (!repository.processTypeSupported(session, processType)) {

				String msg = "Your licence does not support the process type '%s'. Storing a new template is aborted.";
				throw new InvalidLicenceException(String.format(msg, processType));
			}

			// Writing requires that the caller's top-level agent holds the lock taken by
			// getAndLockTemplate. A missing lock or one held by someone else is reported as
			// ReleaseLockException.
			if (!hasTemplateLock(session, newProcessTemplate.getID()))
				// force a ReleaseLockException
				throw new ReleaseLockException(newProcessTemplate.getID(), false, session, "TemplateLock");

			ProcessRepositoryStorage storage = repository.getStorage();
			// Everything up to finishTransaction runs in one storage transaction. closeTransaction
			// in finally runs on both paths, so an exception before finishTransaction closes a
			// transaction that was never finished.
			storage.startTransaction(false);
			try {

				boolean valid = false;
				CheckReport ret = null;

				// Without checkValidity no report is created and valid stays false. The template
				// is then stored as IN_CONSTRUCTION and null is returned.
				if (checkValidity) {

					URI base = getURIs()[0];
					ret = LocalisedCheckReport.createLocalisedCheckReport(base, locFactory, locales);

					// Referenced templates are checked too (skipReferenced false). Only the
					// Boolean result is used here; the collected non-instantiable references are
					// dropped.
					valid = checkProcessTemplate(session, newProcessTemplate, ret, false).getFirst();
				}

				ProcessModelFactory pmf = null;
				try {
					pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);

				} catch (ServiceNotKnownException snke) {

					String msg = "Cannot retrieve process model factory to store embedded templates of template '%s'. Please check the registry configuration";
					msg = String.format(msg, newProcessTemplate.getID());

					throw new InternalServiceException(msg, snke);
				}
				// Gives every embedded template a fresh ID and stores it under the top-level ID.
				// The returned object may be a wrapper around the argument, which is why the
				// parameter is reassigned.
				newProcessTemplate = storeAndAdaptEmbeddedTemplates(newProcessTemplate, newProcessTemplate.getID(),
						newProcessTemplate.getID(), pmf);

				// delete deleted templates
				Collection<UUID> children = AbstractProcessManager.getTransitiveEmbeddedChildTemplates(
						newProcessTemplate);
				ProcessTemplateStorage ts = storage.getProcessTemplateStorage();
				ts.deleteEmbeddedTemplatesOfExcept(newProcessTemplate.getID(), children);

				// The buildtime state follows the check result: VALID only if checkValidity was
				// set and every check passed, otherwise IN_CONSTRUCTION.
				ts.updateTemplate(newProcessTemplate, history, structuralChanges, (valid)
						? TemplateBuildtimeState.VALID : TemplateBuildtimeState.IN_CONSTRUCTION);

				storage.finishTransaction();

				return ret;
			} finally {
				storage.closeTransaction();
			}

		} catch (ServiceNotKnownException snke) {

			String msg = String.format("Could not retrieve the check service for checking template '%s'. "
					+ "Cannot store an unchecked template.", newProcessTemplate.getID());
			logger.severe(msg);

			throw new InternalServiceException(msg, snke);

		} catch (DataSourceException dse) {

			String msg = String.format("Failed when accessing the template storage for updating template '%s'.",
					newProcessTemplate.getID());
			logger.severe(msg);

			throw new InternalServiceException(msg, dse);
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Walks the template's nodes depth first. Each embedded process, including one inside a
	 * variable-parallelism wrapper, has its template stored under a new negative random ID and is
	 * replaced by a process that the factory rebuilds around the stored template. In the top-level
	 * call embdId and topLevelId both equal the template's ID, so the template keeps its ID and is
	 * not stored here. Nested calls pass the new ID, which re-IDs the template and registers it as
	 * embedded in topLevelId. The method opens its own storage transaction even when its caller is
	 * already inside one.
	 */
	@Deprecated
	public Template storeAndAdaptEmbeddedTemplates(Template template, UUID embdId, UUID topLevelId,
			ProcessModelFactory pmf) throws DataSourceException {

		Map<Integer,ExecutableBusinessProcess> embeddedEBPs = new HashMap<Integer,ExecutableBusinessProcess>();

		ProcessRepositoryStorage storage = repository.getStorage();
		storage.startTransaction(false);
		try {
			// Find embedded EBPs
			for (Node node : template.getNodes()) {
				// Only nodes whose process is of type LWP are inspected. Any other light-weight
				// process leaves newEbp null, and its node is left as it is.
				if (node.getExecutableBusinessProcess() != null
						&& node.getExecutableBusinessProcess().getType() == EBPType.LWP) {

					ExecutableBusinessProcess newEbp = null;
					ExecutableBusinessProcess oldEbp = node.getExecutableBusinessProcess();
					// A variable-parallelism process wraps the embedded one. It is unwrapped here,
					// and rebuilt around the new embedded process below so that the outer
					// parameters, properties and user attributes carry over.
					boolean varPar = oldEbp instanceof VariableParallelismEBP;
					if (varPar) {
						oldEbp = ((VariableParallelismEBP) oldEbp).getLightWeightProcess();
					}

					if (oldEbp instanceof EmbeddedProcess) {

						EmbeddedProcess embdProcess = (EmbeddedProcess) oldEbp;

						// Embedded templates get negative random IDs; deriveNewChildTemplate gives
						// top-level children positive ones.
						UUID newId = UUIDTools.createNegativeRandomUUID();

						// Recursion over embedded templates
						Template storedEmbd = storeAndAdaptEmbeddedTemplates(embdProcess.getTemplate(), newId,
								topLevelId, pmf);

						// Change embedded EBP according to the new template
						newEbp = pmf.createEmbeddedProcess(storedEmbd, topLevelId, newId, null, null,
								embdProcess.getExecutionControlProperties(), embdProcess,
								embdProcess.getUserAttributes());

						if (varPar) {
							VariableParallelismEBP outerEBP = (VariableParallelismEBP) node
									.getExecutableBusinessProcess();
							newEbp = pmf.createVariableParallelismEBP((LightWeightProcess) newEbp,
									outerEBP.getIndexedInputParameters(), null, null,
									outerEBP.getExecutionControlProperties(),
									outerEBP.getParameters(ActivityConstants.AccessType.READ),
									outerEBP.getParameters(ActivityConstants.AccessType.WRITE), outerEBP,
									outerEBP.getUserAttributes());
						}
					}

					// Replacements are keyed by node ID. A node that held no embedded process adds
					// no entry.
					if (newEbp != null) {
						embeddedEBPs.put(node.getID(), newEbp);
					}
				}
			}

			// A template that is already an EBPWrappingTemplate has its processes swapped in
			// place; any other template is wrapped instead.
			if (embeddedEBPs.size() > 0) {
				if (template instanceof EBPWrappingTemplate) {
					// Template has already been changed
					((EBPWrappingTemplate) template).changeEBPs(embeddedEBPs);
				} else {
					// Make it changeable!
					template = new EBPWrappingTemplate(template, embeddedEBPs);
				}
			}

			// Same pattern for the ID. An IDWrappingTemplate is re-IDed in place, any other
			// template is wrapped with the new ID.
			if (!template.getID().equals(embdId)) {
				// set the UUID for the embedded template
				if (template instanceof IDWrappingTemplate) {

					((IDWrappingTemplate) template).setTemplateID(embdId);

				} else {

					template = new IDWrappingTemplate(template, embdId);
				}
			}

			// The top-level template itself is never stored here; storeTemplate and
			// deriveNewChildTemplate store it after this call returns.
			if (!topLevelId.equals(embdId)) {
				// add as embedded template to the top-level template if needed
				storage.getProcessTemplateStorage().createEmbeddedTemplate(template, topLevelId);
			}

			storage.finishTransaction();

			return template;

		} finally {
			storage.closeTransaction();
		}
	}

	/**
	 * Returns the lock count left after the release, as reported by the storage.
	 * internalUnlockTemplate takes the same monitor again, which Java allows because monitors are
	 * reentrant.
	 */
	@Override
	public int unlockTemplate(SessionToken session, UUID templateID) throws LockException {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateID, "templateID");

		super.sessionActive(session);
		try {

			synchronized (templateLocks) {

				return internalUnlockTemplate(session, templateID);
			}

		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Checks a stored template and returns the filled report in every case. When all checks pass
	 * and the template is still IN_CONSTRUCTION, its status is also advanced to valid. Loading and
	 * the status change go through a child session, and the status lock is held only around the
	 * update.
	 */
	@Override
	public CheckReport validateTemplate(SessionToken session, UUID templateId, Locale... locales)
			throws LockException {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateId, "templateId");

		super.sessionActive(session);
		try {
			try {

				SessionToken subSession = sessionFactory.getChildSession(session, getURIs());
				Template template = getTemplate(subSession, templateId);

				URI base = getURIs()[0];
				CheckReport ret = LocalisedCheckReport.createLocalisedCheckReport(base, locFactory, locales);
				// The pair holds the overall result and the IDs of referenced templates that are
				// not instantiable.
				Pair<Boolean,Collection<UUID>> pair = checkProcessTemplate(session, template, ret, false);

				if (pair.getFirst()) {

					// set valid
					TemplateStatus status = repository.getStorage().getProcessTemplateStorage().getTemplateStatus(
							templateId, false);

					// Templates that are already VALID or RELEASED keep their status; only the
					// report comes back.
					if (status.getBuildtimeState() == TemplateBuildtimeState.IN_CONSTRUCTION) {

						// From here on the lock is held; the finally block below releases it on
						// every path.
						status = getAndLockTemplateStatus(subSession, templateId);
						try {

							ProcessModelFactory pmf = null;
							try {
								pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);

							} catch (ServiceNotKnownException snke) {

								String msg = "Cannot retrieve process model factory to create appropriate status when validating template '%s'. Please check the registry configuration.";
								msg = String.format(msg, templateId);

								throw new InternalServiceException(msg, snke);
							}
							// The repository derives the valid status from the locked one.
							status = repository.getValidStatus(status, pmf);

							// pmf is null, so setTemplateStatus does not run
							// ProcessModelTools.updateTemplateStatus on this status. The
							// non-instantiable references from the check are passed in, so they
							// are not searched a second time.
							setTemplateStatus(subSession, status, null, pair.getSecond(), ret);

						} catch (InvalidTemplateStateException e) {

							String msg = "InvalidTemplateStateException while saving the new generated status of template '%s'!";
							msg = String.format(msg, templateId);

							logger.severe(msg);
							throw new RuntimeException(msg);

						} finally {

							unlockTemplateStatus(subSession, templateId);
						}
					}
				}

				return ret;

			} catch (ServiceNotKnownException snke) {
				String msg = "Could not retrieve the check service for validating template '%s'. "
						+ "Aborting validation.";
				msg = String.format(msg, templateId);
				logger.severe(msg);

				throw new InternalServiceException(msg, snke);

			} catch (DataSourceException dse) {
				String msg = "Could not get the template status while validating template '%s'. "
						+ "Aborting validation.";
				msg = String.format(msg, templateId);
				logger.severe(msg);

				throw new InternalServiceException(msg, dse);
			}

		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public ChangeableTemplate deriveNewChildTemplate(SessionToken session, UUID parentTemplateID)
			throws InvalidLicenceException, InvalidTemplateStateException, LockException {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(parentTemplateID, "parentTemplateID");

		super.sessionActive(session);
		try {

			// The parent stays locked for the whole derivation and is unlocked in the outer
			// finally. The child's own lock, taken further down, stays with the caller.
			lockTemplate(session, parentTemplateID);
			try {
				ProcessRepositoryStorage storage = repository.getStorage();
				storage.startTransaction(false);
				try {
					ProcessTemplateStorage ts = storage.getProcessTemplateStorage();

					// ensure that the parent template is released and derivable
					TemplateStatus parentStatus = ts.getTemplateStatus(parentTemplateID, false);
					// A child may be derived only from a parent that is both RELEASED and marked
					// derivable.
					if (parentStatus.getBuildtimeState() != TemplateBuildtimeState.RELEASED) {
						String msg = String.format(
								"Cannot derive a child template from parent template %s since the parent is not yet released!",
								parentTemplateID);

						throw new InvalidTemplateStateException(msg);
					}
					if (!parentStatus.isDerivable()) {
						String msg = String.format(
								"Cannot derive a child template from parent template %s since the parent is not derivable!",
								parentTemplateID);

						throw new InvalidTemplateStateException(msg);
					}

					// A changeable copy of the parent becomes the child once the parent's ID has
					// been replaced by a new positive UUID.
					ChangeableTemplate ret = ts.getChangeableTemplate(parentTemplateID, true);

					// Licence check!
					String processType = ret.getProcessType();
					if (!repository.processTypeSupported(session, processType)) {

						String msg = "Your licence does not support the process type '%s'. Deriving a new child template is aborted.";
						throw new InvalidLicenceException(String.format(msg, processType));
					}

					ret.updateID(UUIDTools.createPositiveUUID());

					ProcessModelFactory pmf = null;
					try {
						pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);

					} catch (ServiceNotKnownException snke) {

						String msg = "Cannot retrieve process model factory to initial template status for new child of template '%s'. Please check the registry configuration";
						msg = String.format(msg, parentStatus);

						throw new InternalServiceException(msg, snke);
					}
					// Computed before the child is created, so the parent's child list does not
					// yet contain it; see getInternalVersion for worked numbers.
					String internalVersion = getInternalVersion(session, parentTemplateID);

					TemplateStatus initialStatus = repository.getInitialStatus(ret.getID(), pmf);
					// Embedded templates are stored under the child's new ID. This happens before
					// the child itself is created in the storage.
					Template adapted = storeAndAdaptEmbeddedTemplates(ret, ret.getID(), ret.getID(), pmf);

					// With createChangeable set, the clone is a ChangeableTemplate, which the cast
					// relies on. The flag is reset in finally so the factory is left with it false
					// even if cloning fails.
					pmf.setCreateChangeable(true);
					try {

						ret = (ChangeableTemplate) ProcessModelTools.cloneTemplate(adapted, pmf);

					} finally {
						pmf.setCreateChangeable(false);
					}

					ts.createTemplate(ret, initialStatus, parentTemplateID, ret.getProcessType(), internalVersion);

					// The new child is locked for the caller, who edits it and later unlocks it.
					// Failing to lock a template that was just created is treated as an internal
					// error.
					try {
						lockTemplate(session, ret.getID());

					} catch (AcquireLockException ale) {
						String msg = String.format(
								"Severe failure when acquiring lock for the newly created (child) template '%1$s'.", ret
										.getID());
						logger.log(Level.SEVERE, msg, ale);

						throw new InternalServiceException(msg, ale);
					}

					// The child is read back from storage so the caller gets the stored form
					// rather than the clone.
					ret = ts.getChangeableTemplate(ret.getID(), true);

					storage.finishTransaction();
					return ret;
				} finally {
					storage.closeTransaction();
				}
			} catch (DataSourceException dse) {

				String msg = String.format(
						"Failed when accessing the template storage for creating a new child template of parent template %s.",
						parentTemplateID);
				logger.severe(msg);

				throw new InternalServiceException(msg, dse);
			} finally {
				internalUnlockTemplate(session, parentTemplateID);
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * The status lock taken here is released in finally on every path, including both rejections.
	 */
	@Override
	public void release(SessionToken session, UUID templateID) throws InvalidTemplateStateException, LockException {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateID, "templateID");

		super.sessionActive(session);
		try {

			TemplateStatus status = getAndLockTemplateStatus(session, templateID);
			try {

				// IN_CONSTRUCTION and RELEASED are rejected. Every other buildtime state falls
				// through to default and is released.
				switch (status.getBuildtimeState()) {
					case IN_CONSTRUCTION:
						String msg = String.format("Cannot release template %s since it is not valid.", templateID);
						throw new InvalidTemplateStateException(msg);
					case RELEASED:
						msg = String.format("Cannot release template %s since it is already released!", templateID);
						throw new InvalidTemplateStateException(msg);
					default:

						ProcessModelFactory pmf = null;
						try {
							pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);

						} catch (ServiceNotKnownException snke) {

							String msg2 = "Cannot retrieve process model factory to create appropriate status when releasing template '%s'. Please check the registry configuration.";
							msg2 = String.format(msg2, templateID);

							throw new InternalServiceException(msg2, snke);
						}
						TemplateStatus newStatus = repository.getReleaseStatus(status, pmf);

						// With a null pmf, reference set and report, setTemplateStatus searches
						// referenced templates itself and has no report to write to, so a missing
						// referenced template surfaces as IllegalArgumentException.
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
	 * Deploys only the template itself. Every FAILURE report is merged into a single
	 * InternalServiceException naming the rejecting managers. Deployments that succeeded on other
	 * managers have already been recorded by then and stay in effect.
	 */
	@Override
	public void deployProcessTemplate(SessionToken session, UUID templateID,
			Set<URI[]> processManagerURIs) throws InvalidTemplateStateException, LockException {

		super.sessionActive(session);
		try {
			Collection<CheckReport> reports = deployProcessTemplate(session, templateID, processManagerURIs, false);

			StringBuilder sb = new StringBuilder();
			// The reports come back in the iteration order of processManagerURIs. A second
			// iterator over the same set, which is not modified in between, therefore pairs each
			// report with its manager.
			Iterator<URI[]> pmIter = processManagerURIs.iterator();
			for (CheckReport report : reports) {
				URI[] currentPm = pmIter.next();
				if (report.getCheckResult() == ResultType.FAILURE) {
					sb.append("The process manager manager at '").append(Arrays.toString(currentPm));
					sb.append("' declined the upload of the template. Check report:\n");
					sb.append(report.getReportSummary()).append('\n');
				}
			}

			if (sb.length() > 0)
				throw new InternalServiceException(sb.toString());

		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public Collection<CheckReport> deployProcessTemplate(SessionToken session, UUID templateId,
			Collection<URI[]> pmUris, boolean includeReferenced, Locale... locales)
			throws InvalidTemplateStateException, LockException {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateId, "templateId");
		ArgChecks.noNulls(pmUris, "pmUris");

		super.sessionActive(session);
		try {

			lockTemplate(session, templateId);
			try {

				URI base = getURIs()[0];

				// the main check report does not belong only to templateID
				List<CheckReport> ret = new ArrayList<CheckReport>(pmUris.size());

				LinkedHashSet<UUID> children = new LinkedHashSet<UUID>();
				// With includeReferenced, a temporary report at index 0 collects hierarchy
				// problems while findReferencedTemplates fills children in post-order. The report
				// is removed afterwards, so the returned list holds one report per process
				// manager.
				if (includeReferenced) {

					SessionToken subSession = sessionFactory.getChildSession(session, getURIs());
					ret.add(LocalisedCheckReport.createLocalisedCheckReport(base, locFactory, locales));
					if (!findReferencedTemplates(subSession, null, templateId, children, null, null, ret.get(0))) {

						String msg = "The template hierarchy is invalid. Cannot deploy template '%s' "
								+ "including referenced subprocesses. See check report details:\n\n%s";
						msg = String.format(msg, templateId, ret.get(0).getReportSummary());

						throw new InternalServiceException(msg);
					}
					ret.remove(0);
				} else {
					// Without includeReferenced only the template itself is deployed, and no
					// hierarchy check runs.
					children.add(templateId);
				}

				// Referenced templates come before the templates that use them, and templateId
				// comes last. Example: A references B and B references C, which gives [C, B, A].
				UUID[] childArray = ArrayTools.toArray(children, UUID.class);

				// Worked example: if locking childArray[2] throws, lockedIndex stays 2, and the
				// finally block steps back to 1 and unlocks indices 1 and 0. After all n locks
				// succeed it is n, and unlocking runs from n-1 down to 0.
				int lockedIndex = 0;
				try {
					// lockedIndex is incremented after each lock

					SessionToken subSession = sessionFactory.getChildSession(session, getURIs());
					for (; lockedIndex < childArray.length; ++lockedIndex) {
						// templateId is itself in childArray, so it is locked here a second time
						// on top of the outer lock. The storage counts both, and each is released
						// separately.
						lockTemplate(subSession, childArray[lockedIndex]);
					}

					ProcessTemplateStorage ts = repository.getStorage().getProcessTemplateStorage();

					Template[] templs = new Template[childArray.length];
					TemplateStatus[] statuses = new TemplateStatus[childArray.length];
					// Templates and statuses are read while all of them are locked, so every
					// manager receives the same snapshot.
					for (int i = 0; i < childArray.length; ++i) {
						templs[i] = ts.getTemplate(childArray[i]);
						statuses[i] = ts.getTemplateStatus(childArray[i], false);
					}

					// get all process manager services
					List<ProcessManager> pms = new ArrayList<ProcessManager>(pmUris.size());
					// A manager that cannot be resolved aborts the whole deployment as
					// IllegalArgumentException before anything is uploaded.
					for (URI[] pmUri : pmUris) {
						try {

							pms.add(registry.getService(session, pmUri, ProcessManager.class));

						} catch (ServiceNotKnownException e) {
							String msg = String.format(
									"Caught a ServiceNotKnownException when trying " + "to access the given "
											+ "process manager at '%s'.", Arrays.toString(pmUri));

							throw new IllegalArgumentException(msg, e);

						} catch (ADEPT2ServiceException e) {

							String msg = String.format(
									"Caught an ADEPT2ServiceException when trying " + "to access the given "
											+ "process manager at '%s'.", Arrays.toString(pmUri));

							throw new IllegalArgumentException(msg, e);
						}
					}

					// The storage's set is copied before the accepting managers are added to it.
					Set<URI[]> storedUris = ts.getDeploymentProcessManagerURIs(templateId);
					storedUris = new HashSet<URI[]>(storedUris);

					// devise and register the templates
					for (ProcessManager pm : pms) {

						// Each manager receives every template in child order in a single call, so
						// referenced templates arrive alongside the templates that use them.
						CheckReport report = pm.getTemplateManager().storeNewTemplates(session, templs, statuses,
								locales);
						ret.add(report);

						if (ResultType.FAILURE != report.getCheckResult())
							storedUris.add(pm.getURIs());
					}

					// Every deployed template records the same manager set: the stored set of
					// templateId plus each manager whose report was not FAILURE.
					for (Template templ : templs) {

						ts.setDeploymentProcessManagerURIs(templ.getID(), storedUris);
					}

				} finally {
					--lockedIndex; // lockedIndex now is the index of the last
									// one locked so far
					for (; lockedIndex >= 0; --lockedIndex) {
						internalUnlockTemplate(session, childArray[lockedIndex]);
					}
				}
				return ret;

			} catch (DataSourceException dse) {
				String msg = String.format(
						"Failed when accessing the template storage for storing deployed process manager URIs for "
								+ "template %s.", templateId);

				throw new InternalServiceException(msg, dse);
			} finally {
				internalUnlockTemplate(session, templateId);
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public TemplateStatus getTemplateStatus(SessionToken session, UUID templateID) {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateID, "templateID");

		super.sessionActive(session);
		try {

			return repository.getStorage().getProcessTemplateStorage().getTemplateStatus(templateID, false);

		} catch (DataSourceException dse) {
			String msg = String.format(
					"Failed when accessing the template storage for retrieving the template status of '%s'.",
					templateID);
			logger.severe(msg);

			throw new InternalServiceException(msg, dse);
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * The status is read with the locking flag true. On success the lock passes to the caller, who
	 * must release it with unlockTemplateStatus; a failed read releases it at once.
	 */
	@Override
	public TemplateStatus getAndLockTemplateStatus(SessionToken session, UUID templateID)
			throws LockException {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateID, "templateID");

		super.sessionActive(session);
		try {

			boolean successful = false;
			lockTemplate(session, templateID);
			try {

				TemplateStatus ret = repository.getStorage().getProcessTemplateStorage().getTemplateStatus(templateID,
						true);
				successful = true;

				return ret;

			} catch (DataSourceException dse) {

				String msg = String.format(
						"Failed when accessing the template storage for "
								+ "retrieving the template status of '%1$s'.", templateID);

				throw new InternalServiceException(msg, dse);

			} finally {
				if (!successful) {
					internalUnlockTemplate(session, templateID);
				}
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Looks up the factory so that a change of buildtime state is adapted by
	 * ProcessModelTools.updateTemplateStatus. Referenced templates are searched by the protected
	 * overload itself.
	 */
	@Override
	public void setTemplateStatus(SessionToken session, TemplateStatus templateStatus)
			throws ReleaseLockException, InvalidTemplateStateException {

		ProcessModelFactory pmf = null;
		try {
			pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);

		} catch (ServiceNotKnownException snke) {

			String msg = "Cannot retrieve process model factory to set status for template '%s'. Please check the registry configuration";
			msg = String.format(msg, templateStatus.getTemplateID());

			throw new InternalServiceException(msg, snke);
		}
		setTemplateStatus(session, templateStatus, pmf, null, null);
	}

	/**
	 * Enforces the instantiability rules before writing. A template may become instantiable only
	 * if every template it references is instantiable. It may stop being instantiable only if no
	 * instantiable template still uses it through the matching kind of reference. The caller must
	 * hold the template lock. A passed reference set replaces the search, and a non-null pmf
	 * adapts a change of buildtime state.
	 */
	protected void setTemplateStatus(SessionToken session, TemplateStatus templateStatus, ProcessModelFactory pmf,
			Collection<UUID> referencedTemplates, CheckReport report) throws ReleaseLockException,
			InvalidTemplateStateException {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateStatus, "templateStatus");

		super.sessionActive(session);
		try {

			if (!hasTemplateLock(session, templateStatus.getTemplateID()))
				// force a ReleaseLockException
				throw new ReleaseLockException(templateStatus.getTemplateID(), false, session, "TemplateStatusUpdateLock");

			ProcessTemplateStorage ts = repository.getStorage().getProcessTemplateStorage();

			TemplateStatus oldStatus = ts.getTemplateStatus(templateStatus.getTemplateID(), false);

			// isInstantiable(false) is the flag consulted for forked references, and
			// isInstantiable(true) the one for plain references and embeddings; compare
			// findReferencedTemplates and the mask bits below. Each of the four booleans records a
			// change in one direction between the stored status and the new one.
			boolean topSetToInstantiable = !oldStatus.isInstantiable(false) && templateStatus.isInstantiable(false);

			boolean topSetToNotInstantiable = oldStatus.isInstantiable(false) && !templateStatus.isInstantiable(false);

			boolean subSetToInstantiable = !oldStatus.isInstantiable(true) && templateStatus.isInstantiable(true);

			boolean subSetToNotInstantiable = oldStatus.isInstantiable(true) && !templateStatus.isInstantiable(true);

			Set<UUID> referencingTemplates = null;

			UUID templateID = templateStatus.getTemplateID();
			// When a flag turns on and the caller passed no set, referenced templates that are not
			// instantiable are collected here. A false result occurs only when a report is given,
			// since with a null report a missing template throws instead.
			if ((topSetToInstantiable || subSetToInstantiable) && referencedTemplates == null) {

				referencedTemplates = new HashSet<UUID>();
				if (!findReferencedTemplates(session, null, templateID, null, null, (Set<UUID>) referencedTemplates,
						report)) {

					String msg = "The template hierarchy is invalid. Cannot change the status of template '%s' "
							+ "without checking referenced child templates. See check report details:\n\n%s";
					msg = String.format(msg, templateID, report.getReportSummary());

					throw new InternalServiceException(msg);
				}
			} else if (!(topSetToInstantiable || subSetToInstantiable)) {
				referencedTemplates = null;
			}

			// Example: a status going from instantiable in both senses to neither sets FORKED,
			// REFERENCED and EMBEDDED, so any instantiable template using this one by any kind of
			// reference blocks the change. Turning off only isInstantiable(false) sets FORKED
			// alone.
			int referenceMask = 0;
			if (topSetToNotInstantiable) {
				referenceMask |= TemplateReferenceKind.FORKED.getMask();
			}
			if (subSetToNotInstantiable) {
				referenceMask |= TemplateReferenceKind.REFERENCED.getMask();
				referenceMask |= TemplateReferenceKind.EMBEDDED.getMask();
			}
			if (referenceMask > 0) {
				referencingTemplates = findReferencingInstantiableTemplates(session, templateID,
						referenceMask);
			}

			// Either non-empty set rejects the change, and the names of all blocking templates go
			// into the message. Nothing has been written at this point.
			if ((referencedTemplates != null && referencedTemplates.size() > 0)
					|| (referencingTemplates != null && referencingTemplates.size() > 0)) {

				StringBuilder sb = new StringBuilder();

				if ((referencedTemplates != null && referencedTemplates.size() > 0)) {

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

				if ((referencingTemplates != null && referencingTemplates.size() > 0)) {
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

				String msg = "The template status of template %s may not be changed in this manner because the template "
						+ "is referenced by, or referencing other templates. The following templates are problematic: \n%s";
				msg = String.format(msg, templateStatus.getTemplateID(), sb.toString());

				throw new InvalidTemplateStateException(msg);
			}

			// The status is adapted only when a factory was given and the buildtime state actually
			// differs from the stored one.
			if (pmf != null && !oldStatus.getBuildtimeState().equals(templateStatus.getBuildtimeState())) {
				templateStatus = ProcessModelTools.updateTemplateStatus(templateStatus,
						oldStatus.getBuildtimeState(), pmf);
			}

			ts.updateTemplateStatus(templateStatus);

			// The status is read back after the update, and that stored version, not the argument,
			// is sent to the process managers.
			TemplateStatus newStatus = ts.getTemplateStatus(templateStatus.getTemplateID(), false);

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
	 * Template and status share one lock in templateLocks, so this releases the same lock as
	 * unlockTemplate.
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
	public TemplateDeltaLayer retrieveTemplateDeltaLayer(SessionToken session, UUID processTemplateID,
			UUID ancestorTemplateID) {
		throw new UnsupportedOperationException("Not yet implemented!");
	}

	/**
	 * Locks belong to the session's top-level agent, so that agent may lock the same template
	 * again. A lock held by another agent fails with AcquireLockException. The storage lock is
	 * taken first and recorded in templateLocks only if it succeeded; the returned int is the
	 * storage's result.
	 */
	protected int lockTemplate(SessionToken session, UUID templateID) throws AcquireLockException {

		super.sessionActive(session);
		try {

			synchronized (templateLocks) {

				QualifiedAgent requestingAgent = sessionFactory.checkAndGetTopLevelAgent(session);

				// hasTemplateLock enters the same monitor again, which Java allows.
				if (templateLocks.containsKey(templateID) && !hasTemplateLock(session, templateID))
					// force an AcquireLockException:
					throw new AcquireLockException(templateID, templateLocks.get(templateID), requestingAgent,
							"TemplateLock");

				int ret = 0;
				try {

					ret = repository.getStorage().getProcessTemplateStorage().lockTemplate(templateID,
							requestingAgent);

					templateLocks.put(templateID, requestingAgent);

					if (logger.isLoggable(Level.FINE)) {
						String msg = String.format("Template '%1$s' locked for '%2$s'.", templateID, requestingAgent);
						logger.fine(msg);
					}

					return ret;

				} catch (DataSourceException dse) {

					String msg = String.format("Failed to lock template '%1$s' for '%2$s'.", templateID,
							requestingAgent);
					logger.severe(msg);

					throw new InternalServiceException(msg, dse);
				}
			}
		} catch (SecurityTokenIntegrityException stie) {

			String msg = "Failed to verify the session token when locking template '%s'. "
					+ "The user is not authenticated properly at the corresponding security manager.";
			msg = String.format(msg, templateID);

			logger.severe(msg);
			throw new ServiceAccessControlException(msg, stie);

		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Returns true only if a lock exists and belongs to the top-level agent of the session. A
	 * template without a lock gives false without verifying the token.
	 */
	protected boolean hasTemplateLock(SessionToken session, UUID templateID) {

		super.sessionActive(session);
		try {

			synchronized (templateLocks) {

				if (!templateLocks.containsKey(templateID))
					return false;

				QualifiedAgent lockingAgent = templateLocks.get(templateID);
				QualifiedAgent requestingAgent = sessionFactory.checkAndGetTopLevelAgent(session);

				return requestingAgent.equals(lockingAgent);
			}
		} catch (SecurityTokenIntegrityException stie) {

			String msg = "Failed to verify the session token when checking for lock on template '%s'. "
					+ "The user is not authenticated properly at the corresponding security manager.";
			msg = String.format(msg, templateID);

			logger.severe(msg);
			throw new ServiceAccessControlException(msg, stie);

		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Releases one storage lock level. The agent that holds the lock may release it, and so may
	 * any session with SupervisorRole. The in-memory entry is removed only when the storage's
	 * result is zero or below. Example: if the storage returns 1, the entry stays and
	 * hasTemplateLock keeps returning true for the holder.
	 */
	protected int internalUnlockTemplate(SessionToken session, UUID templateID) throws ReleaseLockException {

		super.sessionActive(session);
		try {

			synchronized (templateLocks) {

				// Unlocking a template with no recorded lock is an error, not a no-op.
				if (!templateLocks.containsKey(templateID)) {
					String msg = String.format("Template '%1$s' has no lock, unlocking impossible.", templateID);
					logger.severe(msg);

					throw new ReleaseLockException(templateID, false, session, "TemplateLock");
				}

				QualifiedAgent lockingAgent = templateLocks.get(templateID);
				QualifiedAgent requestingAgent = sessionFactory.checkAndGetTopLevelAgent(session);

				if (!requestingAgent.equals(lockingAgent)
						&& !sessionFactory.hasOneCapability(session, "SupervisorRole")) {

					String msg = String.format("'%1$s' has not locked template '%2$s'. Refusing unlock.",
							requestingAgent, templateID);
					logger.severe(msg);

					throw new ReleaseLockException(templateID, lockingAgent, session, "TemplateLock");
				}

				int ret = 0;
				try {

					ret = repository.getStorage().getProcessTemplateStorage().unlockTemplate(templateID);

					if (ret <= 0) {
						templateLocks.remove(templateID);
					}

					if (logger.isLoggable(Level.FINE)) {
						String msg = String.format("Template '%s' unlocked for '%s'. New LockCount %s.",
								templateID, requestingAgent, ret);
						logger.fine(msg);
					}

					return ret;

				} catch (DataSourceException dse) {

					String msg = String.format("Failed to unlock template '%1$s' for '%2$s'.", templateID,
							requestingAgent);
					logger.severe(msg);

					throw new InternalServiceException(msg, dse);
				}
			}

		} catch (SecurityTokenIntegrityException stie) {

			String msg = "Failed to verify the session token when unlocking template '%s'. "
					+ "The user is not authenticated properly at the corresponding security manager.";
			msg = String.format(msg, templateID);

			logger.severe(msg);
			throw new ServiceAccessControlException(msg, stie);

		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Pushes a new status to every manager the template was deployed to. Each manager's status is
	 * locked and set. On an invalid status, the managers already changed get their old status back
	 * and AbortTransactionException is thrown after all locks are released. Managers that no
	 * longer know the template are removed from the stored deployment list afterwards.
	 */
	protected void notifyProcessManagers(SessionToken session, TemplateStatus newStatus) {

		// Managers that could not be resolved appear as null entries and are skipped below.
		ProcessManager[] processManagers = getProcessManagers(session, newStatus.getTemplateID());

		Set<URI[]> pmURIsToRemove = new HashSet<URI[]>();

		AbortTransactionException ate = null;

		// Records every manager whose status lock was taken, with the status read at that moment.
		// The finally block uses it to release the locks, and a rollback uses it to restore the
		// old statuses.
		Map<ProcessManager,TemplateStatus> lockedStatuses = new HashMap<ProcessManager,TemplateStatus>(
				processManagers.length);

		List<ProcessManager> changedProcessManager = new LinkedList<ProcessManager>();
		try {

			for (ProcessManager processManager : processManagers) {

				if (processManager == null)
					continue;

				TemplateManager templateManager = processManager.getTemplateManager();

				SessionToken subSession = sessionFactory.getChildSession(session, getURIs());

				try {
					// The entry is recorded before setTemplateStatus, so even a manager whose
					// update fails is unlocked in the finally block.
					TemplateStatus oldStatus = templateManager.getAndLockTemplateStatus(subSession, newStatus
							.getTemplateID());

					lockedStatuses.put(processManager, oldStatus);
					try {
						templateManager.setTemplateStatus(subSession, newStatus);
						changedProcessManager.add(processManager);

					} catch (InvalidTemplateStateException itse) {
						String msg = "Unable to notify process manager '%s' for status synchronisation, "
								+ "because new template status is invalid!";
						msg = String.format(msg, Arrays.toString(processManager.getURIs()));
						logger.log(Level.SEVERE, msg, itse);

						ate = new AbortTransactionException(session, msg, itse);

						for (ProcessManager changedPM : changedProcessManager) {
							oldStatus = lockedStatuses.get(changedPM);

							try {
								changedPM.getTemplateManager().setTemplateStatus(subSession, oldStatus);
							} catch (Throwable t) {
								msg = "Unable to restore old template status for template '%s' for process manager '%s' "
										+ "due to an exception.";
								msg = String.format(msg, oldStatus.getTemplateID(), Arrays.toString(changedPM
										.getURIs()));
								logger.log(Level.SEVERE, msg, t);
							}
						}

						// The loop stops at the first invalid status, so later managers are never
						// touched. ate is thrown only after every lock taken so far has been
						// released.
						break; // throw ate

					} catch (IllegalArgumentException e) {

						// need to remove from "pmURIs" since it has been
						// unregistered before!
						String msg = "Unable to notify process manager '%s' for status synchronisation, "
								+ "because the template does not exist (any more). Will later try to remove "
								+ "the PM from the 'deployed process managers'.";
						msg = String.format(msg, Arrays.toString(processManager.getURIs()));
						logger.log(Level.INFO, msg, e);

						pmURIsToRemove.add(processManager.getURIs());
					}

				} catch (LockException e) {
					String msg = "Unable to access process manager '%s' for status synchronisation.";
					msg = String.format(msg, Arrays.toString(processManager.getURIs()));
					logger.log(Level.SEVERE, msg, e);
				}

			}
		} finally {

			for (Map.Entry<ProcessManager,TemplateStatus> lockEntry : lockedStatuses.entrySet()) {

				ProcessManager processManager = lockEntry.getKey();
				TemplateStatus lockedStatus = lockEntry.getValue();

				try {

					processManager.getTemplateManager().unlockTemplateStatus(session, lockedStatus
							.getTemplateID());

				} catch (LockException e) {

					String msg = "Unable to unlock the template status, for template %s on process manager %s "
							+ "maybe locking it failed, before.";
					msg = String.format(msg, newStatus.getTemplateID(), Arrays.toString(processManager
							.getURIs()));
					logger.log(Level.SEVERE, msg, e);
				}
			}

			if (ate != null)
				throw ate;
		}

		// Reached only when no AbortTransactionException was raised.
		UUID templateID = newStatus.getTemplateID();

		Set<URI[]> serviceURIs = null;

		boolean somethingChanged = false;
		try {

			ProcessTemplateStorage ts = repository.getStorage().getProcessTemplateStorage();
			Set<URI[]> originalURIs = ts.getDeploymentProcessManagerURIs(templateID);
			serviceURIs = new HashSet<URI[]>(originalURIs);
			// don't modify the original set!

			Iterator<URI[]> serviceIter = serviceURIs.iterator();
			// A stored entry is removed when any of its URIs equals any URI of a manager marked
			// for removal. The label then skips straight to the next stored entry. Example: stored
			// [u1, u2] is removed if a marked manager has URIs [u2].
			nextUri: while (serviceIter.hasNext()) {
				URI[] origURIs = serviceIter.next();

				for (URI[] removeURIs : pmURIsToRemove) {
					List<URI> removeURIList = Arrays.asList(removeURIs);

					for (URI uri : origURIs) {
						if (removeURIList.contains(uri)) {
							serviceIter.remove();
							somethingChanged = true;
							continue nextUri;
						}
					}
				}
			}

			// The storage is written only if at least one entry was removed.
			if(somethingChanged)
				ts.setDeploymentProcessManagerURIs(templateID, serviceURIs);
		
		} catch (DataSourceException e) {
			String message = String.format("Unable to store new 'deployed process manager URIs' "
					+ "after removing process managers from the list which do not know the "
					+ "template with ID %s any more! New set is: %s.", templateID, serviceURIs);
					logger.log(Level.SEVERE, message, e);
		}
	}

	/**
	 * Slot i belongs to the i-th stored URI entry in iteration order. A manager that cannot be
	 * resolved is logged and leaves null in its slot, which callers must skip. A storage failure,
	 * however, is thrown.
	 */
	protected ProcessManager[] getProcessManagers(SessionToken session, UUID templateID) {

		Set<URI[]> processManagerURIs;

		// TODO: in constructor, cache Storage => PS
		try {
			processManagerURIs = repository.getStorage().getProcessTemplateStorage()
					.getDeploymentProcessManagerURIs(templateID);
		} catch (DataSourceException e) {
			String message = String.format("Unable to retrieve the PM service URIs for template '%s' from the storage.",
					templateID);
			logger.log(Level.SEVERE, message, e);

			throw new InternalServiceException(message, e);
		}
		ProcessManager[] processManagers = new ProcessManager[processManagerURIs.size()];
		int i = 0;
		for (URI[] processManagerURI : processManagerURIs) {
			try {
				processManagers[i] = registry.getService(session, processManagerURI, ProcessManager.class);
			} catch (ServiceNotKnownException e) {
				String message = String.format("Unable to access process manager '%s' for status synchronisation.",
						Arrays.toString(processManagerURI));
				logger.log(Level.SEVERE, message, e);
			} catch (ADEPT2ServiceException e) {
				String message = String.format("Unable to access process manager '%s' for status synchronisation",
						Arrays.toString(processManagerURI));
				logger.log(Level.SEVERE, message, e);
			}
			// i advances even after a failed lookup, so slots stay aligned with the URI entries.
			i++;
		}

		return processManagers;
	}

	/**
	 * Runs the execution production checks of the ProcessChecks service on the template and writes
	 * the results into checkReport. Unless skipReferenced is set, it also walks referenced
	 * templates and ANDs that result in. Returns the combined flag and the IDs of referenced
	 * templates that are not instantiable, an empty set when skipped. ServiceNotKnownException
	 * from the registry propagates for the caller to wrap.
	 */
	protected Pair<Boolean,Collection<UUID>> checkProcessTemplate(SessionToken session,
			Template template, CheckReport checkReport, boolean skipReferenced) throws ServiceNotKnownException {

		if (logger.isLoggable(Level.FINE)) {
			String msg = "Running checks on the template with ID %s.";
			logger.fine(String.format(msg, template.getID()));
		}

		SessionToken subSession = sessionFactory.getChildSession(session, getURIs());
		ProcessTemplateCheck allChecks = registry.getServiceOfType(subSession, "ProcessChecks",
				ProcessCheckService.class).getExecutionProductionChecks();

		ProcessTemplateCheckRunner checkRunner = new ProcessTemplateCheckRunner(false,
				new ProcessTemplateCheck[]{
					allChecks
				});
		boolean allOK = checkRunner.performCheck(template, new NodeRelations(template), checkReport);

		Collection<UUID> nonInstRefs;
		if (skipReferenced) {
			nonInstRefs = Collections.emptySet();
		} else {
			subSession = sessionFactory.getChildSession(session, getURIs());
			nonInstRefs = new HashSet<UUID>();
			allOK &= findReferencedTemplates(subSession, template, template.getID(), null, null,
					(Set<UUID>) nonInstRefs, checkReport);
		}

		if (logger.isLoggable(Level.INFO)) {

			String msg = "Running the checks on the template with ID '%s' failed. Summary: %s";
			logger.info(String.format(msg, template.getID(), checkReport.getSimpleReportSummary()));
		}

		return Pair.pair(allOK, nonInstRefs);
	}

	/**
	 * Scans every available template except templateId itself. A node counts when its process,
	 * once unwrapped from a variable-parallelism wrapper, references templateId directly, or is an
	 * embedded process whose template references it at any depth. The matching processes are
	 * grouped per referencing template ID.
	 */
	protected Map<UUID,Set<ExecutableBusinessProcess>> findReferencingTemplates(SessionToken session,
			UUID templateId) {

		Map<UUID,Set<ExecutableBusinessProcess>> ret = new HashMap<UUID,Set<ExecutableBusinessProcess>>();

		for (Template template : repository.getAllAvailableTemplates(session).keySet()) {

			UUID currentId = template.getID();

			if (currentId.equals(templateId))
				continue;

			for (Node node : template.getNodes()) {

				ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

				if (ebp instanceof VariableParallelismEBP) {
					ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
				}

				UUID referencedId = null;
				// For an embedded process, the embedded process itself is recorded, even when the
				// actual reference lies deeper inside it.
				if (ebp instanceof EmbeddedProcess) {

					// need to check recursively!
					Template embTmpl = ((EmbeddedProcess) ebp).getTemplate();

					if (hasTransitiveReference(session, templateId, embTmpl)) {
						referencedId = templateId;
					}

				} else if (ebp instanceof ReferencedProcess) {
					referencedId = ((ReferencedProcess) ebp).getTemplateID();
				}

				// For a node that matches nothing, referencedId stays null and this test is false.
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
	 * Searches depth first through in-memory embedded templates for a ReferencedProcess pointing
	 * at templateId, and stops at the first hit. Referenced templates are not followed into.
	 */
	protected boolean hasTransitiveReference(SessionToken session, UUID templateId, Template toCheck) {
		boolean ret = false;

		for (Node node : toCheck.getNodes()) {

			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			if (ebp instanceof VariableParallelismEBP) {
				ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
			}

			if (ebp instanceof ReferencedProcess) {

				if (((ReferencedProcess) ebp).getTemplateID().equals(templateId)) {
					ret = true;
					break;
				}

			}

			if (ebp instanceof EmbeddedProcess) {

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
	 * Returns the templates that use templateId through a kind of reference selected by refMask
	 * and are themselves instantiable in either sense. A template is added at most once, because
	 * the first qualifying process jumps to the next template.
	 */
	protected Set<UUID> findReferencingInstantiableTemplates(SessionToken session, UUID templateId,
			int refMask) {

		Set<UUID> ret = new HashSet<UUID>();

		Map<UUID,Set<ExecutableBusinessProcess>> allReferences = findReferencingTemplates(session, templateId);
		outer: for (Map.Entry<UUID,Set<ExecutableBusinessProcess>> current : allReferences.entrySet()) {

			for (ExecutableBusinessProcess ebp : current.getValue()) {

				// Embedded processes count only with the EMBEDDED bit. Referenced processes count
				// with REFERENCED when not forked and with FORKED when forked. Example: with
				// refMask equal to FORKED alone, a plain non-forked reference is ignored.
				boolean checkTemplate = (TemplateReferenceKind.EMBEDDED.getMask() & refMask) != 0 && ebp instanceof EmbeddedProcess;

				if (!checkTemplate && ebp instanceof ReferencedProcess) {

					ReferencedProcess referencedProcess = (ReferencedProcess) ebp;

					boolean forked = referencedProcess.fork();
					checkTemplate = (!forked && (TemplateReferenceKind.REFERENCED.getMask() & refMask) != 0)
							|| (forked && (TemplateReferenceKind.FORKED.getMask() & refMask) != 0);
				}

				if (checkTemplate) {

					try {
						TemplateStatus templateStatus = repository.getStorage().getProcessTemplateStorage()
								.getTemplateStatus(current.getKey(), false);

						if (templateStatus.isInstantiable(true) || templateStatus.isInstantiable(false)) {

							ret.add(current.getKey());
							continue outer;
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
	 * Walks the template and everything it embeds or references, depth first. Referenced templates
	 * are sorted into instChildren or nonInstChildren, and templateId is appended to children in
	 * post-order. A null template means a stored template to load by ID; a non-null one is an
	 * embedded template already in memory. Returns false when a template cannot be found and a
	 * report takes the entry. Each collection may be null to skip that output.
	 */
	protected boolean findReferencedTemplates(SessionToken session, Template template,
			UUID templateId, LinkedHashSet<UUID> children, Set<UUID> instChildren, Set<UUID> nonInstChildren,
			CheckReport report) {

		boolean ret = true;
		boolean embd = template != null;
		if (!embd) {
			try {

				template = getTemplate(session, templateId);

			} catch (IllegalArgumentException iae) {

				if (report == null)
					throw iae;

				// cannot be found in the model

				String msg = "ProcRep.ReferencingTemplNotExist";

				URI uri = null;
				LocalisedString templLs = null;

				if (template != null) {
					uri = ProcessElementIdentifierTools.getTemplateIdentifier(template, registry.getInstanceName());
					templLs = template;
				} else {
					uri = URI.create(report.getBase() + "/" + templateId);
					templLs = NonLocalisedString.nonLoc(templateId);
				}

				LocalisedCheckReport.addLocalisedReportEntry(report, "Process Repository Storage Checks",
						ResultType.FAILURE, ArrayTools.toArray(uri), msg,
						GlobalMessagesLoader.getProvider(), templLs);
				return false;
			}
		}

		// Nodes whose process is neither embedded nor referenced are skipped; variable-parallelism
		// wrappers are unwrapped first.
		for (Node n : template.getNodes()) {
			Template embdTmpl = null;

			ExecutableBusinessProcess ebp = n.getExecutableBusinessProcess();
			if (ebp instanceof VariableParallelismEBP) {
				ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
			}

			UUID refId = null;
			if (ebp instanceof EmbeddedProcess) {

				embdTmpl = ((EmbeddedProcess) ebp).getTemplate();
				refId = ((EmbeddedProcess) ebp).getTemplateID();

			} else if (ebp instanceof ReferencedProcess) {

				ReferencedProcess referenced = (ReferencedProcess) ebp;
				refId = referenced.getTemplateID();
				boolean forked = referenced.fork();

				try {
					TemplateStatus templateStatus = repository.getStorage().getProcessTemplateStorage()
							.getTemplateStatus(refId, false);

					// A forked reference needs isInstantiable(false), a plain reference needs
					// isInstantiable(true). The template is sorted accordingly.
					if (templateStatus.isInstantiable(!forked)) {

						if (instChildren != null) {
							instChildren.add(refId);
						}
					} else {
						if (nonInstChildren != null) {
							nonInstChildren.add(refId);
						}
					}

				} catch (DataSourceException dse) {

					String msg = "Failed retrieving template status of template '%s' while searching for referenced templates of '%s'.";
					msg = String.format(msg, refId, template.getID());

					throw new InternalServiceException(msg, dse);
				} catch (IllegalArgumentException iae) {

					if (report == null)
						throw iae;

					URI uri = ProcessElementIdentifierTools.getTemplateIdentifier(template, registry.getInstanceName());

					String msg = null;
					if (forked) {
						msg = "ProcRep.RefForkedTemplNotExist";
					} else {
						msg = "ProcRep.RefTemplNotExist";
					}

					LocalisedCheckReport.addLocalisedReportEntry(report, "Process Repository Storage Checks",
							ResultType.FAILURE, ArrayTools.toArray(uri), msg,
							GlobalMessagesLoader.getProvider(), template, NonLocalisedString.nonLoc(refId), n);
					ret = false;
					// Clearing refId prevents a recursion into the missing template.
					refId = null;
				}
			}

			if (refId == null && embdTmpl == null)
				continue;

			// An embedded process recurses with its in-memory template. A referenced process
			// recurses with a null template, so its template is loaded by ID. Any false result
			// makes the whole result false.
			ret &= findReferencedTemplates(session, embdTmpl, refId, children, instChildren, nonInstChildren,
					report);
		}

		// Only loaded templates are added, never embedded ones, which belong to their parent.
		// Adding after the recursion puts referenced templates first; a LinkedHashSet keeps an ID
		// at its first position when it is reached twice.
		if (children != null && !embd) {
			children.add(templateId);
		}

		return ret;
	}

	/**
	 * Derives a child's internal version from the parent's proxy; a null parent gives "1".
	 */
	protected String getInternalVersion(SessionToken session, UUID parentTemplate) {

		String ret;

		if (parentTemplate != null) {
			TemplateProxy parent = getTemplateProxy(session, parentTemplate);

			String parentVersion = parent.getInternalVersion();

			int lastDot = parentVersion.lastIndexOf('.');
			// Example for the first child: parent "1.2" gives lastDot 1, major "1" and minor 2 + 1
			// = 3, so the result is "1.3". Parent "1" has no dot and gives "2". The part after the
			// last dot must be a decimal integer, otherwise Integer.parseInt throws
			// NumberFormatException.
			if (parent.getChildTemplateIDs().size() == 0) {

				String major = "";
				if (lastDot > -1) {
					major = parentVersion.substring(0, lastDot);
				}

				int minor = Integer.parseInt(parentVersion.substring(lastDot + 1, parentVersion.length()));

				minor += 1;

				ret = String.format("%s%s%d", major, (lastDot == -1) ? "" : ".", minor);

			} else {

				ret = String.format("%s.%d.0", parentVersion, parent.getChildTemplateIDs().size() - 1);
			}

		} else {

			ret = "1";
		}

		return ret;
	}

}
