/*
 * Declares persistence of repository templates: reading templates and proxies, creating top-level
 * and embedded templates, and updating them with a history and a delta layer. It also keeps each
 * template's status, deployment URI sets and lock counts. Every method declares
 * DataSourceException for storage failures.
 */
package de.bellero.adept2.core.processrepository.storage;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.DataSourceException;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.w3c.dom.Document;

/**
 * The storage of the process templates of a ProcessRepository, their status, locks and deployments.
 */
public interface ProcessTemplateStorage {

	Template getTemplate(UUID templateId) throws DataSourceException;

	ChangeableTemplate getChangeableTemplate(UUID templateId, boolean forChanges) throws DataSourceException;

	TemplateProxy getTemplateProxy(UUID templateId) throws DataSourceException;

	/**
	 * A new template is stored together with its status, parent template ID, process type and
	 * internal version in a single call.
	 */
	void createTemplate(Template template, TemplateStatus templateStatus, UUID parentTemplateId, String processType, String internalVersion) throws DataSourceException;

	void createEmbeddedTemplate(Template template, UUID containingTemplateId) throws DataSourceException;

	void updateTemplate(Template newProcessTemplate, Document history, TemplateDeltaLayer structuralChanges, ProcessConstants.TemplateBuildtimeState newState) throws DataSourceException;

	Collection<UUID> deleteEmbeddedTemplatesOfExcept(UUID containingTemplId, Collection<UUID> embeddedTempls) throws DataSourceException;

	TemplateStatus getTemplateStatus(UUID templateId, boolean forChanges) throws DataSourceException;

	void updateTemplateStatus(TemplateStatus templateStatus) throws DataSourceException;

	/**
	 * URI arrays in a Set compare by identity, so arrays with equal contents stay distinct
	 * members. SqlHelpReadPr.getDeployedUris builds one array per stored set position.
	 */
	Set<URI[]> getDeploymentProcessManagerURIs(UUID templateId) throws DataSourceException;

	void setDeploymentProcessManagerURIs(UUID templateId, Set<URI[]> serviceUris) throws DataSourceException;

	/**
	 * lockTemplate and unlockTemplate both return an int. SqlHelpReadPr treats a template as
	 * locked only while its PR_Lock LockCount is above zero.
	 */
	int lockTemplate(UUID templateId, QualifiedAgent requestingAgent) throws DataSourceException;

	int unlockTemplate(UUID templateId) throws DataSourceException;

	Map<UUID, QualifiedAgent> getTemplateLocks() throws DataSourceException;
}
