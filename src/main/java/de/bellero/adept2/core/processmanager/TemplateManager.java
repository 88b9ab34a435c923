/*
 * Declares the template side of the process manager: storing checked templates with their status,
 * and reading templates, their kinds, references, trees and status. A status change follows a
 * fixed order: getAndLockTemplateStatus, then either setTemplateStatus, which stores the status
 * and releases the lock, or unlockTemplateStatus, which only releases it. TemplateKind tells
 * normal templates from embedded, instance specific and modified embedded ones, and its masks
 * select those kinds in the ID queries. archiveTemplate removes a template that can no longer be
 * instantiated, together with its finished instances.
 */
package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateNode;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.types.SerialisablePair;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The part of the ProcessManager that manages the (deployed) process templates and their status.
 */
@ProxyAllow
public interface TemplateManager {

	/**
	 * The kinds of templates a ProcessManager holds. The mask is the bit the storages select the kind
	 * with.
	 */
	public enum TemplateKind {
		/** A template that was deployed on its own. */
		NORMAL(0x20),
		/** A template embedded in another template. */
		EMBEDDED(0x1),
		/** A template that was changed for one instance. */
		INSTANCE_SPECIFIC(0x2),
		/** An embedded template that was changed for one instance. */
		EMBEDDED_MODIFIED(0x8);

		/**
		 * Each mask is a distinct single bit, so masks can be ORed without overlap: NORMAL and
		 * EMBEDDED together give 0x20 | 0x1 = 0x21.
		 */
		private final int mask;

		private TemplateKind(int mask) {
			// Fixed per constant; the declaration order of the constants does not follow their bit
			// values.
			this.mask = mask;
		}

		/** @return The bit of this kind in a kind mask. */
		public int getMask() {
			// The ID queries of the process manager hand this value to the storage rather than the
			// enum itself, so the ordinal plays no part in the selection.
			return this.mask;
		}
	}

	/**
	 * Checks and stores a new template along with its status.
	 * 
	 * @return The report of the template checks. A template is only stored if the result is no failure.
	 */
	CheckReport storeNewTemplate(SessionToken session, Template template, TemplateStatus templateStatus, Locale[] locales);

	/** Checks and stores new templates (parallel arrays) in the default locale. */
	CheckReport storeNewTemplates(SessionToken session, Template[] templates, TemplateStatus[] templateStatuses);

	/** Checks and stores new templates (parallel arrays), the report localised in the given locales. */
	CheckReport storeNewTemplates(SessionToken session, Template[] templates, TemplateStatus[] templateStatuses, Locale[] locales);

	/** @return The template with the given ID. */
	Template getTemplate(SessionToken session, UUID templateID);

	/** @return The kind of the template with the given ID. */
	TemplateKind getTemplateKind(SessionToken session, UUID templateID);

	/** @return The IDs of all normal templates. */
	Set<UUID> getAllTemplateIDs(SessionToken session);

	/** @return The IDs of all templates of the given kind. */
	Set<UUID> getAllTemplateIDs(SessionToken session, TemplateKind kind);

	/** @return The IDs of all templates of the given kind as iterator. */
	RemoteIterator<List<UUID>> getAllTemplateIDsIterator(SessionToken session, TemplateKind kind);

	/** @return The references of all normal templates. */
	Set<TemplateReference> getAllTemplateReferences(SessionToken session);

	/** @return The reference of the template with the given ID. */
	TemplateReference getTemplateReference(SessionToken session, UUID templateID);

	/**
	 * @param templateFilter The filter on the templates or <code>null</code>.
	 * @param templateStatusFilter The filter on the template status or <code>null</code>.
	 * @return The references of the matching templates.
	 */
	Set<TemplateReference> findTemplates(SessionToken session, Filter templateFilter, Filter templateStatusFilter);

	/** Like {@link #findTemplates(SessionToken, Filter, Filter)} as iterator. */
	RemoteIterator<List<TemplateReference>> findTemplatesIterator(SessionToken session, Filter templateFilter, Filter templateStatusFilter);

	/** @return The tree of the template with its subprocess templates. */
	TemplateNode getTemplateTree(SessionToken session, UUID templateID);

	/** @return The trees of all templates of the given process type by template ID. */
	Map<UUID, TemplateNode> getTemplateTrees(SessionToken session, String processType);

	/** @return The status of the template. */
	TemplateStatus getTemplateStatus(SessionToken session, UUID templateID);

	/** Returns the status of the template and locks it for updates by the given session. */
	TemplateStatus getAndLockTemplateStatus(SessionToken session, UUID templateID) throws LockException;

	/** Stores the status, which must be locked by the given session, and releases the lock. */
	void setTemplateStatus(SessionToken session, TemplateStatus templateStatus) throws LockException, InvalidTemplateStateException;

	/** Releases the status lock of the template. */
	void unlockTemplateStatus(SessionToken session, UUID templateID) throws LockException;

	/**
	 * Archives the template with all its (finished) instances.
	 * 
	 * @return The IDs of the archived templates and the IDs of the archived instances mapped to their
	 *         template IDs.
	 */
	SerialisablePair<Collection<UUID>, Map<UUID, UUID>> archiveTemplate(SessionToken session, UUID templateID)
			throws InvalidTemplateStateException, InvalidInstanceStateException, LockException, DataConsistencyException;
}
