/*
 * Scans every node of a template and, for each access type, asks the template which connectors are
 * unconnected, then sorts them into connectors backed by a parameter and connectors without one.
 * Parameter-backed connectors give a WARNING entry and parameterless ones a FAILURE entry, each
 * with a message key chosen by access type. Every finding is also rendered in the root locale and
 * logged, at a higher level when no report is passed. The result is false once any node has any
 * unconnected connector.
 */
package de.bellero.adept2.core.checks.processmodel.dataflow;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.i18n.LocalisedStringCollection;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Check that ensures that the {@link Node}s of a {@link Template} have no
 * unconnected connectors.
 */
public class ConnectorCheck implements ProcessTemplateCheck {

	/**
	 * ID of the Connector Check.
	 */
	private static final String ID = "Connector check";

	/**
	 * Named after the ProcessTemplateCheck interface rather than this class, so output appears
	 * under that logger's name.
	 */
	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	/**
	 * Constructor.
	 */
	public ConnectorCheck() {
		// Make it public
	}

	@Override
	public boolean performCheck(Template template, NodeRelations relationSet, CheckReport checkReport) {
		// Any unconnected connector clears this flag, including ones that only produce warnings.
		boolean allOK = true;
		for (Node node : template.getNodes()) {
			int nodeID = node.getID();
			for (AccessType accessType : AccessType.values()) {
				int[] unconnectedConnectors = template.getUnconnectedConnectors(nodeID, accessType);
				if (unconnectedConnectors.length > 0) {
					List<LocalisedString> unconnectedParameters = new ArrayList<>(unconnectedConnectors.length);
					List<LocalisedString> orphanConnectors = new ArrayList<>(unconnectedConnectors.length);
					for (int connectorID : unconnectedConnectors) {
						// The second element is null when the connector has no matching parameter;
						// only then is the connector name used.
						Pair<String, ProcessModelParameter> pair = ProcessModelTools.getConnNameParameter(connectorID,
								node, accessType);
						if (pair.getSecond() != null) {
							ProcessModelParameter pmp = pair.getSecond();
							unconnectedParameters.add(pmp);
						} else {
							String connName = pair.getFirst();
							orphanConnectors.add(NonLocalisedString.nonLoc(connName));
						}
					}
					// Cleared before the split, so a node with only parameter-backed connectors
					// still makes the check fail.
					allOK = false;
					String msg;
					// unconnected parameters
					if (!unconnectedParameters.isEmpty()) {
						// Maps the access type to its message key; any other value throws
						// AssertionError instead of reporting without a key.
						switch (accessType) {
						case READ:
							msg = "ProcModelChecks.UnusedInParams";
							break;
						case WRITE:
							msg = "ProcModelChecks.UnusedOutParams";
							break;
						case SYSTEM_READ:
							msg = "ProcModelChecks.UnusedSysInParams";
							break;
						case SYSTEM_WRITE:
							msg = "ProcModelChecks.UnusedSysOutParams";
							break;
						default:
							throw new AssertionError(String.format("Unsupported access type: %s", accessType));
						}

						// The node is the first message argument and the collected parameters the
						// second; the same array feeds both the report entry and the log text.
						LocalisedString[] args = ArrayTools.toArray(
								new LocalisedString[] { node, LocalisedStringCollection.loc(unconnectedParameters) });
						// With no report there is no entry, but the message is still rendered and
						// logged below.
						if (checkReport != null) {
							URI[] affectedElements = ArrayTools.toArray(ProcessElementIdentifierTools
									.getNodeIdentifier(checkReport.getBase(), node, "connectorMapping"));

							LocalisedCheckReport.addLocalisedReportEntry(checkReport, ID, ResultType.WARNING,
									affectedElements, msg, GlobalMessagesLoader.getProvider(), args);
						}
						// Reuses msg: the key is replaced by the text rendered in the root locale.
						msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT,
								GlobalMessagesLoader.getProvider(), checkReport, args);
						// Logged at INFO when there is no report, because the log is then the only
						// output; with a report it drops to FINER.
						logger.log(checkReport == null ? Level.INFO : Level.FINER, msg);
					}
					if (!orphanConnectors.isEmpty()) {
						// invalid connectors
						switch (accessType) {
						case READ:
							msg = "ProcModelChecks.InConnNoParam";
							break;
						case WRITE:
							msg = "ProcModelChecks.OutConnNoParam";
							break;
						case SYSTEM_READ:
							msg = "ProcModelChecks.SysInConnNoParam";
							break;
						case SYSTEM_WRITE:
							msg = "ProcModelChecks.SysOutConnNoParam";
							break;
						default:
							throw new AssertionError(String.format("Unsupported access type: %s", accessType));
						}

						LocalisedString[] args = ArrayTools.toArray(
								new LocalisedString[] { node, LocalisedStringCollection.loc(orphanConnectors) });
						if (checkReport != null) {
							URI[] affectedElements = ArrayTools.toArray(ProcessElementIdentifierTools
									.getNodeIdentifier(checkReport.getBase(), node, "connectorMapping"));
							// Unlike the parameter case, a connector without a parameter is a
							// FAILURE.
							LocalisedCheckReport.addLocalisedReportEntry(checkReport, ID, ResultType.FAILURE,
									affectedElements, msg, GlobalMessagesLoader.getProvider(), args);
						}
						msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT,
								GlobalMessagesLoader.getProvider(), checkReport, args);
						// Logged one level higher than the parameter case: WARNING without a
						// report, INFO with one.
						logger.log(checkReport == null ? Level.WARNING : Level.INFO, msg);
					}
				}
			}
		}
		return allOK;
	}
}
