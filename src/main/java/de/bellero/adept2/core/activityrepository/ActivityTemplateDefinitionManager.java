/*
 * Reads the activity template definitions of an operation as the latest release, as of a revision
 * number or as developed in a branch, and lists their references per operation. A single reference
 * can also be read by (version) ID. Writing is limited to development versions in a branch: store,
 * import and revert, plus outdateATD, which takes no branch. The default implementation builds
 * each returned definition from its component, operation and configuration set of the same source.
 */
package de.bellero.adept2.core.activityrepository;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.communication.ProxyAllow;

import java.util.Collection;
import java.util.UUID;

/**
 * Manages the activity template definitions of the operations in the activity repository.
 */
@ProxyAllow
public interface ActivityTemplateDefinitionManager {

	/** @return The reference of the definition with the given (version) ID. */
	ATDReference getATDReference(SessionToken session, UUID id);

	ActivityTemplateDefinition getLatestATD(SessionToken session, String ecName, String opName, String atdName);

	ActivityTemplateDefinition getATDRevision(SessionToken session, String ecName, String opName, String atdName, long revision);

	Collection<ATDReference> getATDReferencesRevisionOfOperation(SessionToken session, String ecName, String opName, long revision);

	ActivityTemplateDefinition getDevelopmentATD(SessionToken session, String ecName, String opName, String atdName, long branch);

	Collection<ATDReference> getDevelopmentATDReferencesOfOperation(SessionToken session, String ecName, String opName, long branch);

	/**
	 * In the default implementation the stored ID is chosen by name and taken-ID checks;
	 * importDevelopmentATD skips those checks.
	 */
	void storeDevelopmentATD(SessionToken session, StorageActivityTemplateDefinition atd, long branch);

	/** Stores a definition imported (e.g. from a bundle) under its own ID in the branch. */
	void importDevelopmentATD(SessionToken session, StorageActivityTemplateDefinition atd, long branch);

	void revertDevelopmentATD(SessionToken session, String ecName, String opName, String atdName, long branch);

	void outdateATD(SessionToken session, String ecName, String opName, String atdName);
}
