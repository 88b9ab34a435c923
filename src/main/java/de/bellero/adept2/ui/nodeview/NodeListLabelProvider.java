/*
 * Turns a process-model node into the text of one table column, chosen by a property key fixed at
 * construction, so each provider instance serves one column. getText tests the key against a chain
 * of string literals and reads the matching value from the node itself or from its executable
 * business process (EBP). Keys tied to activities yield text only when the EBP is an Activity;
 * otherwise, and for unknown keys, the cell stays empty. Elements that are not nodes fall back to
 * the default column label.
 */
package de.bellero.adept2.ui.nodeview;

import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/** Label provider for the property table of the NodeView */
public class NodeListLabelProvider extends ColumnLabelProvider {

  /**
   * Selects which branch of getText runs; compared with equals on the literal, so a null or
   * unmatched key leaves every node cell empty.
   */
  private final String propertyId;

  /**
   * Create a new instance
   *
   * @param propertyId
   *          property id
   */
  public NodeListLabelProvider(String propertyId) {
    this.propertyId = propertyId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getText(Object element) {
    // Empty default returned when no branch matches, e.g. key "opName" on a node whose EBP is not
    // an Activity.
    String ret = "";

    if (element instanceof Node) {
      Node node = (Node) element;
      // Read once up front and may be null; the "ebp" branch shows that as "NULL", while later
      // branches pass over it through instanceof or an explicit null check.
      ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

      if ("id".equals(propertyId)) {
        ret = Integer.toString(node.getID());
      }
      else if ("name".equals(propertyId)) {
        ret = node.getName();
      }
      else if ("description".equals(propertyId)) {
        ret = node.getDescription();
      }
      else if ("sar".equals(propertyId)) {
        String sar = node.getStaffAssignmentRule();
        // Unlike name, description and the group fields, a missing staff assignment rule is turned
        // into an empty string here.
        ret = (sar != null) ? sar : "";
      }
      else if ("autoStart".equals(propertyId)) {
        ret = Boolean.toString(node.isAutoStartEnabled());
      }
      else if ("groupName".equals(propertyId)) {
        ret = node.getGroupName();
      }
      else if ("groupExecutionContext".equals(propertyId)) {
        ret = node.getGroupExecutionContext();
      }

      // EBP
      else if ("ebp".equals(propertyId)) {
        if (ebp == null) {
          ret = "NULL";
        }
        else {
          // LWP covers several process kinds, told apart by instanceof; a ReferencedProcess
          // reports FORKED or REFERENCED depending on fork(). Type values not listed show "NULL".
          switch (ebp.getType()) {
            case ACTIVITY:
              ret = "ACTIVITY";
              break;
            case DECISION_ACTIVITY:
              ret = "DECISION ACTIVITY";
              break;
            case LWP:
              if (ebp instanceof ReferencedProcess) {
                ReferencedProcess ref = (ReferencedProcess) ebp;
                if (ref.fork()) {
                  ret = "FORKED";
                }
                else {
                  ret = "REFERENCED";
                }
              }
              else if (ebp instanceof EmbeddedProcess) {
                ret = "EMBEDDED";
              }
              else if (ebp instanceof VariableParallelismEBP) {
                // Variable parallelism wraps another light-weight process, whose kind is tested
                // the same way and prefixed with VARPAR, e.g. an embedded inner process gives
                // "VARPAR EMBEDDED".
                LightWeightProcess lwp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
                if (lwp instanceof ReferencedProcess) {
                  ReferencedProcess ref = (ReferencedProcess) lwp;
                  if (ref.fork()) {
                    ret = "VARPAR FORKED";
                  }
                  else {
                    ret = "VARPAR REFERENCED";
                  }
                }
                else if (lwp instanceof EmbeddedProcess) {
                  ret = "VARPAR EMBEDDED";
                }
                else {
                  // Kinds not recognized append the EBP's string form to the label.
                  ret = "Unknown VARPAR LWP: " + ebp;
                }
              }
              else {
                ret = "Unknown LWP: " + ebp;
              }
              break;
            default:
              ret = "NULL";
              break;
          }
        }
      }
      else if ("ecName".equals(propertyId)) {
        // Names what the EBP runs: the component name for activities, the template ID for
        // referenced processes and the template name for embedded ones, also looked up through
        // variable parallelism; other kinds, or a null EBP, leave the cell empty.
        if (ebp instanceof Activity) {
          ret = ((Activity) ebp).getExecutableComponentName();
        }
        else if (ebp instanceof ReferencedProcess) {
          ret = ((ReferencedProcess) ebp).getTemplateID().toString();
        }
        else if (ebp instanceof EmbeddedProcess) {
          ret = ((EmbeddedProcess) ebp).getTemplate().getName();
        }
        else if (ebp instanceof VariableParallelismEBP) {
          LightWeightProcess lwp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
          if (lwp instanceof ReferencedProcess) {
            ret = ((ReferencedProcess) lwp).getTemplateID().toString();
          }
          else if (lwp instanceof EmbeddedProcess) {
            ret = ((EmbeddedProcess) lwp).getTemplate().getName();
          }
        }
      }
      else if ("opName".equals(propertyId) && ebp instanceof Activity) {
        ret = ((Activity) ebp).getOperationName();
      }
      else if ("actName".equals(propertyId) && ebp instanceof Activity) {
        ret = ((Activity) ebp).getActivityName();
      }
      else if ("confName".equals(propertyId) && ebp instanceof Activity) {
        ret = ((Activity) ebp).getConfigurationName();
      }
      else if ("guiContext".equals(propertyId) && ebp instanceof Activity) {
        ret = ((Activity) ebp).getGUIContextID();
      }
      else if ("actDescription".equals(propertyId) && ebp instanceof Activity) {
        ret = ((Activity) ebp).getDescription();
      }
      else if ("implementationClass".equals(propertyId) && ebp instanceof Activity) {
        ret = ((Activity) ebp).getImplementationClass();
      }
      else if ("actId".equals(propertyId) && ebp instanceof Activity) {
        ret = ((Activity) ebp).getID().toString();
      }
      else if ("ecp".equals(propertyId) && ebp != null) {
        ExecutionControlProperties ecp = ebp.getExecutionControlProperties();
        // Example: flags true, false, true give "suspensible: true, resettable: false, closable:
        // true".
        ret = String.format("suspensible: %s, resettable: %s, closable: %s", ecp.isSuspensible(),
                            ecp.isResettable(), ecp.isClosable());
      }
      else if ("classLoaderUsage".equals(propertyId) && ebp instanceof Activity) {
        ret = ((Activity) ebp).getClassLoaderUsage().name();
      }
      else if ("systemComponent".equals(propertyId) && ebp instanceof Activity) {
        // Shows only whether the activity has any system component, not the component itself.
        ret = Boolean.toString(((Activity) ebp).getSystemComponent() != null);
      }
      else if ("viewOnly".equals(propertyId) && ebp instanceof Activity) {
        ret = Boolean.toString(((Activity) ebp).supportsViewOnly());
      }
      else if ("testMode".equals(propertyId) && ebp instanceof Activity) {
        ret = Boolean.toString(((Activity) ebp).supportsTestExecution());
      }
      else if ("actPCP".equals(propertyId) && ebp instanceof Activity) {
        ret = ((Activity) ebp).getParameterChangePolicy().toString();
      }

    }
    else {
      // Non-node elements get the text of the inherited ColumnLabelProvider.
      ret = super.getText(element);
    }

    return ret;
  }

}
