/*
 * Serves instance lookups, status locking and archiving over web calls by wrapping an
 * InstanceManager backend service. Each method first turns the incoming ILM session token into a
 * backend session token, then calls the backend and converts results and exceptions between the
 * ILM and backend model classes. Most bulk lookups call the backend once per requested id, collect
 * the results in memory, wrap them in a remote iterator and pass it with the requested count to
 * the matching iterator web service, whose init result is returned. The template-based reference
 * lookup takes its iterator from the backend instead. Status locking is split across
 * getAndLockInstanceStatus, setInstanceStatus and unlockInstanceStatus.
 */
package de.bellero.ilm.ws.core.processmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.processmodel.InstIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstRefInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstStatusInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstanceFilter;
import de.bellero.ilm.model.processmodel.InstanceStatusFilter;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.LockException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.processmodel.InstIdRemoteIteratorWebService;
import de.bellero.ilm.ws.model.processmodel.InstRefRemoteIteratorWebService;
import de.bellero.ilm.ws.model.processmodel.InstRemoteIteratorWebService;
import de.bellero.ilm.ws.model.processmodel.InstStatusRemoteIteratorWebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.Size;

public class InstanceManagerWebService extends AbstractSubResourceWebService<InstanceManager>
{

	/**
	 * Copied from the parent at construction and passed to every in-memory remote iterator built
	 * here as its initial alive time and alive time extension.
	 */
	protected final long REM_IT_INIT_ALIVE_TIME;
	protected final long REM_IT_ALIVE_TIME_EXTENSION;

	/**
	 * One iterator web service per result type, each created with this instance as owner, handed
	 * an iterator by the lookup methods and shut down together with this service.
	 */
	protected final InstIdRemoteIteratorWebService iiriws;
	protected final InstRefRemoteIteratorWebService irriws;
	protected final InstRemoteIteratorWebService iriws;
	protected final InstStatusRemoteIteratorWebService isriws;

	/**
	 * Model factories fetched by name from the parent's service access: ff converts instance and
	 * status filters, and pmf converts an ILM instance status into the backend form.
	 */
	protected final FilterFactory ff;
	protected final ProcessModelFactory pmf;

	public InstanceManagerWebService(InstanceManager service, ProcessManagerWebService parent) throws ServiceNotKnownException
	{
		super(service, parent);

		// Assigned once here because the fields are final, so every iterator created later uses
		// the parent's values as they were at construction.
		REM_IT_INIT_ALIVE_TIME = parent.REM_IT_INIT_ALIVE_TIME;
		REM_IT_ALIVE_TIME_EXTENSION = parent.REM_IT_ALIVE_TIME_EXTENSION;

		iiriws = new InstIdRemoteIteratorWebService(this);
		irriws = new InstRefRemoteIteratorWebService(this);
		iriws = new InstRemoteIteratorWebService(this);
		isriws = new InstStatusRemoteIteratorWebService(this);

		// Factories come from the parent's service metadata, not from the wrapped InstanceManager.
		ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();

		ff = serviceAccess.getModelFactory("FilterFactory", FilterFactory.class);
		pmf = serviceAccess.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
	}

	@Override
	public void shutdown()
	{
		// The base class shuts down first, then the four iterator services in declaration order.
		super.shutdown();

		iiriws.shutdown();
		irriws.shutdown();
		iriws.shutdown();
		isriws.shutdown();
	}

	public InstIdRemoteIteratorWebService getInstIdRemoteIteratorWebService()
	{
		return iiriws;
	}

	public InstRefRemoteIteratorWebService getInstRefRemoteIteratorWebService()
	{
		return irriws;
	}

	public InstRemoteIteratorWebService getInstRemoteIteratorWebService()
	{
		return iriws;
	}

	public InstStatusRemoteIteratorWebService getInstStatusRemoteIteratorWebService()
	{
		return isriws;
	}

	@Valid
	public InstIdInitialRemoteIteratorData getLogicalInstanceIds(@NotNull @Valid SessionToken session, @NotEmpty List<UUID> logIds, @Positive Integer count)
			throws ParameterException, DataSourceException, DataConsistencyException
	{
		// Converted once and reused for every id in the loop.
		de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(this.getSessionFactory(), session);

		List<UUID> ids = new ArrayList<>(logIds.size());
		// One backend call per id in input order, so the result has the same length and order as
		// logIds: ids A, B, A give three entries, the third repeating the first. An exception from
		// any call ends the request before an iterator is created.
		for (UUID logId : logIds)
		{
			ids.add(this.getService().getLogicalInstanceID(st, logId));
		}

		// The whole result list is built in memory before iteration starts.
		RemoteIterator<List<UUID>> ri = new MemoryBasedCopyingRemoteIterator<>(ids, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION, this.getLogger());

		return iiriws.init(ri, count);
	}

	@Valid
	public InstRefInitialRemoteIteratorData getInstanceRefs(@NotNull @Valid SessionToken session, @NotEmpty List<UUID> instIds, @Positive Integer count)
			throws ParameterException, DataSourceException, DataConsistencyException
	{
		// One converted session serves all reference lookups below.
		de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(this.getSessionFactory(), session);

		List<InstanceReference> refs = new ArrayList<>(instIds.size());
		for (UUID instId : instIds)
		{
			// Same pattern as the logical id lookup: one reference per id, in order, duplicates
			// kept, and the first failure aborts the request.
			refs.add(this.getService().getInstanceReference(st, instId));
		}

		RemoteIterator<List<InstanceReference>> ri = new MemoryBasedCopyingRemoteIterator<>(refs, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION,
				this.getLogger());

		return irriws.init(ri, count);
	}

	@Deprecated(since = "16.0.0", forRemoval = true)
	@Valid
	public InstRefInitialRemoteIteratorData getInstanceRefsOf(@NotNull @Valid SessionToken session, @Size(min = 1) List<UUID> templIds,
			@Default("false") Boolean recursively, @Positive Integer count) throws ParameterException, DataSourceException, DataConsistencyException
	{
		// Delegates to the filtered overload and passes null for both the instance filter and the
		// status filter.
		return getInstanceRefsOf(session, templIds, recursively, null, null, count);
	}

	@Valid
	public InstRefInitialRemoteIteratorData getInstanceRefsOf(@NotNull @Valid SessionToken session, @Size(min = 1) List<UUID> templIds,
			@Default("false") Boolean recursively, @Valid InstanceFilter instFilter, @Valid InstanceStatusFilter instStatusFilter,
			@Positive Integer count) throws ParameterException, DataSourceException, DataConsistencyException
	{
		// A missing recursively flag is replaced by false before it reaches the backend.
		if (null == recursively)
			recursively = Boolean.FALSE;

		// The backend takes the template ids as an array, in the same order as the list.
		UUID[] ids = ArrayTools.toArray(templIds, UUID.class);

		// Unlike the other bulk lookups, no results are collected here; the backend supplies the
		// iterator, and both filters are converted with ff first.
		RemoteIterator<List<InstanceReference>> ri = this.getService()
				.findInstanceRefsOfIterator(Transformation.fromIlm(this.getSessionFactory(), session), ids, recursively,
						de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.ff, instFilter),
						de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.ff, instStatusFilter));

		return irriws.init(ri, count);
	}

	@Valid
	public InstInitialRemoteIteratorData getInstances(@NotNull @Valid SessionToken session, @NotEmpty List<UUID> instIds, @Positive Integer count)
			throws ParameterException, DataSourceException, DataConsistencyException, IOException
	{
		// Sized to the number of requested ids, since exactly one instance is added per id.
		List<Instance> insts = new ArrayList<>(instIds.size());

		de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(this.getSessionFactory(), session);
		// One getInstance call per id, in order; the method also declares IOException, which the
		// other lookups do not.
		for (UUID instId : instIds)
		{
			insts.add(this.getService().getInstance(st, instId));
		}

		// All instances are loaded in full before the iterator is created.
		RemoteIterator<List<Instance>> ri = new MemoryBasedCopyingRemoteIterator<>(insts, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION, this.getLogger());

		return iriws.init(ri, count);

	}

	@Valid
	public InstStatusInitialRemoteIteratorData getInstanceStatuses(@NotNull @Valid SessionToken session, @NotEmpty List<UUID> instIds, @Positive Integer count)
			throws ParameterException, DataSourceException, DataConsistencyException
	{
		// One status per requested id, in input order.
		List<InstanceStatus> statuses = new ArrayList<>(instIds.size());

		de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(this.getSessionFactory(), session);
		for (UUID instId : instIds)
		{
			statuses.add(this.getService().getInstanceStatus(st, instId));
		}

		// Built with the same alive times as the other in-memory iterators.
		RemoteIterator<List<InstanceStatus>> ri = new MemoryBasedCopyingRemoteIterator<>(statuses, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION,
				this.getLogger());

		return isriws.init(ri, count);
	}

	@NotNull
	@Valid
	public de.bellero.ilm.model.processmodel.InstanceStatus getAndLockInstanceStatus(@NotNull @Valid SessionToken session, @NotNull UUID instId)
			throws ParameterException, LockException
	{
		try
		{
			// The backend status is converted to the ILM InstanceStatus; a backend LockException
			// is rethrown as the ILM LockException wrapping it.
			return de.bellero.ilm.model.processmodel.Transformation.toIlm(
					this.getService().getAndLockInstanceStatus(Transformation.fromIlm(this.getSessionFactory(), session), instId));
		}
		catch (de.bellero.adept2.util.LockException le)
		{
			throw new LockException(le);
		}
	}

	public void setInstanceStatus(@NotNull @Valid SessionToken session, @NotNull @Valid de.bellero.ilm.model.processmodel.InstanceStatus instStatus)
			throws ParameterException, LockException
	{
		try
		{
			// The ILM status is turned into a backend status with pmf before the call; a backend
			// lock failure is wrapped as in the other lock methods.
			this.getService().setInstanceStatus(Transformation.fromIlm(this.getSessionFactory(), session),
					de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, instStatus));
		}
		catch (de.bellero.adept2.util.LockException le)
		{
			throw new LockException(le);
		}
	}

	public void unlockInstanceStatus(@NotNull @Valid SessionToken session, @NotNull UUID instId) throws ParameterException, LockException
	{
		try
		{
			// Releases the status lock through the backend, rethrowing a backend LockException as
			// the ILM one.
			this.getService().unlockInstanceStatus(Transformation.fromIlm(this.getSessionFactory(), session), instId);
		}
		catch (de.bellero.adept2.util.LockException le)
		{
			throw new LockException(le);
		}
	}

	@NotNull
	public Map<UUID, UUID> archiveInstance(@NotNull @Valid SessionToken session, @NotNull UUID instId)
			throws ParameterException, InvalidInstanceStateException, LockException, DataConsistencyException
	{
		try
		{
			// The map from the backend is returned as is; three backend exceptions are each
			// wrapped in the ILM exception class of the same name.
			return this.getService().archiveInstance(Transformation.fromIlm(this.getSessionFactory(), session), instId);
		}
		catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise)
		{
			throw new InvalidInstanceStateException(iise);
		}
		catch (de.bellero.adept2.util.LockException le)
		{
			throw new LockException(le);
		}
		catch (de.bellero.adept2.model.common.DataConsistencyException dce)
		{
			throw new DataConsistencyException(dce);
		}
	}

}
