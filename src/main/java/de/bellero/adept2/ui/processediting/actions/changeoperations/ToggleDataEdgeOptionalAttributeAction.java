/*
 * Flips the optional flag of one data edge between a process node and a data element, in either a
 * template or a running instance. The edge comes either from a selected data edge part or from a
 * selected pair: node then data element means a write edge, and data element then node means a
 * read edge. isPossible works out the node id, data element id and access type, rejects system
 * edges, and asks UpdateDataEdge whether OPTIONAL may change. runChangeOp works out the same
 * triple, reads the current flag and hands UpdateDataEdge an edge with the flag inverted.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.UpdateDataEdge;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.ui.processvisualisation.parts.DataEdgeEditPart;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

import nl.ProcessEditingMessagesLoader;

public class ToggleDataEdgeOptionalAttributeAction extends ChangeOperationAction {

	/**
	 * Built from the view ID; it is the check id for every report entry this action adds.
	 */
	public final static String ID = ChangeOperationsView.ID + "/ToggleDataEdgeOptionalAttribute";

	/**
	 * @see de.bellero.adept2.ui.processediting.actions.changeoperations.
	 *      ChangeOperationAction#getChangeOperationDescription()
	 */
	@Override
	public String getChangeOperationDescription() {
		return "Select a node as start element and a data element as end element or vice versa.";
	}

	/**
	 * Default constructor.
	 */
	public ToggleDataEdgeOptionalAttributeAction() {
		super("/images/changeoperations/placeHolder_active.gif", "/images/changeoperations/placeHolder_passive.gif",
				"Action.ToggleDataEdgeOptionalAttribute");
	}

	/**
	 * @see de.bellero.adept2.ui.processediting.actions.changeoperations.
	 *      ChangeOperationAction#update(de.bellero.adept2.util.CheckReport)
	 */
	@Override
	protected void update(CheckReport checkReport) {
		// The inherited update runs only when both the pre- and post-selection lists pass
		// checkElementTypeEquality; otherwise the action is disabled directly.
		if (checkElementTypeEquality(checkReport, getPrimPreSelList())
				&& checkElementTypeEquality(checkReport, getPrimPostSelList()))
			super.update(checkReport);
		else {
			setEnabled(false);
		}
	}

	/**
	 * Checks if this change operation can be performed or not.
	 */
	@Override
	protected boolean isPossible(CheckReport checkReport) {
		// Every branch below that sets accessType also sets both ids, so the -1 defaults never
		// reach UpdateDataEdge.
		AccessType accessType = null;
		int nodeID = -1;
		int dataElementID = -1;

		Template template;
		// System edges are looked up on the template even when an instance is edited, so an
		// instance is reduced to its template here.
		if (getModel() instanceof ChangeableInstance)
			template = ((ChangeableInstance) getModel()).getTemplate();
		else
			template = (ChangeableTemplate) getModel();

		if (getStartNode() != null && getEndDataElement() != null) {
			nodeID = getStartNode().getID();
			dataElementID = getEndDataElement().getID();

			// A system-write edge between the same node and data element blocks the toggle: a
			// failure entry is added and no further check runs.
			if (template.getDataEdge(nodeID, dataElementID, AccessType.SYSTEM_WRITE) != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, ID, CheckReport.ResultType.FAILURE,
						new URI[] { checkReport.getBase() }, "Report.EdgeIsOfTypeSystemWrite",
						ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
				return false;
			}

			accessType = AccessType.WRITE;
		} else if (getStartDataElement() != null && getEndNode() != null) {
			nodeID = getEndNode().getID();
			dataElementID = getStartDataElement().getID();

			if (template.getDataEdge(nodeID, dataElementID, AccessType.SYSTEM_READ) != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, ID, CheckReport.ResultType.FAILURE,
						new URI[] { checkReport.getBase() }, "Report.EdgeIsOfTypeSystemRead",
						ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
				return false;
			}

			accessType = AccessType.READ;
		} else if (getDataEdgeEditPart() != null && getEndDataElement() == null && getEndNode() == null) {
			DataEdgeEditPart dataEdgeEditPart = getDataEdgeEditPart();
			DataEdge dataEdge = (DataEdge) dataEdgeEditPart.getModel();

			accessType = dataEdge.getType();

			// Read edges run from data element to node, so the destination is the node: a READ
			// edge with source 7 and destination 3 gives nodeID 3 and dataElementID 7. Write edges
			// run the other way round.
			if (accessType == AccessType.READ || accessType == AccessType.SYSTEM_READ) {
				nodeID = dataEdgeEditPart.getDestNodeID();
				dataElementID = dataEdgeEditPart.getSourceNodeID();
			} else {
				nodeID = dataEdgeEditPart.getSourceNodeID();
				dataElementID = dataEdgeEditPart.getDestNodeID();
			}
		}

		// A non-null access type means one of the three selection patterns matched; passing only
		// OPTIONAL limits the check to that attribute.
		if (accessType != null) {
			if (getModel() instanceof ChangeableInstance)
				return UpdateDataEdge.isPossible((ChangeableInstance) getModel(), nodeID, dataElementID, accessType,
						checkReport, new ProcessConstants.DataEdgeProperty[] { ProcessConstants.DataEdgeProperty.OPTIONAL });
			else
				return UpdateDataEdge.isPossible((ChangeableTemplate) getModel(), nodeID, dataElementID, accessType,
						checkReport, new ProcessConstants.DataEdgeProperty[] { ProcessConstants.DataEdgeProperty.OPTIONAL });
		} else {
			String message = null;

			if (accessType == AccessType.WRITE)
				message = "Report.DataElementAsPostNodeAsPreMustSelected";
			else
				message = "Report.DataElementAsPreNodeAsPostMustSelected";

			// When no selection pattern matched, a failure entry asking for the data element and
			// node in the right order is added.
			LocalisedCheckReport.addLocalisedReportEntry(checkReport, ID, CheckReport.ResultType.FAILURE,
					new URI[] { checkReport.getBase() }, message, ProcessEditingMessagesLoader.getProvider(),
					new LocalisedString[0]);
			return false;
		}
	}

	/**
	 * Executes this change operation.
	 * 
	 * @param session
	 *            The session to be used for executing this change operation.
	 */
	@Override
	public void runChangeOp(SessionToken session) {
		// Does nothing unless the action is enabled. Unlike isPossible, a selected edge part is
		// used first here, whatever else is selected.
		if (isEnabled()) {
			AccessType accessType = null;
			int nodeID = -1;
			int dataElementID = -1;

			if (getDataEdgeEditPart() != null) {
				DataEdgeEditPart dataEdgeEditPart = getDataEdgeEditPart();
				DataEdge dataEdge = (DataEdge) dataEdgeEditPart.getModel();

				accessType = dataEdge.getType();

				if (accessType == AccessType.READ || accessType == AccessType.SYSTEM_READ) {
					nodeID = dataEdgeEditPart.getDestNodeID();
					dataElementID = dataEdgeEditPart.getSourceNodeID();
				} else {
					nodeID = dataEdgeEditPart.getSourceNodeID();
					dataElementID = dataEdgeEditPart.getDestNodeID();
				}
			} else {
				// Without an edge part, a start node means that node writes the end data element;
				// otherwise the end node reads the start data element.
				if (getStartNode() != null) {
					accessType = AccessType.WRITE;
					nodeID = getStartNode().getID();
					dataElementID = getEndDataElement().getID();
				} else {
					accessType = AccessType.READ;
					nodeID = getEndNode().getID();
					dataElementID = getStartDataElement().getID();
				}
			}

			// The current flag is read from the existing edge and a new edge is built with the
			// flag inverted, so optional true yields an edge created with false; UpdateDataEdge is
			// given only OPTIONAL to apply.
			if (getModel() instanceof ChangeableInstance) {
				boolean optional = ((ChangeableInstance) getModel()).getTemplate()
						.getDataEdge(nodeID, dataElementID, accessType).isOptional();

				DataEdge dataEdge = Activator.getDefault().getModellingClientService().getProcessModelFactory()
						.createDataEdge(accessType, !optional, null);

				UpdateDataEdge.performOperation(session, (ChangeableInstance) getModel(), nodeID,
						dataElementID, accessType, dataEdge, getUpdateManager(), new ProcessConstants.DataEdgeProperty[] {
								ProcessConstants.DataEdgeProperty.OPTIONAL });
			} else {
				// The same toggle for a template, where the edge is looked up on the template
				// itself.
				boolean optional = ((ChangeableTemplate) getModel()).getDataEdge(nodeID, dataElementID, accessType)
						.isOptional();

				DataEdge dataEdge = Activator.getDefault().getModellingClientService().getProcessModelFactory()
						.createDataEdge(accessType, !optional, null);

				UpdateDataEdge.performOperation(session, (ChangeableTemplate) getModel(), nodeID,
						dataElementID, accessType, dataEdge, getUpdateManager(), new ProcessConstants.DataEdgeProperty[] {
								ProcessConstants.DataEdgeProperty.OPTIONAL });
			}
		}
	}
}
