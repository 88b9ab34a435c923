package de.bellero.adept2.core.checks.processmodel.dataflow;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Collection;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessages;

/**
 * Checks that data elements and parameters are mapped to user defined types.
 * <p>
 * When a data element is defined as user defined data type the name of the type must be defined.
 * Additionally all node parameters of a user defined data type must know the name of the type.
 */
public class UserDefinedTypeCheck implements ProcessTemplateCheck {

	private final static String ID = "User Defined Types check";

	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations nodeRelations, CheckReport checkReport) {
		boolean allOK = true;
		// check all data elements defined for templates
		for (DataElement dataElement : template.getDataElements()) {

			// if the data element should be userdefined data type
			if (dataElement.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
				// ...check if the userDefined data type is set
				allOK &= checkUserDefinedTypeName(null, dataElement.getUDTName(), checkReport, null, dataElement);
			}
		}

		// check all parameters of the nodes
		for (Node node : template.getNodes()) {
			// Nodes without an executable business process are skipped entirely, including their
			// system parameters.
			ExecutableBusinessProcess bulkProcess = node.getExecutableBusinessProcess();
			if (bulkProcess == null)
				continue;
			// Every access type is visited. Activity related ones come from the executable
			// business process, the others from the node's system parameters.
			for (ActivityConstants.AccessType accessType : ActivityConstants.AccessType.values()) {
				Collection<ProcessModelParameter> params;
				if (ActivityConstants.AccessType.isActivityRelatedValue(accessType))
					params = bulkProcess.getParameters(accessType);
				else
					params = node.getSystemParameters(accessType);

				for (ProcessModelParameter cParam : params) {
					if (cParam.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
						// The &= keeps checking after a failure, so every missing name gets its
						// own report entry.
						allOK &= checkUserDefinedTypeName(cParam, cParam.getUDTName(), checkReport, node, null);
					}
				}
			}
		}

		return allOK;
	}

	/**
	 * Reports a user defined type whose name is null or empty. A non-null node selects the
	 * parameter message with node and param as arguments; otherwise the data element message is
	 * used. Returns false only for a missing name. With a null report the finding is only logged.
	 */
	protected boolean checkUserDefinedTypeName(Parameter param, String udtName, CheckReport checkReport, Node node, DataElement dataElement) {
		String msg;
		// Without a report the log is the only output, so it is raised to WARNING; with a report
		// it is demoted to FINE.
		Level level = checkReport == null ? Level.WARNING : Level.FINE;

		if (udtName == null || udtName.equals("")) {
			LocalisedString[] args;
			if (node != null) {
				msg = "ProcModelChecks.ParameterNoUDTName";
				args = new LocalisedString[] { node, param };
			} else {
				msg = "ProcModelChecks.DataElementNoUDTName";
				args = new LocalisedString[] { dataElement };
			}
			if (checkReport != null) {
				URI[] affectedElements;
				if (node != null) {
					affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
				} else {
					affectedElements = new URI[] { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement) };
				}

				LocalisedCheckReport.addLocalisedReportEntry(checkReport, ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessages.getProvider(), args);
			}

			// The log always gets the message in the root locale, with or without a report.
			msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessages.getProvider(), checkReport, args);
			logger.log(level, msg);
			return false;
		}
		return true;
	}
}
