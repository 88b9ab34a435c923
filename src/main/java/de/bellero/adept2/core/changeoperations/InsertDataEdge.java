package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;
import static de.bellero.adept2.model.globals.ProcessConstants.UNIVERSAL_IDENTIFIER_ID;
import static de.bellero.adept2.util.CheckReport.ResultType.FAILURE;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateProperty;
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
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * This class provides the change operation "Insert Data Edge".
 *
 */
public class InsertDataEdge {
  /**
   * The name of this class, represents the specific instance name of the "Insert Data Edge"
   * operation.
   */
  private static final String MY_INSTANCE_NAME = "InsertDataEdge";

  /**
   * The {@link Logger} instance used by this class.
   */
  protected static final Logger logger = LoggerTools.getLogger(InsertDataEdge.class);

  /**
   * The name of the change operation "Insert Data Edge" used as identifier of the check report
   * entries.
   */
	private static final String CHECK_ID = "Insert Data Edge";

  // ACCESS_TYPE

  /**
   * Checks whether a potential read or write operation (depending on the given
   * {@link AccessType} for this the given {@link Node} initiates is possible.
   * <p>
   * <b>Use-Cases</b>: (pre-check) the user want to initiate a operation which should insert such
   * node. The user wants to know whether this can be done or not.
   * </p>
   *
   * @param template
   *          The corresponding {@code Template}
   * @param node
   *          The corresponding connected {@code Node} for this potential {@code DataEdge}.
   * @param dataElement
   *          The corresponding {@code DataElement} for this potential {@code DataEdge}.
   * @param type
   *          The corresponding {@code AccessType} for this potential {@code DataEdge}.
   * @return True if this node can be inserted at the given position, false otherwise
   */
  public static boolean isPossible(Template template, Node node, DataElement dataElement,
      AccessType type)

  {
    // A null report means problems are signalled only by the return value.
    return isPossible(template, node, dataElement, type, null);
  }

  /**
   * Checks whether a potential read or write operation (depending on the given
   * {@link AccessType} for this the given {@link Node} initiates is possible.
   * <p>
   * <b>Use-Cases</b>: (pre-check) the user want to initiate a operation which should insert such
   * node. The user wants to know whether this can be done or not.
   * </p>
   *
   * @param template
   *          The corresponding {@code Template}
   * @param node
   *          The corresponding connected {@code Node} for this potential {@code DataEdge}.
   * @param dataElement
   *          The corresponding {@code DataElement} for this potential {@code DataEdge}.
   * @param type
   *          The corresponding {@code AccessType} for this potential {@code DataEdge}.
   * @param checkReport
   *          An optional check report, which may be {@code null}, to report any occurring problems.
   * @return True if this edge can be inserted at the given position, false otherwise
   */
  public static boolean isPossible(Template template, Node node, DataElement dataElement,
      AccessType type, CheckReport checkReport)
  {
    LocalisedString[] messageArguments = null;
    String insertTypeMessage = null;
    String endStartTypeMessage = null;
    NodeType endStartNodeType = null;
    NodeType startEndNodeType = null;
    TemplateProperty processParamProperty = null;
    int[] dataElements = null;
    int dataElementID;

    if (!enoughParameter(node, dataElement, type, template, checkReport))
      return false;

    NodeType nodeType = template.getNodeType(node.getID());

    // Only these five control node types are rejected here, whatever the access type. Other split,
    // join and loop node types pass this check.
    if (nodeType == NodeType.NT_AND_SPLIT || nodeType == NodeType.NT_AND_JOIN
        || nodeType == NodeType.NT_XOR_JOIN || nodeType == NodeType.NT_DFRD_XOR_SPLIT
        || nodeType == NodeType.NT_STARTLOOP) {
      if (checkReport != null)
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, FAILURE,
            new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
                node) },
            "ChangeOp.NodeNoInOutEdge", GlobalMessagesLoader.getProvider(),
            nonLoc(nodeType));
      return false;
    }

    // This switch fixes the per-type rules used below: which end node is forbidden, which end node
    // needs a process parameter update, and which template property that update touches.
    switch (type) {
      case READ:
      case SYSTEM_READ:
        insertTypeMessage = "ChangeOp.EdgeDataElemNodeExist";
        endStartTypeMessage = "ChangeOp.StartNoReadDataElem";
        endStartNodeType = NodeType.NT_STARTFLOW;
        startEndNodeType = NodeType.NT_ENDFLOW;
        processParamProperty = TemplateProperty.OUTPUT_PARAMETER;
        break;
      case WRITE:
      case SYSTEM_WRITE:
        insertTypeMessage = "ChangeOp.EdgeDataElemNodeExist";
        endStartTypeMessage = "ChangeOp.EndNoWriteDataElem";
        endStartNodeType = NodeType.NT_ENDFLOW;
        startEndNodeType = NodeType.NT_STARTFLOW;
        processParamProperty = TemplateProperty.INPUT_PARAMETER;
        break;
      default:
        // Any other access type ends the check with an AssertionError, not with false or a report
        // entry.
        throw new AssertionError("An unknown access type was found!");
    }

    messageArguments = new LocalisedString[] { node, dataElement, nonLoc(type) };
    // A data element may be connected to a node at most once per access type. An existing edge of
    // the same type fails, while an edge of another access type does not count here.
    dataElements = template.getDataElementsForNode(node.getID(), type);
    for (int i : dataElements) {
      dataElementID = i;
      if (dataElementID == dataElement.getID()) {
        if (checkReport != null)
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, FAILURE,
            new URI[] { ProcessElementIdentifierTools.getDataEdgeIdentifier(checkReport.getBase(),
              node, dataElement, type) },
              insertTypeMessage,
              GlobalMessagesLoader.getProvider(), messageArguments);
        return false;
      }
    }

    messageArguments = new LocalisedString[] { node };
    // With READ the start node is rejected, and with WRITE the end node is rejected.
    if (template.getNodeType(node.getID()) == endStartNodeType) {
      if (checkReport != null)
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, FAILURE,
            new URI[] {
                ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) },
              endStartTypeMessage,
              GlobalMessagesLoader.getProvider(), messageArguments);
      return false;
    }

    // Reading at the end node maps to OUTPUT_PARAMETER and writing at the start node to
    // INPUT_PARAMETER, as chosen in the switch above.
    if (template.getNodeType(node.getID()) == startEndNodeType) {
      /*
       * A data edge at the start or end activity changes the corresponding process parameters,
       * so the template has to allow this update.
       */
      if (!UpdateTemplate.isPossible(template.getID(), checkReport, processParamProperty))
        return false;
    }

    switch (type) {
      case READ:
      case WRITE:
        // Without an executable business process, READ and WRITE edges need no parameter, and
        // performOperation then adds the edge without a connector.
        if (node.getExecutableBusinessProcess() != null) {
          Set<ProcessModelParameter> freeParams = getFreeCompliantParameters(
              template, node, dataElement, type);
          // Exactly one free compliant parameter lets the edge be attached without naming a
          // parameter, and performOperation later takes that one. With none there is nothing to
          // bind, and with two or more the choice is ambiguous; both cases fail.
          if (freeParams.size() == 1)
            /* Transparent connection is possible */
            return true;
          else {
            /* freeParams.size() == 0 or freeParams.size() > 1 */
            if (checkReport != null) {
              insertTypeMessage = null;
              if (freeParams.size() == 0)
                insertTypeMessage = "ChangeOp.ActInOutParamUnequalDataElem";
              else
                insertTypeMessage = "ChangeOp.ActMultiInOutParam";

              ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
              LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, FAILURE,
                  new URI[] { ProcessElementIdentifierTools.getEBPIdentifier(
                      checkReport.getBase(), node, ebp) },
                      insertTypeMessage,
                      GlobalMessagesLoader.getProvider());
            }
            return false;
          }
        } else
          /* No executable business process yet, so no parameter has to be matched */
          return true;
      case SYSTEM_READ:
      case SYSTEM_WRITE:
        // Unlike READ and WRITE, system access needs only at least one free compliant system
        // parameter. With several, performOperation takes whichever the set's iterator yields
        // first.
        if (getFreeCompliantParameters(template, node, dataElement, type).size() > 0)
          return true;
        else {
          if (checkReport != null)
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, FAILURE,
                new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
                    node) },
                "ChangeOp.DataElemNoSysParam", GlobalMessagesLoader.getProvider());
          return false;
        }
    }
    // Reached only if this switch misses a type that the first switch accepted; both cover the
    // same four access types.
    throw new AssertionError("An unknown access type was found!");
  }

  /**
   * Checks whether this {@link DataElement} was inserted at the given {@link Node}, the
   * corresponding {@link Connector}.
   * <p>
   * <b>Use-Cases</b>: (pre-check) the user want to initiate a operation which should insert such
   * elements. The user wants to know whether this can be done or not.
   * </p>
   *
   * @param template
   *          The {@code Template}
   * @param node
   *          The {@link Node} to be checked for
   * @param dataElements
   *          The array of {@link DataElement}s to be checked for
   * @param type
   *          The {@link AccessType} of the data edge.
   * @return True if this edge was inserted at the given position, false otherwise
   */
  public static boolean isPossible(Template template, Node node,
      DataElement[] dataElements, AccessType type)
  {
    return isPossible(template, node, dataElements, type, null);
  }

  /**
   * Checks whether this {@link DataElement} was inserted at the given {@link Node}, the
   * corresponding {@link Connector}.
   * <p>
   * <b>Use-Cases</b>: (pre-check) the user want to initiate a operation which should insert such
   * elements. The user wants to know whether this can be done or not.
   * </p>
   *
   * @param template
   *          The {@code Template}
   * @param node
   *          The {@link Node} to be checked for
   * @param dataElements
   *          The array of {@link DataElement}s to be checked for
   * @param type
   *          The {@link AccessType} of the operation.
   * @param checkReport
   *          An optional check report, which may be {@code null}, to report any occurring problems.
   * @return True if this edge was inserted at the given position, false otherwise
   */
  public static boolean isPossible(Template template, Node node,
      DataElement[] dataElements, AccessType type, CheckReport checkReport)
  {
    // Every element is first checked alone against the same report. The loop stops at the first
    // failing element, so later elements add no report entries.
    for (DataElement de : dataElements)
      if (!isPossible(template, node, de, type, checkReport))
        return false;

    /* Ensure that each data element gets its own unconnected parameter */
    if (node.getExecutableBusinessProcess() != null) {
      // Each data element must get its own connector, so the number of unconnected connectors must
      // equal the number of data elements. Two data elements with three free connectors fail, and
      // so do two with one. An empty array passes only if the node has no unconnected connector.
      int[] unconnectedCons = template.getUnconnectedConnectors(node.getID(),
          type);
      if (unconnectedCons.length != dataElements.length) {
        // This entry uses the identifier ChangeOperationAction and no element URI, unlike the
        // single-element entries.
        if (checkReport != null)
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, "ChangeOperationAction",
              FAILURE,
            new URI[0],
            "ChangeOp.DataElemNoUnusedParam", GlobalMessagesLoader.getProvider());
        return false;
      } else {
        // The single-element checks ran independently, so two data elements may each have found
        // the same sole parameter. Tracking the parameters already claimed rejects that case.
        Set<ProcessModelParameter> usedParams = new HashSet<>();
        for (DataElement dataElement : dataElements) {
          // For READ and WRITE each set holds exactly one parameter at this point, so next() takes
          // it. For system types the set may hold several, and next() takes an arbitrary one.
          ProcessModelParameter param = getFreeCompliantParameters(
              template, node, dataElement, type).iterator().next();
          if (usedParams.contains(param)) {
            if (checkReport != null)
              LocalisedCheckReport.addLocalisedReportEntry(checkReport, "ChangeOperationAction",
                  FAILURE,
                new URI[0],
                "ChangeOp.ParamInvalid", GlobalMessagesLoader.getProvider());
            return false;
          } else
            usedParams.add(param);
        }
        return true;
      }
    }

    return true;
  }

  // WITH_DISCONNECTOR

  /**
   * Checks whether this {@link DataEdge} was inserted at the given {@link Node}, the corresponding
   * {@code Connecor}. <br>
   * Additionally there will be checked whether the corresponding Connector with the specified
   * {@link ProcessModelParameter#getName()} exist and checked whether this parameter is unconnected.
   * <p>
   * <b>Use-Cases</b>: (pre-check) the user want to initiate a operation which should insert such
   * elements. The user wants to know whether this can be done or not.
   * </p>
   *
   * @param template
   *          The {@code Template}.
   * @param node
   *          The corresponding connected {@code Node} for this potential {@code DataEdge}.
   * @param dataElement
   *          The corresponding {@code DataElement} for this potential {@code DataEdge}.
   * @param paramName
   *          The Name of the corresponding {@code ProcessParameter} for this potential
   *          {@code DataEdge}
   * @param type
   *          The corresponding {@code AccessType} for this potential {@code DataEdge}.
   * @return true if this edge was inserted at the given position, false otherwise
   */
  public static boolean isPossible(Template template, Node node, DataElement dataElement,
      String paramName, AccessType type)
  {
    return isPossible(template, node, dataElement, paramName, type, null);
  }

  /**
   * Checks whether this {@link DataEdge} was inserted at the given {@link Node}, the corresponding
   * {@code Connecor}. <br>
   * Additionally there will be checked whether the corresponding Connector with the specified
   * {@link ProcessModelParameter#getName()} exist and checked whether this parameter is unconnected.
   * <p>
   * <b>Use-Cases</b>: (pre-check) the user want to initiate a operation which should insert such
   * elements. The user wants to know whether this can be done or not.
   * </p>
   *
   * @param template
   *          The {@code Template}.
   * @param node
   *          The corresponding connected {@code Node} for this potential {@code DataEdge}.
   * @param dataElement
   *          The corresponding {@code DataElement} for this potential {@code DataEdge}.
   * @param paramName
   *          The Name of the corresponding {@code ProcessParameter} for this potential
   *          {@code DataEdge}
   * @param type
   *          The corresponding {@code AccessType} for this potential {@code DataEdge}.
   * @param checkReport
   *          An optional check report, which may be {@code null}, to report any occurring problems.
   * @return true if this edge was inserted at the given position, false otherwise
   */
  public static boolean isPossible(Template template, Node node, DataElement dataElement,
      String paramName, AccessType type, CheckReport checkReport)
  {
    ProcessModelParameter param = null;

    switch (type) {
      case READ:
      case WRITE: {
        param = null;
        ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
        // For READ and WRITE the named parameter belongs to the node's executable business
        // process, so a node without one cannot have it.
        if (ebp == null) {
          if (checkReport != null) {
            LocalisedString[] messageArguments = new LocalisedString[] { nonLoc(paramName) };
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, FAILURE,
                new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
                    node) },
                    "ChangeOp.ParamNotExist", GlobalMessagesLoader.getProvider(),
                    messageArguments);
          }
          return false;
        }

        param = ebp.getParameter(paramName, type);
        if (param == null) {
          if (checkReport != null) {
            LocalisedString[] messageArguments = new LocalisedString[] { nonLoc(paramName) };
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, FAILURE,
                new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
                    node) },
                    "ChangeOp.ActNoParam", GlobalMessagesLoader.getProvider(),
                    messageArguments);
          }
          return false;
        }
        break;
      }
      case SYSTEM_READ:
      case SYSTEM_WRITE:
        // System access types look the name up among the node's own system parameters instead.
        param = node.getSystemParameter(paramName, type);
        if (param == null) {
          if (checkReport != null) {
            LocalisedString[] messageArguments = new LocalisedString[] { nonLoc(paramName) };
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, FAILURE,
                new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
                    node) },
                    "ChangeOp.NodeNotContainSysParam", GlobalMessagesLoader.getProvider(),
                    messageArguments);
          }
          return false;
        }
        break;
      default:
        String msg = String.format("An unexpected access type '%s' occurred!", type); //$NON-NLS-1$
        logger.warning(msg);
    }

    // The connector is resolved by name and access type and must be one of the node's unconnected
    // connectors. A connector already bound to a data edge fails.
    int connectorID = node.getConnector(paramName, type);
    int[] freeCons = template.getUnconnectedConnectors(node.getID(),
        type);
    boolean unconnected = false;
    for (int tempFreeCon : freeCons)
      if (connectorID == tempFreeCon) {
        unconnected = true;
        break;
      }
    if (!unconnected) {
      if (checkReport != null) {
        LocalisedString[] messageArguments = new LocalisedString[] { nonLoc(paramName) };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, FAILURE,
            new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
                node) },
                "ChangeOp.ParamConn", GlobalMessagesLoader.getProvider(),
                messageArguments);
      }
      return false;
    }
    // The named parameter must also comply with the data element in data type, virtuality,
    // identifier and, for user-defined types, type name.
    if (!checkMappingCompliance(dataElement, param)) {
      if (checkReport != null) {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, FAILURE,
            new URI[] {
                ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node),
                ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(),
                    dataElement) },
                "ChangeOp.ParamIdentUnequalDataElemIdent",
                GlobalMessagesLoader.getProvider(), dataElement,
                param);
      }
      return false;
    }

    // The general checks still run after the named-parameter checks: node type, duplicate edge,
    // the start and end node rules, and for READ or WRITE the rule of exactly one free compliant
    // parameter. The named parameter is itself free and compliant, so that rule passes only when
    // no other free connector of the node complies with the data element.
    return isPossible(template, node, dataElement, type, checkReport);
  }

  // INSTANCE BASED METHODS

  /**
   * Checks whether a potential operation (depending on the given {@link AccessType}) for this the
   * given {@link Node} initiates is possible.
   * <p>
   * <b>Use-Cases</b>: (pre-check) the user want to initiate a operation which should insert such
   * node. The user wants to know whether this can be done or not.
   * </p>
   *
   * @param instance
   *          The {@link ChangeableInstance}
   * @param node
   *          The corresponding connected {@link Node} for this potential {@link DataEdge}.
   * @param dataElement
   *          The corresponding {@link DataElement} for this potential {@link DataEdge}.
   * @param type
   *          The corresponding {@link AccessType} for this potential {@link DataEdge}.
   * @return True if this node can be inserted at the given position, false otherwise
   */
  public static boolean isPossible(ChangeableInstance instance, Node node,
      DataElement dataElement, AccessType type)
  {
    return isPossible(instance, node, dataElement, type, null);
  }

  /**
   * Checks whether a potential operation (depending on the given {@link AccessType}) for this the
   * given {@link Node} initiates is possible.
   * <p>
   * <b>Use-Cases</b>: (pre-check) the user want to initiate a operation which should insert such
   * node. The user wants to know whether this can be done or not.
   * </p>
   *
   * @param instance
   *          The corresponding {@link ChangeableInstance}
   * @param node
   *          The corresponding connected {@link Node} for this potential {@link DataEdge}.
   * @param dataElement
   *          The corresponding {@link DataElement} for this potential {@link DataEdge}.
   * @param type
   *          The corresponding {@link AccessType} for this potential {@link DataEdge}.
   * @param checkReport
   *          An optional check report, which may be {@code null}, to report any occurring problems.
   * @return True if this node can be inserted at the given position, false otherwise
   */
  public static boolean isPossible(ChangeableInstance instance, Node node,
      DataElement dataElement, AccessType type, CheckReport checkReport)
  {
    // The null and membership checks run first because stateBasedConditions and
    // checkProcessParameter dereference the node. The template check at the end repeats them
    // against the same template.
    if (!enoughParameter(node, dataElement, type, instance.getTemplate(), checkReport))
      return false;

    if (!stateBasedConditions(instance, node, checkReport))
      return false;

    // If the node is the start or end node, the instance must allow updating its input or output
    // parameters.
    if (!checkProcessParameter(instance, node, checkReport))
      return false;

    return isPossible(instance.getTemplate(), node, dataElement, type, checkReport);
  }

  /**
   * Checks whether this {@link DataElement}s were inserted at the given {@link Node}, the
   * corresponding {@link Connector}.
   * <p>
   * <b>Use-Cases</b>: (pre-check) the user want to initiate a operation which should insert such
   * elements. The user wants to know whether this can be done or not.
   * </p>
   *
   * @param instance
   *          The {@link ChangeableInstance}.
   * @param node
   *          The corresponding connected {@link Node} for this potential {@link DataEdge}.
   * @param dataElements
   *          The array of {@link DataElement}s to be checked for
   * @param type
   *          The {@link AccessType} of the {@link DataEdge}s.
   * @return True if {@link DataEdge}s to potentially inserted can be inserted at the given position,
   *         false otherwise
   */
  public static boolean isPossible(ChangeableInstance instance, Node node,
      DataElement[] dataElements, AccessType type)
  {
    return isPossible(instance, node, dataElements, type, null);
  }

  /**
   * Checks whether this {@link DataElement}s were inserted at the given {@link Node}, the
   * corresponding {@link Connector}.
   * <p>
   * <b>Use-Cases</b>: (pre-check) the user want to initiate a operation which should insert such
   * elements. The user wants to know whether this can be done or not.
   * </p>
   *
   * @param instance
   *          The corresponding {@link ChangeableInstance}
   * @param node
   *          The corresponding connected {@link Node} for this potential {@link DataEdge}.
   * @param dataElements
   *          The array of {@link DataElement}s to be checked for
   * @param type
   *          The {@link AccessType} of the {@link DataEdge}s.
   * @param checkReport
   *          An optional check report, which may be {@code null}, to report any occurring problems.
   * @return True if the {@link DataEdge}s to potentially inserted can be inserted at the given
   *         position, false otherwise
   */
  public static boolean isPossible(ChangeableInstance instance, Node node,
      DataElement[] dataElements, AccessType type, CheckReport checkReport)
  {
    // Every data element is checked for null and template membership before any state check, so a
    // null element fails with a report entry.
    for (DataElement dataElement : dataElements)
      if (!enoughParameter(node, dataElement, type, instance.getTemplate(), checkReport))
        return false;

    if (!stateBasedConditions(instance, node, checkReport))
      return false;

    if (!checkProcessParameter(instance, node, checkReport))
      return false;

    return isPossible(instance.getTemplate(), node, dataElements, type, checkReport);
  }

  /**
   * Checks whether a potential operation (depending on the given {@link AccessType}) for this the
   * given {@link Node} initiates is possible.
   * <p>
   * <b>Use-Cases</b>: (pre-check) the user want to initiate a operation which should insert such
   * node. The user wants to know whether this can be done or not.
   * </p>
   *
   * @param instance
   *          The {@link ChangeableInstance}.
   * @param node
   *          The corresponding connected {@code Node} for this potential {@code DataEdge}.
   * @param dataElement
   *          The corresponding {@code DataElement} for this potential {@code DataEdge}.
   * @param paramName
   *          The Name of the corresponding {@code ProcessParameter} for this potential
   *          {@code DataEdge}
   * @param type
   *          The corresponding {@code AccessType} for this potential {@code DataEdge}.
   * @return True if this node can be inserted at the given position, false otherwise
   */
  public static boolean isPossible(ChangeableInstance instance, Node node,
      DataElement dataElement, String paramName, AccessType type)
  {
    return isPossible(instance, node, dataElement, paramName, type, null);
  }

  /**
   * Checks whether a potential operation (depending on the given {@link AccessType}) for this the
   * given {@link Node} initiates is possible.
   * <p>
   * <b>Use-Cases</b>: (pre-check) the user want to initiate a operation which should insert such
   * node. The user wants to know whether this can be done or not.
   * </p>
   *
   * @param instance
   *          The corresponding {@link ChangeableInstance}
   * @param node
   *          The corresponding connected {@code Node} for this potential {@code DataEdge}.
   * @param dataElement
   *          The corresponding {@code DataElement} for this potential {@code DataEdge}.
   * @param paramName
   *          The Name of the corresponding {@code ProcessParameter} for this potential
   *          {@code DataEdge}
   * @param type
   *          The corresponding {@code AccessType} for this potential {@code DataEdge}.
   * @param checkReport
   *          An optional check report, which may be {@code null}, to report any occurring problems.
   * @return True if this node can be inserted at the given position, false otherwise
   */
  public static boolean isPossible(ChangeableInstance instance, Node node,
      DataElement dataElement, String paramName, AccessType type, CheckReport checkReport)
  {
    if (!stateBasedConditions(instance, node, checkReport))
      return false;

    if (!checkProcessParameter(instance, node, checkReport))
      return false;

    return isPossible(instance.getTemplate(), node, dataElement, paramName, type, checkReport);
  }

  /* ########################################################## *
   * ########################################################## */
  /* BEGIN OF CHANGE PRIMITIVES */
  /* ########################################################## *
   * ########################################################## */

  /**
   * Inserts the corresponding {@link DataEdge} at the given {@link Node}.<br>
   * This method makes use of the method of the same name below, with the <code>updateManager</code>
   * being <code>null</code>.
   *
   * @param session
   *          The current user session.
   * @param template
   *          The corresponding {@link ChangeableTemplate}
   * @param node
   *          The corresponding connected {@link Node} for this new {@link DataEdge}.
   * @param dataElement
   *          The corresponding {@link DataElement} for this new {@link DataEdge}.
   * @param type
   *          The corresponding {@link AccessType} for this new {@link DataEdge}.
   */
  public static void performOperation(SessionToken session, ChangeableTemplate template,
      Node node, DataElement dataElement, AccessType type)
  {
    performOperation(session, template, node, dataElement, type, null);
  }

  /**
   * Inserts the corresponding {@link DataEdge} for the given {@link Node}.<br>
   * This method makes use of the method of the same name below, with the <code>updateManager</code>
   * being <code>null</code>.
   *
   * @param session
   *          The current user session.
   * @param template
   *          The corresponding {@link ChangeableTemplate}
   * @param node
   *          The corresponding connected {@link Node} for this new {@link DataEdge}.
   * @param dataElement
   *          The corresponding {@link DataElement} for this new {@link DataEdge}.
   * @param parameter
   *          The corresponding {@link ProcessModelParameter} for this new {@link DataEdge}.
   * @param type
   *          The corresponding {@link AccessType} for this new {@link DataEdge}.
   */
  public static void performOperation(SessionToken session, ChangeableTemplate template,
      Node node, DataElement dataElement, ProcessModelParameter parameter, AccessType type)
  {
    performOperation(session, template, node, dataElement, parameter, type, null);
  }

  /**
   * Inserts the corresponding {@link DataEdge} for the given {@link Node}.
   * <p>
   * Implementation note: This method delegates to the {@link ChangePrimitives} based method below.
   * </p>
   *
   * @param session
   *          The current user session.
   * @param template
   *          The corresponding {@link ChangeableTemplate}
   * @param node
   *          The corresponding connected {@link Node} for this new {@link DataEdge}.
   * @param dataElement
   *          The corresponding {@link DataElement} for this new {@link DataEdge}.
   * @param parameter
   *          The corresponding {@link ProcessModelParameter} for this new {@link DataEdge}.
   * @param type
   *          The corresponding {@link AccessType} for this new {@link DataEdge}.
   * @param updateManager
   *          The corresponding {@link UpdateManager}, to handle the automatic updates.
   */
  public static void performOperation(SessionToken session, ChangeableTemplate template,
      Node node, DataElement dataElement, ProcessModelParameter parameter, AccessType type,
      UpdateManager updateManager)
  {
    // The cast selects the ChangePrimitives overload. Without it, overload resolution would pick
    // this ChangeableTemplate method again and recurse endlessly.
    performOperation(session, (ChangePrimitives) template, node, dataElement, parameter, type,
        updateManager);
  }

  /**
   * Inserts the corresponding {@link DataEdge} for the given {@link Node}.
   *
   * @param session
   *          The current user session.
   * @param template
   *          The corresponding {@link ChangeableTemplate}
   * @param node
   *          The corresponding connected {@link Node} for this new {@link DataEdge}.
   * @param dataElement
   *          The corresponding {@link DataElement} for this new {@link DataEdge}.
   * @param param
   *          The corresponding {@link ProcessModelParameter} for this new {@link DataEdge}.
   * @param connectorID
   *          The corresponding {@link Connector#getID()} for this new {@link DataEdge}.
   * @param type
   *          The corresponding {@link AccessType} for this new {@link DataEdge}.
   * @param updateManager
   *          The corresponding {@link UpdateManager}, to handle the automatic updates.
   */
  protected static void performOperation(SessionToken session, ChangeableTemplate template,
      Node node, DataElement dataElement, ProcessModelParameter param, int connectorID,
      AccessType type, UpdateManager updateManager)
  {
    // The cast selects the ChangePrimitives overload. Without it, this ChangeableTemplate method
    // would call itself endlessly.
    performOperation(session, (ChangePrimitives) template, node, dataElement, param,
        connectorID, type, updateManager);
  }

  /**
   * Inserts the corresponding {@link DataEdge} for the given {@link Node}.<br>
   * This method makes use of the method of the same name below, with the <code>updateManager</code>
   * being <code>null</code>.
   *
   * @param session
   *          The current user session.
   * @param instance
   *          The corresponding {@link ChangeableInstance}
   * @param node
   *          The corresponding connected {@link Node} for this new {@link DataEdge}.
   * @param dataElement
   *          The corresponding {@link DataElement} for this new {@link DataEdge}.
   * @param parameter
   *          The corresponding {@link ProcessModelParameter} for this new {@link DataEdge}.
   * @param type
   *          The corresponding {@link AccessType} for this new {@link DataEdge}.
   */
  public static void performOperation(SessionToken session, ChangeableInstance instance,
      Node node, DataElement dataElement, ProcessModelParameter parameter, AccessType type)
  {
    performOperation(session, instance, node, dataElement, parameter, type, null);
  }

  /**
   * Inserts the corresponding {@link DataEdge} for the given {@link Node}.<br>
   * This method makes use of the method of the same name below, with the <code>updateManager</code>
   * being <code>null</code>.
   *
   * @param session
   *          The current user session.
   * @param instance
   *          The corresponding {@link ChangeableInstance}
   * @param node
   *          The corresponding connected {@link Node} for this new {@link DataEdge}.
   * @param dataElement
   *          The corresponding {@link DataElement} for this new {@link DataEdge}.
   * @param type
   *          The corresponding {@link AccessType} for this new {@link DataEdge}.
   */
  public static void performOperation(SessionToken session, ChangeableInstance instance,
      Node node, DataElement dataElement, AccessType type)
  {
    performOperation(session, instance, node, dataElement, type, null);
  }

  /**
   * Inserts the corresponding {@link DataEdge} for the given {@link Node}.
   *
   * @param session
   *          The current user session.
   * @param instance
   *          The corresponding {@link ChangeableInstance}
   * @param node
   *          The corresponding connected {@link Node} for this new {@link DataEdge}.
   * @param dataElement
   *          The corresponding {@link DataElement} for this new {@link DataEdge}.
   * @param param
   *          The corresponding {@link ProcessModelParameter} for this new {@link DataEdge}.
   * @param connectorID
   *          The corresponding {@link Connector#getID()} for this new {@link DataEdge}.
   * @param type
   *          The corresponding {@link AccessType} for this new {@link DataEdge}.
   * @param updateManager
   *          The corresponding {@link UpdateManager}, to handle the automatic updates.
   */
  protected static void performOperation(SessionToken session, ChangeableInstance instance,
      Node node, DataElement dataElement, ProcessModelParameter param, int connectorID,
      AccessType type, UpdateManager updateManager)
  {
    // The cast selects the ChangePrimitives overload. Without it, this ChangeableInstance method
    // would call itself endlessly.
    performOperation(session, (ChangePrimitives) instance, node, dataElement, param,
        connectorID, type, updateManager);
  }
  /* ~~~ PRIVATE METHODS ~~~ */

  /**
   * Inserts a {@link DataEdge} for the given {@link Node}.
   * <p>
   * If the node has no executable business process, the data edge is added directly. Otherwise
   * the first free compliant parameter of the node is used for the data edge. An assertion error
   * occurs if there is no such parameter.
   * </p>
   *
   * @param session
   *          The current user session.
   * @param processGraph
   *          The corresponding {@link ChangePrimitives change primitive} object.
   * @param node
   *          The corresponding connected {@link Node} for this new {@link DataEdge}.
   * @param dataElement
   *          The corresponding {@link DataElement} for this new {@link DataEdge}.
   * @param type
   *          The corresponding {@link AccessType} for this new {@link DataEdge}.
   * @param updateManager
   *          The corresponding {@link UpdateManager}, to handle the automatic updates.
   */
  @SuppressWarnings("unused")
  public static void performOperation(SessionToken session, ChangePrimitives processGraph,
      Node node, DataElement dataElement, AccessType type, UpdateManager updateManager)
  {
    Template template = null;
    // Node types, connectors and parameters are read from the template, also for an instance,
    // while every change goes through processGraph.
    if (processGraph instanceof ChangeableInstance)
      template = ((ChangeableInstance) processGraph).getTemplate();
    else
      template = (ChangeableTemplate) processGraph;

    logger.info("calling ChangePrimitive addDataEdge"); //$NON-NLS-1$

    // This edge object is used only in the branch without an executable business process; the
    // parameter-based path creates its own.
    DataEdge dataEdge = ChangeOperationTools.createSimpleDataEdgeObject(session, type);

    switch (type) {
      case READ:
      case WRITE: {
        /*
         * if there is no application executable business process which should complied to the given
         * operation everything is easy: just add the data edge...
         */
        if (node.getExecutableBusinessProcess() == null) {
          // Without an executable business process the edge is added without a connector.
          processGraph.addDataEdge(node.getID(), dataElement.getID(),
              dataEdge);
          if (updateManager != null)
            callUpdateManager(node, dataElement, type, updateManager);

          // After a passing isPossible check the start node only gets WRITE edges and the end node
          // only READ edges. So a write at the start adds a process input parameter and a read at
          // the end adds an output parameter.
          if (template.getNodeType(node.getID()).equals(NodeType.NT_STARTFLOW))
            addProcessInputParameter(session, processGraph, dataElement, updateManager);
          else if (template.getNodeType(node.getID()).equals(NodeType.NT_ENDFLOW))
            addProcessOutputParameter(session, processGraph, dataElement, updateManager);

          return;
        }
        /*
         * If the node actually has a corresponding {@link ExecutableBusinessProcess} this
         * {@link ExecutableBusinessProcess} has to be handled in an appropriate way.
         */
        Set<ProcessModelParameter> freeParams = getFreeCompliantParameters(
            template, node, dataElement, type);
        // A passing isPossible check leaves exactly one free compliant parameter here. The assert
        // runs only with assertions enabled; otherwise an empty set makes next() throw
        // NoSuchElementException.
        assert (freeParams.size() != 0);
        ProcessModelParameter param = freeParams.iterator().next();

        performOperation(session, processGraph, node, dataElement, param, type, updateManager);
        break;
      }
      case SYSTEM_READ:
      case SYSTEM_WRITE: {
        Set<ProcessModelParameter> freeParams = getFreeCompliantParameters(
            template, node, dataElement, type);
        // For system access a passing isPossible check leaves at least one candidate. With
        // several, the first in the HashSet's undefined iteration order is used.
        assert (freeParams.size() != 0);
        ProcessModelParameter param = freeParams.iterator().next();

        performOperation(session, processGraph, node, dataElement, param, type, updateManager);
        break;
      }
      default:
        logger.warning("An unknown access type was found!");
    }
  }

  /**
   * Inserts the corresponding {@link DataEdge} for the given {@link Node} using the connector of
   * the given parameter.
   *
   * @param session
   *          The current user session.
   * @param processGraph
   *          The corresponding {@link ChangeableTemplate} or {@link ChangeableInstance} for this new
   *          {@link DataEdge}.
   * @param node
   *          The corresponding connected {@link Node} for this new {@link DataEdge}.
   * @param dataElement
   *          The corresponding {@link DataElement} for this new {@link DataEdge}.
   * @param param
   *          The corresponding {@link ProcessModelParameter} for this new {@link DataEdge}.
   * @param type
   *          The corresponding {@link AccessType} for this new {@link DataEdge}.
   * @param updateManager
   *          The corresponding {@link UpdateManager}, to handle the automatic updates.
   */
  protected static void performOperation(SessionToken session, ChangePrimitives processGraph,
      Node node, DataElement dataElement, ProcessModelParameter param, AccessType type,
      UpdateManager updateManager)
  {
    // The connector is looked up by the parameter's name and the access type.
    int connectorID = node.getConnector(param.getName(), type);
    performOperation(session, processGraph, node, dataElement, param, connectorID, type,
        updateManager);
  }

  /**
   * Inserts the corresponding {@link DataEdge} for the given {@link Node} at the given connector.
   * <p>
   * A disabled connector with the given ID is enabled again. If the data element has no
   * identifier set, it gets the identifier of the parameter. The optional flag of the data edge is
   * taken from the parameter. Data edges at the start or end activity additionally add a
   * corresponding process input or output parameter.
   * </p>
   *
   * @param session
   *          The current user session.
   * @param processGraph
   *          The corresponding {@link ChangeableTemplate} or {@link ChangeableInstance} for this new
   *          {@link DataEdge}.
   * @param node
   *          The corresponding connected {@link Node} for this new {@link DataEdge}.
   * @param dataElement
   *          The corresponding {@link DataElement} for this new {@link DataEdge}.
   * @param param
   *          The corresponding {@link ProcessModelParameter} for this new {@link DataEdge}.
   * @param connectorID
   *          The corresponding {@link Connector#getID()} for this new {@link DataEdge}.
   * @param type
   *          The corresponding {@link AccessType} for this new {@link DataEdge}.
   * @param updateManager
   *          The corresponding {@link UpdateManager}, to handle the automatic updates.
   */
  @SuppressWarnings("unused")
  protected static void performOperation(SessionToken session, ChangePrimitives processGraph,
      Node node, DataElement dataElement, ProcessModelParameter param, int connectorID,
      AccessType type, UpdateManager updateManager)
  {
    Template template = null;
    if (processGraph instanceof ChangeableInstance)
      template = ((ChangeableInstance) processGraph).getTemplate();
    else
      template = (ChangeableTemplate) processGraph;

    DataEdge dataEdge = ChangeOperationTools.createSimpleDataEdgeObject(session, type);

    /* The disabled connectors has to be checked */
    for (int disabledConnectorID : template.getDisabledConnectors(node.getID(),
        type)) {
      // If the chosen connector is disabled, it is enabled again before the edge is added. At most
      // one entry can match, so the loop stops there.
      if (disabledConnectorID == connectorID) {
        processGraph.removeDisabledConnector(node.getID(), connectorID);
        break;
      }
    }

    logger.info("calling ChangePrimitive addDataEdge"); //$NON-NLS-1$
    // Unlike the connector-less addDataEdge used for nodes without an executable business process,
    // this binds the edge to the given connector.
    processGraph.addDataEdge(node.getID(),
        connectorID, dataElement.getID(), dataEdge);

    // A data element without an identifier passes the compliance check against any parameter
    // identifier. Here it adopts the identifier of the parameter it has just been bound to.
    if (dataElement.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET)) {
      UUID paramIdentifierID = param.getIdentifierID();

      /* Update the FIELD-IDENTIFIER_ID of the data element */
      ProcessModelFactory pmf = null;
      try {
        pmf = ModelFactoryRegistry.getModelFactoryRegistry()
            .getProcessModelFactory(MY_INSTANCE_NAME);
      } catch (ServiceNotKnownException e) {
        // The checked lookup failure is rethrown unchecked, so the change operation needs no
        // throws clause.
        throw new RTServiceNotKnownException(e);
      }

      /* Copy of the data element carrying the identifier of the parameter. */
      DataElement tempDataElement = pmf.createDataElement(dataElement.getID(),
          dataElement.getName(),
          dataElement.getDataType(),
          dataElement.getDescription(),
          dataElement.getUDTName(),
          dataElement.getIconID(),
          paramIdentifierID,
          dataElement.isPublic(),
          dataElement.isVirtual(),
          dataElement.getSupportedPlugins(),
          dataElement.getPluginDatas(),
          dataElement.getUserAttributes());

      // The copy has the same ID and all other fields of the data element, and only its IDENTIFIER
      // property is applied.
      UpdateDataElement.performOperation(session, processGraph, tempDataElement, updateManager,
          DataElementProperty.IDENTIFIER);
    }

    /* Updates the optional/necessary attribute of the data edge when it is inserted. It is based
     * on the optional/necessary flag of the parameter. */
    updateDataEdgeOptionalAttribute(session, processGraph, node.getID(), type, updateManager,
        dataElement.getID(), param);

    /* Notify the update manager, if there is one */
    if (updateManager != null) {
      callUpdateManager(node, dataElement, type, updateManager);
    }

    /* Data edges at the start or end activity also extend the process input or output
     * parameters. */
    if (type.equals(AccessType.READ) || type.equals(AccessType.WRITE))
      if (template.getNodeType(node.getID()).equals(NodeType.NT_STARTFLOW))
        addProcessInputParameter(session, processGraph, dataElement, updateManager);
      else if (template.getNodeType(node.getID()).equals(NodeType.NT_ENDFLOW))
        addProcessOutputParameter(session, processGraph, dataElement, updateManager);
  }

  /**
   * Calls the update manager for enabling automatic updates
   *
   * @param node
   *          The corresponding connected {@link Node} for this new {@link DataEdge}.
   * @param dataElement
   *          The corresponding {@link DataElement} for this new {@link DataEdge}.
   * @param type
   *          The corresponding {@link AccessType} for this new {@link DataEdge}.
   * @param updateManager
   *          The corresponding {@link UpdateManager}, to handle the automatic updates.
   */
  private static void callUpdateManager(Node node, DataElement dataElement, AccessType type,
      UpdateManager updateManager)
  {
    // READ and SYSTEM_READ both mark the node's input data as changed and differ only in the data
    // element property. WRITE and SYSTEM_WRITE do the same for output data.
    switch (type) {
      case READ:
        updateManager.firePropertyChange(node, UpdateManager.NodeProperties.NODE_IN_DATA);
        updateManager.firePropertyChange(dataElement, DataElementProperties.DE_READERS);
        break;
      case WRITE:
        updateManager.firePropertyChange(node, UpdateManager.NodeProperties.NODE_OUT_DATA);
        updateManager.firePropertyChange(dataElement, DataElementProperties.DE_WRITERS);
        break;
      case SYSTEM_READ:
        updateManager.firePropertyChange(node, UpdateManager.NodeProperties.NODE_IN_DATA);
        updateManager.firePropertyChange(dataElement, DataElementProperties.DE_SYSTEM_READERS);
        break;
      case SYSTEM_WRITE:
        updateManager.firePropertyChange(node, UpdateManager.NodeProperties.NODE_OUT_DATA);
        updateManager.firePropertyChange(dataElement, DataElementProperties.DE_SYSTEM_WRITERS);
        break;
      default:
        // Unknown access types raise an AssertionError instead of firing nothing.
        throw new AssertionError("An unknown access type was found!");
    }
  }

  /**
   * Determines the set of {@link ProcessModelParameter}s of the unconnected connectors of the
   * given node which comply with the given {@link DataElement}.
   *
   * @param template
   *          The corresponding {@link ChangeableTemplate} or {@link ChangeableInstance} for this
   *          new {@link DataEdge}.
   * @param node
   *          The corresponding connected {@link Node} for this new {@link DataEdge}.
   * @param dataElement
   *          The corresponding {@link DataElement} for this new {@link DataEdge}.
   * @param type
   *          The corresponding {@link AccessType} for this new {@link DataEdge}.
   * @return The free compliant parameters, which may be empty.
   */
  private static Set<ProcessModelParameter> getFreeCompliantParameters(
      Template template, Node node, DataElement dataElement, AccessType type)
  {
    Set<ProcessModelParameter> freeParams = new HashSet<>();
    ProcessModelParameter param = null;

    /* First of all, all free params has to be determined */
    int[] unconIDs = template.getUnconnectedConnectors(
        node.getID(), type);
    // Only unconnected connectors are considered, so a parameter already bound to a data edge is
    // never offered again. A null parameter is rejected by checkMappingCompliance, and the result
    // is a HashSet with undefined order.
    for (int unconID : unconIDs) {
      param = ProcessModelTools.getProcessModelParameter(unconID, node, type);
      if (checkMappingCompliance(dataElement, param))
        freeParams.add(param);
    }

    return freeParams;
  }

  /**
   * Checks whether a corresponding {@link DataElement} and a given {@link ProcessModelParameter}
   * comply to the attributes corresponding for a {@link DataEdge} between them. This means:<br>
   * <ul>
   * <li>If the given {@link ProcessModelParameter} has the same
   * {@link ProcessModelParameter#getDataType() data type} as the corresponding {@link DataElement}.</li>
   * <li>If the given both have the same {@link DataElement#getIdentifierID() identifier} or the
   * data element uses the {@link ProcessConstants#UNIVERSAL_IDENTIFIER_ID} or has no identifier
   * set.</li>
   * <li>If the given both are either virtual or non-virtual (<code>boolean</code> property equality).</li>
   * <li>If the given both use a {@link ProcessModelParameter#getUDTName()} (if is used) which needs
   * to be equal.</li>
   * </ul>
   *
   * @param dataElement
   *          The corresponding {@link DataElement} for the {@link DataEdge}.
   * @param param
   *          The corresponding {@link ProcessModelParameter} for the {@link DataEdge}.
   * @return Wether those two objects are compliant.
   */
  private static boolean checkMappingCompliance(
      DataElement dataElement, ProcessModelParameter param)
  {
    // A data element with UNIVERSAL_IDENTIFIER_ID or IDENTIFIER_NOT_SET matches a parameter with
    // any identifier, given equal data type and virtuality. The reverse does not hold: a parameter
    // carrying the universal identifier matches only a data element with that same identifier or
    // with none set. The data types are already equal when the user-defined check runs, so the
    // type name is compared only for USERDEFINED.
    return param != null
        && (param.getDataType() == dataElement.getDataType())
        && (param.isVirtual() == dataElement.isVirtual())
        && (param.getIdentifierID().equals(dataElement.getIdentifierID())
            || UNIVERSAL_IDENTIFIER_ID.equals(dataElement.getIdentifierID())
            || ProcessConstants.IDENTIFIER_NOT_SET.equals(dataElement.getIdentifierID()))
        && (!ProcessConstants.AdeptDataType.USERDEFINED.equals(
                param.getDataType())
            || param.getUDTName().equals(
                dataElement.getUDTName()));

  }

  /**
   * Updates the optional/necessary attribute of the data edge when it is inserted. It is based on
   * the optional/necessary flag of the parameter.
   *
   * @param session
   *          The current user session.
   * @param processGraph
   *          The corresponding {@link ChangePrimitives change primitive} object.
   * @param nodeID
   *          The corresponding {@link Node#getID() node ID} for this new {@link DataEdge}.
   * @param type
   *          The corresponding {@link AccessType} for this new {@link DataEdge}.
   * @param updateManager
   *          The corresponding {@link UpdateManager}, to handle the automatic updates.
   * @param dataElementID
   *          The corresponding {@link DataElement#getID() data element ID} for this new
   *          {@link DataEdge}.
   * @param parameter
   *          The corresponding {@link ProcessModelParameter} for this new {@link DataEdge}.
   */
  private static void updateDataEdgeOptionalAttribute(SessionToken session,
      ChangePrimitives processGraph, int nodeID, AccessType type, UpdateManager updateManager,
      int dataElementID, ProcessModelParameter parameter)
  {
    ProcessModelFactory pmf = null;

    /* Determine the optional/necessary flag of the parameter and create a dummy data edge. */
    try {
      pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
    } catch (ServiceNotKnownException e1) {
      // The checked lookup failure is rethrown unchecked, as in the identifier update.
      throw new RTServiceNotKnownException(e1);
    }
    DataEdge dummyDataEdge;

    // The dummy edge only carries the parameter's optional flag, and UpdateDataEdge applies only
    // its OPTIONAL property to the inserted edge.
    if (parameter.isOptional()) {
      dummyDataEdge = pmf.createDataEdge(type, true, new HashMap<>());
    } else {
      dummyDataEdge = pmf.createDataEdge(type, false, new HashMap<>());
    }

    /* Update the optional/necessary flag of the data edge */
    UpdateDataEdge.performOperation(session, processGraph, nodeID, dataElementID, type, dummyDataEdge, updateManager, DataEdgeProperty.OPTIONAL);
  }

  // ### HELPER METHODS ###

  private static boolean enoughParameter(Node node, DataElement dataElement, AccessType type,
      Template template, CheckReport checkReport)
  {
    // Node, data element and access type must be non-null, and node and data element must exist in
    // the template by ID. The template must not be null, and a null report only suppresses the
    // entries.
    if (node != null && dataElement != null && type != null) {

      /* Check whether the given node and data element exist in the template, too */
      if (template.getNode(node.getID()) == null
          || template.getDataElement(dataElement.getID()) == null) {
        if (checkReport != null)
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, FAILURE,
              new URI[] { checkReport.getBase() },
              "ChangeOp.TemplNotContainDataElemNode",
              GlobalMessagesLoader.getProvider(), dataElement, node);
        return false;
      }
      return true;
    } else {
      if (checkReport != null)
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, FAILURE,
            new URI[] { checkReport.getBase() }, "ChangeOp.DataElemNodeReq",
            GlobalMessagesLoader.getProvider());
      return false;
    }
  }

  /**
   * Adds a process input parameter which corresponds to the given dataElement.
   *
   * @param session
   *          The current user session.
   * @param processGraph
   *          The corresponding {@link ChangePrimitives} object.
   * @param dataElement
   *          The ADEPT data element, which should be used to identify the new process parameter.
   * @param updateManager
   *          The corresponding {@link UpdateManager}, to handle the automatic updates.
   */
  private static void addProcessInputParameter(SessionToken session, ChangePrimitives processGraph,
      DataElement dataElement, UpdateManager updateManager)
  {
    Template template;
    String processInfo;
    boolean isInstance = false;

    /* Get the corresponding graphs and define some info data. */
    if (processGraph instanceof ChangeableInstance) {
      template = ((ChangeableInstance) processGraph).getTemplate();
      processInfo = String.format("Instance '%s (ID = %s)'", ((ChangeableInstance) processGraph).getName(),
          ((ChangeableInstance) processGraph).getID());
      isInstance = true;
    } else {
      template = (ChangeableTemplate) processGraph;
      processInfo = String.format("Template '%s (ID = %s)'", template.getName(), template.getID());
    }

    /* Just inform the user that a new input parameter is added to the process model graph. */
    String infoMessage = String.format("Adding the new process input parameter '%s' of type '%s' to the '%s' and assign the identifier with ID = %s to it!",
        dataElement.getName(),
        dataElement.getDataType(),
        processInfo,
        dataElement.getIdentifierID());
    logger.info(infoMessage);

    /* Create a modification set containing all new process parameters, where the new one is added
     * to the old process parameters. */
    Set<ProcessModelParameter> processInputParameters = template.getParameters(AccessType.READ);
    // The update receives the complete parameter set: the template's current READ parameters plus
    // the new one.
    Set<ProcessModelParameter> newProcessInputParameters = new HashSet<>(processInputParameters);

    // A data element without an identifier yields a process parameter with
    // UNIVERSAL_IDENTIFIER_ID.
    ProcessModelParameter newProcessInputParameter = ChangeOperationTools.createSimpleProcessParameterObject(session,
        dataElement.getName(),
        dataElement.getDataType(),
        dataElement.getUDTName(),
        dataElement.isVirtual(),
        dataElement.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET) ? ProcessConstants.UNIVERSAL_IDENTIFIER_ID
            : dataElement.getIdentifierID(),
        true);
    newProcessInputParameters.add(newProcessInputParameter);

    /* Modify the process graph in regarding to the new list of process parameters. */
    if (isInstance) {
      InstanceProperty property = InstanceProperty.INPUT_PARAMETER;
      UpdateInstance.performOperation((ChangeableInstance) processGraph, null, null,
          newProcessInputParameters, null, updateManager, property);
    } else {
      TemplateProperty property = TemplateProperty.INPUT_PARAMETER;
      UpdateTemplate.performOperation((ChangeableTemplate) template,
          null, null, null, newProcessInputParameters, null, updateManager, property);
    }
  }

  /**
   * Adds a process output parameter which corresponds to the given dataElement.
   *
   * @param session
   *          The current user session.
   * @param processGraph
   *          The corresponding {@link ChangePrimitives} object.
   * @param dataElement
   *          The ADEPT data element, which should be used to identify the new process parameter.
   * @param updateManager
   *          The corresponding {@link UpdateManager}, to handle the automatic updates.
   */
  private static void addProcessOutputParameter(SessionToken session, ChangePrimitives processGraph,
      DataElement dataElement, UpdateManager updateManager)
  {
    Template template;
    String processInfo;
    boolean isInstance = false;

    /* Get the corresponding graphs and define some info data. */
    if (processGraph instanceof ChangeableInstance) {
      template = ((ChangeableInstance) processGraph).getTemplate();
      processInfo = String.format("Instance '%s (ID = %s)'", ((ChangeableInstance) processGraph).getName(),
          ((ChangeableInstance) processGraph).getID());
      isInstance = true;
    } else {
      template = (ChangeableTemplate) processGraph;
      processInfo = String.format("Template '%s (ID = %s)'", template.getName(), template.getID());
    }

    /* Just inform the user that a new output parameter is added to the process model graph. */
    String infoMessage = String.format("Adding the new process output parameter '%s' of type '%s' to the %s and assign the identifier with ID = %s to it!",
        dataElement.getName(),
        dataElement.getDataType(),
        processInfo,
        dataElement.getIdentifierID().toString());
    logger.info(infoMessage);

    /* Create a modification set containing all new process parameters, where the new one is added
     * to the old process parameters. */
    Set<ProcessModelParameter> processOutputParameters = template.getParameters(
        AccessType.WRITE);
    // The update receives the complete parameter set: the template's current WRITE parameters plus
    // the new one.
    Set<ProcessModelParameter> newProcessOutputParameters = new HashSet<>(
        processOutputParameters);

    // A data element without an identifier yields a process parameter with
    // UNIVERSAL_IDENTIFIER_ID.
    ProcessModelParameter newProcessOutputParameter = ChangeOperationTools.createSimpleProcessParameterObject(
        session,
        dataElement.getName(),
        dataElement.getDataType(),
        dataElement.getUDTName(),
        dataElement.isVirtual(),
        dataElement.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET) ? ProcessConstants.UNIVERSAL_IDENTIFIER_ID : dataElement.getIdentifierID(),
        false);

    newProcessOutputParameters.add(newProcessOutputParameter);

    /* Modify the process graph in regarding to the new list of process parameters. */
    if (isInstance) {
      InstanceProperty property = InstanceProperty.OUTPUT_PARAMETER;
      UpdateInstance.performOperation((ChangeableInstance) processGraph, null, null,
          null, newProcessOutputParameters, updateManager, property);
    } else {
      TemplateProperty property = TemplateProperty.OUTPUT_PARAMETER;
      UpdateTemplate.performOperation((ChangeableTemplate) template,
          null, null, null, null, newProcessOutputParameters, updateManager, property);
    }
  }

  /**
   * Rejects the node if its state in the instance is outside the three listed states, and reports
   * the actual state.
   */
  private static boolean stateBasedConditions(ChangeableInstance instance, Node node,
      CheckReport checkReport)
  {
    /*
     * Only 'activated', 'activated suppressed' or 'not activated' nodes are allowed for
     * insertion operations.
     */
    if (!(instance.getNodeState(node.getID()) == NodeState.NS_ACTIVATED
        || instance.getNodeState(node.getID()) == NodeState.NS_ACTIVATED_SUPPR
        || instance.getNodeState(node.getID()) == NodeState.NS_NOT_ACTIVATED)) {
      if (checkReport != null)
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, FAILURE,
            new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node,
                "NodeState") },
            "ChangeOp.WrongStateNodeEdge", GlobalMessagesLoader.getProvider(), node,
            nonLoc(instance.getNodeState(node.getID())));
      return false;
    }
    return true;
  }

  /**
   * Checks whether the process input or output parameters of the given instance may be updated
   * if the given node is its start or end node.
   *
   * @param instance
   *          The corresponding {@link ChangeableInstance}
   * @param node
   *          The corresponding connected {@link Node} for the potential {@link DataEdge}.
   * @param checkReport
   *          An optional check report, which may be {@code null}, to report any occurring problems.
   * @return True if it is possible, false otherwise
   */
  private static boolean checkProcessParameter(ChangeableInstance instance, Node node,
      CheckReport checkReport)
  {
    Template template = instance.getTemplate();

    // Start and end are identified by comparing IDs with the template's start and end node. A node
    // that is neither needs no parameter check.
    if (node.getID() == template.getStartNode().getID()) {

      /*
       * Inserting a data edge for the start activity changes the process input parameters.
       */
      if (!UpdateInstance.isPossible(instance, checkReport,
          InstanceProperty.INPUT_PARAMETER))
        return false;
    } else if (node.getID() == template.getEndNode().getID()) {

      /*
       * Inserting a data edge for the end activity changes the process output parameters.
       */
      if (!UpdateInstance.isPossible(instance, checkReport,
          InstanceProperty.OUTPUT_PARAMETER))
        return false;
    }
    return true;
  }

}
