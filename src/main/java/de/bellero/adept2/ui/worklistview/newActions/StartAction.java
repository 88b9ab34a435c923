/*
 * Starts or resumes the worklist items a user selected, doing the remote work off the UI thread.
 * performAction filters the selection through getItemsApplicable, shows a wait page and schedules
 * a StartJob. For each item, the job's executeAction either starts or resumes a single process
 * activity through a SynchronousActivityStarting fetched on the display thread, locally or
 * together with a remote GUI manager, or hands a group reference to a BatchActivityStarter loaded
 * from the Eclipse extension registry. Each outcome is recorded in successfulItems, or in
 * failedItems with a localized message, and beforeFinish removes the wait page again. The
 * activeStarts map is shared by every job of one action instance and keeps one reference from
 * being started by two of them at the same time.
 */
package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.RemoteExecutionClientService;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.core.runtimemanager.gui.GUIContextUnavailableException;
import de.bellero.adept2.core.runtimemanager.gui.RemoteGUIManager;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.InvalidRuntimeManagerException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.WrongRuntimeManagerException;
import de.bellero.adept2.model.runtimeenvironment.guicontext.TransferableGUIContext;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.GroupActivityReference;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.worklistview.Activator;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Worklist action behind the start button; besides starting and resuming, it offers a substitute
 * test mode that changes the execution mode used for fresh starts.
 */
public class StartAction extends AbstractWorklistTableItemAction
{

	/**
	 * Read by startActivity and startActivityRemotely on the job thread for each item, so toggling
	 * it while a job runs affects the items that job has not reached yet; the resume paths never
	 * look at it.
	 */
	private boolean						_substituteTestMode	= false;
	
	/**
	 * Maps a group execution context name to its starter; it stays null until
	 * getBatchActivityStarterFor is first called with a non-empty name, and is then filled once.
	 */
	private Map<String, BatchActivityStarter> batchActivityStarters;

	/**
	 * Used as a concurrent set of references currently being started (key and value are the same
	 * object), so duplicate detection relies on ADEPT2EBPReference equality and hashing.
	 */
	ConcurrentMap<ADEPT2EBPReference, ADEPT2EBPReference> activeStarts = new ConcurrentHashMap<ADEPT2EBPReference, ADEPT2EBPReference>();

	
	/**
	 * Label and tooltip come from the shared message bundle, not from the extension declaration.
	 */
	public StartAction()
	{
		setText(messages.getString("StartTitle"));
		setToolTipText(messages.getString("StartTooltip"));
	}


	/**
	 * Entry point for a user selection; nothing is scheduled when no selected item qualifies.
	 */
	@Override
	protected void performAction(SessionToken session, List<ClientWorklistItem> items)
	{
		List<ClientWorklistItem> 
			applicableItems = getItemsApplicable(items);
		// getItemsApplicable signals "nothing to do" with null rather than an empty list, so this
		// check is the only guard before a job is created.
		if (applicableItems == null)
			return;

		String
			msg = messages.getString("StartWaitForStart");
		// The wait page stays up until StartJob.beforeFinish calls toggleWaitPage with null, so
		// every scheduled job must reach beforeFinish to clear it.
		worklistWidget.toggleWaitPage(msg);
		new StartJob(session, applicableItems).schedule();
	}

	/**
	 * Keeps non-group items that are AVAILABLE, SUSPENDED or ASSIGNED, ENQUIRED activities that
	 * allow view-only, and group references with a registered starter. Example: for [AVAILABLE
	 * activity, ENQUIRED activity without view-only, group whose context has a starter, COMPLETED
	 * activity], the result holds the first and third items.
	 */
	@Override
	protected List<ClientWorklistItem> getItemsApplicable(List<ClientWorklistItem> items)
	{
		List<ClientWorklistItem>
			itemsApplicable = new ArrayList<ClientWorklistItem>(items.size());
		for (ClientWorklistItem item : items)
		{
			ActivityReference actRef = item.getActivityReference();
			WorklistItemState state = item.getState();
			// The kind of reference is decided by its type identifier string, not by instanceof,
			// so the cast to ADEPT2ActivityReference below happens only after this string matched.
			boolean isActivity = "de.bellero.ADEPT2ActivityReference".equals(actRef.getActivityReferenceType());
			boolean isGrouping = "de.bellero.ActivityGroupReference".equals(actRef.getActivityReferenceType());
			// Short-circuit evaluation means the cast and the extension lookup only happen for
			// grouping references; this may trigger the lazy loading of all batch starters on the
			// UI thread.
			boolean supportedGroup = isGrouping && getBatchActivityStarterFor(((ActivityGroupReference) actRef).getGroupExecutionContext()) != null;
			// enquired activities are applicable if they support the VIEW_ONLY execution mode
			if ((!isGrouping && (
					WorklistItemState.AVAILABLE == state || WorklistItemState.SUSPENDED == state ||
					WorklistItemState.ASSIGNED == state || (
					isActivity && 
					WorklistItemState.ENQUIRED == state &&
					((ADEPT2ActivityReference)actRef).supportsViewOnly()) )) || supportedGroup)
				itemsApplicable.add(item);
		}
		// Returns null instead of an empty list so that performAction can skip showing the wait
		// page.
		return itemsApplicable.size() > 0 ? itemsApplicable : null;
	}


	/**
	 * Changes only the mode chosen for later starts; items that are already running keep their
	 * mode.
	 */
	public void setSubstituteTestMode(boolean enable)
	{
		_substituteTestMode = enable;
	}
	
	
	public boolean isSubstituteTestMode()
	{
		return _substituteTestMode;
	}


	@Override
	public ImageDescriptor getIcon()
	{
		return Actions.getDescriptor("/images/actions/start.png");
	}
	
	
	/**
	 * Runs on a background job; executeAction is called for each applicable item, and the item
	 * ends up in successfulItems or failedItems depending on how the server call turned out.
	 */
	protected class StartJob extends AbstractBatchJob
	{
		
		public StartJob(SessionToken session, List<ClientWorklistItem> items)
		{
			super("Start", messages, session, items);
		}
		
		
		/**
		 * Plain activity references go through the start or resume helpers, and group references
		 * go to startBatchActivity; a reference of neither class leads to no call here.
		 */
		@Override
		protected void executeAction(ClientWorklistItem item)
		{
			
			if (	item.getActivityReference() instanceof ADEPT2EBPReference) {
				
				final ADEPT2EBPReference
					activity = (ADEPT2EBPReference) item.getActivityReference();
				
				// One-element arrays let the anonymous Runnable hand its results back, since
				// captured locals must be final.
				final SynchronousActivityStarting [] 
				               			starting = new SynchronousActivityStarting[1];
				final RemoteGUIManager []
				            	guiMgr = new RemoteGUIManager[1];
	
				// syncExec blocks until the Runnable has run on the display thread, so both slots
				// are filled before the code below reads them, unless run threw.
				getDisplay().syncExec(new Runnable()
				{
					
					@Override
					public void run() {
		
						// ask remote execution service for remote object
						try {
						
							RemoteExecutionClientService
								service = Activator.getDefault().getRemoteExecutionClientService();
							Pair<SynchronousActivityStarting, Boolean>
								pair = service.getRemoteSynchronousActivityStarting(activity);
							starting[0] = pair.getFirst();
							// boolean flag says whether a remote GUI manager is needed
							if (pair.getSecond()) {
								guiMgr[0] = service.getRemoteGUIManager();
							} else guiMgr[0] = null;
						
						} catch (ServiceNotKnownException snke) {
							// Runnable.run cannot throw checked exceptions, so the lookup failure
							// is rethrown unchecked and the remaining steps for this item do not
							// run.
							throw new RuntimeException(snke);
						}
					}
					
				});
				
				// activity is put into active list only if not already present in the list.
				if (activeStarts.putIfAbsent(activity, activity) == null)
				try
				{ 
					// This point is reached only when putIfAbsent registered the reference; if
					// another job of this action is already starting it, the whole try is skipped
					// and the item is recorded neither as successful nor as failed.
					logger.info(String.format("Starting item '%s'.", item.getTitle()));
					// Suspended items are resumed and all other items are started; inside each
					// branch, a null guiMgr selects the local variant. Example: a SUSPENDED item
					// with a GUI manager goes to resumeActivityRemotely.
					if( item.getState() == WorklistItemState.SUSPENDED )
					{
						if( guiMgr[0] == null )
						{
							resumeActivity(activity, starting[0], item);
						} else {
							resumeActivityRemotely(activity, starting[0], guiMgr[0], item);
						}
					} else {
						if( guiMgr[0] == null )
						{
							startActivity(activity, starting[0], item);
						} else {
							startActivityRemotely(activity, starting[0], guiMgr[0], item);
						}
					}
				} finally {
					// Removing the entry in finally clears it even when a helper throws, so the
					// reference can be started again later.
					activeStarts.remove(activity);
				}
			} else if (item.getActivityReference() instanceof GroupActivityReference)
			{
				// Group items bypass activeStarts and the display-thread lookup entirely.
				startBatchActivity(item);
			}
		}
		
		 
		/**
		 * Posted asynchronously because the job thread must not touch widgets; it pairs with the
		 * toggleWaitPage call in performAction.
		 */
		@Override
		protected void beforeFinish()
		{
			// remove the wait page asynchronously in the display thread
			getDisplay().asyncExec(new Runnable()
			{
				
				@Override
				public void run() {
					
					worklistWidget.toggleWaitPage(null);
				}
			});

		}
		
		
		@Override
		protected String getFailTitle()
		{
			return messages.getString("StartFailTitle");
		}
		

		@Override
		protected String getFailMessage()
		{
			return messages.getString("StartFailMsg");
		}
		
		
		/**
		 * Resumes without a listener, and adds the item to successfulItems only if
		 * resumeActivitySynchronously returns normally. Each checked failure logs an English
		 * message with the reference, then replaces it with a bundle text formatted with the item
		 * title for the user.
		 */
		protected void resumeActivity(EBPInstanceReference activity, SynchronousActivityStarting starting, ClientWorklistItem item)
		{
			try
			{
				starting.resumeActivitySynchronously(session, activity);
				successfulItems.add(item);
			} catch (InvalidActivityStateException e) {
				String 
					msg = null;
				// A running or completed activity means the resume already happened, which is
				// logged at INFO with its own user text instead of the generic state error.
				if( (e.getActivityState() == NodeState.NS_RUNNING) || (e.getActivityState() == NodeState.NS_COMPLETED) ) {
					msg = "The activity has already been resumed.";
					logger.log(Level.INFO, msg, e);
					msg = messages.getString("IASEresumeRunning");
				} else {
					msg = "Unable to resume activity '%s', the server side state differed.";
					msg = String.format(msg, activity);
					logger.log(Level.INFO, msg, e);
					msg = messages.getString("IASEresume");
				}
				// Every bundle text in this catch is formatted with the title only, so the
				// patterns are expected to hold at most one placeholder.
				msg = String.format(msg, item.getTitle());
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, msg));
			} catch (InvalidInstanceStateException e) {
				String
					msg = null;
				// Softly suspended and suspended instances share one message, and the same pairing
				// is used for aborted and softly aborted instances.
				if( (e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_SUSPENDED) || (e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_SOFTLY_SUSPENDED) ) {
					msg = "Could not resume the activity because the process instance has been suspended in the meantime.";
					logger.log(Level.WARNING, msg, e);
					msg = messages.getString("IISEresumeSuspended");
				} else if( e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_FINISHED ) {
					msg = "Could not resume the activity because the process instance has already finished in the meantime.";
					logger.log(Level.WARNING, msg, e);
					msg = messages.getString("IISEresumeFinished");
				} else if( (e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_ABORTED) || (e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_SOFTLY_ABORTED) ) {
					msg = "Could not start the activity because the process instance has been aborted in the meantime.";
					logger.log(Level.WARNING, msg, e);
					msg = messages.getString("IISEresumeAborted");
				} else {
					msg = "Unable to resume activity '%s', because the instance is in wrong state '%s'.";
					msg = String.format(msg, activity, e.getPreventingState());
					logger.log(Level.WARNING, msg, e);
					msg = messages.getString("IISEresume");
				}
				// The preventing state is always passed as a second argument; String.format
				// ignores surplus arguments, so patterns that only use the title still format
				// correctly.
				msg = String.format(msg, item.getTitle(), e.getPreventingState());
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, msg));
			} catch (WrongAgentException wae) {
				String
					msg = "Unable to resume activity '%s' because it is not on the worklist of agent '%s' but in that of '%s'.";
				msg = String.format(msg, activity, wae.getCallingAgent(), wae.getExpectedAgent());
				logger.log(Level.INFO, msg, wae);
				msg = messages.getString("WAEresume");
				msg = String.format(msg, item.getTitle(), wae.getCallingAgent(), wae.getExpectedAgent());
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, wae, msg));
			} catch (AgentUnknownException aue) {
				String
					msg = "Unable to resume activity '%s' since the current agent (%s) is not logged on to the corresponding runtime manager %s.";
				// The runtime manager URIs are an array, so Arrays.toString is needed to print
				// them instead of an array identity string.
				msg = String.format(msg, activity, aue.getAgent(), java.util.Arrays.toString(aue.getRuntimeManagerURIs()));
				logger.log(Level.WARNING, msg, aue);
				msg = messages.getString("AUEresume");
				msg = String.format(msg, item.getTitle(), aue.getAgent(), java.util.Arrays.toString(aue.getRuntimeManagerURIs()));
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, aue, msg));
			} catch (WrongRuntimeManagerException e) {
				// This failure and unexpected runtime errors get a fixed English message and are
				// not logged here.
				String
					message = "Unable to resume activity.";
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, message));
			} catch (RuntimeException e) {
				String
					message = "Unable to resume activity.";
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, message));
			}

		}
		
		
		/**
		 * Same error mapping as resumeActivity, but the resume call carries the listener URIs from
		 * the GUI manager, and the returned GUI context has to be turned into a local GUI before
		 * the item counts as successful.
		 */
		protected void resumeActivityRemotely(EBPInstanceReference activity, SynchronousActivityStarting starting, RemoteGUIManager guiMgr, ClientWorklistItem item)
		{
			try
			{
				// The URIs tell the runtime manager where to report activity state changes back to
				// this client.
				URI
					listener [] = guiMgr.getActivityStateListenerURIs(session, activity);
				
				// The result is cast to TransferableGUIContext, which requires the remote resume
				// to return that type.
				TransferableGUIContext
					guiContext = (TransferableGUIContext) starting.resumeActivitySynchronously(session, activity, listener);
	
				try
				{
					// Only creating the local GUI completes the remote path; a
					// GUIContextUnavailableException here fails the item even though the server
					// already resumed it.
					guiMgr.getLocalForRemoteGuiContext(session, guiContext);
					successfulItems.add(item);
				} catch (GUIContextUnavailableException e) {
					String
						msg = "Unable to resume activity '%s' remotely since local GUI manager '%s' cannot create an appropriate GUI for the transferred GUI context '%s'.";
					msg = String.format(msg, activity, e.getGUIManager(), guiContext);
					logger.log(Level.WARNING, msg, e);
					msg = messages.getString("GCUEresume");
					msg = String.format(msg, activity, e.getGUIManager(), guiContext);
					failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, msg));
				}
			} catch (ServiceNotKnownException e) {
				String
					msg = "Unable to resume activity '%s' remotely because the callback connection with the remote runtime manager cannot be established. Please check your client configuration for a local ActivityStateListener.";
				msg = String.format(msg, activity);
				logger.log(Level.WARNING, msg, e);
				msg = messages.getString("ASLnotKnownResume");
				msg = String.format(msg, item.getTitle());
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, msg));
			} catch (InvalidActivityStateException e) {
				String
					msg = "Unable to resume activity '%s' remotely, the server side state differed.";
				msg = String.format(msg, activity);
				logger.log(Level.INFO, msg, e);
				// The English log text is written once before the branch, and only the user-facing
				// bundle key depends on whether the activity was already running or completed.
				if( (e.getActivityState() == NodeState.NS_RUNNING) || (e.getActivityState() == NodeState.NS_COMPLETED) ) {
					msg = messages.getString("IASEresumeRunning");
				} else {
					msg = messages.getString("IASEresume");
				}
				msg = String.format(msg, item.getTitle());
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, msg));
			} catch (InvalidInstanceStateException e) {
				String
					msg = "Unable to resume activity '%s' remotely, because the instance is in wrong state '%s'.";
				msg = String.format(msg, activity, e.getPreventingState());
				logger.log(Level.WARNING, msg, e);
				if( (e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_SUSPENDED) || (e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_SOFTLY_SUSPENDED) ) {
					msg = messages.getString("IISEresumeSuspended");
				} else if( e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_FINISHED ) {
					msg = messages.getString("IISEresumeFinished");
				} else if( (e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_ABORTED) || (e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_SOFTLY_ABORTED) ) {
					msg = messages.getString("IISEresumeAborted");
				} else {
					msg = messages.getString("IISEresume");
				}
				msg = String.format(msg, item.getTitle(), e.getPreventingState());
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, msg));
			} catch (WrongAgentException wae) {
				String
					msg = "Unable to resume activity '%s' remotely because it is not on the worklist of agent '%s' but in that of '%s'.";
				msg = String.format(msg, activity, wae.getCallingAgent(), wae.getExpectedAgent());
				logger.log(Level.INFO, msg, wae);
				msg = messages.getString("WAEresume");
				msg = String.format(msg, item.getTitle(), wae.getCallingAgent(), wae.getExpectedAgent());
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, wae, msg));
			} catch (AgentUnknownException aue) {
				String
					msg = "Unable to resume activity remotely '%s' since the current agent (%s) is not logged on to the corresponding runtime manager %s.";
				msg = String.format(msg, activity, aue.getAgent(), java.util.Arrays.toString(aue.getRuntimeManagerURIs()));
				logger.log(Level.WARNING, msg, aue);
				msg = messages.getString("AUEresume");
				msg = String.format(msg, item.getTitle(), aue.getAgent(), java.util.Arrays.toString(aue.getRuntimeManagerURIs()));
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, aue, msg));
			} catch (WrongRuntimeManagerException e) {
				String
					msg = "Unable to resume activity '%s' remotely since the runtime manager '%s' did not get the corresponding resume request.";
				// The expected runtime managers are reported as an array rendering in both the log
				// and the user message.
				msg = String.format(msg, activity, java.util.Arrays.toString(e.getExpectedRuntimeManager()));
				logger.log(Level.WARNING, msg, e);
				msg = messages.getString("WRMEresume");
				msg = String.format(msg, activity, java.util.Arrays.toString(e.getExpectedRuntimeManager()));
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, msg));
			} catch (RuntimeException e) {
				String
					message = "Unable to resume activity.";
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, message));
			}

		}
		
		
		/**
		 * Starts the activity locally and records success only after startActivitySynchronously
		 * returns; failures are mapped to log entries and localized messages the same way as on
		 * the resume path.
		 */
		protected void startActivity(EBPInstanceReference activity, SynchronousActivityStarting starting, ClientWorklistItem item)
		{
			try
			{
				ExecutionMode
					executionMode;
				
				// Enquired items always open view-only, regardless of the test flag; otherwise the
				// flag chooses between SUBSTITUTED_TEST and PRODUCTION. Example: an ASSIGNED item
				// with test mode on starts as SUBSTITUTED_TEST.
				if (item.getState() == WorklistItemState.ENQUIRED) {
					executionMode = ExecutionMode.VIEW_ONLY;
				} else if (_substituteTestMode) {
					executionMode = ExecutionMode.SUBSTITUTED_TEST;
				} else executionMode = ExecutionMode.PRODUCTION;
				// Passing null as the listener argument marks the local start, where no callback
				// URIs are registered.
				starting.startActivitySynchronously(session, activity, executionMode, null);
				successfulItems.add(item);
			} catch (InvalidRuntimeManagerException ex) {
				String
					msg = "The runtime manager could not be acquired: " + ex.getMessage();
				logger.log(Level.SEVERE, msg, ex);
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, ex, msg));
			} catch (InvalidActivityStateException e) {
				String
					msg = null;
				if( (e.getActivityState() == NodeState.NS_RUNNING) || (e.getActivityState() == NodeState.NS_COMPLETED) ) {
					msg = "The activity has already been started.";
					logger.log(Level.INFO, msg, e);
					msg = messages.getString("IASEstartRunning");
				} else {
					msg = "Unable to start activity '%s', the server side state differed.";
					msg = String.format(msg, activity);
					logger.log(Level.INFO, msg, e);
					msg = messages.getString("IASEstart");
				}
				msg = String.format(msg, item.getTitle());
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, msg));
			} catch (WrongAgentException wae) {
				String
					msg = "Unable to start activity '%s', it has been selected by agent '%s'.";
				// The log names only the agent holding the activity, while the user message below
				// gets both the calling and the expected agent.
				msg = String.format(msg, activity, wae.getExpectedAgent());
				logger.log(Level.INFO, msg, wae);
				msg = messages.getString("WAEstart");
				msg = String.format(msg, item.getTitle(), wae.getCallingAgent(), wae.getExpectedAgent());
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, wae, msg));
			} catch (InvalidInstanceStateException e) {
				String
					msg = null;
				if( (e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_SUSPENDED) || (e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_SOFTLY_SUSPENDED) ) {
					msg = "Could not start the activity because the process instance has been suspended in the meantime.";
					logger.log(Level.WARNING, msg, e);
					msg = messages.getString("IISEstartSuspended");
				} else if( e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_FINISHED ) {
					msg = "Could not start the activity because the process instance has already finished in the meantime.";
					logger.log(Level.WARNING, msg, e);
					msg = messages.getString("IISEstartFinished");
				} else if( (e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_ABORTED) || (e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_SOFTLY_ABORTED) ) {
					msg = "Could not start the activity because the process instance has been aborted in the meantime.";
					logger.log(Level.WARNING, msg, e);
					msg = messages.getString("IISEstartAborted");
				} else {
					msg = "Unable to start activity '%s', because the instance is in wrong state '%s'.";
					msg = String.format(msg, activity, e.getPreventingState());
					logger.log(Level.WARNING, msg, e);
					msg = messages.getString("IISEstart");
				}
				// Title and preventing state fill the bundle pattern; for the suspended, finished
				// and aborted texts the second argument may simply be unused.
				msg = String.format(msg, item.getTitle(), e.getPreventingState());
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, msg));
			} catch (AgentUnknownException aue) {
				String
					msg = "Unable to start activity '%s' since the current agent (%s) is not logged on to the corresponding runtime manager %s.";
				msg = String.format(msg, activity, aue.getAgent(), java.util.Arrays.toString(aue.getRuntimeManagerURIs()));
				logger.log(Level.WARNING, msg, aue);
				msg = messages.getString("AUEstart");
				msg = String.format(msg, item.getTitle(), aue.getAgent(), java.util.Arrays.toString(aue.getRuntimeManagerURIs()));
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, aue, msg));
			} catch (WrongRuntimeManagerException e) {
				String
					message = "Unable to start activity.";
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, message));
			} catch (RuntimeException e) {
				String
					message = "Unable to start activity.";
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, message));
			}

		}
		
		
		/**
		 * Remote counterpart of startActivity: it picks the execution mode with the same rules,
		 * registers the GUI manager's listener URIs with the start, and counts the item as
		 * successful only after the transferred GUI context is turned into a local GUI.
		 */
		protected void startActivityRemotely(EBPInstanceReference activity, SynchronousActivityStarting starting, RemoteGUIManager guiMgr, ClientWorklistItem item)
		{
			try
			{
				ExecutionMode
					executionMode;
				
				if (item.getState() == WorklistItemState.ENQUIRED) {
					executionMode = ExecutionMode.VIEW_ONLY;
				} else if (_substituteTestMode) {
					executionMode = ExecutionMode.SUBSTITUTED_TEST;
				} else executionMode = ExecutionMode.PRODUCTION;

				// The listener URIs are fetched after the mode is chosen but before the start, so
				// a ServiceNotKnownException here fails the item without contacting the runtime
				// manager.
				URI
					listener [] = guiMgr.getActivityStateListenerURIs(session, activity);
				
				TransferableGUIContext
					guiContext = (TransferableGUIContext) starting.startActivitySynchronously(session, activity, executionMode, listener);
	
				try
				{
					// A failure here leaves the activity started on the server while the item is
					// recorded as failed.
					guiMgr.getLocalForRemoteGuiContext(session, guiContext);
					successfulItems.add(item);
				} catch (GUIContextUnavailableException e) {
					String
						msg = "Unable to start activity '%s' remotely since local GUI manager '%s' cannot create an appropriate GUI for the transferred GUI context '%s'.";
					msg = String.format(msg, activity, e.getGUIManager(), guiContext);
					logger.log(Level.WARNING, msg, e);
					msg = messages.getString("GCUEstart");
					// The bundle text is formatted with the reference, the GUI manager and the
					// context rather than with the item title.
					msg = String.format(msg, activity, e.getGUIManager(), guiContext);
					failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, msg));
				}
			} catch (ServiceNotKnownException e) {
				String
					msg = "Unable to start activity '%s' remotely because the callback connection with the remote runtime manager cannot be established. Please check your client configuration for a local ActivityStateListener.";
				msg = String.format(msg, activity);
				logger.log(Level.WARNING, msg, e);
				msg = messages.getString("ASLnotKnownStart");
				msg = String.format(msg, item.getTitle());
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, msg));
			} catch (InvalidActivityStateException e) {
				String
					msg = "Unable to start activity '%s' remotely, the server side state differed.";
				msg = String.format(msg, activity);
				logger.log(Level.INFO, msg, e);
				if( (e.getActivityState() == NodeState.NS_RUNNING) || (e.getActivityState() == NodeState.NS_COMPLETED) ) {
					msg = messages.getString("IASEstartRunning");
				} else {
					msg = messages.getString("IASEstart");
				}
				msg = String.format(msg, item.getTitle());
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, msg));
			} catch (InvalidInstanceStateException e) {
				String
					msg = "Unable to start activity '%s' remotely, because the instance is in wrong state '%s'.";
				msg = String.format(msg, activity, e.getPreventingState());
				logger.log(Level.WARNING, msg, e);
				if( (e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_SUSPENDED) || (e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_SOFTLY_SUSPENDED) ) {
					msg = messages.getString("IISEstartSuspended");
				} else if( e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_FINISHED ) {
					msg = messages.getString("IISEstartFinished");
				} else if( (e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_ABORTED) || (e.getInstanceExecutionStatus() == InstanceExecutionStatus.IE_SOFTLY_ABORTED) ) {
					msg = messages.getString("IISEstartAborted");
				} else {
					msg = messages.getString("IISEstart");
				}
				msg = String.format(msg, item.getTitle(), e.getPreventingState());
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, msg));
			} catch (WrongAgentException wae) {
				String
					msg = "Unable to start activity '%s' remotely because it has been selected by agent '%s'.";
				msg = String.format(msg, activity, wae.getExpectedAgent());
				logger.log(Level.INFO, msg, wae);
				msg = messages.getString("WAEstart");
				msg = String.format(msg, item.getTitle(), wae.getCallingAgent(), wae.getExpectedAgent());
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, wae, msg));
			} catch (AgentUnknownException aue) {
				String
					msg = "Unable to start activity '%s' remotely since the current agent (%s) is not logged on to the corresponding runtime manager %s.";
				msg = String.format(msg, activity, aue.getAgent(), java.util.Arrays.toString(aue.getRuntimeManagerURIs()));
				logger.log(Level.WARNING, msg, aue);
				msg = messages.getString("AUEstart");
				msg = String.format(msg, item.getTitle(), aue.getAgent(), java.util.Arrays.toString(aue.getRuntimeManagerURIs()));
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, aue, msg));
			} catch (WrongRuntimeManagerException e) {
				String
					msg = "Unable to start activity '%s' remotely since the runtime manager '%s' did not get the corresponding start request.";
				msg = String.format(msg, activity, java.util.Arrays.toString(e.getExpectedRuntimeManager()));
				logger.log(Level.WARNING, msg, e);
				msg = messages.getString("WRMEstart");
				// As on the resume path, the user message repeats the reference and the expected
				// managers instead of using the item title.
				msg = String.format(msg, activity, java.util.Arrays.toString(e.getExpectedRuntimeManager()));
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, msg));
			} catch (RuntimeException e) {
				String
					message = "Unable to start activity.";
				failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, e, message));
			}

		}
		
	}

	
	/**
	 * Reached from the job thread for group items. A missing starter is reported as an unchecked
	 * exception, since getItemsApplicable admitted the item only because a starter was found for
	 * its context.
	 */
	protected void startBatchActivity(ClientWorklistItem item)
	{
		ActivityGroupReference
			actGroupRef = (ActivityGroupReference) item.getActivityReference();

		BatchActivityStarter
			starter = getBatchActivityStarterFor(actGroupRef.getGroupExecutionContext());

		if (starter == null) {
			String
				msg = "No batch activity starter found for group execution context '%s'. However, it seems to be registered.";
			msg = String.format(msg, actGroupRef.getGroupExecutionContext());
			throw new RuntimeException(msg);
		}
		
		// The starter receives the whole group reference together with the worklist currently
		// shown, and its outcome is not added to successfulItems or failedItems here.
		starter.start(actGroupRef, currentWorklist);
	}
	
	
	/**
	 * Returns the starter registered for the context name, or null for an empty or unknown name;
	 * the first call with a non-empty name loads every declared starter from the extension
	 * registry.
	 */
	protected BatchActivityStarter getBatchActivityStarterFor(String groupExecutionContext)
	{
		// Checked before the lazy init, so calls with an empty name never trigger loading the
		// extensions.
		if (!StringTools.hasValue(groupExecutionContext))
			return null;
		
		// The map is built in a local variable and assigned only after the loop, so the field
		// never holds a half-filled map between the steps of one call.
		if (batchActivityStarters == null) // lazy init
		{
			Map<String, BatchActivityStarter>
				bas = new HashMap<String, BatchActivityStarter>();
			
			// Get all registered BatchActivityStarters from the extension registry
			IConfigurationElement[] worklistActionConfigurationElements = Platform.getExtensionRegistry()
					.getConfigurationElementsFor("de.bellero.adept2.ui.worklistview.BatchActivityStarter");

			// Elements are processed in registry order, and each successfully created starter
			// overwrites any earlier entry with the same context name.
			for (IConfigurationElement elem : worklistActionConfigurationElements) {
				
				String
					groupExecutionContextName = elem.getAttribute("groupExecutionContextName");
				BatchActivityStarter
					existingStarter = bas.get(groupExecutionContextName);
				// Duplicates are only warned about. Example: two declarations for context X
				// creating A and then B leave B in the map.
				if (existingStarter != null)
				{
					String
						msg = "An existing starter for the Group Execution Context '%s' will be replaced: '%s'";
					logger.warning(String.format(msg, groupExecutionContextName, existingStarter.getClass()));
				}
				BatchActivityStarter
					starter;
				try {
					// The class named in the element's "class" attribute is instantiated and cast
					// to BatchActivityStarter.
					starter = (BatchActivityStarter) elem.createExecutableExtension("class");
				} catch (CoreException e) {
					String
						msg = "Exception loading extension for group execution context '%s'. Cannot start activities with this group execution context as batch. Ignoring this extension.";
					logger.log(Level.SEVERE, String.format(msg, groupExecutionContextName), e);
					// A failed creation skips the put, so an earlier starter for the same name
					// stays in place; if B fails in the example above, A is kept.
					continue;
				}
				bas.put(groupExecutionContextName, starter);
			}
			
			batchActivityStarters = bas;
		}
		
		BatchActivityStarter
			starter = batchActivityStarters.get(groupExecutionContext);
		return starter;
	}

	
}
