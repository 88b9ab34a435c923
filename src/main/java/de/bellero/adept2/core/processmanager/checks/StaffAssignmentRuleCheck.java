/*
 * Validates the staff assignment rule of every node in a process template and records each problem
 * both in an optional check report and in the log. performCheck walks the template's nodes once
 * and picks the expected rule by node type. For nodes that need a rule, it asks the injected
 * PolicyResolution, under the held session, whether the rule resolves. Each problem yields a
 * report entry with a message key, the node's identifier and optional arguments, plus a localised
 * log line. The returned flag turns false once any node produced such an entry, though all nodes
 * are still checked.
 */
package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Checks the staff assignment rules of the nodes: normal, XOR split and end loop
 * nodes need a staff assignment rule that can be resolved, all other node types
 * must not have one.
 */
public class StaffAssignmentRuleCheck implements ProcessTemplateCheck {
  /**
   * Check name attached to every report entry this class adds.
   */
  private static final String CHECK_ID = "Staff Assignment Rule Check";
  private final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);
  /**
   * Session and resolver are used only for the resolvability query on nodes that need a rule.
   */
  private final SessionToken session;

  private final PolicyResolution policyResolution;

  public StaffAssignmentRuleCheck(SessionToken session, PolicyResolution policyResolution) {
    this.session = session;
    this.policyResolution = policyResolution;
  }

  @Override
  public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
    // Stays true only if no node reaches any of the four problem branches; a missing rule clears
    // it too, even though its report entry is only a WARNING.
    boolean allOK = true;
    for (Node node : template.getNodes()) {
      ProcessConstants.NodeType type = template.getNodeType(node.getID());
      String sar = node.getStaffAssignmentRule();
      // Node types fall into two groups: NT_ENDLOOP, NT_NORMAL and NT_XOR_SPLIT must carry a
      // resolvable rule, while all other types, including any type not listed, must carry none.
      switch (type) {
        case NT_ENDLOOP:
        case NT_NORMAL:
        case NT_XOR_SPLIT:
          // A rule without value is reported as a WARNING; the break leaves the switch, not the
          // loop, so resolution is skipped for this node and the next node is checked.
          if (!StringTools.hasValue(sar)) {
            allOK = false;
            String msg;
            Level l;
            msg = "ProcModelChecks.SARMissing";
            // With a report present, the entry carries the problem and the log line drops to a
            // fine-grained level; without a report, the log is the only output, so it uses a more
            // visible level.
            if (checkReport != null) {
              l = Level.FINER;
              URI[] affectedElements = {
                  ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node)};
              LocalisedCheckReport.addLocalisedReportEntry(
                  checkReport,
                  CHECK_ID,
                  CheckReport.ResultType.WARNING,
                  affectedElements,
                  msg,
                  GlobalMessagesLoader.getProvider(),
                  node);
            } else {
              l = Level.INFO;
            }
            // The log text is rendered in Locale.ROOT from the same key and node whether or not a
            // report was given.
            msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT,
                GlobalMessagesLoader.getProvider(), checkReport, node);
            logger.log(l, msg);
            break;
          }
          OrgPolicyReport policyReport = null;
          try {
            // A DataSourceException from the resolver counts as an invalid rule and is reported as
            // a FAILURE rather than propagated.
            policyReport = policyResolution.checkResolvability(session, sar, false, false);
          } catch (DataSourceException e) {
            allOK = false;
            String msg;
            Level l;
            msg = "ProcModelChecks.SARInvalid";
            if (checkReport != null) {
              l = Level.FINE;
              URI[] affectedElements = {
                  ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node)};
              LocalisedCheckReport.addLocalisedReportEntry(
                  checkReport,
                  CHECK_ID,
                  CheckReport.ResultType.FAILURE,
                  affectedElements,
                  msg,
                  GlobalMessagesLoader.getProvider(),
                  node);
            } else {
              l = Level.WARNING;
            }
            msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT,
                GlobalMessagesLoader.getProvider(), checkReport, node);
            logger.log(l, msg);
            break;
          }
          // Both ERROR and WARNING from the policy report count as a failure here; the message
          // gets the number of policy report entries and the rule text, e.g. 2 entries for rule r
          // give the arguments 2 and r.
          if (policyReport.getOverallResult() == OrgPolicyReport.ResultType.ERROR
              || policyReport.getOverallResult() == OrgPolicyReport.ResultType.WARNING) {
            allOK = false;
            String msg;
            Level l;
            msg = "ProcModelChecks.SARErr";
            if (checkReport != null) {
              l = Level.FINE;
              URI[] affectedElements = {
                  ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node)};
              LocalisedCheckReport.addLocalisedReportEntry(
                  checkReport,
                  CHECK_ID,
                  CheckReport.ResultType.FAILURE,
                  affectedElements,
                  msg,
                  GlobalMessagesLoader.getProvider(),
                  node,
                  NonLocalisedString.nonLoc(policyReport.getEntries().length),
                  NonLocalisedString.nonLoc(sar));
            } else {
              l = Level.WARNING;
            }
            msg =
                LocalisedCheckReport.getLocalisedMessage(
                    msg,
                    Locale.ROOT,
                    GlobalMessagesLoader.getProvider(),
                    checkReport,
                    node,
                    NonLocalisedString.nonLoc(policyReport.getEntries().length),
                    NonLocalisedString.nonLoc(sar));
            logger.log(l, msg);
          }
          // Ends the rule-needing group so control does not fall into the group that forbids a
          // rule.
          break;
        case NT_AND_SPLIT:
        case NT_AND_JOIN:
        case NT_STARTFLOW:
        case NT_ENDFLOW:
        case NT_STARTLOOP:
        case NT_XOR_JOIN:
        default:
          // Any non-empty rule on such a node is a FAILURE; the message gets the node type and the
          // rule.
          if (sar.length() > 0) {
            allOK = false;
            String msg;
            Level l;
            msg = "ProcModelChecks.SARNodeTypeInvalid";
            if (checkReport != null) {
              l = Level.FINE;
              URI[] affectedElements = {
                  ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node)};
              LocalisedCheckReport.addLocalisedReportEntry(
                  checkReport,
                  CHECK_ID,
                  CheckReport.ResultType.FAILURE,
                  affectedElements,
                  msg,
                  GlobalMessagesLoader.getProvider(),
                  node,
                  NonLocalisedString.nonLoc(type),
                  NonLocalisedString.nonLoc(node.getStaffAssignmentRule()));
            } else {
              l = Level.WARNING;
            }
            msg =
                LocalisedCheckReport.getLocalisedMessage(
                    msg,
                    Locale.ROOT,
                    GlobalMessagesLoader.getProvider(),
                    checkReport,
                    node,
                    NonLocalisedString.nonLoc(type),
                    NonLocalisedString.nonLoc(node.getStaffAssignmentRule()));
            logger.log(l, msg);
          }
      }
    }
    return allOK;
  }
}
