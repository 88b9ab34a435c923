/*
 * Adds a new data element to the current changeable instance or template and then reveals it.
 * isPossible delegates the check to InsertDataElement unless no model is set. run wraps
 * runChangeOp in a change transaction and then refreshes the viewer and the selection. runChangeOp
 * stores the created element in addedElement, which showChanges reads to scroll to it.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.InsertDataElement;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

import nl.ProcessEditingMessagesLoader;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;

/**
 * <p>
 * This action provides the insertion of a new data element.
 *
 */
public class InsertDataElementAction extends ChangeOperationAction {

  public static final String ID = ChangeOperationsView.ID + "/InsertDataElement";
  /**
   * Element returned by the last runChangeOp; null until the first run.
   */
  private DataElement addedElement;


  /**
   * Creates a new instance of the class {@code InsertDataElementAction}. Foresees the insertion of a new data
   * element in the model.
   */
  public InsertDataElementAction() {
    super(
        "/images/changeoperations/placeHolder_active.gif",
        "/images/changeoperations/placeHolder_passive.gif",
        "Action.InsertDataElement");
  }


  @Override
  protected boolean isPossible(CheckReport _checkReport) {
    // Without a model the check fails with a model-missing entry instead of calling
    // InsertDataElement.
    if (this.getModel() != null) {
      if (this.getModel() instanceof ChangeableInstance) {
        return InsertDataElement.isPossible((ChangeableInstance) this.getModel(), _checkReport);
      }
      else {
        return InsertDataElement.isPossible((ChangeableTemplate) this.getModel(), _checkReport);
      }
    }
    else {
      String checkId = "Insert Data Element";
      LocalisedCheckReport.addLocalisedReportEntry(_checkReport, checkId, CheckReport.ResultType.FAILURE, new URI[0],
          "Report.ModelNotExist", ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
      return false;
    }
  }


  /**
   * A disabled action does nothing. The operation runs between starting and ending the change
   * transaction, and the viewer and selection are refreshed only after the transaction ends.
   */
  @Override
  public void run() {
    if (isEnabled()) {
      final SessionToken session = Activator.getDefault().getModellingClientService().getSessionToken();

      startChangeTransaction();
      runChangeOp(session);
      endChangeTransaction();

      updateViewer();
      updateSelection();
    }
  }

  /**
   * Unlike run, this does not check isEnabled. Any model that is not a ChangeableInstance is cast
   * to ChangeableTemplate, and a null model is passed on as a null template.
   */
  @Override
  public void runChangeOp(SessionToken _sessionToken) {
    if (this.getModel() instanceof ChangeableInstance) {
      addedElement = InsertDataElement.performOperation(_sessionToken, (ChangeableInstance) this.getModel(),
          getUpdateManager());
    }
    else {
      addedElement = InsertDataElement.performOperation(_sessionToken, (ChangeableTemplate) this.getModel(),
          getUpdateManager());
    }
  }


  /**
   * Reveals the new element only when data elements are visible and the element has an edit part
   * in the registry.
   */
  @Override
  protected void showChanges(GraphicalViewer viewer, UISettings uiSettings) {
    if (uiSettings.isDataElementsVisible()) {
      EditPart ep = (EditPart) viewer.getEditPartRegistry().get(addedElement);
      if (ep != null) {
        viewer.reveal(ep);
      }
    }
  }


  @Override
  public String getChangeOperationDescription() {
    return "";
  }

}
