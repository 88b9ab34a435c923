/*
 * Checks and builds the runtime side of process activities. setUpEBPInstance resolves a template
 * node through ParameterRefResolver and merges localisation entries from the template, the
 * instance and the node. It then either asks the default component factory for a start, end or
 * dummy instance, or hands off to getEBPInstance, which creates an activity, decision or
 * lightweight-process instance through the ExecutionFactory. Each check method guards one
 * operation on an activity: it compares the reference's node iteration and the node's current
 * NodeState in the given instance, consults the worklist or the performing agent where an agent
 * matters, and throws InvalidActivityStateException or WrongAgentException instead of returning a
 * result. fireActivityStateChanged reports a state change through the UpdateManager, and the class
 * keeps no fields, so every method works only on its arguments.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.ParameterRefResolver;
import de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory;
import de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction.WorklistAccess;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.execution.WrongExecutionManagerException;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceMigrationStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StringTools;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static helpers and no state. In the check methods a NodeState outside the listed
 * cases reaches a default branch that logs and then asserts false, so with assertions disabled the
 * method returns normally for such a state.
 */
public final class ActivityExecutionTools {

   /**
    * Creates the runtime instance for the node's executable business process by dispatching on its
    * runtime type: Activity (further wrapped when it is a DecisionActivity), LightWeightProcess or
    * VariableParallelismEBP; any other type raises IllegalArgumentException. The node must carry
    * an EBP, since its user attributes are read before the dispatch; setUpEBPInstance only calls
    * here when the node's EBP was non-null.
    */
   public static ExecutableBusinessProcessInstance getEBPInstance(Node node, ExecutionFactory executionFactory,
         ParameterDataContext dataContext, String processInstanceName, String processTypeName,
         String processTemplateVersion, String processTemplateName, PluginData translationData,
         boolean viewOnly, Map<String, String> addUserAttributes) {

      ExecutableBusinessProcess nodeEBP = node.getExecutableBusinessProcess();
      ExecutableBusinessProcessInstance ebpInstance;
      String name = node.getName();
      // A missing or empty name is replaced by a label built from the node ID, so a node with ID 7
      // and name "" is passed to the factory as "Node #7".
      if ((name == null) || (name.length() == 0)) {
         name = new StringBuilder("Node #").append(node.getID()).toString();
      }

      // Plugin data starts from what the node holds; the localisation entry is added under the
      // ProcessLocalisation key only when setUpEBPInstance found at least one translation.
      DefaultPluginDataContainer pluginData = new DefaultPluginDataContainer(node);
      if (translationData != null) {
         pluginData.addSupportedPlugin("ProcessLocalisation", "ProcessLocalisation",
               translationData);
      }

      Map<String, String> userAttrs;
      // Extra attributes override the EBP's own ones key by key in a fresh HashMap, so the EBP's
      // map is not written to. Example: EBP attributes {AutoStartTime=a, X=1} plus extras
      // {AutoStartTime=b} give {AutoStartTime=b, X=1}. With null or empty extras the map from
      // getUserAttributes is passed on as returned.
      if (addUserAttributes != null && addUserAttributes.size() > 0) {
         userAttrs = new HashMap<>(nodeEBP.getUserAttributes());
         for (Map.Entry<String, String> userAttr : addUserAttributes.entrySet()) {
            userAttrs.put(userAttr.getKey(), userAttr.getValue());
         }
      } else {
         userAttrs = nodeEBP.getUserAttributes();
      }

      if (nodeEBP instanceof Activity) {
         Activity activity = (Activity) nodeEBP;
         ExecutionControlProperties ecp;
         // In view-only mode the activity's own execution control properties are ignored and a
         // fixed set built from the literal flags is passed instead; this affects only the
         // Activity branch, because the lightweight-process branch below always uses the EBP's
         // properties.
         if (viewOnly) {
            ecp = new ExecutionControlProperties(false, false, true);
         } else {
            ecp = activity.getExecutionControlProperties();
         }
         ebpInstance = executionFactory.createActivityInstance(activity.getID(), processTypeName,
               processTemplateVersion, processTemplateName, processInstanceName,
               activity.getExecutableComponentName(), activity.getOperationName(),
               activity.getConfigurationName(), activity.getActivityName(), name,
               node.getDescription(), activity.getImplementationClass(), activity
                     .getSeparatedClassPaths(), activity.getClassLoaderUsage(),
               activity.getSystemComponent(), activity.getGUIContextID(), ecp,
               activity.supportsViewOnly(), activity.getIconID(),
               activity.getAttributeOrigins(), activity.getConfiguration(),
               activity.getParameters(ActivityConstants.AccessType.READ),
               activity.getParameters(ActivityConstants.AccessType.WRITE), dataContext,
               node.getGroupName(), node.getGroupExecutionContext(), pluginData, userAttrs);
         // A decision activity is first created as an ordinary activity instance, then handed,
         // cast to ActivityInstance, to createDecisionActivityInstance together with the decision
         // parameter and the values of the decision statement map; the returned object replaces
         // ebpInstance.
         if (activity instanceof DecisionActivity) {
            DecisionActivity da = (DecisionActivity) activity;
            ebpInstance = executionFactory.createDecisionActivityInstance(
                  (ActivityInstance) ebpInstance, da.getDecisionParameter(), da
                        .getDecisionStatements().values());
         }
      } else if ((nodeEBP instanceof LightWeightProcess)
            || (nodeEBP instanceof VariableParallelismEBP)) {
         boolean fork, embedded;
         UUID templateID;
         // The subprocess template ID, the fork flag and the embedded flag come from the concrete
         // process kind. A ReferencedProcess supplies its own fork flag and is not embedded, and
         // an EmbeddedProcess never forks and is embedded. A VariableParallelismEBP applies the
         // same two rules to the LightWeightProcess it wraps and is rejected when that inner
         // process is neither kind.
         if (nodeEBP instanceof ReferencedProcess) {
            templateID = ((ReferencedProcess) nodeEBP).getTemplateID();
            fork = ((ReferencedProcess) nodeEBP).fork();
            embedded = false;
         } else if (nodeEBP instanceof EmbeddedProcess) {
            templateID = ((EmbeddedProcess) nodeEBP).getTemplateID();
            fork = false;
            embedded = true;
         } else if (nodeEBP instanceof VariableParallelismEBP) {
            LightWeightProcess lwp = ((VariableParallelismEBP) nodeEBP).getLightWeightProcess();
            if (lwp instanceof ReferencedProcess) {
               templateID = ((ReferencedProcess) lwp).getTemplateID();
               fork = ((ReferencedProcess) lwp).fork();
               embedded = false;
            } else if (lwp instanceof EmbeddedProcess) {
               templateID = ((EmbeddedProcess) lwp).getTemplateID();
               fork = false;
               embedded = true;
            } else {
               throw new IllegalArgumentException("The sub type of the given EBP is unknown!");
            }
         } else {
            // Reached by a LightWeightProcess that is neither a ReferencedProcess nor an
            // EmbeddedProcess.
            throw new IllegalArgumentException("The sub type of the given EBP is unknown!");
         }
         // The lightweight-process instance receives the same data context, group name, group
         // execution context, plugin data and merged user attributes as an activity instance, plus
         // the template ID and the two flags chosen above; viewOnly has no influence on this call.
         ebpInstance = executionFactory.createLightWeightProcessInstance(templateID,
               processTypeName, processTemplateVersion, processTemplateName, processInstanceName,
               name, node.getDescription(), null, nodeEBP.getExecutionControlProperties(), nodeEBP
                     .getConfiguration(), nodeEBP.getParameters(ActivityConstants.AccessType.READ), nodeEBP
                     .getParameters(ActivityConstants.AccessType.WRITE), dataContext, node.getGroupName(), node
                     .getGroupExecutionContext(), pluginData, userAttrs, fork, embedded);
      } else {
         throw new IllegalArgumentException("The sub type of the given EBP is unknown!");
      }
      return ebpInstance;
   }

   /**
    * Requires the instance to be in a non-migrating migration state and in IE_RUNNING. Migration
    * is checked first, so an instance that is both migrating and suspended is reported as
    * migrating. Status values outside the listed cases are logged as warnings and assert false;
    * with assertions disabled the check continues past them.
    */
   public static void checkIsInstanceRunning(InstanceStatus instanceStatus, String method, int nodeID,
         UUID instanceID, Logger logger)
         throws InvalidInstanceStateException {

      // One template serves every message. The fourth placeholder receives "" for listed states or
      // " unknown" for unlisted ones, so a suspended instance yields "... but it is in state
      // IE_SUSPENDED." and an unlisted migration state yields "... but it is in unknown state
      // <name>.".
      String msg = "%s node '%s' requires the instance %s to be running, but it is in%s state %s.";

      InstanceMigrationStatus instanceMigrationStatus = instanceStatus.getMigrationStatus();
      switch (instanceMigrationStatus) {
         case IM_MIGRATABLE:
         case IM_NOT_MIGRATABLE:
            break;

         case IM_MIGRATING:
            msg = String.format(msg, method, nodeID, instanceID, "",
                  instanceMigrationStatus.name());
            throw new InvalidInstanceStateException(instanceID, instanceMigrationStatus, msg);

         default:
            // The warning is formatted directly into the log call and msg keeps the raw template,
            // so the execution-status switch below can still format it.
            logger.log(Level.WARNING, String.format(
                  msg,
                  method,
                  nodeID,
                  instanceID,
                  " unknown",
                  instanceMigrationStatus.name()));
            assert false;
      }

      // Only IE_RUNNING passes; every suspended, aborted or finished status, soft or not, throws
      // with that execution status attached to the exception.
      InstanceExecutionStatus instanceExecutionStatus = instanceStatus.getExecutionStatus();
      switch (instanceExecutionStatus) {
         case IE_RUNNING:
            break;

         case IE_SUSPENDED:
         case IE_SOFTLY_SUSPENDED:
         case IE_ABORTED:
         case IE_SOFTLY_ABORTED:
         case IE_FINISHED:
            msg = String.format(msg, method, nodeID, instanceID, "", instanceExecutionStatus
                  .name());
            throw new InvalidInstanceStateException(instanceID, instanceExecutionStatus, msg);

         default:
            logger.log(Level.WARNING, String.format(
                  msg,
                  method,
                  nodeID,
                  instanceID,
                  " unknown",
                  instanceExecutionStatus.name()));
            assert false;
      }
   }

   /**
    * Validates a reference in a fixed order. First the reference's execution manager URIs must
    * share at least one entry with the given ones, or WrongExecutionManagerException is thrown.
    * Then the instance ID must match, the node ID must exist in the instance's template, and,
    * where the node has an EBP, its type must equal the reference type; each of these raises
    * IllegalArgumentException. A node without an EBP skips the type comparison.
    */
   public static void checkEBPInstanceReference(EBPInstanceReference ebpInstanceReference,
         URI[] executionManagerURIs, Instance instance) {
      if (!oneCommonElement(ebpInstanceReference.getExecutionManagerURIs(), executionManagerURIs)) {
         throw new WrongExecutionManagerException(ebpInstanceReference.getExecutionManagerURIs(),
               executionManagerURIs);
      }
      if (!ebpInstanceReference.getInstanceID().equals(instance.getID())) {
         String msg = String
               .format(
                     "The designated EBPInstanceReference '%s' does not match the designated instance-ID '%s'.",
                     ebpInstanceReference, instance.getID());
         throw new IllegalArgumentException(msg);
      }

      int nodeID = ebpInstanceReference.getNodeID();
      Node node = instance.getTemplate().getNode(nodeID);
      if (node == null) {
         String msg = String
               .format(
                     "The designated EBPInstanceReference '%s' does not reference a node in the instance-ID '%s'. The instance does not have a node with ID %s.",
                     ebpInstanceReference, instance.getID(), nodeID);
         throw new IllegalArgumentException(msg);
      }

      ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
      if (ebp != null) {
         if (ebpInstanceReference.getType() != ebp.getType()) {
            String msg = String.format(
                  "The designated EBPInstanceReference '%s' does not reference a node in the instance-ID '%s'. The EBP type '%s' of node %s does not match the EBP type ID '%s' in the instance.",
                  ebpInstanceReference, instance.getID(), ebpInstanceReference.getType(), nodeID,
                  ebp.getType());
            throw new IllegalArgumentException(msg);
         }
      }
   }

   /**
    * Returns true as soon as some non-null element of the first array equals an element of the
    * second, using equals in a nested loop over every pair. An empty array on either side gives
    * false, and null entries of the first array never match.
    */
   private static boolean oneCommonElement(Object[] array1, Object[] array2) {
      for (Object object1 : array1) {
         for (Object object2 : array2) {
            if ((object1 != null) && object1.equals(object2)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Activation needs the reference's iteration to equal the node's current iteration and the node
    * to be in NS_ACTIVATED. The iteration is compared first, so a stale reference is reported as
    * an iteration mismatch even when the state is also wrong.
    */
   public static void checkActivityForActivation(ExecutableInstance instance,
         EBPInstanceReference activity, Logger logger)
         throws InvalidActivityStateException {
      int nodeID = activity.getNodeID();
      NodeState nodeState = instance.getNodeState(nodeID);
      if (activity.getNodeIteration() != instance.getNodeIteration(nodeID)) {
         String msg = String
               .format(
                     "Cannot activate activity with ID = '%s' of instance with ID = '%s', because the activity is currently in iteration %s but not in %s!",
                     nodeID, activity.getInstanceID(),
                     instance.getNodeIteration(nodeID), activity.getNodeIteration());
         throw new InvalidActivityStateException(msg);
      }
      if (nodeState != NodeState.NS_ACTIVATED) {
         String msg = String
               .format(
                     "The activity '%1$s' of instance '%2$s' should be in state ACTIVATED as this is the signalled state. But it is in state %3$s.",
                     activity.getNodeID(), instance.getID(), nodeState.name());
         throw new InvalidActivityStateException(msg, nodeState);
      }
   }

   /**
    * Starting is allowed from NS_ACTIVATED or NS_SELECTED in the reference's iteration. From
    * NS_ACTIVATED the agent must be on the worklist unless no WorklistAccess is given, the session
    * carries an AutoStartTime attribute, or svSysRole is set. From NS_SELECTED the agent must
    * equal the instance's performing agent, and svSysRole gives no exemption there.
    */
   public static void checkActivityForStarting(SessionToken session, ExecutableInstance instance,
         EBPInstanceReference activity, QualifiedAgent agent, WorklistAccess wa, boolean svSysRole,
         Logger logger)
         throws InvalidActivityStateException, WrongAgentException {

      int nodeId = activity.getNodeID();
      UUID instId = activity.getInstanceID();

      NodeState nodeState = instance.getNodeState(nodeId);
      if (activity.getNodeIteration() != instance.getNodeIteration(nodeId)) {
         String msg = "Cannot start activity with ID = '%s' of instance with ID = '%s', because the activity is currently in iteration %s but not in %s!";
         msg = String.format(msg, nodeId, instId, instance.getNodeIteration(nodeId), activity
               .getNodeIteration());
         throw new InvalidActivityStateException(msg);
      }

      // The node is fetched only so its staff assignment rule can be reported when the worklist
      // check fails.
      Node node = instance.getTemplate().getNode(nodeId);
      switch (nodeState) {
         case NS_NOT_ACTIVATED:
         case NS_RUNNING:
         case NS_SUSPENDED:
         case NS_ENQUIRED:
         case NS_COMPLETED:
         case NS_FAILED:
         case NS_SKIPPED:
         case NS_ACTIVATED_SUPPR:
         case NS_SELECTED_SUPPR:
         case NS_SUSPENDED_SUPPR:
            String msg = "Cannot start activity with ID = '%s' of instance with ID = '%s', because the corresponding node is in state '%s' but must be in state NS_ACTIVATED or NS_SELECTED!";
            msg = String.format(msg, nodeId, instId, nodeState.name());
            throw new InvalidActivityStateException(msg, nodeState);

         case NS_ACTIVATED:
            // The short-circuit order matters: the session attribute is read only when a
            // WorklistAccess exists, and isOnWorklist runs only when no auto start time is set.
            // Example: with wa present and AutoStartTime set, there is no worklist lookup and the
            // start is accepted.
            if (wa != null
                  // The worklist is not checked if the session carries an auto start time
                  && session.getAdditionalAttributeValue("AutoStartTime") == null) {
               if (!wa.isOnWorklist(session, activity, agent)) {
                  if (!svSysRole) { // Check service-system-role
                     msg = "Cannot start activity at node '%s' of instance '%s' because the activity is currently in state %s and the requesting agent '%s' is not allowed to start the activity with SAR '%s'.";
                     msg = String.format(msg, nodeId, instId, nodeState.name(), agent, node
                           .getStaffAssignmentRule());
                     // This WrongAgentException carries the requesting agent and the node's staff
                     // assignment rule, whereas the NS_SELECTED branch passes the expected and the
                     // actual agent.
                     throw new WrongAgentException(msg, agent, node.getStaffAssignmentRule());
                  }
               }
            }

            break;

         case NS_SELECTED:
            QualifiedAgent expectedAgent = instance.getPerformingAgent(nodeId);
            // After selection only an agent equal to the performing agent recorded for the node
            // may start it; the service system role is not consulted in this branch.
            if (!agent.equals(expectedAgent)) {
               msg = "Cannot start activity with ID = '%s' of instance with ID = '%s', because the caller (agentID = '%s', orgPositionID = '%s') does not match the selecting agent (agentID = '%s', orgPositionID = '%s')!";
               msg = String.format(msg, nodeId, instId, agent.getAgentID(), agent
                     .getOrgPositionID(), expectedAgent.getAgentID(), expectedAgent
                     .getOrgPositionID());
               throw new WrongAgentException(msg, expectedAgent, agent);
            }

            break;

         default:
            msg = "Cannot start activity with ID = '%s' of instance with ID = '%s', because the corresponding node is in the unknown state '%s' but must be in state NS_ACTIVATED or NS_SELECTED!";
            msg = String.format(msg, nodeId, instId, nodeState.name());
            logger.log(Level.SEVERE, msg);
            assert false;
      }
   }

   /**
    * Resuming and enquiring share one guard that differs only in the verb placed into messages.
    * The reference's iteration must match and the node must be in NS_SUSPENDED; NS_SUSPENDED_SUPPR
    * is rejected. When a WorklistAccess is given, the agent must be on the worklist or hold
    * svSysRole. Unlike the start check, no AutoStartTime exemption applies.
    */
   public static void checkActivityForResumingOrEnquiring(SessionToken session, ExecutableInstance instance,
         EBPInstanceReference activity,
         QualifiedAgent agent, WorklistAccess wa, boolean svSysRole, Logger logger,
         boolean enquire)
         throws InvalidActivityStateException, WrongAgentException {

      // The verb fills the first placeholder of every message, e.g. with enquire set to true the
      // state message reads "Cannot enquire activity with ID = '5' ...".
      String method = enquire ? "enquire activity" : "resume activity";

      int nodeId = activity.getNodeID();
      UUID instId = activity.getInstanceID();

      NodeState nodeState = instance.getNodeState(nodeId);
      if (activity.getNodeIteration() != instance.getNodeIteration(nodeId)) {
         String msg = "Cannot %s activity with ID = '%s' of instance with ID = '%s', because the activity is currently in iteration %s but not in %s!";
         msg = String.format(
               msg,
               method,
               nodeId,
               instId,
               instance.getNodeIteration(nodeId),
               activity.getNodeIteration());
         throw new InvalidActivityStateException(msg);
      }

      switch (nodeState) {
         case NS_NOT_ACTIVATED:
         case NS_ACTIVATED:
         case NS_SELECTED:
         case NS_RUNNING:
         case NS_ENQUIRED:
         case NS_COMPLETED:
         case NS_FAILED:
         case NS_SKIPPED:
         case NS_ACTIVATED_SUPPR:
         case NS_SELECTED_SUPPR:
         case NS_SUSPENDED_SUPPR:
            String msg = "Cannot %s with ID = '%s' of instance with ID = '%s', because the corresponding node is in state '%s' but must be in state NS_SUSPENDED!";
            msg = String.format(msg, method, nodeId, instId, nodeState.name());
            throw new InvalidActivityStateException(msg, nodeState);

         case NS_SUSPENDED:
            if (wa != null) {
               if (!wa.isOnWorklist(session, activity, agent)) {
                  // Check service-system-role
                  if (!svSysRole) {
                     // The performing agent is read only for the exception, which reports it as
                     // the expected agent next to the caller.
                     QualifiedAgent expectedAgent = instance.getPerformingAgent(nodeId);
                     msg = "Cannot %s at node '%s' of instance '%s' because the activity is currently not assigned to the requesting agent '%s'.";
                     msg = String.format(msg, method, nodeId, instId, agent);
                     throw new WrongAgentException(msg, expectedAgent, agent);
                  }
               }
            }

            break;

         default:
            msg = "Cannot %s with ID = '%s' of instance with ID = '%s', because the corresponding node  is in the unknown state '%s' but must be in state NS_SUSPENDED!";
            msg = String.format(msg, method, nodeId, instId, nodeState.name());
            logger.severe(msg);
            assert false;
      }
   }

   /**
    * Replying to an enquiry accepts NS_SUSPENDED and NS_SUSPENDED_SUPPR, where a current enquiry
    * must exist and the agent must be a recipient of the latest one or hold svSysRole. It also
    * accepts NS_ENQUIRED, which is handled below. The iteration is compared only in the suspended
    * branch, so in NS_ENQUIRED a reference from another iteration is not rejected on that ground.
    */
   public static void checkActivityForReplyingEnquiry(ExecutableInstance instance,
         EBPInstanceReference activity,
         QualifiedAgent agent, boolean svSysRole, Logger logger)
         throws InvalidActivityStateException, WrongAgentException {

      int nodeId = activity.getNodeID();
      UUID instId = activity.getInstanceID();

      NodeState nodeState = instance.getNodeState(nodeId);
      // The current enquiries are read before the state switch; their count serves as the
      // enquiry-mode test, and the last list element is the one whose recipients are checked.
      List<Enquiry> currentEnquiries = instance.getCurrentEnquiries(nodeId);
      int size = currentEnquiries.size();

      switch (nodeState) {
         case NS_NOT_ACTIVATED:
         case NS_ACTIVATED:
         case NS_SELECTED:
         case NS_RUNNING:
         case NS_COMPLETED:
         case NS_FAILED:
         case NS_SKIPPED:
         case NS_ACTIVATED_SUPPR:
         case NS_SELECTED_SUPPR:
            String msg = "Cannot reply enquiry with ID = '%s' of instance with ID = '%s', because the corresponding node is in state '%s' but must be in state NS_SUSPENDED!";
            msg = String.format(msg, nodeId, instId, nodeState.name());
            throw new InvalidActivityStateException(msg, nodeState);

         case NS_SUSPENDED:
         case NS_SUSPENDED_SUPPR:
            // Check at first, if actual node iteration is equal to the one from the reference
            if (activity.getNodeIteration() != instance.getNodeIteration(nodeId)) {
               msg = "Cannot reply enquiry for activity with ID = '%s' of instance with ID = '%s', because the activity is currently in iteration %s but not in %s!";
               msg = String.format(
                     msg,
                     nodeId,
                     instId,
                     instance.getNodeIteration(nodeId),
                     activity.getNodeIteration());
               throw new InvalidActivityStateException(msg);
            }
            // A count of zero means the suspended node is not in enquiry mode, so there is nothing
            // to reply to.
            if (size <= 0) {
               msg = "Cannot reply enquiry with ID = '%s' of instance with ID = '%s', because the corresponding node must be in enquiry mode!";
               msg = String.format(msg, nodeId, instId);
               throw new InvalidActivityStateException(msg, nodeState);
            }

            // Only the most recent enquiry counts: with enquiries [e1, e2], an agent listed only
            // as a recipient of e1 fails here unless svSysRole is set. The exception names, as the
            // expected agent, the first recipient the set's iterator returns.
            Set<QualifiedAgent> recipients = currentEnquiries.get(size - 1).getRecipients();
            if (!recipients.contains(agent)) {
               // Check service-system-role
               if (!svSysRole) {
                  msg = "Cannot reply enquiry with ID = '%s' of instance with ID = '%s', because the actual agent is none of the enquiry recipients!";
                  msg = String.format(msg, nodeId, instId);
                  throw new WrongAgentException(msg, recipients.iterator().next(), agent);
               }
            }

            break;

         case NS_ENQUIRED:
            // With no current enquiry the node must have a replied enquiry whose originator equals
            // the agent; a different originator or a missing replied enquiry throws. The
            // originator test runs before the null test, which is why it guards against null
            // itself.
            if (size <= 0) {
               msg = "Cannot reply enquiry with ID = '%s' of instance with ID = '%s', because the actual agent is not the originator of the enquiry!";
               Enquiry repliedEnquiry = instance.getRepliedEnquiry(nodeId);
               if ((repliedEnquiry != null) && !repliedEnquiry.getOriginator().equals(agent)) {
                  msg = String.format(msg, nodeId, instId);
                  throw new InvalidActivityStateException(msg, nodeState);
               }

               msg = "Cannot reply enquiry with ID = '%s' of instance with ID = '%s', because the corresponding node has no enquiries!";
               if (repliedEnquiry == null) {
                  msg = String.format(msg, nodeId, instId);
                  throw new InvalidActivityStateException(msg, nodeState);
               }
               break;
            }

            // Check if actual agent is a valid recipient
            recipients = currentEnquiries.get(size - 1).getRecipients();
            if (!recipients.contains(agent)) {
               msg = "Cannot reply enquiry with ID = '%s' of instance with ID = '%s', because the actual agent is none of the enquiry recipients!";
               msg = String.format(msg, nodeId, instId);
               throw new WrongAgentException(msg, recipients.iterator().next(), agent);
            }

            break;

         default:
            msg = "Cannot reply enquiry with ID = '%s' of instance with ID = '%s', because the corresponding node is in the unknown state '%s' but must be in state NS_SUSPENDED!";
            msg = String.format(msg, nodeId, instId, nodeState.name());
            logger.severe(msg);
            assert false;
      }
   }

   /**
    * Selecting is allowed only from NS_ACTIVATED in the reference's iteration. When a
    * WorklistAccess is given the agent must be on the worklist unless svSysRole is set; there is
    * no AutoStartTime exemption as in the start check.
    */
   public static void checkActivityForSelection(SessionToken session, ExecutableInstance instance,
         EBPInstanceReference activity, QualifiedAgent agent, WorklistAccess wa,
         boolean svSysRole, Logger logger)
         throws InvalidActivityStateException, WrongAgentException {

      int nodeId = activity.getNodeID();
      UUID instId = activity.getInstanceID();

      NodeState nodeState = instance.getNodeState(nodeId);
      if (activity.getNodeIteration() != instance.getNodeIteration(nodeId)) {
         String msg = "Cannot select activity with ID = '%s' of instance with ID = '%s', because the activity is currently in iteration %s but not in %s!";
         msg = String.format(msg, nodeId, instId, instance.getNodeIteration(nodeId), activity
               .getNodeIteration());
         throw new InvalidActivityStateException(msg);
      }

      Node node = instance.getTemplate().getNode(nodeId);
      switch (nodeState) {
         case NS_NOT_ACTIVATED:
         case NS_SELECTED:
         case NS_RUNNING:
         case NS_SUSPENDED:
         case NS_ENQUIRED:
         case NS_COMPLETED:
         case NS_FAILED:
         case NS_SKIPPED:
         case NS_ACTIVATED_SUPPR:
         case NS_SELECTED_SUPPR:
         case NS_SUSPENDED_SUPPR:
            String msg = "Cannot select activity with ID = '%s' of instance with ID = '%s', because the corresponding node is in state '%s' but must be in state NS_ACTIVATED!";
            msg = String.format(msg, nodeId, instId, nodeState.name());
            throw new InvalidActivityStateException(msg, nodeState);

         case NS_ACTIVATED:
            if (wa != null && !wa.isOnWorklist(session, activity, agent)) {
               if (!svSysRole) { // Check service-system-role
                  msg = "Cannot select activity at node '%s' of instance '%s' because the activity is currently in state %s and the requesting agent '%s' is not allowed to select/start the activity with SAR '%s'.";
                  msg = String.format(msg, nodeId, instId, nodeState.name(), agent, node
                        .getStaffAssignmentRule());
                  throw new WrongAgentException(msg, agent, node.getStaffAssignmentRule());
               }
            }

            break;

         default:
            msg = "Cannot select activity with ID = '%s' of instance with ID = '%s', because the corresponding node is in the unknown state '%s' but must be in state NS_ACTIVATED!";
            msg = String.format(msg, nodeId, instId, nodeState.name());
            logger.severe(msg);
            assert false;
      }
   }

   /**
    * Deselecting requires the reference's iteration, the state NS_SELECTED or NS_SELECTED_SUPPR,
    * and a caller equal to the instance's performing agent unless svSysRole is set. The agent test
    * follows the switch, so it applies to the suppressed selected state as well.
    */
   public static void checkActivityForDeselection(ExecutableInstance instance,
         EBPInstanceReference activity,
         QualifiedAgent agent, boolean svSysRole, Logger logger)
         throws InvalidActivityStateException, WrongAgentException {

      int nodeId = activity.getNodeID();

      NodeState nodeState = instance.getNodeState(nodeId);
      if (activity.getNodeIteration() != instance.getNodeIteration(nodeId)) {
         String msg = "Cannot deselect activity with ID = '%s' of instance with ID = '%s', because the activity is currently in iteration %s but not in %s!";
         msg = String.format(msg, nodeId, activity.getInstanceID(), instance
               .getNodeIteration(nodeId), activity.getNodeIteration());
         throw new InvalidActivityStateException(msg);
      }

      switch (nodeState) {
         case NS_NOT_ACTIVATED:
         case NS_ACTIVATED:
         case NS_RUNNING:
         case NS_SUSPENDED:
         case NS_ENQUIRED:
         case NS_COMPLETED:
         case NS_FAILED:
         case NS_SKIPPED:
         case NS_ACTIVATED_SUPPR:
         case NS_SUSPENDED_SUPPR:
            String msg = "Cannot deselect activity with ID = '%s' of instance with ID = '%s', because the corresponding node is in state '%s' but must be in state NS_SELECTED!";
            msg = String.format(msg, activity.getNodeID(), activity.getInstanceID(), nodeState
                  .name());
            throw new InvalidActivityStateException(msg, nodeState);

         case NS_SELECTED:
         case NS_SELECTED_SUPPR:
            break;
         default:
            msg = "Cannot deselect activity with ID = '%s' of instance with ID = '%s', because the corresponding node is in the unknown state '%s' but must be in state NS_SELECTED!";
            msg =
                  String.format(msg, activity.getNodeID(), activity.getInstanceID(), nodeState
                        .name());
            logger.severe(msg);
            assert false;
      }

      QualifiedAgent expectedAgent;
      // The performing agent is read a second time, for the exception, only when the caller has
      // already been found to differ from it.
      if (!agent.equals(instance.getPerformingAgent(nodeId))) {
         // Check agent validity unless the caller has the service system role
         if (!svSysRole) {
            expectedAgent = instance.getPerformingAgent(nodeId);
            String msg = "Cannot deselect activity with ID = '%s' of instance with ID = '%s', because the caller (agentID = '%s', orgPositionID = '%s') does not match the agent (agentID = '%s', orgPositionID = '%s') expected!";
            msg = String.format(msg, activity.getNodeID(), activity.getInstanceID(), agent
                  .getAgentID(), agent.getOrgPositionID(), expectedAgent.getAgentID(),
                  expectedAgent.getOrgPositionID());
            throw new WrongAgentException(msg, expectedAgent, agent);
         }
      }
   }

   /**
    * Finishing requires NS_RUNNING, or a suspended or failed node with a subprocess instance that
    * has finished.
    */
   public static void checkActivityForFinishing(SessionToken session, ExecutableInstance instance,
         EBPInstanceReference activity, Logger logger, Registry registry)
         throws InvalidActivityStateException {

      int nodeID = activity.getNodeID();
      NodeState nodeState = instance.getNodeState(nodeID);

      // The iteration is compared before the state, so a stale reference fails here even when the
      // node is running.
      if (activity.getNodeIteration() != instance.getNodeIteration(nodeID)) {
         String msg = "Cannot finish activity with ID = '%s' of instance with ID = '%s', because the activity is currently in iteration %s but not in %s!";
         msg = String.format(msg, nodeID, activity.getInstanceID(), instance
               .getNodeIteration(nodeID), activity.getNodeIteration());
         throw new InvalidActivityStateException(msg);
      }

      switch (nodeState) {
         case NS_NOT_ACTIVATED:
         case NS_ACTIVATED:
         case NS_SELECTED:
         case NS_ENQUIRED:
         case NS_COMPLETED:
         case NS_SKIPPED:
         case NS_ACTIVATED_SUPPR:
         case NS_SELECTED_SUPPR:
         case NS_SUSPENDED_SUPPR:
            String msg = "Cannot finish the activity with ID = '%s' of instance with ID = '%s', because the corresponding node is in state '%s' but must be in state NS_RUNNING!";
            msg = String.format(msg, nodeID, activity.getInstanceID(), nodeState.name());
            throw new InvalidActivityStateException(msg, nodeState);

         case NS_RUNNING:
            return;

         // Example: a failed node with subprocess instances [a, b], where a is still running and b
         // has finished, passes once b is reached. An empty list, or subprocesses that are all
         // unfinished or unresolvable, leads to the exception below with the same message as for a
         // wrong state.
         case NS_SUSPENDED:
         case NS_FAILED:
            // Finishing is accepted once a subprocess instance has finished
            for (UUID subprocess : instance.getNodeLWPInstanceID(activity.getNodeID())) {
               try {
                  // The process manager of each subprocess is looked up through the execution
                  // manager service on every pass. A ServiceNotKnownException skips that
                  // subprocess, so an unresolvable subprocess counts the same as an unfinished one.
                  URI[] processManagerURI = registry.getServiceOfType(session, "ExecutionManager",
                        ExecutionManager.class).getProcessManager(session, subprocess);
                  // The URIs returned by the execution manager select the ProcessManager service,
                  // whose InstanceManager reports the subprocess status; only IE_FINISHED ends the
                  // check successfully.
                  InstanceManager instanceManager = registry.getService(session, processManagerURI,
                        ProcessManager.class).getInstanceManager();
                  InstanceStatus status = instanceManager.getInstanceStatus(session, subprocess);
                  if (status.getExecutionStatus() == InstanceExecutionStatus.IE_FINISHED) {
                     return;
                  }
               } catch (ServiceNotKnownException e) {
               }
            }

            // Reached when the loop found no finished subprocess instance.
            msg = String
                  .format(
                        "Cannot finish the activity with ID = '%s' of instance with ID = '%s', because the corresponding node is in state '%s' but must be in state NS_RUNNING!",
                        nodeID, activity.getInstanceID(), nodeState.name());
            throw new InvalidActivityStateException(msg, nodeState);

         default:
            msg = "Cannot finish the activity with ID = '%s' of instance with ID = '%s', because the corresponding node is in the unknown state '%s' but must be in state NS_RUNNING!";
            msg = String.format(msg, nodeID, activity.getInstanceID(), nodeState.name());
            logger.severe(msg);
            assert false;
      }
   }

   /**
    * Failing only compares the reference's iteration with the node's current iteration; e.g.
    * reference iteration 2 against node iteration 3 throws.
    */
   public static void checkActivityForFailing(ExecutableInstance instance, EBPInstanceReference activity,
         Logger logger)
         throws InvalidActivityStateException {

      int nodeID = activity.getNodeID();
      if (activity.getNodeIteration() != instance.getNodeIteration(nodeID)) {
         String msg = "Cannot fail activity with ID = '%s' of instance with ID = '%s', because the activity is currently in iteration %s but not in %s!";
         msg = String.format(msg, nodeID, activity.getInstanceID(), instance
               .getNodeIteration(nodeID), activity.getNodeIteration());
         throw new InvalidActivityStateException(msg);
      }

      // need not to check state; could be already in state failed (NS_FAILED)
   }

   /**
    * Soft reset requires the reference's iteration and NS_RUNNING; every other listed state throws
    * with the current state attached.
    */
   public static void checkActivityForSoftReset(ExecutableInstance instance,
         EBPInstanceReference activity,
         QualifiedAgent agent, Logger logger)
         throws InvalidActivityStateException {

      int nodeID = activity.getNodeID();
      NodeState nodeState = instance.getNodeState(nodeID);

      if (activity.getNodeIteration() != instance.getNodeIteration(nodeID)) {
         String msg = "Cannot soft reset activity with ID = '%s' of instance with ID = '%s', because the activity is currently in iteration %s but not in %s!";
         msg = String.format(msg, nodeID, activity.getInstanceID(), instance
               .getNodeIteration(nodeID), activity.getNodeIteration());
         throw new InvalidActivityStateException(msg);
      }

      switch (nodeState) {
         case NS_NOT_ACTIVATED:
         case NS_ACTIVATED:
         case NS_SELECTED:
         case NS_SUSPENDED:
         case NS_ENQUIRED:
         case NS_COMPLETED:
         case NS_FAILED:
         case NS_SKIPPED:
         case NS_ACTIVATED_SUPPR:
         case NS_SELECTED_SUPPR:
         case NS_SUSPENDED_SUPPR:
            String msg = "Cannot soft reset the activity with ID = '%s' of instance with ID = '%s', because the corresponding node is in state '%s' but must be in state NS_RUNNING!";
            msg = String.format(msg, nodeID, activity.getInstanceID(), nodeState.name());
            throw new InvalidActivityStateException(msg, nodeState);

         case NS_RUNNING:
            break;
         default:
            msg = "Cannot soft reset the activity with ID = '%s' of instance with ID = '%s', because the corresponding node is in the unknown state '%s' but must be in state NS_RUNNING!";
            msg = String.format(msg, nodeID, activity.getInstanceID(), nodeState.name());
            logger.severe(msg);
            assert false;
            break;
      }
   }

   /**
    * Suspension requires NS_RUNNING in the reference's iteration, and with checkEBP set the node's
    * EBP must also be suspensible. The EBP flag is tested first, so a non-suspensible activity is
    * reported as such even for a stale reference. Nodes without an EBP skip the flag test.
    */
   public static void checkActivityForSuspension(Instance instance, EBPInstanceReference activity,
         Logger logger,
         boolean checkEBP)
         throws InvalidActivityStateException, IllegalArgumentException {

      int nodeID = activity.getNodeID();
      NodeState nodeState = instance.getNodeState(nodeID);

      if (checkEBP) {
         ExecutableBusinessProcess ebp = instance.getTemplate().getNode(nodeID)
               .getExecutableBusinessProcess();
         if (ebp != null && !ebp.getExecutionControlProperties().isSuspensible()) {
            String msg = "Cannot suspend activity with ID = '%s' of instance with ID = '%s', because this activity is not suspensible!";
            msg = String.format(msg, activity.getNodeID(), activity.getInstanceID());
            throw new InvalidActivityStateException(msg, nodeState);
         }
      }

      if (activity.getNodeIteration() != instance.getNodeIteration(nodeID)) {
         String msg = "Cannot suspend activity with ID = '%s' of instance with ID = '%s', because the activity is currently in iteration %s but not in %s!";
         msg = String.format(msg, nodeID, activity.getInstanceID(), instance
               .getNodeIteration(nodeID), activity.getNodeIteration());
         throw new InvalidActivityStateException(msg);
      }

      switch (nodeState) {
         case NS_NOT_ACTIVATED:
         case NS_ACTIVATED:
         case NS_SELECTED:
         case NS_SUSPENDED:
         case NS_ENQUIRED:
         case NS_COMPLETED:
         case NS_FAILED:
         case NS_SKIPPED:
         case NS_ACTIVATED_SUPPR:
         case NS_SELECTED_SUPPR:
         case NS_SUSPENDED_SUPPR:
            String msg = "Cannot suspend activity with ID = '%s' of instance with ID = '%s', because this activity is not in state NS_RUNNING!";
            msg = String.format(msg, nodeID, activity.getInstanceID());
            throw new InvalidActivityStateException(msg, nodeState);

         case NS_RUNNING:
            break;

         default:
            msg = "Cannot suspend activity with ID = '%s' of instance with ID = '%s', because the corresponding node is in the unknown state '%s'!";
            msg = String.format(msg, nodeID, activity.getInstanceID(), nodeState.name());
            logger.log(Level.SEVERE, msg);
            assert false;
      }
   }

   /**
    * Retrieving the execution context is allowed in NS_ACTIVATED, NS_ENQUIRED, NS_SELECTED,
    * NS_RUNNING and NS_SUSPENDED of the reference's iteration. Agent checks use the worklist, are
    * skipped without a WorklistAccess, and are waived by svSysRole. For grouped nodes they are
    * also waived in NS_ACTIVATED, NS_ENQUIRED and NS_SUSPENDED, but still applied in NS_SELECTED
    * and NS_RUNNING.
    */
   public static void checkActivityForRetrievingContext(SessionToken session, ExecutableInstance instance,
         EBPInstanceReference activity,
         QualifiedAgent agent, WorklistAccess wa, boolean svSysRole,
         boolean ignoreAssignmentForGrouped, Logger logger)
         throws InvalidActivityStateException, WrongAgentException {

      int nodeId = activity.getNodeID();
      UUID instId = activity.getInstanceID();

      NodeState nodeState = instance.getNodeState(nodeId);

      if (activity.getNodeIteration() != instance.getNodeIteration(nodeId)) {
         String msg = "Cannot retrieve the execution context of activity at node '%s' of instance '%s', because the activity is currently in iteration %s but not in %s!";
         msg = String.format(msg, nodeId, instId, instance.getNodeIteration(nodeId), activity
               .getNodeIteration());
         throw new InvalidActivityStateException(msg);
      }

      Node node = instance.getTemplate().getNode(nodeId);
      // A node counts as grouped only when the caller asks to ignore assignment for grouped nodes
      // and StringTools.hasValue accepts the node's group name; with ignoreAssignmentForGrouped
      // false every node goes through the agent checks.
      boolean isGrouped = ignoreAssignmentForGrouped
            && StringTools.hasValue(node.getGroupName());

      switch (nodeState) {
         case NS_NOT_ACTIVATED:
         case NS_COMPLETED:
         case NS_FAILED:
         case NS_SKIPPED:
         case NS_ACTIVATED_SUPPR:
         case NS_SELECTED_SUPPR:
         case NS_SUSPENDED_SUPPR:
            String msg = "Cannot retrieve the execution context of activity at node '%s' of instance '%s', because the activity is currently in state %s but must be in state NS_ACTIVATED, NS_SELECTED, NS_RUNNING, NS_SUSPENDED or NS_ENQUIRED.";
            msg = String.format(msg, nodeId, instId, nodeState.name());
            throw new InvalidActivityStateException(msg, nodeState);

         case NS_ACTIVATED:
         case NS_ENQUIRED:
            // If the node belongs to a group, the worklist is ignored
            if (!isGrouped && wa != null && !wa.isOnWorklist(session, activity, agent)) {
               if (!svSysRole) { // Check service-system-role
                  msg = "Cannot retrieve the execution context of activity at node '%s' of instance '%s' because the activity is currently in state %s and the requesting agent '%s' is not allowed to start the activity with SAR '%s'.";
                  msg = String.format(msg, nodeId, instId, nodeState.name(), agent, node
                        .getStaffAssignmentRule());
                  throw new WrongAgentException(msg, agent, node.getStaffAssignmentRule());
               }
            }

            break;

         case NS_SUSPENDED:
            // Grouped nodes skip the agent check; otherwise fall through to it
            if (isGrouped) {
               break;
            }
         case NS_SELECTED:
         case NS_RUNNING:
            // The performing agent is fetched up front but used only in the exception. Example: a
            // grouped node in NS_RUNNING, with an agent absent from the worklist and no svSysRole,
            // throws here, while the same node in NS_SUSPENDED passes.
            QualifiedAgent expectedAgent = instance.getPerformingAgent(nodeId);
            if (wa != null) {
               if (!wa.isOnWorklist(session, activity, agent)) {
                  if (!svSysRole) { // Check service-system-role
                     msg = "Cannot retrieve the execution context of activity at node '%s' of instance '%s', because the activity is currently not assigned to the requesting agent '%s'.";
                     msg = String.format(msg, nodeId, instId, agent);
                     throw new WrongAgentException(msg, expectedAgent, agent);
                  }
               }
            }

            break;

         default:
            msg = "Cannot retrieve the execution context of activity at node '%s' of instance '%s', because the corresponding done is in the unknown state %s but must be in state NS_ACTIVATED, NS_SELECTED, NS_RUNNING, NS_SUSPENDED or NS_ENQUIRED.";
            msg = String.format(msg, nodeId, instId, nodeState.name());
            logger.severe(msg);
            assert false;
      }
   }

   /**
    * Abortion is allowed in the reference's iteration from NS_NOT_ACTIVATED, NS_ACTIVATED,
    * NS_SELECTED, NS_RUNNING, NS_SUSPENDED and the three suppressed states. NS_ENQUIRED,
    * NS_COMPLETED, NS_FAILED and NS_SKIPPED are rejected with an "already terminated" message.
    */
   public static void checkActivityForAbortion(Instance instance, EBPInstanceReference activity,
         Logger logger)
         throws InvalidActivityStateException {

      int nodeID = activity.getNodeID();
      NodeState nodeState = instance.getNodeState(nodeID);

      if (activity.getNodeIteration() != instance.getNodeIteration(nodeID)) {
         String msg = "Cannot abort activity with ID = '%s' of instance with ID = '%s', because the activity is currently in iteration %s but not in %s!";
         msg = String.format(msg, nodeID, activity.getInstanceID(), instance
               .getNodeIteration(nodeID), activity.getNodeIteration());
         throw new InvalidActivityStateException(msg);
      }

      switch (nodeState) {
         case NS_NOT_ACTIVATED:
         case NS_ACTIVATED:
         case NS_SELECTED:
         case NS_RUNNING:
         case NS_SUSPENDED:
         case NS_ACTIVATED_SUPPR:
         case NS_SELECTED_SUPPR:
         case NS_SUSPENDED_SUPPR:
            break;

         case NS_ENQUIRED:
         case NS_COMPLETED:
         case NS_FAILED:
         case NS_SKIPPED:
            String msg = "Cannot abort activity with ID = '%s' of instance with ID = '%s', because this activity is already terminated!";
            msg = String.format(msg, activity.getNodeID(), activity.getInstanceID());
            throw new InvalidActivityStateException(msg, nodeState);

         default:
            msg = "Cannot abort activity with ID = '%s' of instance with ID = '%s', because the corresponding node is in the unknown state '%s'!";
            msg = String.format(msg, activity.getNodeID(), activity.getInstanceID(), nodeState
                  .name());
            logger.log(Level.SEVERE, msg);
            assert false;
      }
   }

   /**
    * Hard reset accepts NS_RUNNING, NS_SUSPENDED, NS_FAILED and NS_SUSPENDED_SUPPR in the
    * reference's iteration. With checkEBP set the node's EBP must be resettable, which is tested
    * before the iteration as in the suspension check; nodes without an EBP skip that test.
    */
   public static void checkActivityForHardReset(Instance instance, EBPInstanceReference activity,
         Logger logger,
         boolean checkEBP)
         throws InvalidActivityStateException {

      int nodeID = activity.getNodeID();
      NodeState nodeState = instance.getNodeState(nodeID);

      if (checkEBP) {
         ExecutableBusinessProcess ebp = instance.getTemplate().getNode(nodeID)
               .getExecutableBusinessProcess();
         if (ebp != null && !ebp.getExecutionControlProperties().isResettable()) {
            String msg = "Cannot hard reset activity with ID = '%s' of instance with ID = '%s', because this activity is not resettable!";
            msg = String.format(msg, activity.getNodeID(), activity.getInstanceID());
            throw new InvalidActivityStateException(msg, nodeState);
         }
      }

      if (activity.getNodeIteration() != instance.getNodeIteration(nodeID)) {
         String msg = "Cannot hard reset activity with ID = '%s' of instance with ID = '%s', because the activity is currently in iteration %s but not in %s!";
         msg = String.format(msg, nodeID, activity.getInstanceID(), instance
               .getNodeIteration(nodeID), activity.getNodeIteration());
         throw new InvalidActivityStateException(msg);
      }

      switch (nodeState) {
         case NS_NOT_ACTIVATED:
         case NS_ACTIVATED:
         case NS_SELECTED:
         case NS_ENQUIRED:
         case NS_COMPLETED:
         case NS_SKIPPED:
         case NS_ACTIVATED_SUPPR:
         case NS_SELECTED_SUPPR:
            String msg = "Cannot reset activity with ID = '%s' of instance with ID = '%s', because this activity is in state '%s'!";
            msg = String.format(msg, activity.getNodeID(), activity.getInstanceID(), nodeState
                  .name());
            throw new InvalidActivityStateException(msg, nodeState);

         case NS_RUNNING:
         case NS_SUSPENDED:
         case NS_FAILED:
         case NS_SUSPENDED_SUPPR:
            break;

         default:
            msg = "Cannot reset activity with ID = '%s' of instance with ID = '%s', because the corresponding node is in the unknown state '%s'!";
            msg = String.format(msg, activity.getNodeID(), activity.getInstanceID(), nodeState
                  .name());
            logger.log(Level.SEVERE, msg);
            assert false;
      }
   }

   /**
    * Returns normally for NS_NOT_ACTIVATED, NS_ACTIVATED, NS_SUSPENDED, NS_FAILED,
    * NS_ACTIVATED_SUPPR and NS_SUSPENDED_SUPPR, and throws for NS_SELECTED, NS_ENQUIRED,
    * NS_COMPLETED, NS_SKIPPED and NS_SELECTED_SUPPR. NS_RUNNING passes only for a subprocess node
    * without lightweight-process instances; a running plain activity, or a subprocess with
    * instances, throws. An iteration mismatch uses the hard reset message.
    */
   public static void checkActivityAfterReset(Instance instance, EBPInstanceReference activity,
         Logger logger)
         throws InvalidActivityStateException {

      int nodeID = activity.getNodeID();
      NodeState nodeState = instance.getNodeState(nodeID);

      if (activity.getNodeIteration() != instance.getNodeIteration(nodeID)) {
         String msg = "Cannot hard reset activity with ID = '%s' of instance with ID = '%s', because the activity is currently in iteration %s but not in %s!";
         msg = String.format(msg, nodeID, activity.getInstanceID(), instance
               .getNodeIteration(nodeID), activity.getNodeIteration());
         throw new InvalidActivityStateException(msg);
      }

      // cause stays null for a plain state rejection and is filled in after the switch; the
      // running-subprocess branch sets its own text instead.
      String cause = null;
      switch (nodeState) {
         case NS_NOT_ACTIVATED:
         case NS_ACTIVATED:
         case NS_SUSPENDED:
         case NS_FAILED:
         case NS_ACTIVATED_SUPPR:
         case NS_SUSPENDED_SUPPR:
            return;

         case NS_SELECTED:
         case NS_ENQUIRED:
         case NS_COMPLETED:
         case NS_SKIPPED:
         case NS_SELECTED_SUPPR:
            // default cause string
            break; // forward print below

         case NS_RUNNING:
            // getType().isActivity() separates plain activities from subprocess nodes. A running
            // plain activity leaves the switch with a null cause and is rejected for its state.
            if (!activity.getType().isActivity()) {
               // If this is a subprocess and subprocess instances are still running, we cannot
               // reset the subprocess activity
               List<UUID> subs = instance.getNodeLWPInstanceID(nodeID);
               // Example: instances [u1, u2] build "subprocess activity has the following
               // subprocess instances that may still be running: u1, u2, " before trimming. The
               // list is known to be non-empty here, so at least one ", " exists and removing the
               // last two characters cannot run past the start.
               if (!subs.isEmpty()) {
                  StringBuilder c = new StringBuilder();
                  c.append("subprocess activity has the following subprocess ");
                  c.append("instances that may still be running: ");
                  for (UUID uuid : instance.getNodeLWPInstanceID(nodeID)) {
                     c.append(uuid);
                     c.append(", ");
                  }

                  // remove last ", "
                  c.delete(c.length() - 2, c.length());
                  cause = c.toString();
               } else {
                  return;
               }
            }
            break; // forward print below

         default:
            String msg = "Cannot reset activity with ID = '%s' of instance with ID = '%s', because the corresponding node is in the unknown state '%s'!";
            msg = String.format(msg, activity.getNodeID(), activity.getInstanceID(), nodeState
                  .name());
            logger.log(Level.SEVERE, msg);
            assert false;
            // The default branch returns after logging, so an unlisted state never reaches the
            // exception below.
            return;

      }

      // Example: a plain activity in NS_COMPLETED gives "Cannot reset activity with ID = '4' of
      // instance with ID = '<id>', because this activity is in state 'NS_COMPLETED'!". For a
      // subprocess node the first placeholder adds "subprocess ", and the running-instance cause
      // follows "because this ".
      if (cause == null) {
         cause = "activity is in state '%s'!";
         cause = String.format(cause, nodeState.name());
      }

      String msg = "Cannot reset %sactivity with ID = '%s' of instance with ID = '%s', because this %s";
      msg = String.format(msg, activity.getType().isActivity() ? "" : "subprocess ", activity
            .getNodeID(), activity.getInstanceID(), cause);
      throw new InvalidActivityStateException(msg, nodeState);
   }

   /**
    * Builds but does not throw the InternalServiceException, keeping the LockException as its
    * cause; the caller throws the result. The method text is quoted as given, e.g. "start
    * activity" yields "Cannot 'start activity' with ID = ...".
    */
   public static InternalServiceException wrapLockException(LockException cause, String method,
         int nodeID,
         UUID instanceID) {

      String msg = String
            .format(
                  "Cannot '%s' with ID = '%s' of instance with  ID = '%s', because cannot get a lock for the instance!",
                  method, nodeID, instanceID);
      return new InternalServiceException(msg, cause);
   }

   /**
    * Reports a node state change to the UpdateManager. The node's NODE_STATE property and an
    * "ActivityState" change carrying newNodeState are always fired. For NS_NOT_ACTIVATED,
    * NS_ENQUIRED, NS_COMPLETED, NS_FAILED and NS_SKIPPED it also fires EDGE_STATE for each
    * outgoing control and sync edge and DE_NAME for each data element the node writes.
    * sendPropertyChanges is called once at the end in every case, including an unlisted state.
    */
   public static void fireActivityStateChanged(UpdateManager updateManager, EBPInstanceReference activity,
         Instance instance,
         NodeState newNodeState, Logger logger) {

      Template template = instance.getTemplate();
      int nodeID = activity.getNodeID();
      Node node;
      int[] writtenDataElements;

      node = template.getNode(nodeID);
      updateManager.firePropertyChange(node, UpdateManager.NodeProperties.NODE_STATE);

      updateManager.firePropertyChange(activity, "ActivityState", newNodeState);
      switch (newNodeState) {

         case NS_NOT_ACTIVATED:
         case NS_ENQUIRED:
         case NS_COMPLETED:
         case NS_FAILED:
         case NS_SKIPPED:
            // update the state of all outgoing control edges
            for (int succ : template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_CONTROL)) {
               // Each edge is looked up by source node, successor and edge type, so a successor
               // reached by both a control and a sync edge is announced once per edge type.
               updateManager.firePropertyChange(template.getEdge(
                     nodeID,
                     succ,
                     ProcessConstants.EdgeType.ET_CONTROL), UpdateManager.EdgeProperties.EDGE_STATE);
            }

            // update the state of all outgoing sync edges
            for (int succ : template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_SYNC)) {
               updateManager
                     .firePropertyChange(template.getEdge(nodeID, succ,
                           ProcessConstants.EdgeType.ET_SYNC),
                           UpdateManager.EdgeProperties.EDGE_STATE);
            }

            // update the state of all written data elements
            writtenDataElements = template
                  .getDataElementsForNode(nodeID, ActivityConstants.AccessType.WRITE);
            // Each written data element ID is resolved through the template and announced with the
            // DE_NAME property.
            for (int dataElementID : writtenDataElements) {
               updateManager.firePropertyChange(
                     template.getDataElement(dataElementID),
                     UpdateManager.DataElementProperties.DE_NAME);
            }

            break;

         case NS_ACTIVATED:
         case NS_SELECTED:
         case NS_RUNNING:
         case NS_SUSPENDED:
         case NS_ACTIVATED_SUPPR:
         case NS_SELECTED_SUPPR:
         case NS_SUSPENDED_SUPPR:
            // Nothing further to update in these cases
            break;

         default:
            String errorMsg = String
                  .format(
                        "The new node state '%s' of node '%s' belonging to instance '%s' is unknown to the 'fireActivityStateChanged'-method!",
                        newNodeState.name(), activity.getNodeID(), activity.getInstanceID());
            logger.log(Level.SEVERE, errorMsg);
            assert false;
      }

      updateManager.sendPropertyChanges();
   }

   /**
    * Convenience overload with forExecution, viewOnly and manualDecisionSelection all false;
    * because forExecution is false, the node's AutoStartTime instance attribute is looked up and
    * passed on.
    */
   public static ExecutableBusinessProcessInstance setUpEBPInstance(SessionToken session,
         EBPInstanceReference activityRef, Instance instance,
         ADEPT2DefaultComponentFactory adept2DefaultComponentFactory,
         ExecutionFactory executionFactory, ParameterDataContext dataContext,
         InputDataContainer nodeDataContainer, ModelViewerProvider pluginRegistry,
         SystemDataFormatterFactory formatterFactory) {
      return setUpEBPInstance(session, activityRef, instance, adept2DefaultComponentFactory,
            executionFactory, dataContext, nodeDataContainer, pluginRegistry, formatterFactory,
            false, false, false);
   }

   /**
    * Resolves the node through a ParameterRefResolver proxy, collects localisation entries and
    * derives extra user attributes. Nodes without an EBP become the start, end or a dummy activity
    * instance. Nodes with one become a dummy decision instance when manualDecisionSelection is set
    * and otherwise go through getEBPInstance. viewOnly and the extra user attributes reach only
    * the getEBPInstance path.
    */
   public static ExecutableBusinessProcessInstance setUpEBPInstance(SessionToken session,
         EBPInstanceReference activityRef, Instance instance,
         ADEPT2DefaultComponentFactory adept2DefaultComponentFactory,
         ExecutionFactory executionFactory, ParameterDataContext dataContext,
         InputDataContainer nodeDataContainer, ModelViewerProvider pluginRegistry,
         SystemDataFormatterFactory formatterFactory, boolean forExecution, boolean viewOnly,
         boolean manualDecisionSelection) {

      ExecutableBusinessProcess ebp;

      Template template = instance.getTemplate();
      Node node = template.getNode(activityRef.getNodeID());
      // The node is replaced by a proxy built from the node data container, session, plugin
      // registry and formatter factory; the EBP, the node's plugin data and the node handed to the
      // factories below all come from that proxy, not from the bare template node.
      node = ParameterRefResolver.getProxy(node, Node.class, nodeDataContainer, session,
            pluginRegistry, formatterFactory);
      ebp = node.getExecutableBusinessProcess();

      // Load the relevant translations from the process template and the process instance
      Map<String, String> translationAttributes = new HashMap<>();
      PluginData pluginData;

      // 1. Load all translations of the ProcessTemplate (with 'ProcessTemplateName.LanguageCode' as key
      // which corresponds to 'Name.LanguageCode' in the PluginData of the ProcessTemplate)
      pluginData = template.getPluginData("ProcessLocalisation");
      if (pluginData != null) {
         for (Map.Entry<String, String> entry : pluginData.getPluginData().entrySet()) {
            String key = entry.getKey();
            // Only keys beginning with "Name." are taken, and their "Name" prefix is swapped while
            // the language suffix stays, e.g. "Name.de" becomes "ProcessTemplateName.de".
            if (key.startsWith("Name.")) {
               StringBuilder sb = new StringBuilder(key);
               sb.replace(0, "Name".length(),
                     "ProcessTemplateName");
               key = sb.toString();
               translationAttributes.put(key, entry.getValue());
            }
         }
      }

      // 2. Load all translations of the ProcessInstance (with 'ProcessInstanceName.LanguageCode' as key
      // which corresponds to 'Name.LanguageCode' in the PluginData of the ProcessInstance)
      pluginData = instance.getPluginData("ProcessLocalisation");
      if (pluginData != null) {
         for (Map.Entry<String, String> entry : pluginData.getPluginData().entrySet()) {
            String key = entry.getKey();
            // The instance's keys are renamed the same way, e.g. "Name.en" becomes
            // "ProcessInstanceName.en"; other instance localisation keys are not copied.
            if (key.startsWith("Name.")) {
               StringBuilder sb = new StringBuilder(key);
               sb.replace(0, "Name".length(),
                     "ProcessInstanceName");
               key = sb.toString();
               translationAttributes.put(key, entry.getValue());
            }
         }
      }

      // 3. Load all translations of the Node
      pluginData = node.getPluginData("ProcessLocalisation");
      if (pluginData != null) {
         // Node entries are copied last with their keys unchanged, so a node key equal to an
         // earlier key replaces the template or instance value.
         translationAttributes.putAll(pluginData.getPluginData());
      }

      PluginData translationData;

      // An empty map yields null, which makes getEBPInstance skip the localisation entry and
      // passes null to the dummy factory methods.
      if (translationAttributes.size() > 0) {
         translationData = new DefaultPluginData(
               "ProcessLocalisation",
               translationAttributes);
      } else {
         translationData = null;
      }

      Map<String, String> addUserAttrs;
      // Outside execution the node-specific instance attribute "AutoStartTime.<nodeID>", e.g.
      // "AutoStartTime.12" for node 12, is copied under the plain key "AutoStartTime" and then
      // overrides any AutoStartTime of the EBP in getEBPInstance. For execution an empty immutable
      // map is used, so getEBPInstance keeps the EBP's attributes without merging.
      if (!forExecution) {
         addUserAttrs = new HashMap<>();
         String key = String.format("%s.%s", "AutoStartTime", activityRef.getNodeID());
         String value = instance.getUserAttributeValue(key);
         if (value != null) {
            addUserAttrs.put("AutoStartTime", value);
         }
      } else {
         addUserAttrs = Collections.emptyMap();
      }

      ExecutableBusinessProcessInstance ebpInstance;
      // Without an EBP the node is compared with the template's start and end nodes; any other
      // EBP-less node gets a dummy activity instance, the only one of the three that receives
      // translationData.
      if (ebp == null) {
         if (node.equals(template.getStartNode())) {
            ebpInstance =
                  adept2DefaultComponentFactory.getStartActivityInstance(
                        template,
                        node,
                        dataContext,
                        instance.getName());
         } else if (node.equals(template.getEndNode())) {
            ebpInstance =
                  adept2DefaultComponentFactory.getEndActivityInstance(
                        template,
                        node,
                        dataContext,
                        instance.getName());
         } else {
            ebpInstance =
                  adept2DefaultComponentFactory.getDummyActivityInstance(
                        template,
                        node,
                        dataContext,
                        instance.getName(),
                        translationData);
         }
      } else {
         // Manual decision selection replaces the node's own EBP with a dummy decision instance,
         // whatever the EBP's type.
         if (manualDecisionSelection) {
            ebpInstance =
                  adept2DefaultComponentFactory.getDummyDecisionActivityInstance(
                        template,
                        node,
                        dataContext,
                        instance.getName(),
                        translationData);
         } else {
            ebpInstance =
                  ActivityExecutionTools.getEBPInstance(
                        node,
                        executionFactory,
                        dataContext,
                        instance.getName(),
                        template.getProcessType(),
                        template.getVersion(),
                        template.getName(),
                        translationData,
                        viewOnly,
                        addUserAttrs);
         }
      }

      return ebpInstance;
   }

   /**
    * Gets the execution context delay value for termination signals from the session.
    * 
    * @param session
    *           the user's session
    * 
    * @return the delay value from the session, 0 if it does not exist or -1 if it is not a
    *         valid number
    */
   public static long getTerminationSignalDelay(SessionToken session) {
      // Example: an attribute "1500" gives 1500, "abc" gives -1, and a missing attribute keeps the
      // default 0; an explicit "0" and an absent attribute therefore both return 0.
      long ret = 0;
      String userAtt = session.getAdditionalAttributeValue("TerminationSignalDelay");
      if (userAtt != null) {
         try {
            ret = Long.parseLong(userAtt);
         } catch (NumberFormatException e) {
            ret = -1;
         }
      }
      return ret;
   }
}
