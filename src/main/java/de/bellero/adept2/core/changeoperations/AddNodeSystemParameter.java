package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Implementation of the change operation "AddNodeSystemParameter".
 */
public class AddNodeSystemParameter {

	/**
	 * This name is passed to the registry when requesting the process model factory.
	 */
	private static final String MY_INSTANCE_NAME = "AddNodeSystemParameter";
	protected static final Logger logger = LoggerTools.getLogger(AddNodeSystemParameter.class);

	/**
	 * Every report entry of this operation uses this check ID.
	 */
	private static final String CHECK_ID = "Add Node System Parameter";

	
	/**
	 * Answers the question whether this operation can be performed on the given template.
	 * 
	 * @param template
	 *            the template on which this operation shall be performed, not <code>null</code>
	 * @param nodeID
	 *            the node id to which the system parameter shall be added
	 * @param dataType
	 * 			  the access type which is written/read from/to, not <code>null</code>
	 * @param parameter
	 * 			  the system parameter to add
	 * @return if <code>true</code>, this operation can be performed on the given template, otherwise <code>false</code>
	 */
	public static boolean isPossible(Template template, int nodeID, AccessType dataType, ProcessModelParameter parameter) {
		// Without a report, failures only show in the return value.
		return isPossible(template, nodeID, dataType, parameter, null);
	}

	/**
	 * Although the {@link CheckReport} contains the necessary information, this method returns a boolean because it
	 * is easier to use by ordinary callers. The {@link CheckReport} mainly serves for internal purposes of the caller.
	 * 
	 * @param template
	 *            the template on which this operation shall be performed, not <code>null</code>
	 * @param nodeID
	 *            the node id to which the system parameter shall be added
	 * @param dataType
	 * 			  the access type which is written/read from/to, not <code>null</code>
	 * @param parameter
	 * 			  the system parameter to add
	 * @param report
	 *            for checking, this is an optional parameter, used for reporting further information, can be
	 *            <code>null</code>
	 * @return if <code>true</code>, this operation can be performed on the given template, otherwise <code>false</code>
	 */
	public static boolean isPossible(Template template, int nodeID, AccessType dataType, ProcessModelParameter parameter,
			CheckReport report) {

		// getNode may return null; the delegate reports a missing node and returns false.
		return isPossible(template, nodeID, template.getNode(nodeID), dataType, parameter, report);
	}

	/**
	 * Answers the question whether this operation can be performed on the given template.
	 * 
	 * @param template
	 *            the template on which this operation shall be performed, not <code>null</code>
	 * @param nodeID
	 *            the node id in <code>template</code> to which the system parameter shall be added
	 * @param node
	 *            the node to which the system parameter shall be added
	 * @param dataType
	 * 			  the access type which is written/read from/to, not <code>null</code>
	 * @param parameter
	 * 			  the system parameter to add
	 * @param report
	 *            for checking, this is an optional parameter, used for reporting further information, can be
	 *            <code>null</code>
	 * @return if <code>true</code>, this operation can be performed on the given template, otherwise <code>false</code>
	 */
	public static boolean isPossible(Template template, int nodeID, Node node, AccessType dataType,
			ProcessModelParameter parameter, CheckReport report) {

		boolean occured = false, possible = true;

		// A failed precondition does not return at once. A missing node returns below, but with a
		// wrong access type or a parameter that is already present the reference check still runs
		// and may add a second report entry.
		occured = !enoughParameter(dataType, nodeID, node, parameter, report);
		// Since possible starts as true, this leaves it equal to !occured.
		possible = possible ? !occured : possible;
		if (null == node) // node does not exist, this has already been reported
			return false;
		// This matches by name and access type and adds no report entry. enoughParameter only
		// reports a parameter that is equal to one already in the set.
		if (null != node.getSystemParameter(parameter.getName(), dataType)) // node already has the system parameter
			return false;
		boolean found = false;
		String parameterName = parameter.getName();
		// Check via reflection whether a system data consumer of the node references the parameter.
		Method[] nodeMethods = Node.class.getMethods();
		// All public Node methods are scanned, so a new annotated consumer is picked up without
		// changes here.
		found = parameterReferenceExists(node, nodeMethods, parameterName);
		if (!found) {
			if (report != null) {
				// The node URI is resolved against the report's base.
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(),
						node) };
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.ParamNoRef", GlobalMessagesLoader.getProvider(), parameter);
			}
			possible = false;
		}
		return possible;
	}

	/**
	 * Checks if the given object contains a parameter reference to the given parameter name.
	 * @param object The object to check
	 * @param nodeMethods The methods whose values are checked for a parameter reference
	 * @param parameterName The parameter name which is searched for
	 * @return <code>true</code> if a reference to the parameter has been found, otherwise <code>false</code>
	 */
	public static boolean parameterReferenceExists(Object object, Method[] nodeMethods, String parameterName) {
		boolean found = false;
		for (Method method : nodeMethods) {			
			// Only annotated methods without arguments qualify, because invoke below passes no
			// arguments.
			if (!method.isAnnotationPresent(SystemDataConsumer.class) || method.getParameterTypes().length > 0) {
				continue;
			}
			
			try {
				// A null result falls through to the last branch, where res.getClass() throws
				// NullPointerException; the catch below logs it and the scan moves on to the next
				// method.
				Object res = method.invoke(object);
				if (res instanceof String) {
					String value = (String) res;
					ParameterRef[] refs = SystemDataTools.findParameterReferences(value);
					// This overwrites found for each string, but the break stops at the first hit,
					// so a later miss cannot reset it.
					found = parameterExists(parameterName, refs);
					if (found) {
						break;
					}
				} else if (res instanceof Map) {
					// The cast is unchecked. Values are assumed to be PluginData, and keys are not
					// used.
					@SuppressWarnings("unchecked")
					Map<String, PluginData> pluginDataMap = (Map<String, PluginData>) res;
					for (PluginData entry : pluginDataMap.values()) {
						Map<String, String> map = entry.getPluginData();
						for (String paramString : map.values()) {
							// Null plugin-data values hold no reference and are skipped.
							if (paramString == null) {
								continue;
							}
							ParameterRef[] refs = SystemDataTools.findParameterReferences(paramString);
							found = parameterExists(parameterName, refs);
							if (found) {
								return found;
							}
						} 
					}
				} else {
					// AssertionError is an Error, so the catch below does not handle it and it
					// reaches the caller of isPossible.
					throw new AssertionError("Unknown return type for a SystemDataConsumer: " + res.getClass());
				}
			} catch (ReflectiveOperationException | RuntimeException e) {
				String msg = "Could not retrieve value of consumer '%s'!";
				msg = String.format(msg, method.toString());
				logger.log(Level.SEVERE, msg, e);
			}
			
		}
		// This is false if no annotated method exists or none references the name.
		return found;
	}

	/**
	 * This uses exact, case-sensitive name equality; an empty reference array gives false.
	 */
	private static boolean parameterExists(String parameterName, ParameterRef[] refs) {
		boolean found;
		found = false;
		for (ParameterRef ref : refs) {
			if (ref.getName().equals(parameterName)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Answers the question whether this operation can be performed on the given instance.
	 * 
	 * @param instance
	 *            the instance on which this operation shall be performed, not <code>null</code>
	 * @param nodeID
	 *            the node id to which the system parameter shall be added
	 * @param dataType
	 * 			  the access type which is written/read from/to, not <code>null</code>
	 * @param parameter
	 * 			  the system parameter to add
	 * @return if <code>true</code>, this operation can be performed on the given instance, otherwise <code>false</code>
	 */
	public static boolean isPossible(Instance instance, int nodeID, AccessType dataType, ProcessModelParameter parameter) {
		return isPossible(instance, nodeID, dataType, parameter, null);
	}

	/**
	 * Answers the question whether this operation can be performed on the given instance. Additionally, this is
	 * represented by a {@link CheckReport} which provides more information.
	 * 
	 * @param instance
	 *            the instance on which this operation shall be performed, not <code>null</code>
	 * @param nodeID
	 *            the node id to which the system parameter shall be added
	 * @param dataType
	 * 			  the access type which is written/read from/to, not <code>null</code>
	 * @param parameter
	 * 			  the system parameter to add
	 * @param report
	 *            for checking, this is an optional parameter, used for reporting further information, can be
	 *            <code>null</code>
	 * @return if <code>true</code>, this operation can be performed on the given instance, otherwise <code>false</code>
	 */
	public static boolean isPossible(Instance instance, int nodeID, AccessType dataType, ProcessModelParameter parameter,
			CheckReport report) {
		// The node is looked up in the instance's template, not in the instance itself.
		return isPossible(instance, nodeID, instance.getTemplate().getNode(nodeID), dataType, parameter, report);
	}
	
	/**
	 * Answers the question whether this operation can be performed on the given instance. Additionally, this is
	 * represented by a {@link CheckReport} which provides more information.
	 * 
	 * @param instance the instance on which this operation shall be performed, not <code>null</code>
	 * @param nodeID the node id to which the system parameter shall be added
	 * @param node
	 *            the node to which the system parameter shall be added
	 * @param dataType
	 * 			  the access type which is written/read from/to, not <code>null</code>
	 * @param parameter
	 * 			  the system parameter to add
	 * @param report
	 *            for checking, this is an optional parameter, used for reporting further information, can be
	 *            <code>null</code>
	 * @return if <code>true</code>, this operation can be performed on the given instance, otherwise <code>false</code>
	 */
	public static boolean isPossible(Instance instance, int nodeID, Node node, AccessType dataType, ProcessModelParameter parameter,
			CheckReport report) {

		// This is checked first, so a non-changeable instance reports only this failure.
		if (!(instance instanceof ChangeableInstance)) {
			if (report != null) {
				URI[] affectedElements = new URI[] { report.getBase() };
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.NoChangeableInst", GlobalMessagesLoader.getProvider(), nonLoc(instance.getClass()));
			}
			return false;
		}

		Template template = instance.getTemplate();
		
		// Unlike the template variant, this returns at once. That keeps getNodeState and the
		// node-based report entry below from running for a missing node.
		if (!enoughParameter(dataType, nodeID, node, parameter, report))
			return false;

		// only nodes which have not been started yet may be changed
		NodeState nodeState = instance.getNodeState(nodeID);
		// NS_ACTIVATED_SUPPR counts as not yet started, alongside NS_ACTIVATED and
		// NS_NOT_ACTIVATED.
		if (NodeState.NS_ACTIVATED != nodeState && NodeState.NS_ACTIVATED_SUPPR != nodeState
				&& NodeState.NS_NOT_ACTIVATED != nodeState) {
			if (report != null) {
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(),
						 node, "NodeState") };
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.WrongNodeState", GlobalMessagesLoader.getProvider(), node,
						nonLoc(nodeState));
			}
			return false;
		}

		// enoughParameter runs again inside this call but has already passed here, so it adds no
		// duplicate entry.
		return isPossible(template, nodeID, node, dataType, parameter, report);
	}

	/**
	 * Applies this operation.
	 * 
	 * @param token
	 *            the session token, currently not used
	 * @param template
	 *            the template on which this operation shall be performed, not <code>null</code>
	 * @param nodeID
	 *            the node id to which the system parameter shall be added
	 * @param dataType
	 * 			  the access type which is written/read from/to, not <code>null</code>
	 * @param parameter
	 * 			  the system parameter to add
	 * @throws RuntimeException
	 *             the node already has the system parameter
	 */
	public static void performOperation(SessionToken token, ChangeableTemplate template, int nodeID, AccessType dataType,
			ProcessModelParameter parameter) {
		performOperation(token, template, nodeID, dataType, parameter, null);
	}

	/**
	 * Applies this operation.
	 * 
	 * @param token
	 *            the session token, currently not used
	 * @param template
	 *            the template on which this operation shall be performed, not <code>null</code>
	 * @param nodeID
	 *            the node id to which the system parameter shall be added
	 * @param dataType
	 * 			  the access type which is written/read from/to, not <code>null</code>
	 * @param parameter
	 * 			  the system parameter to add
	 * @param manager
	 *            notify the manager about the update, may be <code>null</code>
	 * @throws RuntimeException
	 *             the node already has the system parameter
	 */
	public static void performOperation(SessionToken token, ChangeableTemplate template, int nodeID, AccessType dataType,
			ProcessModelParameter parameter, UpdateManager manager) {
		// Template and instance share the implementation below, which tells them apart at runtime.
		performOperation(token, (ChangePrimitives) template, nodeID, dataType,
				parameter, manager);
	}

	/**
	 * Applies this operation.
	 * 
	 * @param token
	 *            the session token, currently not used
	 * @param instance
	 *            the instance on which this operation shall be performed, not <code>null</code>
	 * @param nodeID
	 *            the node id to which the system parameter shall be added
	 * @param dataType
	 * 			  the access type which is written/read from/to, not <code>null</code>
	 * @param parameter
	 * 			  the system parameter to add
	 * @throws RuntimeException
	 *             the node already has the system parameter
	 */
	public static void performOperation(SessionToken token, ChangeableInstance instance, int nodeID, AccessType dataType,
			ProcessModelParameter parameter) {
		performOperation(token, instance, nodeID, dataType, parameter, null);
	}

	/**
	 * Applies this operation.
	 * 
	 * @param token
	 *            the session token, currently not used
	 * @param instance
	 *            the instance on which this operation shall be performed, not <code>null</code>
	 * @param nodeID
	 *            the node id to which the system parameter shall be added
	 * @param dataType
	 * 			  the access type which is written/read from/to, not <code>null</code>
	 * @param parameter
	 * 			  the system parameter to add
	 * @param manager
	 *            notify the manager about the update, may be <code>null</code>
	 * @throws RuntimeException
	 *             the node already has the system parameter
	 */
	public static void performOperation(SessionToken token, ChangeableInstance instance, int nodeID, AccessType dataType,
			ProcessModelParameter parameter, UpdateManager manager) {
		performOperation(token, (ChangePrimitives) instance, nodeID, dataType,
				parameter, manager);
	}

	/*
	 * Adds the system parameter to the node of the given template or instance.
	 */
	protected static void performOperation(SessionToken token, ChangePrimitives processGraph, int nodeID,
			AccessType dataType, ProcessModelParameter parameter, UpdateManager manager) {

		Template template;
		// For an instance, the node is read from its template. Any other ChangePrimitives is cast
		// to ChangeableTemplate, and that cast throws if it is not one.
		if (processGraph instanceof ChangeableInstance)
			template = ((ChangeableInstance) processGraph).getTemplate();
		else
			template = (ChangeableTemplate) processGraph;
		
		// This does not call isPossible; it only rejects an existing parameter with the same name
		// and access type. The node must exist, otherwise getNode yields null and this line
		// throws.
		if (null != template.getNode(nodeID).getSystemParameter(parameter.getName(), dataType)) {
			String msg = "the system parameter '%s' of type '%s' already exists at node #%d";
			msg = String.format(msg, parameter.getName(), dataType, nodeID);
			throw new RuntimeException(msg);
		}

		// Create a dummy node carrying the current system parameters of the node plus the new one and let
		// UpdateNode apply it to the actual node.
		ProcessModelFactory pmf;
		try {
			// The checked lookup failure is rethrown unchecked so that the public performOperation
			// methods declare no checked exception.
			pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}

		Map<AccessType, Set<ProcessModelParameter>> systemParams;

		systemParams = new HashMap<AccessType, Set<ProcessModelParameter>>();
		// The HashSet copy leaves the node's own set untouched. The dummy carries the complete
		// resulting set, e.g. {a, b} plus c gives {a, b, c}, not just the added parameter.
		Set<ProcessModelParameter> params = new HashSet<ProcessModelParameter>(template.getNode(nodeID).getSystemParameters(dataType));
		params.add(parameter);
		// Only the given access type is put into the map. The node property chosen below tells
		// UpdateNode which set to take from the dummy.
		systemParams.put(dataType, params);

		// Only the ID and the system parameters of the dummy matter; the other values are empty
		// strings, false or null.
		Node dummyNode = pmf.createNode(nodeID, "", "", "",
				null, false, null, null, null, null,
				systemParams, null, null, null);

		// send the dummy node to UpdateNode
		ProcessConstants.NodeProperty nodeProperty;
		// Any access type other than SYSTEM_READ maps to the write parameters; the access type is
		// not validated here.
		if (dataType == AccessType.SYSTEM_READ)
			nodeProperty = ProcessConstants.NodeProperty.SYSTEM_READ_PARAMS;
		else
			nodeProperty = ProcessConstants.NodeProperty.SYSTEM_WRITE_PARAMS;

		UpdateNode.performOperation(processGraph, dummyNode, manager, nodeProperty);

	}


	/**
	 * Returns true only if the node exists, the access type is SYSTEM_READ or SYSTEM_WRITE, and
	 * the parameter is not yet in that set. The null check comes first so the later branches can
	 * use node. Entries carry no affected elements.
	 */
	private static boolean enoughParameter(AccessType dataType, int nodeID, Node node, ProcessModelParameter parameter, CheckReport report) {
		boolean occured;
		if (null == node) {
			occured = true;
			if (null != report) {
				URI[] affectedElements = new URI[] {};
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.TemplNotContainNode", GlobalMessagesLoader.getProvider(), nonLoc(nodeID));
			}
		} else if (dataType != AccessType.SYSTEM_READ && dataType != AccessType.SYSTEM_WRITE) {
			occured = true;
			if (null != report) {
				URI[] affectedElements = new URI[] {};
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.WrongAccessType", GlobalMessagesLoader.getProvider());
			}
		} else if (null != node.getSystemParameters(dataType) && node.getSystemParameters(dataType).contains(parameter)) {
			occured = true;
			if (null != report) {
				URI[] affectedElements = new URI[] {};
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.NodeContainSysParam", GlobalMessagesLoader.getProvider());
			}
		} else {
			occured = false;
		}
		return !occured;
	}
}
