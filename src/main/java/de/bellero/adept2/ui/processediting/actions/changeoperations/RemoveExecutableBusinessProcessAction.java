/*
 * Removes the executable business process from one selected node of a process instance or
 * template. isPossible requires a model, a start node, no end node and no edge; otherwise it adds
 * a localised failure entry and returns false. runChangeOp does nothing while the action is
 * disabled, and it passes the start node to RemoveExecutableBusinessProcess in the variant that
 * matches the model's type. After the change, showChanges scrolls the viewer to that node.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.RemoveExecutableBusinessProcess;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

import nl.ProcessEditingMessagesLoader;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;

public class RemoveExecutableBusinessProcessAction extends ChangeOperationAction {

  public static final String ID = ChangeOperationsView.ID + "/RemoveExecutableBusinessProcess";

  public RemoveExecutableBusinessProcessAction() {
    super("/images/changeoperations/placeHolder_active.gif", "/images/changeoperations/placeHolder_passive.gif", "Action.RemoveEbp");
  }

  @Override
  protected boolean isPossible(CheckReport reportMsg) {
    String checkId = "Remove Executable Business Process";
    if (getModel() != null) {
      // Only a single selected node qualifies; any end node or edge turns the selection into a
      // failure.
      if ((getStartNode() != null) && (getEndNode() == null) && (getEdge() == null)) {
        if (getModel() instanceof ChangeableInstance) {
          return RemoveExecutableBusinessProcess.isPossible((ChangeableInstance) getModel(), getStartNode(), reportMsg);
        }
        else {
          return RemoveExecutableBusinessProcess.isPossible((ChangeableTemplate) getModel(), getStartNode(), reportMsg);
        }
      }
      else {
        LocalisedCheckReport.addLocalisedReportEntry(reportMsg, checkId, CheckReport.ResultType.FAILURE, new URI[] {},
            "Report.SingleNodeWithEbpMustSelected", ProcessEditingMessagesLoader.getProvider(), new LocalisedString[] {});
      }
    }
    else {
      LocalisedCheckReport.addLocalisedReportEntry(reportMsg, checkId, CheckReport.ResultType.FAILURE, new URI[] {},
          "Report.NotExecutableWithoutModel", ProcessEditingMessagesLoader.getProvider(), new LocalisedString[] {});

    }
    // Reached only from the two failure branches; the valid branches return the core check's
    // result directly.
    return false;
  }

  @Override
  public void runChangeOp(SessionToken sToken) {
    if (isEnabled()) {
      if (getModel() instanceof ChangeableInstance) {
        RemoveExecutableBusinessProcess.performOperation(sToken, (ChangeableInstance) getModel(), getStartNode(), getUpdateManager());
      }
      else {
        // Any model that is not a ChangeableInstance is treated as a ChangeableTemplate.
        RemoveExecutableBusinessProcess.performOperation(sToken, (ChangeableTemplate) getModel(), getStartNode(), getUpdateManager());

      }
    }
  }

  @Override
  protected void showChanges(GraphicalViewer viewer, UISettings uiSettings) {
    // Looks up the node's edit part in the viewer's registry; the viewer is scrolled only when an
    // edit part is found.
    EditPart ep = (EditPart) viewer.getEditPartRegistry().get(getStartNode());
    if (ep != null) {
      viewer.reveal(ep);
    }
  }

  @Override
  public String getChangeOperationDescription() {
    String description = "";
    return description;
  }
}
