/*
 * Checks both directions of the rule linking null nodes and business processes. A null node
 * carrying an executable business process is a failure, while any other node lacking one is only a
 * warning. Both cases share one message key and both clear the result flag. Each finding is logged
 * whether or not a check report is given, at a higher level when there is no report.
 */
package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * This check validates, that null nodes have no associated business process and vice versa.
 */
public class NullNodeCheck implements ProcessTemplateCheck {

	/** The check ID. */
	private static final String			CHECK_ID	= "Null Node Check";

	/** The logger. */
	protected final Logger				logger		= LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template theTemplate, NodeRelations theRelations, CheckReport theReport) {
		boolean allOK = true;

		for (Node n : theTemplate.getNodes()) {
			ProcessConstants.NodeType nt = theTemplate.getNodeType(n.getID());
			if (ProcessModelTools.isNullNode(nt)) {
				if (n.getExecutableBusinessProcess() != null) {
					allOK = false;

					String key = "ProcModelChecks.NullNode";			// NON-NLS
					// The level is chosen per branch because the two cases differ in severity:
					// FINE or WARNING here, FINER or INFO below, with the higher one applying when
					// no report exists.
					Level level;
					if (theReport != null) {
						level = Level.FINE;
						URI[] io = { ProcessElementIdentifierTools.getNodeIdentifier(theReport.getBase(), n) };
						LocalisedCheckReport.addLocalisedReportEntry(theReport, CHECK_ID,
								CheckReport.ResultType.FAILURE, io, key, GlobalMessagesLoader.getProvider(), n);
					} else {
						level = Level.WARNING;
					}
					String message = LocalisedCheckReport.getLocalisedMessage(key, Locale.ROOT,
							GlobalMessagesLoader.getProvider(), theReport, n);
					logger.log(level, message);
				}
			} else { // not a null node
				// Although this case is reported only as a WARNING entry, it still makes the
				// method return false, so a caller relying on the boolean treats it like a
				// failure.
				if (n.getExecutableBusinessProcess() == null) {
					allOK = false;

					String key = "ProcModelChecks.NullNode";			// NON-NLS
					Level level;
					if (theReport != null) {
						level = Level.FINER;
						URI[] io = { ProcessElementIdentifierTools.getNodeIdentifier(theReport.getBase(), n) };
						LocalisedCheckReport.addLocalisedReportEntry(theReport, CHECK_ID,
								CheckReport.ResultType.WARNING, io, key, GlobalMessagesLoader.getProvider(), n);
					} else {
						level = Level.INFO;
					}
					String message = LocalisedCheckReport.getLocalisedMessage(key, Locale.ROOT,
							GlobalMessagesLoader.getProvider(), theReport, n);
					logger.log(level, message);
				}
			}
		}

		// True only if no node hit either branch.
		return allOK;
	}

}
