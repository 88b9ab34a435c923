/*
 * Removes the executable business process from a template node, or from an instance's node, and
 * resets state that depended on it. The isPossible chain mirrors other change operations: the
 * instance form requires one of three node states, then the template form requires the node to
 * exist in the template and to carry a process. All performOperation overloads reach the protected
 * version. That version replaces the node's process via UpdateNode, then resets the identifier of
 * each data element the node reads or writes. Finally it fires label-change events on outgoing
 * edges when the removed process was a DecisionActivity and an update manager is present.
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
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;

import nl.GlobalMessages;

/**
 * Removes the {@link ExecutableBusinessProcess} entry from a single template
 * {@link Node}.
 */
public class RemoveExecutableBusinessProcess {

  /**
   * Operation name <code>RemoveExecutableBusinessProcess</code>.
   */
  private final static String MY_INSTANCE_NAME = "RemoveExecutableBusinessProcess"; //$NON-NLS-1$

  /**
   * Name of check
   */
  private static final String CHECK_ID = "Remove Executable Business Process"; //$NON-NLS-1$


  /**
   * Same checks without a report.
   */
  public static boolean isPossible(Template template, Node node) {

    return isPossible(template, node, null);
  }


  /**
   * A null template throws instead of being reported, while a null node is reported by
   * enoughParameter.
   */
  public static boolean isPossible(Template template, Node node, CheckReport checkReport) {

    if (template == null) {

      throw new IllegalArgumentException("Template is null"); //$NON-NLS-1$
    }

    if (!enoughParameter(node, template, checkReport)) {

      return false;
    }

    // Nothing to remove if the node has no process, so this is reported as a failure.
    if (node.getExecutableBusinessProcess() == null) {

      if (checkReport != null) {

        URI[] affElem = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };

        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affElem,
            "ChangeOp.GivenNodeNotHaveAssignedEBP", GlobalMessages.getProvider(), node); //$NON-NLS-1$
      }

      return false;
    }

    return true;
  }


  public static boolean isPossible(ChangeableInstance instance, Node node) {

    return isPossible(instance, node, null);
  }


  /**
   * A null node is caught by enoughParameter before node.getID() is used in the state test below.
   */
  public static boolean isPossible(ChangeableInstance instance, Node node, CheckReport checkReport) {

    if (!enoughParameter(node, instance.getTemplate(), checkReport)) {

      return false;
    }

    // Only these three states allow removal; any other state is reported along with its value.
    if (!(instance.getNodeState(node.getID()) == ProcessConstants.NodeState.NS_ACTIVATED ||
        instance.getNodeState(node.getID()) == ProcessConstants.NodeState.NS_ACTIVATED_SUPPR ||
        instance.getNodeState(node.getID()) == ProcessConstants.NodeState.NS_NOT_ACTIVATED)) {

      if (checkReport != null) {

        URI[] affectedElements = {
            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "NodeState") }; //$NON-NLS-1$

        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
            "ChangeOp.FalseStateOfRemovedEBPInNode", GlobalMessages.getProvider(), //$NON-NLS-1$
            node, NonLocalisedString.nonLoc(instance.getNodeState(node.getID())));
      }

      return false;
    }

    Template template = instance.getTemplate();

    return isPossible(template, node, checkReport);
  }


  public static void performOperation(SessionToken session, ChangeableTemplate template, Node node) {

    performOperation(session, template, node, null);
  }


  public static void performOperation(SessionToken session, ChangeableTemplate template, Node node,
                                      UpdateManager updateManager) {

    performOperation(session, (ChangePrimitives) template, node, updateManager);
  }


  public static void performOperation(SessionToken session, ChangeableInstance instance, Node node) {

    performOperation(session, instance, node, null);
  }


  public static void performOperation(SessionToken session, ChangeableInstance instance, Node node,
                                      UpdateManager updateManager) {

    performOperation(session, (ChangePrimitives) instance, node, updateManager);
  }


  /**
   * Shared implementation; structure is read from the template while every change goes through
   * processGraph.
   */
  protected static void performOperation(SessionToken session, ChangePrimitives processGraph, Node node,
                                         UpdateManager updateManager) {

    Template template;

    if (processGraph instanceof ChangeableInstance) {

      template = ((ChangeableInstance) processGraph).getTemplate();
    }
    else {

      template = (ChangeableTemplate) processGraph;
    }

    // Captured before UpdateNode replaces the node's process, because the DecisionActivity test
    // below needs the old value.
    ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

    ProcessModelFactory pmf;

    try {

      pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
    }
    catch (ServiceNotKnownException snke) {

      throw new RTServiceNotKnownException(snke);
    }

    // The replacement keeps ID, name, icon, supported plugins, plugin data and user attributes;
    // every other argument is an empty string, null or false.
    Node tempNode = pmf.createNode(node.getID(), node.getName(), "", //$NON-NLS-1$
        "", //$NON-NLS-1$
        null, false, node.getIconID(), null, null, null, null, node.getSupportedPlugins(), node.getPluginDatas(),
        node.getUserAttributes());

    // UpdateNode is restricted to EXECUTABLE_BUSINESS_PROCESS, so only that property is taken from
    // the replacement node.
    UpdateNode.performOperation(processGraph, tempNode, updateManager, ProcessConstants.NodeProperty.EXECUTABLE_BUSINESS_PROCESS);

    // Read and written elements are reset separately; an element both read and written by the node
    // is processed once per list.
    int[] readDataElements = template.getDataElementsForNode(node.getID(), ActivityConstants.AccessType.READ);

    updateDataElements(session, processGraph, readDataElements, updateManager);

    int[] writtenDataElements = template.getDataElementsForNode(node.getID(), ActivityConstants.AccessType.WRITE);

    updateDataElements(session, processGraph, writtenDataElements, updateManager);

    // Edge label events are fired only when an update manager is supplied and the removed process
    // was a DecisionActivity.
    if (updateManager != null) {

      if (ebp instanceof DecisionActivity) {

        // For each successor reached by control or loop edge, the control edge is looked up first
        // and the loop edge is the fallback.
        int[] nodeIDs = template.getSuccByEdgeType(node.getID(), ProcessConstants.EdgeType.ET_CONTROL, ProcessConstants.EdgeType.ET_LOOP);

        for (int nodeID : nodeIDs) {

          Edge edge = template.getEdge(node.getID(), nodeID, ProcessConstants.EdgeType.ET_CONTROL);

          if (edge == null) {

            edge = template.getEdge(node.getID(), nodeID, ProcessConstants.EdgeType.ET_LOOP);
          }

          updateManager.firePropertyChange(edge, UpdateManager.EdgeProperties.EDGE_LABEL);
        }
      }
    }
  }


  /**
   * For each ID, asks UpdateDataElement whether IDENTIFIER may change in this graph; if it may, it
   * applies a copy of the element whose identifier is IDENTIFIER_NOT_SET. Elements that fail the
   * check are skipped silently.
   */
  private static void updateDataElements(SessionToken session, ChangePrimitives processGraph, int[] dataElementIDs,
                                         UpdateManager updateManager) {

    boolean isInstance = false;

    Template template;

    if (processGraph instanceof ChangeableInstance) {

      template = ((ChangeableInstance) processGraph).getTemplate();
      // The flag selects the instance or template variant of UpdateDataElement.isPossible below.
      isInstance = true;
    }
    else {

      template = (ChangeableTemplate) processGraph;
    }

    ProcessModelFactory pmf;

    try {

      pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
    }
    catch (ServiceNotKnownException snke) {

      throw new RTServiceNotKnownException(snke);
    }

    for (int dataID : dataElementIDs) {

      DataElement data = template.getDataElement(dataID);

      boolean isChangeable = isInstance ? UpdateDataElement.isPossible((ChangeableInstance) processGraph, data, ProcessConstants.DataElementProperty.IDENTIFIER) : UpdateDataElement.isPossible((ChangeableTemplate) processGraph, data, ProcessConstants.DataElementProperty.IDENTIFIER);

      if (isChangeable) {

        // The copy keeps every attribute except the identifier, and the IDENTIFIER property passed
        // below limits the update to that field.
        DataElement tempDataElement = pmf.createDataElement(data.getID(), data.getName(), data.getDataType(), data.getDescription(), data.getUDTName(), data.getIconID(), ProcessConstants.IDENTIFIER_NOT_SET, data.isPublic(), data.isVirtual(),
                              data.getSupportedPlugins(), data.getPluginDatas(), data.getUserAttributes());

        UpdateDataElement.performOperation(session, processGraph, tempDataElement, updateManager, ProcessConstants.DataElementProperty.IDENTIFIER);
      }
    }
  }


  /**
   * Checks a null node before looking it up; the template must be non-null, which the template
   * isPossible enforces and the instance path supplies through getTemplate().
   */
  private static boolean enoughParameter(Node node, Template template, CheckReport checkReport) {

    if (node == null) {

      if (checkReport != null) {

        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0],
            "ChangeOp.NotEnoughElementsSingleNodeIsNeeded", GlobalMessages.getProvider()); //$NON-NLS-1$
      }

      return false;
    }

    // Lookup is by ID, so a node object from another graph passes if this template has a node with
    // the same ID.
    if (template.getNode(node.getID()) == null) {

      if (checkReport != null) {

        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0],
            "ChangeOp.GivenTemplateNotContainGivenNode", GlobalMessages.getProvider(), node); //$NON-NLS-1$
      }

      return false;
    }

    return true;
  }

}
