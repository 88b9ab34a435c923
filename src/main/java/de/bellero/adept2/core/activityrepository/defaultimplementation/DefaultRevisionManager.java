package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.RevisionManager;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ActivityRepositoryStorage;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.AMTools;
import de.bellero.adept2.model.activitymodel.CSReference;
import de.bellero.adept2.model.activitymodel.ChangeableIconDescriptor;
import de.bellero.adept2.model.activitymodel.ChangeableResourceDescriptor;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.InheritanceConflictException;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.RevisionConflictException;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.Revision;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.UnknownEntityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Manages the revisions and branches of the activity repository.
 * <p>
 * A branch holds development versions of entities based on a released revision (its base
 * revision). Checking a branch builds every activity template that a change in the branch affects
 * and reports the inheritance conflicts. Updating moves the branch to the latest revision.
 * Releasing creates a new revision from the changes of the branch; it fails with a
 * {@link RevisionConflictException} if an entity changed in the branch was also released after the
 * base revision of the branch, and with an {@link InheritanceConflictException} if the check of the
 * branch fails. A released or removed branch no longer exists.
 */
public class DefaultRevisionManager extends AbstractManager implements RevisionManager
{
	DefaultRevisionManager(DefaultActivityRepository activityRepository)
	{
		super(activityRepository);
	}

	@Override
	public Revision getLatestRevision(SessionToken session)
	{
		return getStorage().getRevisionStorage().getLatestRevision(session);
	}

	@Override
	public Collection<Branch> getAllBranches(SessionToken session)
	{
		return getStorage().getRevisionStorage().getAllBranches(session);
	}

	@Override
	public Branch getBranchData(SessionToken session, long branch)
	{
		return getStorage().getRevisionStorage().getBranchData(session, branch);
	}

	@Override
	public Branch createBranch(SessionToken session, String comment)
	{
		QualifiedAgent agent = getAgentFrom(session);
		return getStorage().getRevisionStorage().createBranch(session, agent, comment);
	}

	@Override
	public CheckReport checkBranch(SessionToken session, long branch, Locale[] locales)
	{
		ActivityRepositoryStorage s = getStorage();
		s.reserveConnection(session, true);
		try
		{
			s.getRevisionStorage().getBranchData(session, branch);
			return check(session, branch, locales);
		}
		finally
		{
			s.unreserveConnection(session);
		}
	}

	/**
	 * Moves the branch to the latest revision. Without <code>force</code>, a branch with revision
	 * conflicts stays as it is and the report lists the conflicts; with it, the development
	 * versions of the branch win.
	 */
	@Override
	public CheckReport updateBranch(SessionToken session, long branch, boolean force, Locale[] locales)
	{
		getAgentFrom(session);
		ActivityRepositoryStorage s = getStorage();
		s.reserveConnection(session, false);
		try
		{
			Branch branchData = s.getRevisionStorage().getBranchData(session, branch);
			long latest = s.getRevisionStorage().getLatestRevision(session).getRevision();
			List<String> conflicts = findRevisionConflicts(session, branchData);
			if (!conflicts.isEmpty() && !force)
			{
				CheckReport report = newReport(locales);
				for (String conflict : conflicts)
					report.addReportEntry("RevisionConflict", CheckReport.ResultType.FAILURE, conflict, null);
				return report;
			}
			if (branchData.getBaseRevision().getRevision() != latest)
				moveBase(session, branch, latest);
			return check(session, branch, locales);
		}
		finally
		{
			s.unreserveConnection(session);
		}
	}

	@Override
	public void releaseBranch(SessionToken session, long branch, String comment) throws RevisionConflictException,
			InheritanceConflictException
	{
		QualifiedAgent agent = getAgentFrom(session);
		ActivityRepositoryStorage s = getStorage();
		s.reserveConnection(session, false);
		try
		{
			Branch branchData = s.getRevisionStorage().getBranchData(session, branch);
			List<String> conflicts = findRevisionConflicts(session, branchData);
			if (!conflicts.isEmpty())
				throw new RevisionConflictException(String.format("Branch %,d cannot be released: %s", branch, String.join(" ", conflicts)));

			// the check must see the entities of the latest revision the branch is released upon
			long latest = s.getRevisionStorage().getLatestRevision(session).getRevision();
			if (branchData.getBaseRevision().getRevision() != latest)
				moveBase(session, branch, latest);
			CheckReport report = check(session, branch, null);
			if (report.isFailure())
				throw new InheritanceConflictException(String.format("Branch %,d cannot be released: %s", branch,
						report.getReportSummary()));

			long newRevision = s.getRevisionStorage().createRevision(session, agent, comment).getRevision();
			s.getIdentifierStorage().releaseDevelopmentIdentifiers(session, branch, newRevision);
			s.getResourceStorage().releaseDevelopmentResources(session, branch, newRevision);
			s.getIconStorage().releaseDevelopmentIcons(session, branch, newRevision);
			s.getECDStorage().releaseDevelopmentECDs(session, branch, newRevision);
			s.getOpStorage().releaseDevelopmentOperations(session, branch, newRevision);
			s.getCSStorage().releaseDevelopmentCSs(session, branch, newRevision);
			s.getATDStorage().releaseDevelopmentATDs(session, branch, newRevision);
			s.getRevisionStorage().removeBranch(session, branch);
		}
		finally
		{
			s.unreserveConnection(session);
		}
	}

	/**
	 * Drops all development versions of the branch and the branch itself.
	 */
	@Override
	public void removeBranch(SessionToken session, long branch)
	{
		getAgentFrom(session);
		ActivityRepositoryStorage s = getStorage();
		s.reserveConnection(session, false);
		try
		{
			s.getRevisionStorage().getBranchData(session, branch);
			for (ATDReference atd : s.getATDStorage().getChangedDevelopmentATDs(session, branch))
				s.getATDStorage().revertDevelopmentATD(session, atd.getExecutableComponentName(), atd.getOperationName(), atd.getName(),
						branch);
			for (CSReference cs : s.getCSStorage().getChangedDevelopmentCSs(session, branch))
				s.getCSStorage().revertDevelopmentCS(session, cs.getName(), branch);
			for (OperationReference op : s.getOpStorage().getChangedDevelopmentOperations(session, branch))
				s.getOpStorage().revertDevelopmentOperation(session, op.getExecutableComponentName(), op.getName(), branch);
			for (ECDReference ecd : s.getECDStorage().getDevelopmentECDs(session, branch, true))
				s.getECDStorage().revertDevelopmentECD(session, ecd.getName(), branch);
			for (Identifier identifier : s.getIdentifierStorage().getDevelopmentIdentifiers(session, branch, true))
				s.getIdentifierStorage().revertDevelopmentIdentifier(session, identifier.getID(), branch);
			for (ChangeableResourceDescriptor resource : s.getResourceStorage().getDevelopmentResources(session, branch, true))
				s.getResourceStorage().revertDevelopmentResource(session, resource.getID(), branch);
			for (ChangeableIconDescriptor icon : s.getIconStorage().getDevelopmentIconDescriptors(session, branch, true))
				s.getIconStorage().revertDevelopmentIcon(session, icon.getID(), branch);
			s.getRevisionStorage().removeBranch(session, branch);
		}
		finally
		{
			s.unreserveConnection(session);
		}
	}

	// ---------------------------------------------------------------- helpers

	private void moveBase(SessionToken session, long branch, long newBaseRevision)
	{
		ActivityRepositoryStorage s = getStorage();
		s.getIdentifierStorage().updateDevelopmentIdentifiers(session, branch, newBaseRevision);
		s.getResourceStorage().updateDevelopmentResources(session, branch, newBaseRevision);
		s.getIconStorage().updateDevelopmentIcons(session, branch, newBaseRevision);
		s.getECDStorage().updateDevelopmentECDs(session, branch, newBaseRevision);
		s.getOpStorage().updateDevelopmentOperations(session, branch, newBaseRevision);
		s.getCSStorage().updateDevelopmentCSs(session, branch, newBaseRevision);
		s.getATDStorage().updateDevelopmentATDs(session, branch, newBaseRevision);
		s.getRevisionStorage().updateBranch(session, branch, newBaseRevision);
	}

	private CheckReport newReport(Locale[] locales)
	{
		Locale[] l = locales == null || locales.length == 0 ? new Locale[] { Locale.getDefault() } : locales;
		return new LocalisedCheckReport(null, getLocalisationFactory(), l);
	}

	/**
	 * Builds every activity template affected by a change in the branch (a changed definition, or a
	 * changed executable component, operation or configuration set it inherits from).
	 */
	private CheckReport check(final SessionToken session, final long branch, Locale[] locales)
	{
		final ActivityRepositoryStorage s = getStorage();
		CheckReport report = newReport(locales);

		Map<String, ATDReference> atds = new LinkedHashMap<String, ATDReference>();
		for (ATDReference atd : s.getATDStorage().getChangedDevelopmentATDs(session, branch))
			put(atds, atd);
		for (ECDReference ecd : s.getECDStorage().getDevelopmentECDs(session, branch, true))
			for (OperationReference op : s.getOpStorage().getDevelopmentOperationsOfECD(session, ecd.getName(), branch, false))
				for (ATDReference atd : s.getATDStorage().getDevelopmentATDsOfOperation(session, ecd.getName(), op.getName(), branch, false))
					put(atds, atd);
		for (OperationReference op : s.getOpStorage().getChangedDevelopmentOperations(session, branch))
			for (ATDReference atd : s.getATDStorage().getDevelopmentATDsOfOperation(session, op.getExecutableComponentName(), op.getName(),
					branch, false))
				put(atds, atd);
		for (CSReference cs : s.getCSStorage().getChangedDevelopmentCSs(session, branch))
			for (ATDReference atd : s.getATDStorage().getDevelopmentATDsOfCS(session, cs.getName(), branch, false))
				put(atds, atd);

		ATBuilder builder = new ATBuilder(getModelFactory(), id -> s.getIdentifierStorage().getDevelopmentIdentifier(session, id, branch));
		for (ATDReference ref : atds.values())
		{
			if (ref.getState() == State.OUTDATED)
				continue;
			String ecName = ref.getExecutableComponentName();
			String opName = ref.getOperationName();
			StorageExecutableComponentDescription ecd = s.getECDStorage().getDevelopmentECD(session, ecName, branch);
			StorageOperation op = s.getOpStorage().getDevelopmentOperation(session, ecName, opName, branch);
			StorageActivityTemplateDefinition atd = s.getATDStorage().getDevelopmentATD(session, ecName, opName, ref.getName(), branch);
			StorageConfigurationSet cs = atd.getConfigurationSetName() == null ? null
					: s.getCSStorage().getDevelopmentCS(session, atd.getConfigurationSetName(), branch);
			builder.checkAT(ecd, op, cs, atd, report);
		}
		return report;
	}

	private static void put(Map<String, ATDReference> atds, ATDReference atd)
	{
		String key = atd.getExecutableComponentName() + '\u0000' + atd.getOperationName() + '\u0000' + atd.getName();
		atds.putIfAbsent(key, atd);
	}

	/**
	 * @return a text for every entity changed in the branch that was also changed by a revision
	 *         released after the base revision of the branch
	 */
	private List<String> findRevisionConflicts(SessionToken session, Branch branch)
	{
		ActivityRepositoryStorage s = getStorage();
		long branchNo = branch.getBranch();
		long base = branch.getBaseRevision().getRevision();
		long latest = s.getRevisionStorage().getLatestRevision(session).getRevision();
		List<String> ret = new ArrayList<String>();
		if (base == latest)
			return ret;

		for (Identifier identifier : s.getIdentifierStorage().getDevelopmentIdentifiers(session, branchNo, true))
		{
			Identifier baseVersion = find(() -> s.getIdentifierStorage().getIdentifierRevision(session, identifier.getID(), base));
			Identifier latestVersion = find(() -> s.getIdentifierStorage().getIdentifierRevision(session, identifier.getID(), latest));
			if (changed(baseVersion, latestVersion, baseVersion == null || latestVersion == null ? false : AMTools.areEqual(baseVersion,
					latestVersion)))
				ret.add(String.format("The identifier '%s' (%s) was changed in a later revision.", identifier.getName(), identifier.getID()));
		}
		for (ChangeableResourceDescriptor resource : s.getResourceStorage().getDevelopmentResources(session, branchNo, true))
		{
			Object baseVersion = find(() -> s.getResourceStorage().getResourceDescriptorRevision(session, resource.getID(), base));
			Object latestVersion = find(() -> s.getResourceStorage().getResourceDescriptorRevision(session, resource.getID(), latest));
			byte[] baseData = baseVersion == null ? null : s.getResourceStorage().getResourceRevision(session, resource.getID(), base);
			byte[] latestData = latestVersion == null ? null : s.getResourceStorage().getResourceRevision(session, resource.getID(), latest);
			if ((baseVersion == null) != (latestVersion == null) || !java.util.Arrays.equals(baseData, latestData))
				ret.add(String.format("The resource '%s' (%s) was changed in a later revision.", resource.getName(), resource.getID()));
		}
		for (ECDReference ref : s.getECDStorage().getDevelopmentECDs(session, branchNo, true))
		{
			StorageExecutableComponentDescription b = find(() -> s.getECDStorage().getECDRevision(session, ref.getName(), base));
			StorageExecutableComponentDescription l = find(() -> s.getECDStorage().getECDRevision(session, ref.getName(), latest));
			if (changed(b, l, b == null || l == null ? false : AMTools.areEqual(b, l)))
				ret.add(String.format("The executable component '%s' was changed in a later revision.", ref.getName()));
		}
		for (OperationReference ref : s.getOpStorage().getChangedDevelopmentOperations(session, branchNo))
		{
			String ecName = ref.getExecutableComponentName();
			StorageOperation b = find(() -> s.getOpStorage().getOperationRevision(session, ecName, ref.getName(), base));
			StorageOperation l = find(() -> s.getOpStorage().getOperationRevision(session, ecName, ref.getName(), latest));
			if (changed(b, l, b == null || l == null ? false : AMTools.areEqual(b, l)))
				ret.add(String.format("The operation '%s' of '%s' was changed in a later revision.", ref.getName(), ecName));
		}
		for (CSReference ref : s.getCSStorage().getChangedDevelopmentCSs(session, branchNo))
		{
			StorageConfigurationSet b = find(() -> s.getCSStorage().getCSRevision(session, ref.getName(), base));
			StorageConfigurationSet l = find(() -> s.getCSStorage().getCSRevision(session, ref.getName(), latest));
			if (changed(b, l, b == null || l == null ? false : AMTools.areEqual(b, l)))
				ret.add(String.format("The configuration set '%s' was changed in a later revision.", ref.getName()));
		}
		for (ATDReference ref : s.getATDStorage().getChangedDevelopmentATDs(session, branchNo))
		{
			String ecName = ref.getExecutableComponentName();
			String opName = ref.getOperationName();
			StorageActivityTemplateDefinition b = find(() -> s.getATDStorage().getATDRevision(session, ecName, opName, ref.getName(), base));
			StorageActivityTemplateDefinition l = find(() -> s.getATDStorage().getATDRevision(session, ecName, opName, ref.getName(), latest));
			if (changed(b, l, b == null || l == null ? false : AMTools.areEqual(b, l) && Objects.equals(b.getID(), l.getID())))
				ret.add(String.format("The activity template definition '%s' of '%s' > '%s' was changed in a later revision.", ref.getName(),
						ecName, opName));
		}
		return ret;
	}

	/**
	 * @return whether the entity differs between the two revisions (created, removed or changed)
	 */
	private static boolean changed(Object baseVersion, Object latestVersion, boolean equal)
	{
		if (baseVersion == null && latestVersion == null)
			return false;
		if (baseVersion == null || latestVersion == null)
			return true;
		return !equal;
	}

	private interface Lookup<T>
	{
		T get();
	}

	/**
	 * @return the entity, <code>null</code> if it does not exist in the revision
	 */
	private static <T> T find(Lookup<T> lookup)
	{
		try
		{
			return lookup.get();
		}
		catch (UnknownEntityException notThere)
		{
			return null;
		}
	}
}
