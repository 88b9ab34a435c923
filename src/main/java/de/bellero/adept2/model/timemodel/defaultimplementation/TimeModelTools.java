/*
 * Builds a map from the ID of each node that writes a trigger data element to the identifier URIs
 * of the fixed dates that must be updated when that node writes. createUpdateTriggerMapping visits
 * every temporal node of the template and checks its start and completion fixed dates. For each
 * date, the update procedure's trigger list is resolved into writer node IDs via getWriters.
 * addTriggers then files the date's URI under each of those IDs. The methods share no state beyond
 * the logger.
 */
package de.bellero.adept2.model.timemodel.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.TemporalNode;
import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.processmodel.timemodel.FixedDate;
import de.bellero.adept2.model.processmodel.timemodel.FixedDateUpdateProcedureData;
import de.bellero.adept2.model.processmodel.timemodel.updatehandlers.DataElementUpdateTrigger;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains utility-methods for the TimeModel.
 * 
 */
public class TimeModelTools {

	/**
	 * These field names form the last part of each node identifier URI, so a node's start date and
	 * completion date get distinct URIs.
	 */
	public static final String COMPLETION_FIXED_DATE_FIELD = "completionFixedDate";
	public static final String START_FIXED_DATE_FIELD = "startFixedDate";

	protected static Logger logger = LoggerTools.getLogger(TimeModelTools.class);

	/**
	 * Creates a mapping between the nodes writing trigger data elements and the fixed dates which have to be updated
	 * @param template the template
	 * @return mapping
	 */
	public static Map<Integer, List<URI>> createUpdateTriggerMapping(TemporalTemplate template) {

		// Every URI placed in the map is derived from this template identifier, which is built
		// with "localhost" as its host.
		URI baseURI = ProcessElementIdentifierTools.getTemplateIdentifier(template, "localhost");
		Map<Integer, List<URI>> updateTriggers = new HashMap<Integer, List<URI>>();
		Set<TemporalNode> nodes = template.getTemporalNodes();
		for ( TemporalNode node : nodes ) {
			FixedDate fixedDate = node.getStartFixedDate();
			if ( fixedDate != null ) {
				List<Integer> triggerNodes = createUpdateTriggers(template, fixedDate);
				URI identifier = ProcessElementIdentifierTools.getNodeIdentifier(baseURI, node, START_FIXED_DATE_FIELD);
				addTriggers(updateTriggers, triggerNodes, identifier);
			}

			fixedDate = node.getCompletionFixedDate();
			if ( fixedDate != null ) {
				List<Integer> triggerNodes = createUpdateTriggers(template, fixedDate);
				URI identifier = ProcessElementIdentifierTools.getNodeIdentifier(baseURI, node, COMPLETION_FIXED_DATE_FIELD);
				addTriggers(updateTriggers, triggerNodes, identifier);
			}
		}

		return updateTriggers;
	}

	/**
	 * Appends the identifier to the list of each node ID, creating the list on the first use of
	 * that ID. Duplicates are kept: triggerNodes [3, 5, 3] yields 3 → [id, id] and 5 → [id].
	 */
	private static void addTriggers(Map<Integer, List<URI>> updateTriggers, List<Integer> triggerNodes, URI identifier) {

		for ( Integer i : triggerNodes ) {
			List<URI> list = updateTriggers.get(i);
			if ( list == null ) {
				list = new ArrayList<URI>();
				updateTriggers.put(i, list);
			}
			list.add(identifier);
		}
	}

	private static List<Integer> createUpdateTriggers(TemporalTemplate template, FixedDate fixedDate) {

		// Stays empty when the fixed date has no update procedure or no trigger list, so that date
		// adds nothing to the mapping.
		List<Integer> triggerNodes = new ArrayList<Integer>();
		FixedDateUpdateProcedureData updateProcedure = fixedDate.getFixedDateUpdateProcedure();
		if ( updateProcedure != null ) {
			PluginData[] triggerList = updateProcedure.getUpdateTriggerList();
			if ( triggerList != null ) {
				List<Integer> triggers = createUpdateTriggers(template, triggerList);
				triggerNodes.addAll(triggers);
			}
		}
		return triggerNodes;
	}

	private static List<Integer> createUpdateTriggers(TemporalTemplate template, PluginData[] triggerList) {

		List<Integer> triggerNodes = new ArrayList<Integer>();

		for ( PluginData data : triggerList ) {
			// Only data-element triggers are resolved into writer nodes. Any other plugin is
			// logged as SEVERE and skipped without contributing nodes.
			if ( data.getPluginID().equals("de.bellero.adept2.model.processmodel.timemodel.updatehandlers.DataElementUpdateTrigger") ) {
				DataElementUpdateTrigger updateTrigger = ModelViewer.createView(data.getPluginData(), DataElementUpdateTrigger.class);
				int dataElementID = updateTrigger.getDataElementID();
				List<Integer> writers = getWriters(template, dataElementID);
				triggerNodes.addAll(writers);
			} else {
				logger.log(Level.SEVERE, "Unknown PluginID ''{0}''!", data.getPluginID());
			}
		}

		return triggerNodes;
	}

	private static List<Integer> getWriters(TemporalTemplate template, int dataElementID) {

		List<Integer> nodes = new ArrayList<Integer>();

		// WRITE accessors are listed first, then SYSTEM_WRITE accessors. A node holding both
		// access types therefore appears twice in the result.
		int[] nodeIDs = template.getNodesForDataElement(dataElementID, ActivityConstants.AccessType.WRITE);
		for ( int id : nodeIDs ) {
			nodes.add(id);
		}

		nodeIDs = template.getNodesForDataElement(dataElementID, ActivityConstants.AccessType.SYSTEM_WRITE);
		for ( int id : nodeIDs ) {
			nodes.add(id);
		}

		return nodes;
	}
}
