/*
 * Checks and applies rebinding one node parameter's data edge to a different data element, both in
 * templates and in running instances. The isPossible overloads form a chain: the instance variant
 * first requires the node to be in one of three states and then defers to the template variant.
 * The template variant validates inputs through enoughParameter and then compares the data element
 * with the parameter. It compares data type, virtual flag and identifier, and writes at most one
 * FAILURE entry to the optional CheckReport. Every performOperation overload ends in the protected
 * ChangePrimitives version, which re-enables a disabled connector, remaps the data element and
 * syncs the edge's optional flag through UpdateDataEdge; it repeats none of the checks.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;
import java.util.HashMap;

import nl.GlobalMessages;

/**
 * Represents a change operation that reconnects a data edge of a node with
 * another data element.
 */
public class ReconnectDataEdge {

  /**
   * Operation name <code>ReconnectDataEdge</code>.
   */
  private final static String MY_INSTANCE_NAME = "ReconnectDataEdge"; //$NON-NLS-1$


  /**
   * Name of check
   */
  private static final String CHECK_ID = "Reconnect Data Edge"; //$NON-NLS-1$

  /**
   * Same checks as the six-argument form, with no report collected.
   */
  public static boolean isPossible(Template template, int nodeID, int dataElementID, DataEdge dataEdge,
                                   ProcessModelParameter param) {

    return isPossible(template, nodeID, dataElementID, dataEdge, param, null);
  }


  /**
   * Returns true only if every check passes; it stops at the first failing check, so one call adds
   * at most one entry to checkReport, whose base URI anchors the affected-element identifiers.
   */
  public static boolean isPossible(Template template, int nodeID, int dataElementID, DataEdge dataEdge,
                                   ProcessModelParameter param, CheckReport checkReport) {

    // After this succeeds, dataEdge, param, the node and the data element are all non-null, so the
    // dereferences below are sound.
    if (!enoughParameter(nodeID, dataElementID, dataEdge, param, template, checkReport)) {

      return false;
    }

    Node node = template.getNode(nodeID);

    ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

    // A node with no executable business process has no parameters to bind, so the reconnect is
    // refused.
    if (ebp == null) {

      if (checkReport != null) {

        URI[] affectedElements = {
            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getNode(nodeID)) };

        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
            "ChangeOp.NodeNotHaveAssignedEBP", GlobalMessages.getProvider(), template.getNode(nodeID)); //$NON-NLS-1$
      }

      return false;
    }

    DataElement dataElement = template.getDataElement(dataElementID);

    // Data types must match exactly; no widening or conversion is considered.
    if (dataElement.getDataType() != param.getDataType()) {

      if (checkReport != null) {

        URI[] affectedElements = { ProcessElementIdentifierTools.getParameterIdentifier(checkReport.getBase(), node, ebp,
            param, "dataElementType") }; //$NON-NLS-1$

        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
            "ChangeOp.TypeParameterOfDataElementIsNotCompatible", GlobalMessages.getProvider(), //$NON-NLS-1$
            dataElement, param);
      }

      return false;
    }

    // The virtual flag must agree in both directions: a virtual element cannot serve a non-virtual
    // parameter or the reverse.
    if (dataElement.isVirtual() != param.isVirtual()) {

      if (checkReport != null) {

        URI[] affectedElements = {
            ProcessElementIdentifierTools.getParameterIdentifier(checkReport.getBase(), node, ebp, param, "isVirtual") }; //$NON-NLS-1$

        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
            "ChangeOp.IsVirtualAttributeOfDataElementIsNotCompatible", GlobalMessages.getProvider(), //$NON-NLS-1$
            dataElement, param);
      }

      return false;
    }

    // Passes when the identifiers are equal, or when the data element's identifier is the
    // universal one or is not set. Example: element universal, parameter X is accepted; element X,
    // parameter Y is rejected. Only the data element side is relaxed, so element X with a
    // universal parameter is rejected.
    if (!dataElement.getIdentifierID().equals(param.getIdentifierID())
        && !dataElement.getIdentifierID().equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID)
        && !dataElement.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET)) {

      if (checkReport != null) {

        URI[] affectedElements = { ProcessElementIdentifierTools.getParameterIdentifier(checkReport.getBase(), node, ebp,
            param, "identifierID") }; //$NON-NLS-1$

        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
            "ChangeOp.IdentifierAttributeOfDataElementIsNotCompatible", GlobalMessages.getProvider(), dataElement, //$NON-NLS-1$
            param);
      }

      return false;
    }

    return true;
  }


  public static boolean isPossible(ChangeableInstance instance, int nodeID, int dataElementID, DataEdge dataEdge,
                                   ProcessModelParameter param) {

    return isPossible(instance, nodeID, dataElementID, dataEdge, param, null);
  }


  /**
   * Adds the instance-state rule in front of the template rules.
   */
  public static boolean isPossible(ChangeableInstance instance, int nodeID, int dataElementID, DataEdge dataEdge,
                                   ProcessModelParameter param, CheckReport checkReport) {

    Template template = instance.getTemplate();

    // A missing node returns false without a report entry here; the template check would have
    // reported it.
    if (template.getNode(nodeID) == null) {

      return false;
    }

    // Only these three states allow the change; the rejecting entry records the actual state as
    // unlocalised text.
    if (!(instance.getNodeState(nodeID) == ProcessConstants.NodeState.NS_ACTIVATED ||
        instance.getNodeState(nodeID) == ProcessConstants.NodeState.NS_ACTIVATED_SUPPR ||
        instance.getNodeState(nodeID) == ProcessConstants.NodeState.NS_NOT_ACTIVATED)) {

      if (checkReport != null) {

        URI[] affectedElements = {
            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getNode(nodeID), "NodeState") }; //$NON-NLS-1$

        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
            "ChangeOp.FalseStateOfInvolvedNode", GlobalMessages.getProvider(), template.getNode(nodeID), //$NON-NLS-1$
            NonLocalisedString.nonLoc(instance.getNodeState(nodeID)));
      }

      return false;
    }

    // The structural checks run against the instance's template, not against instance-specific
    // data.
    return isPossible(template, nodeID, dataElementID, dataEdge, param, checkReport);
  }


  public static void performOperation(SessionToken session, ChangeableTemplate template, int nodeID, int dataElementID,
                                      DataEdge dataEdge, ProcessModelParameter param) {

    performOperation(session, template, nodeID, dataElementID, dataEdge, param, null);
  }


  public static void performOperation(SessionToken session, ChangeableTemplate template, int nodeID, int dataElementID,
                                      DataEdge dataEdge, ProcessModelParameter param, UpdateManager updateManager) {

    // The cast selects the protected overload instead of recursing into this public one.
    performOperation(session, (ChangePrimitives) template, nodeID, dataElementID, dataEdge, param, updateManager);
  }


  public static void performOperation(SessionToken session, ChangeableInstance instance, int nodeID, int dataElementID,
                                      DataEdge dataEdge, ProcessModelParameter param) {

    performOperation(session, instance, nodeID, dataElementID, dataEdge, param, null);
  }


  public static void performOperation(SessionToken session, ChangeableInstance instance, int nodeID, int dataElementID,
                                      DataEdge dataEdge, ProcessModelParameter param, UpdateManager updateManager) {

    performOperation(session, (ChangePrimitives) instance, nodeID, dataElementID, dataEdge, param, updateManager);
  }


  /**
   * Reads structure from the template (the instance's template for an instance) but performs every
   * write through processGraph.
   */
  protected static void performOperation(SessionToken session, ChangePrimitives processGraph, int nodeID, int dataElementID,
                                         DataEdge dataEdge, ProcessModelParameter param, UpdateManager updateManager) {

    Template template;

    if (processGraph instanceof ChangeableInstance) {

      template = ((ChangeableInstance) processGraph).getTemplate();
    }
    else {

      // Any graph that is not an instance must be a ChangeableTemplate, or this cast throws
      // ClassCastException.
      template = (ChangeableTemplate) processGraph;
    }

    // Finds the connector bound to the parameter's name for the edge's access type. If the node or
    // the name mapping is absent, this throws NullPointerException, the mapped Integer being
    // unboxed.
    int connectorID = template.getNode(nodeID).getConnectorMapping(dataEdge.getType()).get(param.getName());

    int[] disabledConnectors = template.getDisabledConnectors(nodeID, dataEdge.getType());

    // If that connector is currently disabled, it is re-enabled before remapping; the loop stops
    // at the first match since IDs are compared one by one.
    for (int disabledConnectorID : disabledConnectors) {

      if (disabledConnectorID == connectorID) {

        processGraph.removeDisabledConnector(nodeID, connectorID);

        break;
      }
    }

    // Rebinds the parameter's connector on the node to the new data element for the same access
    // type.
    processGraph.reMapDataElement(dataElementID, nodeID, dataEdge.getType(), param.getName());

    // Runs after the remap so the optional flag is applied to the edge that now links the node and
    // the new element.
    updateDataEdgeOptionalAttribute(session, processGraph, nodeID, dataEdge.getType(), updateManager, dataElementID, param);
  }


  /**
   * Builds a throwaway data edge carrying only the optional flag and passes it to UpdateDataEdge
   * with the OPTIONAL property, so the reconnected edge's optional flag mirrors
   * parameter.isOptional().
   */
  private static void updateDataEdgeOptionalAttribute(SessionToken session, ChangePrimitives processGraph, int nodeID,
                                                      ActivityConstants.AccessType type,
                                                      UpdateManager updateManager, int dataElementID,
                                                      ProcessModelParameter parameter) {

    ProcessModelFactory pmf;

    try {

      // The checked ServiceNotKnownException is wrapped; since this method declares no throws
      // clause, RTServiceNotKnownException must be unchecked.
      pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
    }
    catch (ServiceNotKnownException snke) {

      throw new RTServiceNotKnownException(snke);
    }

    DataEdge dummyDataEdge;

    // Both branches differ only in the optional flag; the empty map fills the factory's remaining
    // argument.
    if (parameter.isOptional()) {

      dummyDataEdge = pmf.createDataEdge(type, true, new HashMap<>());
    }
    else {

      dummyDataEdge = pmf.createDataEdge(type, false, new HashMap<>());
    }

    UpdateDataEdge.performOperation(session, processGraph, nodeID, dataElementID, type, dummyDataEdge, updateManager,
        ProcessConstants.DataEdgeProperty.OPTIONAL);
  }


  /**
   * Rejects null edge or parameter first, then a node or data element absent from the template;
   * the second message carries both IDs.
   */
  private static boolean enoughParameter(int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param,
                                         Template template, CheckReport checkReport) {

    if (dataEdge == null || param == null) {

      if (checkReport != null) {

        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0],
            "ChangeOp.DataEdgeParameterNodeDataElementAreNeeded", GlobalMessages.getProvider()); //$NON-NLS-1$
      }

      return false;
    }

    if (template.getNode(nodeID) == null || template.getDataElement(dataElementID) == null) {

      if (checkReport != null) {

        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0],
            "ChangeOp.NodeAndDataElementNotExistInTheGraph", GlobalMessages.getProvider(), //$NON-NLS-1$
            NonLocalisedString.nonLoc(nodeID), NonLocalisedString.nonLoc(dataElementID));
      }

      return false;
    }

    return true;
  }
}
