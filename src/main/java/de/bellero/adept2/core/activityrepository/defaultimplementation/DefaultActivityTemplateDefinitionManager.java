/*
 * Builds complete activity template definition views and stores development definitions on top of
 * ActivityRepositoryStorage. Each read of one definition reserves a storage connection and loads
 * the component description, operation, definition and any named configuration set from one
 * source: latest, a revision number or a branch. It builds the views from the component down and
 * releases the reservation in finally. Reference lists, import, revert and outdate go straight to
 * storage, with the writes first calling getAgentFrom on the session. Only storeDevelopmentATD
 * chooses the ID before storing, cloning the definition when that ID differs from the given one.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityTemplateDefinitionManager;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ActivityRepositoryStorage;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.UnknownEntityException;

import java.util.Collection;
import java.util.UUID;

/**
 * Manages the activity template definitions of the activity repository. A definition is read
 * together with its executable component description, its operation and its configuration set
 * (if it names one) of the same revision (or branch); its view inherits from theirs.
 * <p>
 * The ID of a definition stays the same for its name: storing a definition that already exists
 * (in the branch or its base revision) keeps the ID it has there, and a new definition whose ID is
 * already taken by another one gets a new ID. Importing keeps the given ID.
 */
public class DefaultActivityTemplateDefinitionManager extends AbstractManager implements ActivityTemplateDefinitionManager
{
	/**
	 * Package-private, so only code in this package creates the manager; the repository is handed
	 * to AbstractManager.
	 */
	DefaultActivityTemplateDefinitionManager(DefaultActivityRepository activityRepository)
	{
		super(activityRepository);
	}

	@Override
	public ATDReference getATDReference(SessionToken session, UUID id)
	{
		// A direct lookup by ID, with no connection reservation and no view building.
		return getStorage().getATDStorage().getATDReference(session, id);
	}

	@Override
	public ActivityTemplateDefinition getLatestATD(SessionToken session, String ecName, String opName, String atdName)
	{
		ActivityRepositoryStorage s = getStorage();
		// The reservation spans all the storage reads below. The finally block releases it even
		// when one of them throws, for example for an unknown name.
		s.reserveConnection(session, true);
		try
		{
			// A new ViewBuilder for each call; none is kept in a field.
			ViewBuilder views = new ViewBuilder(getModelFactory());
			// The component view is built first and passed into the operation view, which the
			// definition view then builds on.
			Operation op = views.buildOperation(views.buildECD(s.getECDStorage().getLatestECD(session, ecName)),
					s.getOpStorage().getLatestOperation(session, ecName, opName));
			StorageActivityTemplateDefinition atd = s.getATDStorage().getLatestATD(session, ecName, opName, atdName);
			// A definition that names no configuration set causes no set read, and build then
			// receives null.
			StorageConfigurationSet cs = atd.getConfigurationSetName() == null ? null
					: s.getCSStorage().getLatestCS(session, atd.getConfigurationSetName());
			return build(views, op, cs, atd);
		}
		finally
		{
			s.unreserveConnection(session);
		}
	}

	@Override
	public ActivityTemplateDefinition getATDRevision(SessionToken session, String ecName, String opName, String atdName, long revision)
	{
		ActivityRepositoryStorage s = getStorage();
		s.reserveConnection(session, true);
		try
		{
			ViewBuilder views = new ViewBuilder(getModelFactory());
			// Every part comes from the same revision number; for example, revision 7 reads the
			// component, operation, definition and set all at revision 7.
			Operation op = views.buildOperation(views.buildECD(s.getECDStorage().getECDRevision(session, ecName, revision)),
					s.getOpStorage().getOperationRevision(session, ecName, opName, revision));
			StorageActivityTemplateDefinition atd = s.getATDStorage().getATDRevision(session, ecName, opName, atdName, revision);
			StorageConfigurationSet cs = atd.getConfigurationSetName() == null ? null
					: s.getCSStorage().getCSRevision(session, atd.getConfigurationSetName(), revision);
			return build(views, op, cs, atd);
		}
		finally
		{
			s.unreserveConnection(session);
		}
	}

	@Override
	public Collection<ATDReference> getATDReferencesRevisionOfOperation(SessionToken session, String ecName, String opName, long revision)
	{
		return getStorage().getATDStorage().getATDsOfOperationRevision(session, ecName, opName, revision);
	}

	@Override
	public ActivityTemplateDefinition getDevelopmentATD(SessionToken session, String ecName, String opName, String atdName, long branch)
	{
		ActivityRepositoryStorage s = getStorage();
		s.reserveConnection(session, true);
		try
		{
			ViewBuilder views = new ViewBuilder(getModelFactory());
			// The branch number is used for every part, so a definition changed in a branch is
			// combined with the branch's versions of its component, operation and set.
			Operation op = views.buildOperation(views.buildECD(s.getECDStorage().getDevelopmentECD(session, ecName, branch)),
					s.getOpStorage().getDevelopmentOperation(session, ecName, opName, branch));
			StorageActivityTemplateDefinition atd = s.getATDStorage().getDevelopmentATD(session, ecName, opName, atdName, branch);
			StorageConfigurationSet cs = atd.getConfigurationSetName() == null ? null
					: s.getCSStorage().getDevelopmentCS(session, atd.getConfigurationSetName(), branch);
			return build(views, op, cs, atd);
		}
		finally
		{
			s.unreserveConnection(session);
		}
	}

	private static ActivityTemplateDefinition build(ViewBuilder views, Operation op, StorageConfigurationSet cs,
			StorageActivityTemplateDefinition atd)
	{
		// A null set stays null instead of being passed to buildCS.
		ConfigurationSet csView = cs == null ? null : views.buildCS(cs);
		return views.buildATD(op, csView, atd);
	}

	@Override
	public Collection<ATDReference> getDevelopmentATDReferencesOfOperation(SessionToken session, String ecName, String opName, long branch)
	{
		// The last argument is false, as in the component manager's development list.
		return getStorage().getATDStorage().getDevelopmentATDsOfOperation(session, ecName, opName, branch, false);
	}

	@Override
	public void storeDevelopmentATD(SessionToken session, StorageActivityTemplateDefinition atd, long branch)
	{
		ArgChecks.notNull(atd, "atd");
		// Its return value is discarded; it is called on the session before any lookup or write.
		getAgentFrom(session);
		String ecName = atd.getExecutableComponentName();
		String opName = atd.getOperationName();
		UUID id;
		// Traced: a definition named X already in the branch with ID A is stored with A, whatever
		// ID the argument carries. A new X with a null ID gets a random ID. A new X with ID B
		// keeps B only if getATDReference finds no definition with B.
		try
		{
			// an existing definition keeps its ID
			id = getStorage().getATDStorage().getDevelopmentATD(session, ecName, opName, atd.getName(), branch).getID();
		}
		catch (UnknownEntityException notInBranch)
		{
			// Reached only when the branch has no definition of this name.
			id = atd.getID();
			if (id == null)
				id = UUID.randomUUID();
			else
			{
				try
				{
					// the ID is taken by another definition (e.g. the one this one was copied from)
					getStorage().getATDStorage().getATDReference(session, id);
					// Reached only when the lookup returned, that is, when the ID is already in
					// use.
					id = UUID.randomUUID();
				}
				catch (UnknownEntityException unused)
				{
					// the ID is free
				}
			}
		}
		StorageActivityTemplateDefinition toStore = atd;
		// When the chosen ID equals the given one, the argument is stored as it is. Otherwise
		// setID is applied to a clone with the same names, not to the caller's object. A null
		// given ID therefore always leads to a clone.
		if (!id.equals(atd.getID()))
		{
			toStore = getModelFactory().cloneStorageActivityTemplateDefinition(ecName, opName, atd.getName(), atd);
			toStore.setID(id);
		}
		getStorage().getATDStorage().storeDevelopmentATD(session, toStore, branch);
	}

	@Override
	public void importDevelopmentATD(SessionToken session, StorageActivityTemplateDefinition atd, long branch)
	{
		ArgChecks.notNull(atd, "atd");
		// Import demands an ID and passes the definition to storage as given, without the name and
		// ID lookups of storeDevelopmentATD.
		ArgChecks.notNull(atd.getID(), "atd.getID()");
		getAgentFrom(session);
		getStorage().getATDStorage().storeDevelopmentATD(session, atd, branch);
	}

	@Override
	public void revertDevelopmentATD(SessionToken session, String ecName, String opName, String atdName, long branch)
	{
		getAgentFrom(session);
		getStorage().getATDStorage().revertDevelopmentATD(session, ecName, opName, atdName, branch);
	}

	@Override
	public void outdateATD(SessionToken session, String ecName, String opName, String atdName)
	{
		getAgentFrom(session);
		// Takes no branch number, unlike the other writes.
		getStorage().getATDStorage().outdateATD(session, ecName, opName, atdName);
	}
}
