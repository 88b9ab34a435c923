/*
 * Declares the template operations of the process repository, each taking the caller's
 * SessionToken: listing and reading templates and their proxies, changing templates under a lock,
 * validating, deriving child templates, releasing, deploying to process manager URIs, and reading
 * delta layers. Templates and template status each have a get-and-lock method, a method that
 * writes them back, and an unlock method that returns an int. Both write methods declare
 * ReleaseLockException. Lock and template-state failures surface as the checked LockException and
 * InvalidTemplateStateException.
 */
package de.bellero.adept2.core.processrepository;

import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.locking.ReleaseLockException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import org.w3c.dom.Document;

/**
 * The part of the ProcessRepository that manages the process templates: versioning (deriving and
 * storing new versions), locking, checks, release and deployment to the ProcessManagers.
 */
@ProxyAllow
public interface ProcessTemplateManager {

	Set<TemplateProxy> getAllTemplateProxies(SessionToken session, Filter filter);

	RemoteIterator<List<TemplateProxy>> getAllTemplateProxiesIterator(SessionToken session, Filter filter);

	TemplateProxy getTemplateProxy(SessionToken session, UUID templateID);

	Template getTemplate(SessionToken session, UUID templateID);

	/**
	 * Returns a ChangeableTemplate, whereas getTemplate returns a plain Template and declares no
	 * LockException.
	 */
	ChangeableTemplate getAndLockTemplate(SessionToken session, UUID templateID) throws InvalidTemplateStateException, LockException;

	/**
	 * The locales varargs may be given empty. The validity flag, the DOM history Document and the
	 * structural delta layer travel with the template, and the outcome of the check comes back as
	 * a CheckReport.
	 */
	CheckReport storeTemplate(SessionToken session, Template newProcessTemplate, boolean checkValidity, Document history, TemplateDeltaLayer structuralChanges, Locale... locales) throws InvalidLicenceException, ReleaseLockException;

	int unlockTemplate(SessionToken session, UUID templateID) throws LockException;

	CheckReport validateTemplate(SessionToken session, UUID templateId, Locale... locales) throws LockException;

	ChangeableTemplate deriveNewChildTemplate(SessionToken session, UUID parentTemplateID) throws InvalidLicenceException, InvalidTemplateStateException, LockException;

	void release(SessionToken session, UUID templateID) throws InvalidTemplateStateException, LockException;

	/**
	 * Arrays compare by identity, so two URI arrays with equal contents count as distinct members
	 * of the set.
	 */
	void deployProcessTemplate(SessionToken session, UUID templateID, Set<URI[]> processManagerURIs) throws InvalidTemplateStateException, LockException;

	/**
	 * This overload accepts any Collection of URI arrays, an includeReferenced flag and locales,
	 * and returns CheckReports instead of nothing.
	 */
	Collection<CheckReport> deployProcessTemplate(SessionToken session, UUID templateId, Collection<URI[]> pmUris, boolean includeReferenced, Locale... locales) throws InvalidTemplateStateException, LockException;

	TemplateStatus getTemplateStatus(SessionToken session, UUID templateID);

	TemplateStatus getAndLockTemplateStatus(SessionToken session, UUID templateID) throws LockException;

	void setTemplateStatus(SessionToken session, TemplateStatus templateStatus) throws ReleaseLockException, InvalidTemplateStateException;

	int unlockTemplateStatus(SessionToken session, UUID templateID) throws ReleaseLockException;

	TemplateDeltaLayer retrieveTemplateDeltaLayer(SessionToken session, UUID processTemplateID);

	TemplateDeltaLayer retrieveTemplateDeltaLayer(SessionToken session, UUID processTemplateID, UUID ancestorTemplateID);
}
