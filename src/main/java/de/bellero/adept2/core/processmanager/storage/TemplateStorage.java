/*
 * Declares the operations on stored process templates: creating a template with its status,
 * reading templates, their IDs, references and status, taking and releasing update locks, linking
 * embedded templates to their top-level parent and removing template data. Every method can fail
 * with DataSourceException, and removal can also fail with DataConsistencyException. The ID and
 * reference queries come both as one Set and as a RemoteIterator over List chunks, so a caller can
 * load everything at once or step through it. CachingStorage wraps an implementation of exactly
 * these signatures and SimpleXMLStorage is one.
 */
package de.bellero.adept2.core.processmanager.storage;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.DataSourceException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The storage of the process templates and their status managed by a ProcessManager.
 */
public interface TemplateStorage {

	void createTemplate(Template template, TemplateStatus templateStatus) throws DataSourceException;

	Set<UUID> getAllTemplateIDs(int kindMask) throws DataSourceException;

	RemoteIterator<List<UUID>> getAllTemplateIDsIterator(int kindMask) throws DataSourceException;

	UUID getParentTemplateID(UUID embeddedID) throws DataSourceException;

	Template getTemplate(UUID templateID) throws DataSourceException;

	TemplateReference getTemplateReference(UUID templateID, TemplateStatusProvider statusProvider) throws DataSourceException;

	Set<TemplateReference> getAllTemplateReferences(TemplateStatusProvider statusProvider) throws DataSourceException;

	RemoteIterator<List<TemplateReference>> getAllTemplateReferencesIterator(TemplateStatusProvider statusProvider) throws DataSourceException;

	/**
	 * CachingStorage passes reads with forChanges true straight to the wrapped storage and never
	 * caches their result, so this flag decides whether a status may come from memory.
	 */
	TemplateStatus getTemplateStatus(UUID templateID, boolean forChanges) throws DataSourceException;

	Map<UUID, QualifiedAgent> getUpdateLocks() throws DataSourceException;

	int lockTemplateForUpdates(UUID templateID, QualifiedAgent lockingAgent) throws DataSourceException;

	int unlockTemplateForUpdates(UUID templateID) throws DataSourceException;

	void updateEmbeddedTemplateIDs(UUID embeddedID, UUID topLevelParentID) throws DataSourceException;

	void updateTemplateStatus(TemplateStatus templateStatus) throws DataSourceException;

	void removeTemplateData(Template template, QualifiedAgent agent, boolean instanceSpecific) throws DataSourceException, DataConsistencyException;

	UUID getBaseTemplateID(UUID templateID) throws DataSourceException;
}
