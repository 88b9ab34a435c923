/*
 * Checks a node whose executable business process is a VariableParallelismEBP and reports three
 * kinds of failure. The first is any write parameter that is not a list-type user-defined type.
 * The second is a missing indexed input parameter. The third is a non-indexed read parameter whose
 * identifier ID differs from the same-named read parameter of the light weight process. Each
 * finding is logged and, when a report is given, also added to it as a FAILURE entry.
 */
package de.bellero.adept2.core.checks.processmodel.activity;

import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class SubprocessCheck
{
	private static final String SUB_PROCESS_CHECK = "SubProcess Check";

	protected final Logger logger;

	public SubprocessCheck(Logger _logger)
	{
		logger = _logger;
	}

	/**
	 * Returns true for nodes whose process is null or not variable-parallel, and otherwise false
	 * as soon as any of the three checks finds a problem. It does not stop at the first finding,
	 * so every finding for the node is reported.
	 */
	public boolean performCheck(Node node, CheckReport checkReport)
	{
		boolean allOK = true;
		// Without a report, findings are logged at WARNING so they remain visible; with a report,
		// they go in at FINE because the report already carries them.
		Level l = checkReport == null ? Level.WARNING : Level.FINE;
		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
		if(ebp != null && ebp instanceof VariableParallelismEBP) // the instance check is important to enable the correct cast
		{
			VariableParallelismEBP varPar = (VariableParallelismEBP) ebp;
			for(ProcessModelParameter param : varPar.getParameters(ActivityConstants.AccessType.WRITE))
			{
				// Only a USERDEFINED parameter whose UDT name is a serialised list or a list UDT
				// is accepted as output; every other write parameter yields one failure, so two
				// such parameters give two entries.
				if(param.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED && (SystemDataConstants.isSerialisedList(param.getUDTName()) || SystemDataConstants.isListUdt(param.getUDTName())))
					continue;
				String msg = "ProcModelChecks.VarParNoOutParam";
				if(checkReport != null)
				{
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, SUB_PROCESS_CHECK, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), node, NonLocalisedString.nonLoc("java.util.List"), NonLocalisedString.nonLoc("List"));
				}

				// The same message key and arguments as the report entry are localised with
				// Locale.ROOT for the log line, and the key in msg is replaced by the text.
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node, NonLocalisedString.nonLoc("java.util.List"), NonLocalisedString.nonLoc("List"));
				logger.log(l, msg);
				allOK = false;
			}

			// A variable-parallel process needs at least one indexed input parameter; an empty
			// collection fails once.
			if(varPar.getIndexedInputParameters().isEmpty())
			{
				String msg = "ProcModelChecks.VarParNoInParam";
				if(checkReport != null)
				{
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, SUB_PROCESS_CHECK, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), node);
				}

				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node);
				logger.log(l, msg);
				allOK = false;
			}

			for(ProcessModelParameter param : varPar.getParameters(ActivityConstants.AccessType.READ))
			{
				// Indexed inputs are skipped here, so only the remaining read parameters must
				// agree with the light weight process by identifier ID.
				if(varPar.getIndexedInputParameters().contains(param))
					continue;
				ProcessModelParameter lwpParam = varPar.getLightWeightProcess().getParameter(param.getName(), ActivityConstants.AccessType.READ);
				// It's OK, if the parameter is not present in the lwp at all
				if(lwpParam != null && !param.getIdentifierID().equals(lwpParam.getIdentifierID()))
				{
					String msg = "ProcModelChecks.VarParParamIdent";
					if(checkReport != null)
					{
						URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, SUB_PROCESS_CHECK, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), param);
					}

					msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, param);
					logger.log(l, msg);
					allOK = false;
				}
			}
			// Returns the combined result of all three checks for a variable-parallel node.
			return allOK;
		}

		return allOK;
	}
}
