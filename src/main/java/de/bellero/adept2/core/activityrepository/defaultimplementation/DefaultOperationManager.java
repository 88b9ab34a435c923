/*
 * Reads, stores, reverts and outdates the operations of executable components. A read of one
 * operation fetches the component description and the operation under one reserved connection. It
 * builds a view of the description and then an operation view on top of it, and releases the
 * connection in a finally block, so a lookup that throws still frees it. Reference lists are a
 * single storage call with no reservation. Writes ask for the session's agent first, and storing
 * also requires the component description to exist in the branch.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.OperationManager;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.util.ArgChecks;

import java.util.Collection;

/**
 * Manages the operations of the activity repository. An operation is read together with its
 * executable component description of the same revision (or branch), which its view inherits from.
 */
public class DefaultOperationManager extends AbstractManager implements OperationManager
{
	DefaultOperationManager(DefaultActivityRepository activityRepository)
	{
		super(activityRepository);
	}

	@Override
	public Operation getLatestOperation(SessionToken session, String ecName, String opName)
	{
		getStorage().reserveConnection(session, true);
		try
		{
			// A new ViewBuilder is made for each call from the current model factory, so no
			// builder state carries over between calls.
			ViewBuilder views = new ViewBuilder(getModelFactory());
			// Java evaluates the arguments left to right, so the component description is read and
			// turned into a view before the operation is read; if that lookup throws, the
			// operation is never read.
			return views.buildOperation(views.buildECD(getStorage().getECDStorage().getLatestECD(session, ecName)),
					getStorage().getOpStorage().getLatestOperation(session, ecName, opName));
		}
		finally
		{
			getStorage().unreserveConnection(session);
		}
	}

	@Override
	public Operation getOperationRevision(SessionToken session, String ecName, String opName, long revision)
	{
		getStorage().reserveConnection(session, true);
		try
		{
			ViewBuilder views = new ViewBuilder(getModelFactory());
			// The description and the operation are both read at the same revision number, so the
			// view does not mix revisions.
			return views.buildOperation(views.buildECD(getStorage().getECDStorage().getECDRevision(session, ecName, revision)),
					getStorage().getOpStorage().getOperationRevision(session, ecName, opName, revision));
		}
		finally
		{
			getStorage().unreserveConnection(session);
		}
	}

	@Override
	public Collection<OperationReference> getOperationReferencesRevisionOfECD(SessionToken session, String ecName, long revision)
	{
		return getStorage().getOpStorage().getOperationsOfECDRevision(session, ecName, revision);
	}

	@Override
	public Operation getDevelopmentOperation(SessionToken session, String ecName, String opName, long branch)
	{
		getStorage().reserveConnection(session, true);
		try
		{
			ViewBuilder views = new ViewBuilder(getModelFactory());
			return views.buildOperation(views.buildECD(getStorage().getECDStorage().getDevelopmentECD(session, ecName, branch)),
					getStorage().getOpStorage().getDevelopmentOperation(session, ecName, opName, branch));
		}
		finally
		{
			getStorage().unreserveConnection(session);
		}
	}

	@Override
	public Collection<OperationReference> getDevelopmentOperationReferencesOfECD(SessionToken session, String ecName, long branch)
	{
		// Passes false for the storage flag that the branch-wide scans in DefaultRevisionManager
		// set to true.
		return getStorage().getOpStorage().getDevelopmentOperationsOfECD(session, ecName, branch, false);
	}

	/**
	 * The executable component description of the operation must exist in the branch.
	 */
	@Override
	public void storeDevelopmentOperation(SessionToken session, StorageOperation operation, long branch)
	{
		ArgChecks.notNull(operation, "operation");
		getAgentFrom(session);
		// throws an UnknownEntityException if the executable component is unknown in the branch
		getStorage().getECDStorage().getDevelopmentECD(session, operation.getExecutableComponentName(), branch);
		// Reached only after both the agent call and the component lookup have returned, so a
		// failure in either stores nothing.
		getStorage().getOpStorage().storeDevelopmentOperation(session, operation, branch);
	}

	@Override
	public void revertDevelopmentOperation(SessionToken session, String ecName, String opName, long branch)
	{
		getAgentFrom(session);
		getStorage().getOpStorage().revertDevelopmentOperation(session, ecName, opName, branch);
	}

	@Override
	public void outdateOperation(SessionToken session, String ecName, String opName)
	{
		getAgentFrom(session);
		getStorage().getOpStorage().outdateOperation(session, ecName, opName);
	}
}
