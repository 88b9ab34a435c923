/*
 * Inserts a new node between a selected start node and end node of a changeable instance or
 * template. isPossible reports a failure when no model is set, or when either node is missing or
 * an edge is selected; otherwise it asks InsertNode. runChangeOp repeats the node and edge guard
 * before performing the insertion with the inherited update manager.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.InsertNode;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

import nl.ProcessEditingMessagesLoader;

/**
 * <p>
 * This action inserts a new node element in the model.
 *
 */
public class InsertNodeAction extends ChangeOperationAction {

  public static final String ID = ChangeOperationsView.ID + "/InsertNode";

  /**
   * Creates a new instance of the class {@code InsertNodeAction}. Foresees the insertion of a new node element in the
   * model.
   */
  public InsertNodeAction() {
    super(
        "/images/changeoperations/insertNode_active.gif",
        "/images/changeoperations/insertNode_passive.gif",
        "Action.InsertNode");
  }


  /**
   * Debug form: the simple class name, a colon, then the model, start node and end node joined by
   * commas, e.g. "InsertNodeAction: m,s,e".
   */
  @Override
  public String toString() {
    return this.getClass().getSimpleName() + ": " + this.getModel() + "," + this.getStartNode() + ","
        + this.getEndNode();
  }


  @Override
  protected boolean isPossible(CheckReport _checkReport) {
    String checkId = "Insert Node";
    if (this.getModel() != null) {
      // Both endpoints are required, and a selected edge rules out the insertion. Example: start
      // and end selected together with an edge give the StartEndElementsMustSelected failure.
      if ((this.getStartNode() == null) || (this.getEndNode() == null) || (this.getEdge() != null)) {
        LocalisedCheckReport.addLocalisedReportEntry(_checkReport, checkId, CheckReport.ResultType.FAILURE,
            new URI[0], "Report.StartEndElementsMustSelected", ProcessEditingMessagesLoader.getProvider(),
            new LocalisedString[0]);
        return false;
      }
      else {
        if (this.getModel() instanceof ChangeableInstance) {
          return InsertNode.isPossible((ChangeableInstance) this.getModel(), getStartNode(), getEndNode(),
              _checkReport);
        }
        else {
          return InsertNode.isPossible((ChangeableTemplate) this.getModel(), getStartNode(), getEndNode(),
              _checkReport);
        }
      }
    }
    else {
      // A missing model is reported before the node checks, with no element URIs attached.
      LocalisedCheckReport.addLocalisedReportEntry(_checkReport, checkId, CheckReport.ResultType.FAILURE, new URI[0],
          "Report.ModelNotExist", ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
      return false;
    }
  }


  /**
   * Performs the insertion only when both nodes are set and no edge is selected; otherwise the
   * model is left unchanged. It does not consult isEnabled.
   */
  public void runChangeOp(SessionToken _sessionToken) {
    if ((this.getStartNode() == null) || (this.getEndNode() == null) || (this.getEdge() != null)) {
      if ((this.getStartNode() == null) && (this.getEndNode() == null)) {
        this.getEdge();
      }
    }
    else {
      // Any model that is not a ChangeableInstance is treated as a ChangeableTemplate.
      if (this.getModel() instanceof ChangeableInstance) {
        InsertNode.performOperation(_sessionToken, (ChangeableInstance) this.getModel(), getStartNode(),
            getEndNode(), getUpdateManager());
      }
      else {
        InsertNode.performOperation(_sessionToken, (ChangeableTemplate) this.getModel(), getStartNode(),
            getEndNode(), getUpdateManager());
      }
    }
  }


  @Override
  public String getChangeOperationDescription() {
    return "";
  }

}
