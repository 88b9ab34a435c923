package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution.InstanceExecution;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;

import java.net.URI;

/**
 * Handles the start and end nodes of a process instance: activating and running the start node,
 * running the start activity with the data it reads, waiting for the end activity to be activated,
 * and running the end activity. The activateAndExecuteStartNode overload taking an
 * ExecutionContext is deprecated for removal, so new callers use the overload taking an
 * ExecutionMode.
 */
public interface StartEndNodeHandling
{

  /**
   * Activate and execute start node.
   * 
   * @param parentSession
   * @param executionContext
   * @param workflow
   * @param ic
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  void activateAndExecuteStartNode(SessionToken parentSession, ExecutionContext executionContext, ExecutableInstance workflow, InstanceExecution ic)
      ;

  /**
   * Activate and execute start node.
   * 
   * @param session
   * @param executionMode
   * @param workflow
   * @param ic
   */
  void activateAndExecuteStartNode(SessionToken session, ProcessConstants.ExecutionMode executionMode, ExecutableInstance workflow, InstanceExecution ic)
      ;

  /**
   * Execute start node.
   * 
   * @param parentSession
   * @param autoStartSessionToken
   * @param actURI
   * @param instanceURI
   * @param executionMode
   * @param readDataMap
   * @throws InvalidActivityStateException
   */
  void executeStartActivity(SessionToken parentSession, SessionToken autoStartSessionToken, URI[] actURI, EBPInstanceReference instanceURI, ProcessConstants.ExecutionMode executionMode,
      DataContainer readDataMap) throws InvalidActivityStateException;

  /**
   * wait until end activity is activated and set activity state
   * 
   * @param parentSession
   * @param wfURI
   */
  void endActivityIsActivated(SessionToken parentSession, EBPInstanceReference wfURI);

  /**
   * @param token
   * @param endActivityURI
   * @param em
   * @throws InvalidActivityStateException 
   * @throws InvalidInstanceStateException 
   */
  void executeEndActivity(SessionToken token, EBPInstanceReference endActivityURI, ProcessConstants.ExecutionMode em) throws InvalidActivityStateException, InvalidInstanceStateException;

}
