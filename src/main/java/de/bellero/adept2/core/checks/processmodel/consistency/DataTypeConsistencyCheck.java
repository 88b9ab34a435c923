/*
 * Compares each data element connected to a node with the process parameter bound to that
 * connection, for every node that has an executable business process and every access type. Three
 * rules are checked: the data types must match, user-defined types must share a UDT name, and
 * identifier IDs must match unless either side is the universal identifier. Each failure is logged
 * and, when a report is given, also recorded with the affected data element and/or parameter URIs.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class DataTypeConsistencyCheck implements ProcessTemplateCheck
{
	private static final String CHECK_ID = "Data type consistency check";

	protected final Logger logger;

	public DataTypeConsistencyCheck()
	{
		logger = LoggerTools.getLogger(ProcessTemplateCheck.class);
	}

	/**
	 * Returns false if any connection of any node fails; checks for every node and access type
	 * still run, so all findings are reported.
	 */
	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport)
	{
		boolean allOK = true;

		for(Node node : template.getNodes())
		{
			// Nodes without an executable business process are skipped, and their data connections
			// are not examined.
			if(node.getExecutableBusinessProcess() == null)
				continue;
			int nodeID = node.getID();
			// Every value of AccessType is checked, so each direction of data flow is checked
			// separately.
			for(ActivityConstants.AccessType accessType : ActivityConstants.AccessType.values())
			{
				if(!checkTypeCompatibility(checkReport, template, nodeID, accessType))
					allOK = false;
			}
		}

		return allOK;
	}

	/**
	 * Checks every data element connected to the node under one access type, and returns false if
	 * any of them fails a rule.
	 */
	private boolean checkTypeCompatibility(CheckReport checkReport, Template template, int nodeID, ActivityConstants.AccessType accessType)
	{
		boolean allOK = true;

		Level l = checkReport == null ? Level.WARNING : Level.FINE;
		Node node = template.getNode(nodeID);

		for(int dataElementID : template.getDataElementsForNode(nodeID, accessType))
		{
			DataElement dataElement = template.getDataElement(dataElementID);
			// The connector for this node, data element and access type identifies which parameter
			// of the node's process the data element is bound to.
			int connectorID = template.getConnector(nodeID, dataElementID, accessType);

			ProcessModelParameter parameter = ProcessModelTools.getProcessModelParameter(connectorID, node, accessType);
			// A connection with no matching parameter is skipped without a report.
			if(parameter != null)
			{
				// The UDT name comparison sits in the else branch, so a type mismatch yields one
				// failure rather than a second one for the UDT names.
				if(parameter.getDataType() != dataElement.getDataType())
				{
					allOK = false;
					String msg = "ProcModelChecks.ParamTypeUnequal";
					if(checkReport != null)
					{
						URI[] affectedElements = { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement), ProcessElementIdentifierTools.getParameterIdentifier(checkReport.getBase(), node, node.getExecutableBusinessProcess(), parameter) };
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), node, dataElement, parameter);
					}

					msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node, dataElement, parameter);
					logger.log(l, msg);
				}
				else if(parameter.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED)
				{
					// Both sides are USERDEFINED here; the names must be exactly equal, so any
					// difference in spelling or case fails.
					if(!parameter.getUDTName().equals(dataElement.getUDTName()))
					{
						allOK = false;
						String msg = "ProcModelChecks.UdtUnequal";
						if(checkReport != null)
						{
							URI[] affectedElements = { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement), ProcessElementIdentifierTools.getParameterIdentifier(checkReport.getBase(), node, node.getExecutableBusinessProcess(), parameter) };
							LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), node, dataElement, parameter, NonLocalisedString.nonLoc(dataElement.getUDTName()), NonLocalisedString.nonLoc(parameter.getUDTName()));
						}

						msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node, dataElement, parameter, NonLocalisedString.nonLoc(dataElement.getUDTName()), NonLocalisedString.nonLoc(parameter.getUDTName()));
						logger.log(l, msg);
					}
				}

				// The identifier check runs regardless of the type checks above, so one connection
				// can produce both a type failure and an identifier failure.
				UUID parameterIdentifierID = parameter.getIdentifierID();
				UUID dataElementIdentifierID = dataElement.getIdentifierID();

				// The universal identifier on either side acts as a wildcard: a universal
				// parameter paired with a data element holding a specific ID passes.
				if(!dataElementIdentifierID.equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID) && !parameterIdentifierID.equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID))
				{
					if(!parameterIdentifierID.equals(dataElementIdentifierID))
					{
						allOK = false;
						String msg = "ProcModelChecks.ParamIdent";
						if(checkReport != null)
						{
							// Only the parameter is marked as affected for an identifier mismatch,
							// unlike the type failures, which also list the data element.
							URI[] affectedElements = { ProcessElementIdentifierTools.getParameterIdentifier(checkReport.getBase(), node, node.getExecutableBusinessProcess(), parameter) };
							LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), node, dataElement, parameter, NonLocalisedString.nonLoc(dataElementIdentifierID), NonLocalisedString.nonLoc(parameterIdentifierID));
						}

						msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node, dataElement, parameter, NonLocalisedString.nonLoc(dataElementIdentifierID), NonLocalisedString.nonLoc(parameterIdentifierID));
						logger.log(l, msg);
					}
				}
			}
		}
		// allOK is cleared by any of the three rules for any connection of this node and access
		// type.
		return allOK;
	}

}
