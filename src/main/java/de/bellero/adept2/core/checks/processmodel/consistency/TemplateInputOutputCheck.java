package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessages;

/**
 * Ensures that all input / output parameters of a process template are
 * consistent via the START node.
 *
 */
public class TemplateInputOutputCheck implements ProcessTemplateCheck {

	private static final String CHECK_ID = "Input / output parameter check for templates.";
	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	/**
	 * Runs every rule even after a failure, so one call reports all findings. Returns false if any
	 * rule fails.
	 */
	@SuppressWarnings("null")
	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
		boolean allOK = true;
		// Without a report the log is the only place findings show up, so they are logged at
		// WARNING. With a report they go there and are logged only at FINE.
		Level level = (checkReport == null) ? Level.WARNING : Level.FINE;
		// get all input parameters for the process and check ...
		Node startNode = template.getStartNode();
		int startNodeID = startNode.getID();
		for (ProcessModelParameter _inputParam : template.getParameters(AccessType.READ)) {
			// ... that the START node writes the parameter
			int connector = startNode.getConnector(_inputParam.getName(), AccessType.WRITE);
			// Integer.MIN_VALUE is treated as "the START node has no write connector for this
			// parameter name".
			if (connector == Integer.MIN_VALUE) {
				String msg = "ProcModelChecks.InputParameterIsNotWritten";
				// add the report entry
				if (checkReport != null) {
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), startNode) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, GlobalMessages.getProvider(), _inputParam);
				}

				// The log message is always localised with Locale.ROOT, whether or not a report
				// entry was added.
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport, _inputParam);
				logger.log(level, msg);
				allOK = false;
			}
			// ... that there is a corresponding data element for the template input
			// parameter
			DataElement dataElement = template.getDataElement(startNodeID, connector);
			// A missing data element only clears the result. It adds no report entry and no log
			// line.
			if (dataElement == null) {
				allOK = false;
			}
		}
		// check that the START node does not have any incoming data elements and
		// the END node does not have any outgoing data elements
		Node endNode = template.getEndNode();
		int endNodeID = endNode.getID();
		int[] readDataElementsForNode = template.getDataElementsForNode(startNodeID, AccessType.READ);
		// The START node must read no data elements and the END node must write none. Either case
		// only clears the result.
		if (readDataElementsForNode.length > 0) {
			allOK = false;
		}
		int[] writtenDataElementsForNode = template.getDataElementsForNode(endNodeID, AccessType.WRITE);
		if (writtenDataElementsForNode.length > 0) {
			allOK = false;
		}
		// check all output data elements of the start node ...
		for (int writtenDataElement : template.getDataElementsForNode(startNodeID, AccessType.WRITE)) {
			// ... that they have a name, ...
			int connector = template.getConnector(startNodeID, writtenDataElement, AccessType.WRITE);
			if (connector == Integer.MIN_VALUE) {
				allOK = false;
			}
			String parameterName = startNode.getParameterName(connector);
			// A null parameter name is invalid at once. A non-null name must match a READ
			// parameter of the template.
			boolean invalid = parameterName == null;
			// ... and that this name is one of the input parameters of the
			// template
			if (parameterName != null) {
				// Assume invalid until a template input parameter with the same name is found.
				invalid = true;
				for (Parameter param : template.getParameters(AccessType.READ)) {
					if (parameterName.equals(param.getName())) {
						invalid = false;
						break;
					}
				}
			}
			if (invalid) {
				String msg = "ProcModelChecks.NoTemplateInputParameter";
				// add the report entry
				if (checkReport != null) {
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), startNode) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, GlobalMessages.getProvider());
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport);
				logger.log(level, msg);
				allOK = false;
			}
		}
		return allOK;
	}

}
