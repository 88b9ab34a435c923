/*
 * Finds nodes with no executable business process, whatever their type, and warns if they read or
 * write data elements. Start-flow and end-flow nodes are exempt. Read and write access are checked
 * separately, so one node can produce two warnings, each carrying the array of offending data
 * elements as an unlocalised argument. Findings go to the check report when one is given and are
 * always logged, at INFO without a report and FINER with one.
 */
package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * This check validates, that nodes without an associated business process have no data connections.
 */
public class NullNodeParameterCheck implements ProcessTemplateCheck {

	/** The check ID. */
	private static final String			CHECK_ID	= "Null Node Parameter Check";

	/** The logger. */
	protected final Logger				logger		= LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template theTemplate, NodeRelations theRelations, CheckReport theReport) {
		boolean allOK = true;
		// The level is fixed once per call, since every finding here is a warning.
		Level level = theReport == null ? Level.INFO : Level.FINER;

		for (Node n : theTemplate.getNodes()) {
			// doesn't matter if NullNode or not, just validate if there is no associated business process.
			if (n.getExecutableBusinessProcess() == null) {
				int nID = n.getID();

				// start and end flow nodes may have data connections
				if (theTemplate.getNodeType(nID) == ProcessConstants.NodeType.NT_ENDFLOW || theTemplate.getNodeType(nID) == ProcessConstants.NodeType.NT_STARTFLOW) {
					continue;
				}

				// all other nodes without business process shouldn't read or write data elements
				int[] dataElements = theTemplate.getDataElementsForNode(nID, ActivityConstants.AccessType.READ);
				// An empty array means there is no read connection. A node reading two elements
				// gets one entry listing both, not two entries.
				if (dataElements.length > 0) {
					allOK = false;

					String key = "ProcModelChecks.NullNodeReadData";	// NON-NLS
					if (theReport != null) {
						URI[] io = {	ProcessElementIdentifierTools.getNodeIdentifier(theReport.getBase(), n) };
						LocalisedCheckReport.addLocalisedReportEntry(theReport, CHECK_ID,
								CheckReport.ResultType.WARNING, io, key, GlobalMessagesLoader.getProvider(), n, NonLocalisedString.nonLoc(dataElements));
					}
					String message = LocalisedCheckReport.getLocalisedMessage(key, Locale.ROOT,
							GlobalMessagesLoader.getProvider(), theReport, n, NonLocalisedString.nonLoc(dataElements));
					logger.log(level, message);
				}

				// The write lookup runs even when the read test already failed, so both problems
				// are reported in the same pass.
				dataElements = theTemplate.getDataElementsForNode(nID, ActivityConstants.AccessType.WRITE);
				if (dataElements.length > 0) {
					allOK = false;

					String key = "ProcModelChecks.NullNodeWriteData";	// NON-NLS
					if (theReport != null) {
						URI[] io = {	ProcessElementIdentifierTools.getNodeIdentifier(theReport.getBase(), n) };
						LocalisedCheckReport.addLocalisedReportEntry(theReport, CHECK_ID,
								CheckReport.ResultType.WARNING, io, key, GlobalMessagesLoader.getProvider(), n, NonLocalisedString.nonLoc(dataElements));
					}
					String message = LocalisedCheckReport.getLocalisedMessage(key, Locale.ROOT,
							GlobalMessagesLoader.getProvider(), theReport, n, NonLocalisedString.nonLoc(dataElements));
					logger.log(level, message);
				}
			}
		}

		// False if any non-exempt node without a process had read or write data, even though each
		// entry is only a warning.
		return allOK;
	}

}
