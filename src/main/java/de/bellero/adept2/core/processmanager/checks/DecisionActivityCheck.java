/*
 * Walks every node of a template and flags each loop-end or XOR-split node that has no executable
 * business process, returning false if at least one is found. Each finding becomes a failure entry
 * in the check report when one is given, and is logged in either case, with the message text built
 * for the root locale.
 */
package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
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
 * This check validates, that all XOR_Split and loop end nodes have an associated business process.
 */
public class DecisionActivityCheck implements ProcessTemplateCheck {
	
	/** The check ID. */
	private static final String				CHECK_ID	= "Decision Activity Check";

	/** The logger. */
	protected final Logger					logger		= LoggerTools.getLogger(ProcessTemplateCheck.class);
	
	@Override
	public boolean performCheck(Template theTemplate, NodeRelations theRelations, CheckReport theReport) {
		boolean allOK = true;
		// With no report the log is the only output, so findings are logged at WARNING; with a
		// report they drop to FINE.
		Level level = theReport == null ? Level.WARNING : Level.FINE;

		for(Node n : theTemplate.getNodes()) {
			ProcessConstants.NodeType nt = theTemplate.getNodeType(n.getID());
			// Only the two decision node types are tested; every other type reaches the empty
			// default and is ignored.
			switch(nt) {
			case NT_ENDLOOP:
			case NT_XOR_SPLIT:
				if (n.getExecutableBusinessProcess() == null) {
					allOK = false;
					String key = "ProcModelChecks.DecisionActMissing";		// NON-NLS
					if (theReport != null) {
						URI[] io = {ProcessElementIdentifierTools.getNodeIdentifier(theReport.getBase(), n)};
						LocalisedCheckReport.addLocalisedReportEntry(theReport, CHECK_ID,
								CheckReport.ResultType.FAILURE, io, key, GlobalMessagesLoader.getProvider(), n);
					}
					String message = LocalisedCheckReport.getLocalisedMessage(key, Locale.ROOT,
							GlobalMessagesLoader.getProvider(), theReport, n);
					logger.log(level, message);
				}
			default:
			}
		}
		
		return allOK;
	}

}
