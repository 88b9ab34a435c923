package de.bellero.adept2.core.activityrepository;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.communication.ProxyFollow;

import java.util.UUID;

/**
 * The activity repository holds the executable component descriptions, operations, configuration sets,
 * activity template definitions, identifiers, resources and icons in revisions. Changes are developed
 * in branches and become a new revision when their branch is released.
 */
public interface ActivityRepository extends ADEPT2Service {

	/** @return The manager of the revisions and branches. */
	@ProxyFollow
	RevisionManager getRevisionManager();

	/** @return The manager of the executable component descriptions. */
	@ProxyFollow
	ExecutableComponentDescriptionManager getECDManager();

	/** @return The manager of the operations. */
	@ProxyFollow
	OperationManager getOperationManager();

	/** @return The manager of the configuration sets. */
	@ProxyFollow
	ConfigurationSetManager getCSManager();

	/** @return The manager of the activity template definitions. */
	@ProxyFollow
	ActivityTemplateDefinitionManager getATDManager();

	/** @return The manager of the identifiers. */
	@ProxyFollow
	IdentifierManager getIdentifierManager();

	/** @return The manager of the resources. */
	@ProxyFollow
	ResourceManager getResourceManager();

	/** @return The manager of the icons. */
	@ProxyFollow
	IconManager getIconManager();

	/** @return The activity template built from the latest revision of its definition. */
	ActivityTemplate getLatestActivityTemplate(SessionToken session, String ecName, String operationName, String atdName);

	/** @return The activity template built from the given revision of its definition. */
	ActivityTemplate getActivityTemplateRevision(SessionToken session, String ecName, String operationName, String atdName, long revision);

	/** @return The activity template built from the development version of its definition in the branch. */
	ActivityTemplate getDevelopmentActivityTemplate(SessionToken session, String ecName, String operationName, String atdName, long branch);

	/** @return The activity template with the given (version) ID. */
	ActivityTemplate getActivityTemplate(SessionToken session, UUID atID);
}
