/*
 * Activates one process node of an instance and then tries to start it automatically.
 * activateActivity validates the activity reference and checks that the instance is running. It
 * builds the executable activity instance from the node's data container and resolves the node's
 * staff assignment rule. For nodes other than the start and end node, it adds the activity to the
 * worklist and logs the activation to the execution history. It then fires the activated state
 * change and hands over to tryAutoStart. tryAutoStart either pushes the start onto the thread pool
 * that init creates, or tells the instance notification manager that an autostart is pending. Each
 * call into another service uses a fresh sub session of the caller's session, and that session
 * stays marked active until the method returns.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.ParameterRefResolver;
import de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory;
import de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction.WorklistAccess;
import de.bellero.adept2.core.executionmanager.instanceexecution.InstanceNotificationManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.InvalidRuntimeManagerException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

/**
 * SubService for activating activities.
 *
 */
public class DefaultActivityActivation extends AbstractSubService<DefaultExecutionManager> implements ActivityActivation {

	// configuration
	protected final int corePoolSize;

	/**
	 * Upper bound handed, with corePoolSize, to ExecutorTools.createCachedExecutor in init;
	 * neither value is checked here.
	 */
	protected final int maxPoolSize;
	
	/**
	 * Runs the pushed autostarts; it stays null until init has run, so init must precede
	 * activateActivity and shutdown.
	 */
	protected ExecutorService executorService;

	// references to other services
	protected final DefaultExecutionManager executionManager;

	/**
	 * Called only when the activated node's type is NT_ENDFLOW, before the state change is fired.
	 */
	protected final StartEndNodeHandling startEndNodeHandling;

	/**
	 * Receives activated activities in state NS_ACTIVATED, except the template's start and end
	 * node.
	 */
	protected final WorklistAccess worklistAccess;

	/**
	 * Told about pending autostarts whenever an autostart-flagged activity with a termination time
	 * is not pushed onto the executor.
	 */
	protected final InstanceNotificationManager instanceNotification;


	/**
	 * Only stores collaborators and pool sizes; no threads exist until init.
	 */
	public DefaultActivityActivation(DefaultExecutionManager executionManager, StartEndNodeHandling startEndNodeHandling, WorklistAccess worklistAccess,
			InstanceNotificationManager instanceNotification, int corePoolSize, int maxPoolSize) {

		// Hands the base sub service the names of the four managers this class reaches through the
		// execution manager, plus an empty second array.
		super(new String[] { "ProcessManager", "DataManager", "LogManager", "UpdateManager" }, new String[0], executionManager);

		this.executionManager = executionManager;
		this.startEndNodeHandling = startEndNodeHandling;
		this.worklistAccess = worklistAccess;
		this.instanceNotification = instanceNotification;

		this.corePoolSize = corePoolSize;
		this.maxPoolSize = maxPoolSize;
	}

	/**
	 * The base init runs first, then the pool for autostarted activities is created with a thread
	 * factory named "AutoStartActivities".
	 */
	@Override
	public void init() throws AbortServiceException {
		super.init();
		
		this.executorService = ExecutorTools.createCachedExecutor(corePoolSize, maxPoolSize, true, new Adept2ThreadFactory("AutoStartActivities", 3, this.logger));
	}
	
	/**
	 * With emergency set, shutdownNow interrupts running starts and drops queued ones; otherwise
	 * queued autostarts still run. Both paths then block in awaitTermination.
	 */
	@Override
	public void shutdown(boolean emergency) {
		
		if (emergency) {
			this.executorService.shutdownNow();
		} else {
			this.executorService.shutdown();
		}
		
		ExecutorTools.awaitTermination(this.executorService);
	}

	/**
	 * Activity checks run before any sub session or write, so a rejected activity throws
	 * InvalidActivityStateException or InvalidInstanceStateException before the worklist or
	 * history is touched.
	 */
	@Override
	public void activateActivity(SessionToken parentSession, ExecutableInstance instance, EBPInstanceReference activity)
										throws InvalidActivityStateException, InvalidInstanceStateException {

		// lock session
		super.sessionActive(parentSession);

		// The finally releases the session lock on every path, including exceptions from the
		// checks.
		try {
			// validate activity before doing anything else
			ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);
			ActivityExecutionTools.checkActivityForActivation(instance, activity, this.logger);
			
			// The sub session is replaced before each group of service calls instead of being
			// reused across them.
			SessionToken subSession = this.executionManager.subSession(parentSession);

			// The status comes from the process manager's instance manager; checkIsInstanceRunning
			// rejects activation of an instance that is not running.
			InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, activity.getInstanceID());

			ActivityExecutionTools.checkIsInstanceRunning
			(instanceStatus, "Activation", activity.getNodeID(), activity.getInstanceID(), this.logger);

			// The data manager is resolved per instance ID; its process-aware access supplies both
			// the public data context and the node data container used below.
			ProcessAwareAccess paa = this.executionManager.getResolvedDataManager(subSession, instance.getID()).getProcessAwareAccess();
			ParameterDataContext dataContext = paa.getPublicDataContext(subSession, instance, activity.getNodeID());

			ModelViewerProvider mvp = this.executionManager.getPluginRegistry();
			SystemDataFormatterFactory sdff = this.executionManager.getFormatterFactory();

			subSession = this.executionManager.subSession(parentSession);
			
			ExecutableBusinessProcessInstance activityInstance;
			String staffAssignmentRule;
			// The node data container is closed quietly once the EBP instance and the resolved
			// staff assignment rule have been built from it.
			try (IoTools.Quiet<InputDataContainer> nodeDataContainer = IoTools.quiet(
					this.logger, paa.getNodeDataContainer(subSession, instance, activity.getNodeID()))) {
				
				// The EBP instance is built while the node data container is still open, since it
				// is passed the wrapped container.
				activityInstance = ActivityExecutionTools.setUpEBPInstance(
						subSession, activity, instance, getComponentFactory(),	getExecutionFactory(), dataContext,
						nodeDataContainer.getWrapped(), mvp, sdff);
				
				subSession = this.executionManager.subSession(parentSession);
				
				// resolve the parameter references of the actual node
				Node node = instance.getTemplate().getNode(activity.getNodeID());
				// The proxy resolves parameter references against the open container, so the staff
				// assignment rule must be read inside this try block.
				Node resolvingNode = ParameterRefResolver.getProxy(node, Node.class, nodeDataContainer.getWrapped(), subSession, mvp, sdff);
				staffAssignmentRule = resolvingNode.getStaffAssignmentRule();
			}
	
			// Node IDs are compared as ints. Start and end nodes skip the worklist and history but
			// still reach activityIsActivated and tryAutoStart.
			if (instance.getTemplate().getStartNode().getID() != activity.getNodeID() && 
				instance.getTemplate().getEndNode().getID() != activity.getNodeID())
			{
				subSession = this.executionManager.subSession(parentSession);
				this.worklistAccess.addActivity(subSession, activityInstance, ProcessConstants.NodeState.NS_ACTIVATED, false,
							activity, staffAssignmentRule);
				
				subSession = this.executionManager.subSession(parentSession);
				// Taken once, so the history entry and any error message carry the same timestamp.
				long timestamp = System.currentTimeMillis();

				// A history failure is only logged at SEVERE. Activation continues, and the
				// worklist entry stays even without a history record.
				try {
					this.getExecutionHistory(subSession, instance.getID()).getWriteAccess().logNodeActivated(
							subSession, timestamp, instance, activity.getNodeID(), activity.getNodeIteration());
					
				} catch (DataSourceException ex) {
					String msg = "The node activation could not be logged to the execution history! "
							   + "[Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s)";
					
					msg = String.format(msg, timestamp, instance.getID(), activity.getNodeID(),
							activity.getNodeIteration(), ExecutionHistory.StateChange.NODE_STARTED);

					this.logger.log(Level.SEVERE, msg, ex);
				}
			}
			
			subSession = this.executionManager.subSession(parentSession);

			// new node is activated now
			activityIsActivated(subSession, instance, activity);
			
			// Passed the parent session, not a sub session; tryAutoStart marks that session active
			// again itself.
			tryAutoStart(parentSession, instance, activity);

		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Handles the activation of an activity, calls the StartEndNodeHandling component for end nodes
	 * and fires the state change.
	 *
	 * @param parentSession
	 *            The session used for creating sub sessions
	 * @param instance
	 *            The instance
	 * @param activity
	 * 			  The activated activity
	 */
	private void activityIsActivated(SessionToken parentSession, ExecutableInstance instance, EBPInstanceReference activity) {

		// End node handling runs before the state change is fired, so listeners see the change
		// after it.
		SessionToken subSession = this.executionManager.subSession(parentSession);
		
		// let the end node handling execute something
		if (instance.getTemplate().getNodeType(activity.getNodeID()).equals(ProcessConstants.NodeType.NT_ENDFLOW)) {
			this.startEndNodeHandling.endActivityIsActivated(subSession, activity);
		}

		subSession = this.executionManager.subSession(parentSession);
		// Fired for every activated node, start and end nodes included.
		ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity,
				instance, ProcessConstants.NodeState.NS_ACTIVATED, this.logger);
	}
	
	/**
	 * Reads autostart data stored on the instance under keys built from the node ID. It pushes a
	 * start only when it has a token, runtime manager URIs, a resolvable runtime manager that does
	 * not prefer notification, and a termination time still within the allowed delay. Otherwise it
	 * notifies the daemon or just logs.
	 */
	protected void tryAutoStart(SessionToken parentSession, ExecutableInstance instance, EBPInstanceReference activity) {

		// lock session
		super.sessionActive(parentSession);

		try {
			// determine the node's id
			int nodeID = activity.getNodeID();

			// These defaults mean that a node without the autostart flag leaves timeString null,
			// so neither branch below runs.
			boolean autoStartEnabled = false;
			String secTokenString = null;
			URI[] runtimeManagerURIs = null;
			String timeString = null;

			// search for the attributes of the activity/instance
			autoStartEnabled = instance.getTemplate().getNode(nodeID).isAutoStartEnabled();
			if (autoStartEnabled) {
				String msg = String.format ("Found autostart flag for activity '%s'. Trying to start it automatically.", activity);
				this.logger.info (msg);

				// get the additional user data which is required for sending the start request to the runtime manager
				String keyTempl = "%s.%s";
				// For node 7 this yields "AutoStartUserData.7", and later "AutoStartTime.7".
				String key = String.format (keyTempl, "AutoStartUserData", nodeID);
				secTokenString = instance.getUserAttributeValue (key);
				// Only the user data attribute is removed; the time attribute stays on the
				// instance. The removal happens even if the autostart later fails.
				instance.removeUserAttributeValue (key);

				// get the list of compatible runtime managers
				runtimeManagerURIs = instance.getAssignedRuntimeManager (nodeID);

		        // get the stored termination time from the predecessor node
		        key = String.format (keyTempl, "AutoStartTime", nodeID);
		        timeString = instance.getUserAttributeValue (key);
		        
				msg = String.format ("Removed data needed for autostarting activity '%s'. Storing instance.", activity);
				this.logger.fine (msg);
			}

			// timeString is set only inside the flag branch, so this path implies the flag was
			// set. An empty string is treated like a missing time.
			if ((timeString != null) && (timeString.length () > 0)) {
				// trigger is set for the daemon in any case if at least the required data are available
		    	boolean notify = true;

		    	// A parse failure of the time jumps to the outer NumberFormatException handler,
		    	// which logs a WARNING and sends no notification.
		    	try {
		    		// get the termination time from the predecessor node
		        	long terminationTime = Long.parseLong (timeString);

		    		boolean rtmResolved = false;
		    		// The performing agent is read up front because the notification at the end
		    		// passes it along.
		    		QualifiedAgent agent = instance.getPerformingAgent (nodeID);

		    		// if we have both according values for the activity we can try to automatically start it
		    		if ((secTokenString != null) && (runtimeManagerURIs != null)) {
		    			// re-create the security token from its string representation
						SignedSecurityToken secToken = null;
						try {
							// On ClassNotFoundException or IOException, secToken stays null and
							// the else branch below logs and falls through to notifying.
							secToken = this.executionManager.deserialiseSecurityToken (secTokenString);

						} catch (ClassNotFoundException | IOException cause) {
							String msg = "Cannot start '%s' automatically since the security token cannot deserialised." +
									"Aborted autostarting.";
							msg = String.format (msg, activity);
							this.logger.info (msg);
						}

						if (secToken != null) {
							try {
								RuntimeManager rtMgr = null;
								try {
									// A ServiceNotKnownException or IllegalArgumentException
									// leaves rtMgr null and rtmResolved false, which leads to a
									// notification instead of a push.
									rtMgr = this.executionManager.getRuntimeManager (parentSession, runtimeManagerURIs);
									rtmResolved = true;
									
								} catch (ServiceNotKnownException snke) {
									if (this.logger.isLoggable (Level.INFO)) {
										String msg = "Cannot get the runtime manager '%s' for checking whether " +
												"it prefers a notification instead of a pushed auto start for '%s'. " +
												"Notifying autostart instead.";
										msg = String.format (msg, Arrays.toString (runtimeManagerURIs), activity);
										this.logger.log (Level.INFO, msg, snke);
									}

								} catch (IllegalArgumentException iae) {
									if (this.logger.isLoggable (Level.INFO)) {
										String msg = "Cannot get the runtime manager '%s' for checking whether " +
												"it prefers a notification instead of a pushed auto start for '%s'. " +
												"Notifying autostart instead.";
										msg = String.format (msg, Arrays.toString (runtimeManagerURIs), activity);
										this.logger.log (Level.INFO, msg, iae);
									}
								}

								// rtMgr non-null here means rtmResolved is true, which the
								// notification passes on if the push does not happen.
								if (rtMgr != null) {
									// only push the auto start if the runtime manager does not prefer a notification
					    			if (!rtMgr.preferAutoStartNotification()) {
				    					// checking maximum time to allow auto start
						        		if ((terminationTime + this.executionManager.getAutoStartDelay ()) >= System.currentTimeMillis ()) {
						        			// activity can be started
						        			activity.setRuntimeManagerURIs (runtimeManagerURIs);
											// pass the original termination time on to the new session
						    				Map <String, String> asMap = Collections.singletonMap ("AutoStartTime", timeString);
				                    		final SessionToken startSession =
				                    				this.executionManager.newSubstituteSession (parentSession, secToken, asMap);

			                    			// make sure that original session cannot be closed before the new thread is finished with it
			                                super.privilegeSession (parentSession, startSession);

			                                // The start runs on a pool thread and activateActivity
			                                // does not wait for it. Its failures are only logged
			                                // at INFO and never reach the caller.
			                                this.executorService.execute(new Runnable() {

			        							@Override
			        							public void run() {
			        								try {
			        									DefaultActivityActivation.this.executionManager.getActivityStarting ().startActivity
			        									(startSession, activity, ProcessConstants.ExecutionMode.PRODUCTION);

			            	                        } catch (InvalidRuntimeManagerException irme) {
								                		String msg = "Cannot start '%s' automatically since the activity has no " +
								                				"valid runtime manager assigned. Aborted autostarting.";
								                		msg = String.format (msg, activity);
								                        DefaultActivityActivation.this.logger.log (Level.INFO, msg, irme);

			            	                        } catch (InvalidActivityStateException iase) {
								                		String msg = "Cannot start '%s' automatically since the activity has the " +
								                				"wrong state. Maybe another user has already started it. " +
								                				"Aborted autostarting.";
								                		msg = String.format (msg, activity);
								                        DefaultActivityActivation.this.logger.log (Level.INFO, msg, iase);

			            	                        } catch (InvalidInstanceStateException iise) {
			        									String msg = "Cannot start '%s' automatically since the corresponding " +
								                				"instance is in the wrong state. " +
								                				"Aborted autostarting.";
			        									msg = String.format (msg, activity);
								                        DefaultActivityActivation.this.logger.log (Level.INFO, msg, iise);

			        								} catch (WrongAgentException wae) {
			        									String msg = "Cannot start '%s' automatically since the activity has been " +
								                				"selected by another agent. Aborted autostarting.";
			        									msg = String.format (msg, activity);
								                        DefaultActivityActivation.this.logger.log (Level.INFO, msg, wae);

			        								} catch (AgentUnknownException aue) {
			        									String msg = "Cannot start '%s' automatically since the runtime manager " +
								                				"'%s' does not know the agent '%s'. Maybe the agent has already logged off. " +
								                				"Aborted autostarting.";
			        									msg = String.format (msg, activity,
			        											Arrays.toString (aue.getRuntimeManagerURIs ()), aue.getAgent ());
								                        DefaultActivityActivation.this.logger.log (Level.INFO, msg, aue);

			        								} catch (RuntimeException re) {
			                                            String msg = "Cannot start '%s' automatically due to a runtime exception. Aborted autostarting.";
			                                            msg = String.format (msg, activity);
			                                            DefaultActivityActivation.this.logger.log (Level.INFO, msg, re);
			        								}
			        							}
			        						});

					                    	// autostart was performed (async), no notification necessary
					                    	notify = false;
						        		}

					    			} else if (this.logger.isLoggable (Level.FINE)) {
					    				// Built only when FINE is loggable; in this case notify
					    				// stays true and the daemon is informed.
					    				String msg = "Runtime manager '%s' prefers to be notified about autostarting '%s' " +
					    						"instead of autostarting it directly.";
				        				msg = String.format (msg, Arrays.toString (runtimeManagerURIs), activity);
				        				this.logger.fine (msg);
									}
								}

							} catch (NumberFormatException nfe) {
								String msg = "Cannot parse the termination time of the preceding node " +
					            		"for autostarting '%s'. Aborted autostarting.";
					            msg = String.format (msg, activity);
						        this.logger.log (Level.INFO, msg, nfe);

					        	// parsing failed, autostart cannot be performed, hence, no autostart notification
					        	notify = false;

							} catch (SecurityTokenIntegrityException stie) {
								String msg = "Cannot get a new session token needed for auto starting '%s'. " +
										"Notifying autostart instead.";
			        			msg = String.format (msg, activity);
								this.logger.log (Level.INFO, msg, stie);
							}

						} else {
							String msg = "Cannot decode the stored session token for autostarting '%s'. " +
									"Notifying autostart instead..";
							msg = String.format (msg, activity);
			                this.logger.info (msg);
						}
		    		}

					// at last, if the activity cannot be started automatically, inform the daemon about it
					if (notify) {
				        this.instanceNotification.instanceAutoStartPending
				        (parentSession, activity, terminationTime, agent, runtimeManagerURIs, rtmResolved);
					}

		    	} catch (NumberFormatException nfe) {
		    		if (this.logger.isLoggable (Level.WARNING)) {
			    		String msg = "Cannot parse the termination time of the preceding node " +
			            		"for autostarting '%s'. Aborted autostarting.";
			            msg = String.format (msg, activity);
				        this.logger.log (Level.WARNING, msg, nfe);
		    		}
		    	}

			} else if (autoStartEnabled) {
				// activity was flagged for autostart but (some) data are missing
				StringBuilder missing = new StringBuilder ("Missing data: ");
				if (secTokenString == null) missing.append ("UserData, ");
				if (runtimeManagerURIs == null) missing.append ("RuntimeManagerURIs, ");
				if (timeString == null) missing.append ("Termination time of preceding node, ");
				// Strips the trailing ", " left by the last appended item.
				missing.delete (missing.length () - 2, missing.length ());

				String msg = "Did not have all data for autostarting activity '%s'. %s.";
				msg = String.format (msg, activity, missing);
				this.logger.info (msg);
			}

		} finally {
			// Pairs with the sessionActive call at the start of tryAutoStart, independently of the
			// lock held by activateActivity.
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * @return The factory for creation of ActivityInstances for a provided Template Node.
	 */
	protected ADEPT2DefaultComponentFactory getComponentFactory() {
		// Supplies the component factory that setUpEBPInstance uses to build the activity
		// instance.
		return this.executionManager.getADEPT2DefaultComponentFactory();
	}

	/**
	 * @return The ExecutionFactory to be used for creating an Activity-Instance
	 */
	protected ExecutionFactory getExecutionFactory() {
		return executionManager.getExecutionFactory();
	}

	/**
	 * Getter for the ExecutionHistory.
	 * @return the executionHistory
	 */
	protected ExecutionHistory getExecutionHistory(SessionToken session, UUID instanceID) {
		// Resolved per session and instance ID; activateActivity writes the node activation
		// through its write access.
		return this.executionManager.getExecutionHistory(session, instanceID);
	}
	
	protected UpdateManager getUpdateManager(SessionToken session) {
		return this.executionManager.getUpdateManager(session);
	}
	
	/**
	 * Reached through the process manager; used only for the instance status check during
	 * activation.
	 */
	protected InstanceManager getInstanceManager() {
		return this.executionManager.getProcessManager().getInstanceManager();
	}
}
