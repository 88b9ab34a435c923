package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.util.types.SerialisablePair;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Instance-level operations: creating and starting instances from templates, listing templates,
 * and suspending, resuming, aborting and committing instances. Every call takes the caller's
 * SessionToken.
 */
@ProxyAllow
public interface InstanceControl {

	/**
	 * The template is named by its UUID. The createAndStartInstance overloads below also take one.
	 */
	public InstanceDataContainer createInstanceDataContainer(SessionToken token, UUID templateID);

	public ParameterDataContext getPublicDataContext(SessionToken token, UUID templateID);

	/** Creates and starts an instance with the given template id.
	 * 
	 * @param auth
	 *            The session token.
	 * @param templateID
	 *            The id of the template from which the instance is created -
	 *            must be of type {@link TemplateState#INSTANTIABLE}.
	 * @param persistentDataUris
	 *            data container files.
	 * @return the created and started prozess instance id */
	public UUID createAndStartInstance(SessionToken auth, UUID templateID, URI[] persistentDataUris)
			throws InvalidTemplateStateException, InvalidDataContainerException;

	/** Creates and starts an instance with the given template id.
	 * 
	 * @param auth
	 *            The session token.
	 * @param templateID
	 *            The id of the template from which the instance is created -
	 *            must be of type {@link TemplateState#INSTANTIABLE}.
	 * @param persistentDataUris
	 *            data container files.
	 * @param fileBasedSyncData
	 *            references to .xml files with sync data
	 * @return the created and started prozess instance id */
	public UUID createAndStartInstance(SessionToken auth, UUID templateID, URI[] persistentDataUris, URI[] fileBasedSyncData)
			throws InvalidTemplateStateException, InvalidDataContainerException;

	/** Creates and starts an instance with the given template id.
	 * 
	 * @param auth
	 *            The session token.
	 * @param templateID
	 *            The id of the template from which the instance is created -
	 *            must be of type {@link TemplateState#INSTANTIABLE}.
	 * @param executionContext
	 *            the execution context - either user data context or parameter
	 *            data context
	 * @param persistentDataUris
	 *            data container files
	 * @param fileBasedSyncData
	 *            references to .xml files with sync data
	 * @return the created and started prozess instance id */
	public UUID createAndStartInstance(SessionToken auth, UUID templateID, ExecutionContext executionContext,
			URI[] persistentDataUris, URI[] fileBasedSyncData) throws InvalidTemplateStateException, InvalidDataContainerException;

	/**
	 * Takes the parent activity reference instead of a template ID, and has no sync-data
	 * parameter.
	 */
	public UUID createAndStartSubInstance(SessionToken auth, EBPInstanceReference parent, ExecutionContext executionContext,
			URI[] persistentDataUris) throws InvalidTemplateStateException, InvalidDataContainerException;

	/**
	 * Like {@link #createAndStartInstance(SessionToken, UUID, URI[])}, the component calling through the session serves
	 * as runtime manager.
	 *
	 * @param stateListener The listeners to notify about state changes of the instance, or <code>null</code>.
	 * @return the ID and the log ID of the started instance
	 */
	public SerialisablePair<UUID, UUID> startInstance(SessionToken auth, UUID templateID, URI[] stateListener)
			throws InvalidTemplateStateException, InvalidDataContainerException;

	/**
	 * @return the ID and the log ID of the started instance
	 */
	public SerialisablePair<UUID, UUID> startInstance(SessionToken auth, UUID templateID, URI[] rtMgr, URI[] stateListener)
			throws InvalidTemplateStateException, InvalidDataContainerException;

	/**
	 * @return the ID and the log ID of the started instance
	 */
	public SerialisablePair<UUID, UUID> startInstance(SessionToken auth, UUID templateID, ExecutionContext executionContext,
			URI[] rtMgr, URI[] stateListener) throws InvalidTemplateStateException, InvalidDataContainerException;

	/**
	 * @return the ID and the log ID of the started subprocess instance
	 */
	public SerialisablePair<UUID, UUID> startSubInstance(SessionToken auth, EBPInstanceReference parent,
			ExecutionContext executionContext, URI[] stateListener) throws InvalidTemplateStateException, InvalidDataContainerException;

	/**
	 * Each listing comes as a set and as a RemoteIterator of lists. allVersions is passed to both
	 * forms.
	 */
	public Set<UUID> getInstantiableTemplates(SessionToken auth, boolean allVersions);

	public RemoteIterator<List<UUID>> getInstantiableTemplatesIterator(SessionToken auth, boolean allVersions);

	/**
	 * Resolves a single template ID. The instantiable listings below return the same reference
	 * type.
	 */
	public TemplateReference getTemplateReference(SessionToken auth, UUID templateID);

	public Set<TemplateReference> getInstantiableTemplateReferences(SessionToken auth, boolean allVersions);

	public RemoteIterator<List<TemplateReference>> getInstantiableTemplateReferencesIterator(SessionToken auth,
			boolean allVersions);

	/**
	 * Checks the consistency of the process instance with the process
	 * application and data manager and tries to correct inconsistencies.
	 * 
	 * @param auth
	 *            token of the calling agent
	 * @return <code>true</code> if the instance is consistent upon exit, in any
	 *         other case <code>false</code><br>
	 *         ExecutionStatus is returned if valid
	 */
	public SerialisablePair<Boolean, ProcessConstants.InstanceExecutionStatus> checkForAndFixInconsistencies(SessionToken auth,
			UUID instanceID, boolean considerRunning) throws DataConsistencyException;

	/**
	 * Suspends an instance with the INSTANCE_STATE_RUNNING state
	 * 
	 * @param auth
	 *            token of the calling agent
	 * @param instanceID
	 *            the ID of the instance
	 * @param immediately
	 *            if this is true the instance is suspended immediately,
	 *            otherwise further activity selections are prevented and the
	 *            instance is suspended when all activities have been finished.
	 * @return <code>true</code> if the instance was suspended immediately or if
	 *         the is suspension pending. <code>false</code> in all other cases
	 */
	public boolean suspendInstance(SessionToken auth, UUID instanceID, boolean immediately) throws InvalidInstanceStateException;

	/**
	 * Resumes an instance with the INSTANCE_STATE_SUSPENDED state
	 * 
	 * @param auth
	 *            token of the calling agent
	 * @param instanceID
	 *            the ID of the instance
	 */
	public void resumeInstance(SessionToken auth, UUID instanceID) throws InvalidInstanceStateException;

	/**
	 * Same as the two-argument resumeInstance, plus references to files with sync data, as with
	 * createAndStartInstance.
	 */
	public void resumeInstance(SessionToken auth, UUID instanceID, URI[] fileBasedSyncData) throws InvalidInstanceStateException;

	/**
	 * isError, shortCode, userMsg and errorCode describe why the instance is stopped. Here the
	 * error code is a long, while instanceFailed in InstanceStateNotification carries a String.
	 */
	public void stopAndAbortInstance(SessionToken auth, UUID instanceID, boolean isError, String shortCode, String userMsg,
			long errorCode) throws InvalidInstanceStateException;

	/**
	 * This and the next two methods follow the prepare/commit/rollback shape of a two-phase
	 * commit. The prepare step answers with a Vote.
	 */
	public Vote prepareCommitInstance(SessionToken auth, UUID instanceID) throws InvalidInstanceStateException;

	public void commitInstance(SessionToken auth, UUID instanceID) throws InvalidInstanceStateException;

	public void rollbackInstance(SessionToken auth, UUID instanceID) throws InvalidInstanceStateException;

}
