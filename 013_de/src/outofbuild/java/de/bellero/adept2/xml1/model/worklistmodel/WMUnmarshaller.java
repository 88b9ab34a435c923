/*
 * Rebuilds worklist model objects from DOM elements: administrative and client worklists, their
 * items, update configurations, revisions, delegations, activity references and worklist updates.
 * Each method walks an element's children with XMLHelperTools. It first reads a fixed-order prefix
 * of required elements by position, then loops over optional elements by tag name, where unknown
 * tags are skipped and a repeated tag overwrites the earlier value. Leaf values go to
 * BasicUnmarshaller and the session, common, execution and globals unmarshallers. Finished objects
 * come from the passed WorklistModelFactory, or from constructors for activity references and
 * delegations. The class holds no state, and the deprecated overloads only fetch a default logger
 * and delegate to the logger-taking variants.
 */
package de.bellero.adept2.xml1.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.LWPActivityReference;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultInternalWorklistItem;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.base.sessionmanagement.SMUnmarshaller;
import de.bellero.adept2.xml1.model.common.CMNUnmarshaller;
import de.bellero.adept2.xml1.model.execution.EXMUnmarshaller;
import de.bellero.adept2.xml1.model.globals.GLBUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML Unmarshaller for instances of interfaces from package
 * {@link de.bellero.adept2.model.worklistmodel} and its sub-packages.
 */
public class WMUnmarshaller {

	@Deprecated(since = "15.0.0", forRemoval = true)
	public static Worklist<? extends AdministrativeWorklistItem> unmarshalAdministrativeWorklist(final WorklistModelFactory wmf, final ExecutionFactory ef, final Node node) throws IOException {
		// The deprecated overloads share this default: a logger fetched for the
		// ParameterDataContext class, followed by delegation to the variant that takes a logger.
		Logger lgr = LoggerTools.getLogger(ParameterDataContext.class);
		return unmarshalAdministrativeWorklist(wmf, ef, node, lgr);
	}

	/**
	 * Expects worklistID, qualifiedAgent and worklistRevision as the first three child elements,
	 * in that order, read by position without tag checks, so a missing or reordered one is parsed
	 * as the wrong type. After them, only userAttributes and worklistItems are recognised.
	 */
	public static Worklist<? extends AdministrativeWorklistItem> unmarshalAdministrativeWorklist(final WorklistModelFactory wmf, final ExecutionFactory ef, final Node node, final Logger logger)
			throws IOException {
		//<worklistID> <qualifiedAgent> <worklistRevision> [<userAttributes>] [<worklistItems>]

		Element child = XMLHelperTools.getElement(node.getFirstChild());
		UUID worklistID = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.nextElement(child);
		QualifiedAgent agent = SMUnmarshaller.unmarshalQualifiedAgent(child);
		child = XMLHelperTools.nextElement(child);
		WorklistRevision revision = unmarshalWorklistRevision(wmf, child);
		child = XMLHelperTools.nextElement(child);
		// Defaults so the factory receives an empty list and an empty map rather than null when
		// the optional elements are missing.
		List<AdministrativeWorklistItem> worklistItems = new ArrayList<>();
		Map<String, String> userAttributes = new HashMap<>();

		while (child != null) {
			if (XMLHelperTools.hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			} else if (XMLHelperTools.hasTagName(child, "worklistItems")) {
				// A repeated worklistItems element replaces the earlier list rather than appending
				// to it.
				worklistItems = unmarshalAdministrativeWorklistItems(wmf, ef, child, logger);
			}
			child = XMLHelperTools.nextElement(child);
		}

		return wmf.createAdministrativeWorklist(worklistID, agent, worklistItems, revision, userAttributes);
	}

	/**
	 * Every child element of the worklistItems container is parsed as an administrative item, with
	 * no tag-name check. The list keeps document order and has one entry per child element.
	 */
	private static List<AdministrativeWorklistItem> unmarshalAdministrativeWorklistItems(final WorklistModelFactory wmf, final ExecutionFactory ef, final Element parent, final Logger logger) throws IOException {
		List<AdministrativeWorklistItem> list = new ArrayList<>();
		Element child = XMLHelperTools.getElement(parent.getFirstChild());
		while (child != null) {
			AdministrativeWorklistItem item = unmarshalAdministrativeWorklistItem(wmf, ef, child, logger);
			list.add(item);
			child = XMLHelperTools.nextElement(child);
		}
		return list;
	}

	/**
	 * @deprecated Use {@link #unmarshalClientWorklist(WorklistModelFactory, ExecutionFactory, Filter, Node, Logger)} instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static ClientWorklist unmarshalClientWorklist(final WorklistModelFactory wmf, final ExecutionFactory ef, final Filter filter, final Node node) throws IOException {
		Logger lgr = LoggerTools.getLogger(ParameterDataContext.class);
		return unmarshalClientWorklistAndItems(wmf, ef, filter, node, lgr).getFirst();
	}
	
	public static ClientWorklist unmarshalClientWorklist(final WorklistModelFactory wmf, final ExecutionFactory ef, final Filter filter, final Node node, final Logger logger) throws IOException{
		return unmarshalClientWorklistAndItems(wmf, ef, filter, node, logger).getFirst();
	}

	/**
	 * @deprecated Use {@link #unmarshalClientWorklistAndItems(WorklistModelFactory, ExecutionFactory, Filter, Node, Logger)} instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static Pair<ClientWorklist, List<WorklistItem>> unmarshalClientWorklistAndItems(final WorklistModelFactory wmf, final ExecutionFactory ef, final Filter filter, final Node node)
			throws IOException {
		Logger lgr = LoggerTools.getLogger(ParameterDataContext.class);
		return unmarshalClientWorklistAndItems(wmf, ef, filter, node, lgr);
	}

	/**
	 * Uses the same positional prefix as the administrative worklist, then a tag-driven loop. The
	 * parsed items are not handed to the factory; they are returned as the second half of the
	 * pair, next to the worklist built from the header values.
	 */
	public static Pair<ClientWorklist, List<WorklistItem>> unmarshalClientWorklistAndItems(final WorklistModelFactory wmf, final ExecutionFactory ef, final Filter filter, final Node node,
			final Logger logger) throws IOException {
		//<worklistID> <qualifiedAgent> <worklistRevision> followed by optional elements
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		UUID worklistID = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.nextElement(child);
		QualifiedAgent agent = SMUnmarshaller.unmarshalQualifiedAgent(child);
		child = XMLHelperTools.nextElement(child);
		WorklistRevision revision = unmarshalWorklistRevision(wmf, child);
		child = XMLHelperTools.getElement(child.getNextSibling());
		// Defaults that hold when the matching optional element is absent: no group aggregation,
		// no update configuration and clientWorklistID 0. Items are replaced by an empty list
		// after the loop.
		boolean aggregateGroups = false;
		List<WorklistItem> items = null;

		WorklistUpdateConfiguration worklistConfiguration = null;
		Map<String, String> userAttributes = new HashMap<>();

		long clientWorklistId = 0;
		while (child != null) {
			// The tag name is spelled as the serialised form uses it; an element spelled any other
			// way is skipped by the loop.
			if (XMLHelperTools.hasTagName(child, "aggregrateGroups")) {
				aggregateGroups = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "worklistItems")) {
				// Items go through the kind-dispatching list reader, so each child is read as a
				// client or administrative item according to its own type or tag.
				items = unmarshalWorklistItemList(wmf, ef, child, logger);
			} else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			} else if (XMLHelperTools.hasTagName(child, "clientWorklistID")) {
				clientWorklistId = BasicUnmarshaller.unmarshalLong(child);

			} else if (XMLHelperTools.hasTagName(child, "worklistUpdateConfiguration")) {
				// The caller's filter is handed through to the configuration instead of anything
				// read from the XML.
				worklistConfiguration = unmarshalWorklistUpdateConfiguration(wmf, filter, child);
			}
			child = XMLHelperTools.nextElement(child);
		}
		// Keeps the returned pair free of a null list when no worklistItems element appeared. An
		// empty worklistItems element yields an empty ArrayList instead.
		if (null == items) {
			items = Collections.emptyList();
		}
		// The revision object itself is not passed on; only its initialisation date and update
		// count reach the factory.
		ClientWorklist clientWorklist = wmf.createClientWorklist(worklistID, clientWorklistId, agent, revision.getInitialisationDate(), revision.getUpdateCount(), worklistConfiguration, userAttributes);
		clientWorklist.setAggregateGroups(aggregateGroups);

		return Pair.pair(clientWorklist, items);
	}

	/**
	 * updateModeThreshold is the single required first child. The remaining children are optional
	 * and matched by tag name in any order.
	 */
	public static WorklistUpdateConfiguration unmarshalWorklistUpdateConfiguration(final WorklistModelFactory wmf, final Filter filter, final Node node) {
		//<updateModeThreshold> followed by optional elements
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		int updateModeThreshold = BasicUnmarshaller.unmarshalInteger(child);
		child = XMLHelperTools.nextElement(child);

		HashMap<Integer, Long> updateIntervals = new HashMap<>();
		// Integer.MAX_VALUE is the value used when neither incrementalUpdates nor
		// incUpdateThreshold is present.
		int incUpdateThreshold = Integer.MAX_VALUE;
		Map<String, String> userAttributes = new HashMap<>();

		while (child != null) {
			if (XMLHelperTools.hasTagName(child, "updateIntervalThresholds")) {
				// Each child of updateIntervalThresholds carries its priority in an attribute and
				// its interval as text; for example, priority="3" with text 60000 stores 3 mapped
				// to 60000L. A missing or non-numeric attribute or text makes valueOf throw
				// NumberFormatException, and a repeated priority replaces the earlier interval.
				Element inner = XMLHelperTools.getElement(child.getFirstChild());
				while (inner != null) {
					Integer prio = Integer.valueOf(inner.getAttribute("priority"));
					Long updateInterval = Long.valueOf(inner.getTextContent());
					updateIntervals.put(prio, updateInterval);
					inner = XMLHelperTools.nextElement(inner);
				}
			} else if (XMLHelperTools.hasTagName(child, "incrementalUpdates")) {
				// Only a true value changes the threshold, setting it to -1; false keeps whatever
				// was set before. Because later elements overwrite earlier ones,
				// incrementalUpdates true followed by incUpdateThreshold 50 gives 50, while the
				// reverse order gives -1.
				if (BasicUnmarshaller.unmarshalBoolean(child)) {
					incUpdateThreshold = -1;
				}
			} else if (XMLHelperTools.hasTagName(child, "incUpdateThreshold")) {
				incUpdateThreshold = BasicUnmarshaller.unmarshalInteger(child);
			} else if (XMLHelperTools.hasTagName(child, "filter")) {
				// ignore, the given filter is used instead
			} else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			}

			child = XMLHelperTools.nextElement(child);
		}
		return wmf.createWorklistConfiguration(updateModeThreshold, updateIntervals, incUpdateThreshold, filter, userAttributes);
	}

	/**
	 * Unmarshalls a worklist item, delegating to either
	 * {@link #unmarshalClientWorklistItem(WorklistModelFactory, ExecutionFactory, Node)} or
	 * {@link #unmarshalAdministrativeWorklistItem(WorklistModelFactory, ExecutionFactory, Node, Logger)}.
	 * <p>
	 * A default logger is used for reading the embedded {@link ParameterDataContext}.
	 * @deprecated Use {@link #unmarshalWorklistItem(WorklistModelFactory, ExecutionFactory, Node, Logger)} instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static WorklistItem unmarshalWorklistItem(final WorklistModelFactory wmf, final ExecutionFactory ef, final Node node) throws IOException {
		Logger lgr = LoggerTools.getLogger(ParameterDataContext.class);
		return unmarshalWorklistItem(wmf, ef, node, lgr);
	}

	/**
	 * Unmarshalls a worklist item, delegating to either 
	 * {@link #unmarshalClientWorklistItem(WorklistModelFactory, ExecutionFactory, Node)} or 
	 * {@link #unmarshalAdministrativeWorklistItem(WorklistModelFactory, ExecutionFactory, Node, Logger)}.
	 * <p>
	 * This method requires a logger instance for reading the embedded {@link ParameterDataContext}. Use this method if you want to provide that logger instance.
	 */
	public static WorklistItem unmarshalWorklistItem(final WorklistModelFactory wmf, final ExecutionFactory ef, final Node node, final Logger logger) throws IOException {
		// Stays null if node is not an Element or matches neither kind, so callers can receive
		// null.
		WorklistItem item = null;

		if (node instanceof Element) {
			Element elem = (Element) node;
			// DOM returns an empty string for an absent attribute, so endsWith then fails and the
			// tag name alone decides. Matching by suffix lets a prefixed type such as
			// wl:ClientWorklistItem match the simple class name.
			String xmlType = elem.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
			// The client kind is checked first, so an element whose type or tag fits both kinds is
			// read as a client item.
			if (xmlType.endsWith(ClientWorklistItem.class.getSimpleName())
					|| XMLHelperTools.hasTagName(elem, "clientWorklistItem")) {
				// The client path takes no logger; only the administrative path passes the logger
				// on to the data context unmarshaller.
				item = unmarshalClientWorklistItem(wmf, ef, node);
			} else if (xmlType.endsWith(AdministrativeWorklistItem.class.getSimpleName())
					|| XMLHelperTools.hasTagName((Element) node, "administrativeWorklistItem")) {
				item = unmarshalAdministrativeWorklistItem(wmf, ef, node, logger);
			}
		}
		return item;
	}

	/**
	 * Unmarshall a list of worklist items.
	 * <p>
	 * A default logger is used for reading the embedded {@link ParameterDataContext}.
	 * @deprecated Use {@link #unmarshalWorklistItemList(WorklistModelFactory, ExecutionFactory, Node, Logger)} instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static List<WorklistItem> unmarshalWorklistItemList(final WorklistModelFactory wmf, final ExecutionFactory ef, final Node node) throws IOException {
		Logger lgr = LoggerTools.getLogger(ParameterDataContext.class);
		return unmarshalWorklistItemList(wmf, ef, node, lgr);
	}

	public static List<WorklistItem> unmarshalWorklistItemList(final WorklistModelFactory wmf, final ExecutionFactory ef, final Node node, final Logger logger) throws IOException {
		List<WorklistItem> ret = new ArrayList<>();
		// A child that matches neither item kind still adds an entry, which is null, so the list
		// size equals the number of child elements.
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		while (child != null) {
			ret.add(unmarshalWorklistItem(wmf, ef, child, logger));
			child = XMLHelperTools.nextElement(child);
		}
		return ret;
	}

	/**
	 * @deprecated Use {@link #unmarshalAdministrativeWorklistItem(WorklistModelFactory, ExecutionFactory, Node, Logger)} instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	static AdministrativeWorklistItem unmarshalAdministrativeWorklistItem(final WorklistModelFactory wmf, final ExecutionFactory ef, final Node node) throws IOException {
		Logger lgr = LoggerTools.getLogger(ParameterDataContext.class);
		return unmarshalAdministrativeWorklistItem(wmf, ef, node, lgr);
	}
	
	/**
	 * Required children in fixed order: id, title, description, activationDate, activityReference,
	 * complexity, priority, processInstanceName and processTemplateName. Then come the optional
	 * processTemplateVersion and processType, then the item state. Unlike the client form,
	 * description is required here.
	 */
	static AdministrativeWorklistItem unmarshalAdministrativeWorklistItem(final WorklistModelFactory wmf, final ExecutionFactory ef, final Node node, final Logger logger) throws IOException {
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		// <worklistItem> 

		UUID id = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.nextElement(child);
		String title = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		String description = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		long activationDate = BasicUnmarshaller.unmarshalLong(child);
		child = XMLHelperTools.nextElement(child);
		ActivityReference activityReference = unmarshalActivityReference(child);
		child = XMLHelperTools.nextElement(child);
		long complexity = BasicUnmarshaller.unmarshalLong(child);
		child = XMLHelperTools.nextElement(child);
		int priority = BasicUnmarshaller.unmarshalInteger(child);
		child = XMLHelperTools.nextElement(child);
		String processInstanceName = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		String processTemplateName = child.getTextContent();
		String processTemplateVersion = null;
		String processType = null;
		child = XMLHelperTools.nextElement(child);
		// The two optional elements are tested on the same cursor in order. If
		// processTemplateVersion is absent, the processType test sees the element the version
		// would have occupied. When both are absent, the cursor already points at the state
		// element.
		if (XMLHelperTools.hasTagName(child, "processTemplateVersion")) {
			processTemplateVersion = child.getTextContent();
			child = XMLHelperTools.nextElement(child);
		}
		if (XMLHelperTools.hasTagName(child, "processType")) {
			processType = child.getTextContent();
			child = XMLHelperTools.nextElement(child);
		}
		// Read without a tag check, so whatever element follows the optional ones is taken as the
		// state.
		WorklistConstants.WorklistItemState worklistItemState = GLBUnmarshaller.unmarshalWorklistItemState(child);

		// Defaults for the tag-driven section below: zero for numbers and dates, null for
		// references, and fresh empty collections so the factory receives no null maps or
		// delegation list.
		QualifiedAgent assignedAgent = null;
		long assignmentDate = 0;
		int currentDelegationLevel = 0;
		Enquiry currentEnquiry = null;
		int currentEscalationLevel = 0;
		long dueDate = 0;
		long escalationDate = 0;
		UUID iconId = null;
		UUID groupId = null;
		Enquiry repliedEnquiry = null;
		Map<String, Set<String>> supportedPlugins = new HashMap<>();
		Map<String, PluginData> pluginDatas = new HashMap<>();
		Map<String, String> userAttributes = new HashMap<>();
		UUID[] worklistIds = null;
		String staffAssignmentRule = null;
		ParameterDataContext dataContext = null;
		String delegationHandlingProcedureId = null;
		List<WorklistItem.Delegation> delegationHistory = new ArrayList<>();
		String distributionHandlingProcedureId = null;
		String escalationHandlingProcedureId = null;

		// Capacity 1 suits a single currentEnquiry, and the list still grows if several appear.
		List<Enquiry> enquiries = new ArrayList<>(1);
		child = XMLHelperTools.nextElement(child);
		while (child != null) {
			if (XMLHelperTools.hasTagName(child, "assignedAgent")) {
				assignedAgent = SMUnmarshaller.unmarshalQualifiedAgent(child);
			} else if (XMLHelperTools.hasTagName(child, "assignmentDate")) {
				assignmentDate = BasicUnmarshaller.unmarshalLong(child);
			} else if (XMLHelperTools.hasTagName(child, "currentDelegationLevel")) {
				currentDelegationLevel = BasicUnmarshaller.unmarshalInteger(child);
			} else if (XMLHelperTools.hasTagName(child, "currentEnquiry")) {
				currentEnquiry = EXMUnmarshaller.unmarshalEnquiry(ef, child);
				// Administrative items keep enquiries as a list. Each currentEnquiry element is
				// appended, so two such elements yield two entries. The local currentEnquiry
				// itself is not passed to the factory.
				enquiries.add(currentEnquiry);
			} else if (XMLHelperTools.hasTagName(child, "currentEscalationLevel")) {
				currentEscalationLevel = BasicUnmarshaller.unmarshalInteger(child);
			} else if (XMLHelperTools.hasTagName(child, "dueDate")) {
				dueDate = BasicUnmarshaller.unmarshalLong(child);
			} else if (XMLHelperTools.hasTagName(child, "escalationDate")) {
				escalationDate = BasicUnmarshaller.unmarshalLong(child);
			} else if (XMLHelperTools.hasTagName(child, "iconID")) {
				iconId = BasicUnmarshaller.unmarshalUUID(child);
			} else if (XMLHelperTools.hasTagName(child, "groupID")) {
				groupId = BasicUnmarshaller.unmarshalUUID(child);
			} else if (XMLHelperTools.hasTagName(child, "repliedEnquiry")) {
				repliedEnquiry = EXMUnmarshaller.unmarshalEnquiry(ef, child);
			} else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
				// One container supplies both the supported-plugin map and the plugin data map, so
				// a later container replaces both together.
				PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(wmf, child);
				supportedPlugins = pdc.getSupportedPlugins();
				pluginDatas = pdc.getPluginDatas();
			} else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			} else if (XMLHelperTools.hasTagName(child, "worklistIDs")) {
				List<UUID> wlIds = BasicUnmarshaller.unmarshalUUIDList(child);
				// Converts to the array form the factory takes. worklistIds stays null when no
				// worklistIDs element exists.
				worklistIds = wlIds.toArray(new UUID[wlIds.size()]);
			} else if (XMLHelperTools.hasTagName(child, "staffAssignmentRule")) {
				staffAssignmentRule = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "attachedDataContext")) {
				// This is the only place the logger is used in this method: for reading the
				// attached data context.
				dataContext = EXMUnmarshaller.unmarshalParameterDataContext(ef, child, logger);
			} else if (XMLHelperTools.hasTagName(child, "delegationHandlingProcedureID")) {
				delegationHandlingProcedureId = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "delegationHistory")) {
				// Each child of delegationHistory becomes one delegation, in document order,
				// replacing the default empty list.
				delegationHistory = unmarshalDelegationList(child);
			} else if (XMLHelperTools.hasTagName(child, "distributionHandlingProcedureID")) {
				distributionHandlingProcedureId = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "escalationHandlingProcedureID")) {
				escalationHandlingProcedureId = child.getTextContent();
			}
			child = XMLHelperTools.nextElement(child);
		}

		return wmf.createAdministrativeWorklistItem(id, worklistIds, title, description, activityReference, iconId, groupId, priority, escalationDate, dueDate, worklistItemState,
				assignedAgent, currentEscalationLevel, escalationHandlingProcedureId,
				distributionHandlingProcedureId, staffAssignmentRule, activationDate, assignmentDate, complexity,
				currentDelegationLevel, delegationHistory, delegationHandlingProcedureId, repliedEnquiry,
				enquiries, processType, processTemplateVersion, processTemplateName, processInstanceName,
				dataContext, supportedPlugins, pluginDatas, userAttributes);
	}

	/**
	 * Same positional prefix as the administrative form, except that description is optional and
	 * detected by tag. Client items carry a single worklistID, an optional currentDelegation and
	 * the individual values instead of an enquiry list and handling procedure IDs. No logger is
	 * needed because no data context is read.
	 */
	public static ClientWorklistItem unmarshalClientWorklistItem(final WorklistModelFactory wmf, final ExecutionFactory ef, final Node node) {
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		// <worklistItem> 

		UUID id = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.nextElement(child);
		String title = child.getTextContent();
		String description = null;
		child = XMLHelperTools.nextElement(child);
		// If description is absent, the cursor already points at activationDate, which is then
		// read by position.
		if (XMLHelperTools.hasTagName(child, "description")) {
			description = child.getTextContent();
			child = XMLHelperTools.nextElement(child);
		}
		long activationDate = BasicUnmarshaller.unmarshalLong(child);
		child = XMLHelperTools.nextElement(child);
		ActivityReference activityReference = unmarshalActivityReference(child);
		child = XMLHelperTools.nextElement(child);
		long complexity = BasicUnmarshaller.unmarshalLong(child);
		child = XMLHelperTools.nextElement(child);
		int priority = BasicUnmarshaller.unmarshalInteger(child);
		child = XMLHelperTools.nextElement(child);
		String processInstanceName = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		String processTemplateName = child.getTextContent();
		String processTemplateVersion = null;
		String processType = null;
		child = XMLHelperTools.nextElement(child);
		if (XMLHelperTools.hasTagName(child, "processTemplateVersion")) {
			processTemplateVersion = child.getTextContent();
			child = XMLHelperTools.nextElement(child);
		}
		if (XMLHelperTools.hasTagName(child, "processType")) {
			processType = child.getTextContent();
			child = XMLHelperTools.nextElement(child);
		}
		// As in the administrative form, the element after the optional ones is taken as the state
		// without a tag check.
		WorklistConstants.WorklistItemState worklistItemState = GLBUnmarshaller.unmarshalWorklistItemState(child);

		QualifiedAgent assignedAgent = null;
		long assignmentDate = 0;
		WorklistItem.Delegation currentDelegation = null;
		int currentDelegationLevel = 0;
		Enquiry currentEnquiry = null;
		int currentEscalationLevel = 0;
		long dueDate = 0;
		long escalationDate = 0;
		UUID iconId = null;
		UUID groupId = null;
		Enquiry repliedEnquiry = null;
		Map<String, Set<String>> supportedPlugins = new HashMap<>();
		Map<String, PluginData> pluginDatas = new HashMap<>();
		Map<String, String> userAttributes = new HashMap<>();
		UUID worklistID = null;
		long resubmissionDate = 0;
		String individualTitle = null;
		String individualDescription = null;
		// The individual values default to 0, null or empty maps when their elements are missing,
		// and the factory receives these defaults unchanged.
		int individualPriority = 0;
		long individualDueDate = 0;
		long individualEscalationDate = 0;
		String individualEscalationHandlingProcedureId = null;
		Map<String, Set<String>> individualSupportedPlugins = new HashMap<>();
		Map<String, PluginData> individualPluginDatas = new HashMap<>();
		Map<String, String> individualUserAttributes = new HashMap<>();
		// Left null, not an empty set, when no substitutedFrom element is present.
		Set<QualifiedAgent> substitutedFrom = null;

		child = XMLHelperTools.nextElement(child);
		while (child != null) {
			if (XMLHelperTools.hasTagName(child, "assignedAgent")) {
				assignedAgent = SMUnmarshaller.unmarshalQualifiedAgent(child);
			} else if (XMLHelperTools.hasTagName(child, "assignmentDate")) {
				assignmentDate = BasicUnmarshaller.unmarshalLong(child);
			} else if (XMLHelperTools.hasTagName(child, "currentDelegation")) {
				currentDelegation = unmarshalDelegation(child);
			} else if (XMLHelperTools.hasTagName(child, "currentDelegationLevel")) {
				currentDelegationLevel = BasicUnmarshaller.unmarshalInteger(child);
			} else if (XMLHelperTools.hasTagName(child, "currentEnquiry")) {
				// Here the enquiry is kept as a single value, so a repeated element replaces it.
				currentEnquiry = EXMUnmarshaller.unmarshalEnquiry(ef, child);
			} else if (XMLHelperTools.hasTagName(child, "currentEscalationLevel")) {
				currentEscalationLevel = BasicUnmarshaller.unmarshalInteger(child);
			} else if (XMLHelperTools.hasTagName(child, "dueDate")) {
				dueDate = BasicUnmarshaller.unmarshalLong(child);
			} else if (XMLHelperTools.hasTagName(child, "escalationDate")) {
				escalationDate = BasicUnmarshaller.unmarshalLong(child);
			} else if (XMLHelperTools.hasTagName(child, "iconID")) {
				iconId = BasicUnmarshaller.unmarshalUUID(child);
			} else if (XMLHelperTools.hasTagName(child, "groupID")) {
				groupId = BasicUnmarshaller.unmarshalUUID(child);
			} else if (XMLHelperTools.hasTagName(child, "repliedEnquiry")) {
				repliedEnquiry = EXMUnmarshaller.unmarshalEnquiry(ef, child);
			} else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
				PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(wmf, child);
				supportedPlugins = pdc.getSupportedPlugins();
				pluginDatas = pdc.getPluginDatas();
			} else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			} else if (XMLHelperTools.hasTagName(child, "worklistID")) {
				worklistID = BasicUnmarshaller.unmarshalUUID(child);
			} else if (XMLHelperTools.hasTagName(child, "resubmissionDate")) {
				resubmissionDate = BasicUnmarshaller.unmarshalLong(child);
			} else if (XMLHelperTools.hasTagName(child, "individualTitle")) {
				individualTitle = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "individualDescription")) {
				individualDescription = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "individualPriority")) {
				individualPriority = BasicUnmarshaller.unmarshalInteger(child);
			} else if (XMLHelperTools.hasTagName(child, "individualDueDate")) {
				individualDueDate = BasicUnmarshaller.unmarshalLong(child);
			} else if (XMLHelperTools.hasTagName(child, "individualEscalationDate")) {
				individualEscalationDate = BasicUnmarshaller.unmarshalLong(child);
			} else if (XMLHelperTools.hasTagName(child, "individualEscalationHandlingProcedureID")) {
				individualEscalationHandlingProcedureId = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "individualPluginDataContainer")) {
				// A separate container from pluginDataContainer; it fills only the individual
				// plugin maps and leaves the shared ones untouched.
				PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(wmf, child);
				individualSupportedPlugins = pdc.getSupportedPlugins();
				individualPluginDatas = pdc.getPluginDatas();
			} else if (XMLHelperTools.hasTagName(child, "individualUserAttributes")) {
				individualUserAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			} else if (XMLHelperTools.hasTagName(child, "substitutedFrom")) {
				substitutedFrom = SMUnmarshaller.unmarshalQualifiedAgentSet(child);
			}
			child = XMLHelperTools.nextElement(child);
		}
		return wmf.createClientWorklistItem(id, worklistID, title, description, activityReference, iconId, groupId,
				worklistItemState, priority, complexity, activationDate, assignmentDate, assignedAgent, escalationDate,
				dueDate, currentEscalationLevel, currentDelegationLevel, currentDelegation, repliedEnquiry,
				currentEnquiry, processType, processTemplateVersion, processTemplateName, processInstanceName,
				individualTitle, individualDescription, individualPriority, individualEscalationDate, individualDueDate,
				individualEscalationHandlingProcedureId, resubmissionDate, supportedPlugins, pluginDatas,
				individualSupportedPlugins, individualPluginDatas, userAttributes, individualUserAttributes, substitutedFrom);
	}

	/**
	 * Reads exactly two children by position, the initialisation date and then the update count;
	 * any further children are ignored.
	 */
	public static WorklistRevision unmarshalWorklistRevision(final WorklistModelFactory wmf, final Element node) {
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		long initialsiationDate = BasicUnmarshaller.unmarshalLong(child);
		child = XMLHelperTools.getElement(child.getNextSibling());
		long updateCount = BasicUnmarshaller.unmarshalLong(child);
		return wmf.createWorklistRevision(initialsiationDate, updateCount);
	}

	/**
	 * The element's xsi:type selects between instance and group references, while an inner
	 * afEBPReference child yields an activity reference. The result is null when no branch
	 * applies.
	 */
	private static ActivityReference unmarshalActivityReference(final Element node) {
		ActivityReference ar = null;
		// ..<activityReference  ...>
		String xmlType = node.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		// <arType> [<userAttributes>] [<afEBPReference>] followed by the type specific elements

		String arType = child.getTextContent();
		child = XMLHelperTools.nextElement(child);
		Map<String, String> userAttributes;
		// Optional. When it is absent, a fresh empty map is used, so every reference built below
		// receives a map.
		if (XMLHelperTools.hasTagName(child, "userAttributes")) {
			userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			child = XMLHelperTools.nextElement(child);
		} else {
			userAttributes = new HashMap<>();
		}

		if (XMLHelperTools.hasTagName(child, "afEBPReference")) {
			ar = unmarshalAFEBPReference(child, arType, userAttributes);
			child = XMLHelperTools.nextElement(child);
		} // else: any cmnEBPReference
		// Runs after the afEBPReference step, so if both apply, the instance or group reference
		// replaces the activity reference. The cursor passed on is the first type-specific
		// element, which those parsers read together with its following siblings.
		if (xmlType.endsWith("TLPInstReference")) {
			ar = unmarshalTLPInstReference(child, arType, userAttributes);
		} else if (xmlType.endsWith("ActGroupReference")) {
			ar = unmarshalActGroupReference(child, arType, userAttributes);
		} // else: any cmnApReference
		return ar;
	}

	/**
	 * The nested element's own xsi:type chooses the activity reference kind; any other suffix
	 * returns null.
	 */
	private static ADEPT2EBPReference unmarshalAFEBPReference(final Element node, final String arType, final Map<String, String> userAttributes) {
		ADEPT2EBPReference ret = null;
		String xmlType = node.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
		if (xmlType.endsWith("AFActReference")) {
			ret = unmarshalAFActReference(node, userAttributes);
		} else if (xmlType.endsWith("LWPActReference")) {
			ret = unmarshalLWPActReference(node, userAttributes);
		} // else: any afEBPReference
		return ret;
	}

	/**
	 * Five required children by position (EBP type, instance ID, instance log ID, base template
	 * ID, node ID), then optional elements by tag name in any order.
	 */
	private static ADEPT2ActivityReference unmarshalAFActReference(final Element node, final Map<String, String> userAttributes) {
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		// <afActReference> <ebpType> <instanceID> <instLogID> <baseTemplID> <nodeID>
		//  [<iteration> <emURIs> <rmURIs> <execCtrlProp> <ecName> <guiContextID> <userAttributes> <viewOnly>]?


		EBPType type = GLBUnmarshaller.unmarshalEBPType(child);
		child = XMLHelperTools.nextElement(child);
		UUID instanceID = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.nextElement(child);
		UUID instanceLogId = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.nextElement(child);
		UUID baseTemplateID = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.nextElement(child);
		int nodeID = BasicUnmarshaller.unmarshalInteger(child);
		child = XMLHelperTools.nextElement(child);
		int iteration = 0;
		String ecName = null;
		String guiContextID = null;
		URI[] emURIs = null;
		URI[] rmURIs = null;
		ExecutionControlProperties ecp = null;
		Map<String, String> nodeUserAttributes = new HashMap<>();
		// Defaults when the optional elements are missing: iteration 0, null URI arrays and
		// properties, no names, and viewOnly false.
		boolean viewOnly = false;
		while (child != null) {
			if (XMLHelperTools.hasTagName(child, "iteration")) {
				iteration = BasicUnmarshaller.unmarshalInteger(child);
			} else if (XMLHelperTools.hasTagName(child, "emURIs")) {
				emURIs = BasicUnmarshaller.unmarshalURIArray(child);
			} else if (XMLHelperTools.hasTagName(child, "rmURIs")) {
				rmURIs = BasicUnmarshaller.unmarshalURIArray(child);
			} else if (XMLHelperTools.hasTagName(child, "execCtrlProp")) {
				ecp = CMNUnmarshaller.unmarshalExecCtrlProp(child);
			} else if (XMLHelperTools.hasTagName(child, "ecName")) {
				ecName = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "guiContextID")) {
				guiContextID = child.getTextContent();
			} else if (XMLHelperTools.hasTagName(child, "userAttributes") && userAttributes == null) {
				nodeUserAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			} else if (XMLHelperTools.hasTagName(child, "viewOnly")) {
				viewOnly = BasicUnmarshaller.unmarshalBoolean(child);
			}
			child = XMLHelperTools.nextElement(child);
		}

		// A map passed by the caller takes precedence over one read from this element.
		if (userAttributes != null) {
			nodeUserAttributes = userAttributes;
		}
		return new ADEPT2ActivityReference(type, instanceID, instanceLogId, baseTemplateID, nodeID, iteration, ecName, guiContextID, viewOnly, emURIs, rmURIs, ecp, nodeUserAttributes);
	}

	/**
	 * Same positional layout as the activity reference above, but the EBP type is skipped instead
	 * of read. The caller's map is kept unless it is null, in which case a nested userAttributes
	 * element can supply it.
	 */
	private static LWPActivityReference unmarshalLWPActReference(final Element node, Map<String, String> userAttributes) {
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		// <lwpActReference> <ebpType> <instanceID> <instLogID> <baseTemplID> <nodeID>
		//  [<iteration> <emURIs> <rmURIs> <execCtrlProp> <userAttributes>]?

		// the EBP type is skipped
		child = XMLHelperTools.nextElement(child);
		UUID instanceID = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.nextElement(child);
		UUID instanceLogId = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.nextElement(child);
		UUID baseTemplateID = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.nextElement(child);
		int nodeID = BasicUnmarshaller.unmarshalInteger(child);
		child = XMLHelperTools.nextElement(child);
		int iteration = 0;
		URI[] emURIs = null;
		URI[] rmURIs = null;
		ExecutionControlProperties ecp = null;
		while (child != null) {
			if (XMLHelperTools.hasTagName(child, "iteration")) {
				iteration = BasicUnmarshaller.unmarshalInteger(child);
			} else if (XMLHelperTools.hasTagName(child, "emURIs")) {
				emURIs = BasicUnmarshaller.unmarshalURIArray(child);
			} else if (XMLHelperTools.hasTagName(child, "rmURIs")) {
				rmURIs = BasicUnmarshaller.unmarshalURIArray(child);
			} else if (XMLHelperTools.hasTagName(child, "execCtrlProp")) {
				ecp = CMNUnmarshaller.unmarshalExecCtrlProp(child);
			} else if (XMLHelperTools.hasTagName(child, "userAttributes") && userAttributes == null) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			}
			child = XMLHelperTools.nextElement(child);
		}
		return new LWPActivityReference(instanceID, instanceLogId, baseTemplateID, nodeID, iteration, emURIs, rmURIs, ecp, userAttributes);
	}

	/**
	 * node is itself the first required element (instance ID), and the other three are its
	 * following siblings in fixed order; nothing after emURIs is read.
	 */
	private static TLPInstanceReference unmarshalTLPInstReference(final Element node, final String arType, final Map<String, String> userAttributes) {
		//<instID> <instLogID> <baseTemplID> <emURIs>
		UUID instanceID = BasicUnmarshaller.unmarshalUUID(node);
		Element sibling = XMLHelperTools.nextElement(node);
		UUID instanceLogId = BasicUnmarshaller.unmarshalUUID(sibling);
		sibling = XMLHelperTools.nextElement(sibling);
		UUID baseTemplateID = BasicUnmarshaller.unmarshalUUID(sibling);
		sibling = XMLHelperTools.nextElement(sibling);
		URI[] emURIs = BasicUnmarshaller.unmarshalURIArray(sibling);
		return new TLPInstanceReference(instanceID, instanceLogId, emURIs, baseTemplateID, userAttributes);
	}

	/**
	 * node is the group ID element and the group name follows. Whatever element comes next, if
	 * any, is taken as the execution context without a tag check.
	 */
	private static ActivityGroupReference unmarshalActGroupReference(final Element node, final String arType, final Map<String, String> userAttributes) {
		// <tlp_groupID> <actGroupName> [opt. <actGroupExecContext>]
		UUID groupId = BasicUnmarshaller.unmarshalUUID(node);
		Element sibling = XMLHelperTools.nextElement(node);
		String groupName = sibling.getTextContent();
		sibling = XMLHelperTools.nextElement(sibling);
		String groupExecutionContext = null;
		// The execution context stays null when the group name is the last element.
		if (null != sibling) {
			groupExecutionContext = sibling.getTextContent();
		}
		return new ActivityGroupReference(groupId, groupName, groupExecutionContext, userAttributes);
	}

	/**
	 * Delegator and recipients are required by position. A third child, whatever its tag, becomes
	 * the comment; otherwise the comment stays null.
	 */
	public static WorklistItem.Delegation unmarshalDelegation(final Node node) {
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		// <delegation> <delegator> <recipients> [<delegationComment>]
		QualifiedAgent delegator = SMUnmarshaller.unmarshalQualifiedAgent(child);
		child = XMLHelperTools.nextElement(child);
		Set<QualifiedAgent> recipients = SMUnmarshaller.unmarshalQualifiedAgentSet(child);
		child = XMLHelperTools.nextElement(child);
		String comment = null;
		if (child != null) {
			comment = child.getTextContent();
		}
		return new DefaultInternalWorklistItem.DefaultDelegation(delegator, recipients, comment);
	}

	/**
	 * Each child element is one delegation, kept in document order; an element without children
	 * yields an empty list.
	 */
	public static List<WorklistItem.Delegation> unmarshalDelegationList(final Node node) {
		List<WorklistItem.Delegation> ret = new ArrayList<>();
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		while (child != null) {
			ret.add(unmarshalDelegation(child));
			child = XMLHelperTools.nextElement(child);
		}
		return ret;
	}

	/**
	 * Four required children in order: worklistID, worklistRevision, targetRevision and
	 * maxPriority. itemUpdates and userAttributes are optional, and absent ones leave empty maps.
	 */
	public static WorklistUpdate unmarshalWorklistUpdate(final WorklistModelFactory wmf, final ExecutionFactory ef, final Node node) {
		// <worklistID> <worklistRevision> <targetRevision> <maxPriority> [<itemUpdates>] [<userAttributes>]
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		UUID worklistID = BasicUnmarshaller.unmarshalUUID(child);
		child = XMLHelperTools.getElement(child.getNextSibling());
		WorklistRevision revision = unmarshalWorklistRevision(wmf, child);
		child = XMLHelperTools.getElement(child.getNextSibling());
		// targetRevision is a plain long here, not a nested revision element like the one before
		// it.
		long targetRevision = BasicUnmarshaller.unmarshalLong(child);
		child = XMLHelperTools.nextElement(child);
		int maxPriority = BasicUnmarshaller.unmarshalInteger(child);
		child = XMLHelperTools.nextElement(child);
		Map<ClientWorklistItem, WorklistConstants.WorklistItemUpdateType> itemUpdates = new HashMap<>();
		Map<String, String> userAttributes = new HashMap<>();
		while (child != null) {
			if (XMLHelperTools.hasTagName(child, "itemUpdates")) {
				itemUpdates = unmarshalWorklistItemUpdateList(wmf, ef, child);
			} else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
				userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
			}
			child = XMLHelperTools.nextElement(child);
		}
		return wmf.createWorklistUpdate(worklistID, revision, targetRevision, maxPriority, itemUpdates, userAttributes);
	}

	/**
	 * Each itemUpdate child holds a client item element followed by its update type. Entries are
	 * keyed by the item, so if two items are equal as keys, only the later update type is kept.
	 */
	private static Map<ClientWorklistItem, WorklistConstants.WorklistItemUpdateType> unmarshalWorklistItemUpdateList(
			final WorklistModelFactory wmf, final ExecutionFactory ef, final Element node) {
		Map<ClientWorklistItem, WorklistConstants.WorklistItemUpdateType> itemUpdates = new HashMap<>();
		Element itemUpdate = XMLHelperTools.getElement(node.getFirstChild());
		while (itemUpdate != null) {
			Element child = XMLHelperTools.getElement(itemUpdate.getFirstChild());
			// The item element is passed directly, so its own children are read as the client
			// item's fields.
			ClientWorklistItem item = unmarshalClientWorklistItem(wmf, ef, child);
			child = XMLHelperTools.nextElement(child);
			WorklistConstants.WorklistItemUpdateType type = GLBUnmarshaller.unmarshalWorklistItemUpdateType(child);
			itemUpdates.put(item, type);
			itemUpdate = XMLHelperTools.nextElement(itemUpdate);
		}
		return itemUpdates;
	}
}
