/*
 * Checks that each XOR split and loop-end node of a process template holds a decision activity
 * whose decision parameter is a mandatory, non-virtual integer among the parameters it writes.
 * performCheck walks every node once and adds a localised FAILURE entry to the shared CheckReport
 * for each broken rule. It returns false if any entry was added. Most rule checks don't stop at
 * the first failure, so one node can produce several entries.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.Collection;

/**
 * Check for a decision node activity whether there is a correct decision parameter.
 * Must be of type integer, not virtual and not optional.
 *
 */
public class DecisionParameterCheck implements ProcessTemplateCheck
{
  /**
   * Used as the check identifier on every report entry this class adds.
   */
  protected static final String CHECK_ID = "Decision node output parameter consistency check.";
  /**
   * Base name of the resource bundle that resolves the message keys passed below.
   */
  private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.consistency.PMCBundle";

  @Override
  public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport)
  {
    // Starts true and is only ever set to false, so one failing node fails the whole check while
    // the loop still reports every other node.
    boolean isOK = true;

    for (Node node:template.getNodes())
    {
      int nodeID = node.getID();
      ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
      switch(template.getNodeType(nodeID))
      {
        case NT_XOR_SPLIT:
        case NT_ENDLOOP: // Same as XOR
          // The node's identifier relative to the report's base; this one-element array is
          // attached to every entry reported for this node.
          URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
          // A node without an activity adds no entry and leaves isOK unchanged.
          if (ebp == null)
          {
            // Technically okay, but an empty node will not make any decision at all.
            continue;
          }
          if(!(ebp instanceof DecisionActivity))
          {
            isOK = false;
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "NoDecisionActivity", BUNDLE, DecisionParameterCheck.class);
            continue;
          }
          // This cast is guarded by the instanceof test above.
          DecisionActivity activity = (DecisionActivity) node.getExecutableBusinessProcess();

          // There has to be a decision parameter, mandatory, non-virtual, integer and has to be among output parameters.
          Collection<ProcessModelParameter> outParams = activity.getParameters(ActivityConstants.AccessType.WRITE);
          // Checks only that some written parameter would qualify, whichever parameter is the
          // decision parameter. For example, if the only written integer is optional and is also
          // the decision parameter, the node gets NoValidDecisionParameter here and
          // MandatoryDecisionParameter below.
          boolean haveIntParam = false;
          for (ProcessModelParameter param: outParams)
          {
            if (param.getDataType() == ProcessConstants.AdeptDataType.INTEGER && !param.isOptional() && !param.isVirtual())
            {
              haveIntParam = true;
              break;
            }
          }
          if (!haveIntParam)
          {
            isOK = false;
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "NoValidDecisionParameter", BUNDLE, DecisionParameterCheck.class);
          }

          ProcessModelParameter decisionParameter = activity.getDecisionParameter();
          if (decisionParameter == null)
          {
            isOK = false;
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "NullDecisionParameter", BUNDLE, DecisionParameterCheck.class);
            // Skips the remaining checks, which would otherwise dereference the null parameter.
            continue;
          }
          // The decision parameter must be one of the WRITE-access parameters fetched above, not
          // just any parameter the activity has.
          if (!outParams.contains(decisionParameter))
          {
            isOK = false;
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "NotInTheSet", BUNDLE, DecisionParameterCheck.class);
          }
          // The next three checks don't skip one another, so a single decision parameter can add
          // up to four entries.
          if (decisionParameter.getDataType() != ProcessConstants.AdeptDataType.INTEGER)
          {
            isOK = false;
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "NoTypeInteger", BUNDLE, DecisionParameterCheck.class);
          }
          if (decisionParameter.isVirtual())
          {
            isOK = false;
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "DecisionParameterNotVirtual", BUNDLE, DecisionParameterCheck.class);
          }
          if (decisionParameter.isOptional())
          {
            isOK = false;
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "MandatoryDecisionParameter", BUNDLE, DecisionParameterCheck.class);
          }
        // Reached by fall-through after the checks above, and does nothing for any node type.
        default:
          // Nothing to check for other node types
      }
    }
    return isOK;
  }
}
