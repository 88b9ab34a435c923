package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.Collection;

import nl.GlobalMessagesLoader;

/**
 * Checks that the decision activity of an XOR_SPLIT or ENDLOOP node has an output parameter
 * capable of selecting the correct branch. The datatype of the parameter must be integer.
 */
@SuppressWarnings("synthetic-access")
public class DecisionParameterCheck implements ProcessTemplateCheck
{
   /**
    * Used as the check identifier on every report entry this class adds.
    */
   protected static final String CHECK_ID = "Decision node output parameter consistency check.";

   /**
    * Returns false if any XOR_SPLIT or ENDLOOP node fails a rule. Every failure is also added to
    * the report as a FAILURE entry. Nodes of other types are ignored.
    */
   @Override
   public boolean performCheck(Template model, NodeRelations dependencies, CheckReport report)
   {
      boolean isOK = true;

      for ( Node node : model.getNodes() )
      {
         int nodeID = node.getID();
         ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

         URI[] affectedElements;
         URI original;
         // A continue inside this switch moves on to the next node, not just out of the switch.
         switch ( model.getNodeType(nodeID) )
         {
         // If node type is XOR_SPLIT or ENDLOOP check that the decision activity has a
         // decision parameter = int parameter, mandatory, not virtual, connected...
         case NT_ENDLOOP:
         case NT_XOR_SPLIT:
            // The identifier is built before the EBP null check, so it is computed even for nodes
            // that are then skipped.
            original = ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), node);
            affectedElements = new URI[]
                  { original };

            // Nodes without an EBP are skipped
            if ( ebp == null )
               continue;

            // Check if the EBP attached to the node is a decision activity
            if ( !(ebp instanceof DecisionActivity) )
            {
               isOK = false;
               addFailureEntry(report, affectedElements, "ProcModelChecks.NoDecisionAct");
               continue;
            }

            // As the EBP is a decision activity ...
            DecisionActivity activity = (DecisionActivity) node.getExecutableBusinessProcess();
            // Both the int-parameter search and the membership test below use the WRITE parameters
            // as the decision activity's outputs.
            Collection<ProcessModelParameter> outParams = activity.getParameters(ActivityConstants.AccessType.WRITE);

            // Check if it has a mandatory non-virtual integer output parameter
            boolean haveIntParam = false;
            // This only asks whether some mandatory, non-virtual integer output exists. It is
            // reported separately from the decision parameter rules, so one node can get both
            // entries.
            for ( ProcessModelParameter param : outParams )
            {
               if ( param.getDataType() == ProcessConstants.AdeptDataType.INTEGER && !param.isOptional() && !param.isVirtual() )
               {
                  haveIntParam = true;
                  break;
               }
            }
            if ( !haveIntParam )
            {
               isOK = false;
               addFailureEntry(report, affectedElements, "ProcModelChecks.InvalidDecisionParam");
            }

            // Check that ...
            ProcessModelParameter decisionParameter = activity.getDecisionParameter();
            // Every later step dereferences the decision parameter, so a null one ends the checks
            // for this node.
            if ( decisionParameter == null )
            {
               isOK = false;
               addFailureEntry(report, affectedElements, "ProcModelChecks.NullDecisionParam");
               continue;
            }

            // ... the decision parameter belongs to the activity
            if ( !outParams.contains(decisionParameter) )
            {
               isOK = false;
               addFailureEntry(report, affectedElements, "ProcModelChecks.DecisionOutParam");
            }

            // ... type is integer
            if ( decisionParameter.getDataType() != ProcessConstants.AdeptDataType.INTEGER )
            {
               isOK = false;
               addFailureEntry(report, affectedElements, "ProcModelChecks.DecisionParamWrongType");
            }

            // ... it is not virtual
            if ( decisionParameter.isVirtual() )
            {
               isOK = false;
               addFailureEntry(report, affectedElements, "ProcModelChecks.DecisionParamNotVirt");
            }

            // ... and it is mandatory.
            if ( decisionParameter.isOptional() )
            {
               isOK = false;
               addFailureEntry(report, affectedElements, "ProcModelChecks.MandDecisionParam");
            }

            // Get the activity's local parameter id from its name
            int conn = node.getConnector(decisionParameter.getName(), ActivityConstants.AccessType.WRITE);
            // Integer.MIN_VALUE is treated as "no connector with this name". An unconnected
            // connector counts the same way. Either way the disabled check is skipped.
            if ( Integer.MIN_VALUE == conn || ArrayTools.contains(model.getUnconnectedConnectors(nodeID, ActivityConstants.AccessType.WRITE), conn) )
            {
               isOK = false;
               addFailureEntry(report, affectedElements, "ProcModelChecks.NoConnIdOutParam", node, decisionParameter);
               continue;
            }

            if ( ArrayTools.contains(model.getDisabledConnectors(nodeID, ActivityConstants.AccessType.WRITE), conn) )
            {
               isOK = false;
               addFailureEntry(report, affectedElements, "ProcModelChecks.DecisionParamDisabled", node, decisionParameter);
               continue;
            }
            // Leaves the switch only. The loop carries on with the next node.
            break;
         default:
            break;
         }
      }

      return isOK;
   }

   /**
    * Adds one FAILURE entry under CHECK_ID. The args fill the placeholders of the message under
    * msgKey.
    */
   private void addFailureEntry(CheckReport checkReport, URI[] affectedElements, String msgKey, LocalisedString... args)
   {
      LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msgKey, GlobalMessagesLoader.getProvider(),
            args);
   }
}
