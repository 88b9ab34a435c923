/*
 * Removes the data edge between an activity node and a data element, working out the direction
 * from the current selection. A selected start node with an end data element removes a write
 * access, and a start data element with an end node removes a read access. The nested subclass
 * changes only the two access-type getters, so the same selection logic removes system accesses
 * instead. Each check and each operation is sent to DeleteDataEdge in its instance or template
 * variant, depending on the model's type.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.DeleteDataEdge;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionManager;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

import nl.ProcessEditingMessagesLoader;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.ui.PlatformUI;

/**
 * <p>
 * This action removes a data access between an activity node and a data element.
 * </p>
 * <p>
 * The following cases are possible:
 * <ul>
 * <li>start node and end data element: the write access of the node is removed</li>
 * <li>start data element and end node: the read access of the node is removed</li>
 * </ul>
 */
public class RemoveDataAccessAction extends ChangeOperationAction {

  /**
   * Reuses every check of the outer class and swaps only the access types it removes.
   */
  public static class RemoveSystemDataAccessAction extends RemoveDataAccessAction {

    public static final String ID = ChangeOperationsView.ID + "/RemoveSystemDataAccess";

    public RemoveSystemDataAccessAction() {
      super("Action.RemoveSystemDataAccess");
    }

    @Override
    ActivityConstants.AccessType getReadAccess() {
      return ActivityConstants.AccessType.SYSTEM_READ;
    }

    @Override
    ActivityConstants.AccessType getWriteAccess() {
      return ActivityConstants.AccessType.SYSTEM_WRITE;
    }

  }

  public static final String ID = ChangeOperationsView.ID + "/RemoveDataAccess";

  public RemoveDataAccessAction() {
    super("/images/changeoperations/placeHolder_active.gif", "/images/changeoperations/placeHolder_passive.gif",
        "Action.RemoveDataAccess");
  }

  /**
   * Lets subclasses provide their own action name while keeping the same images.
   */
  protected RemoveDataAccessAction(String actionName) {
    super("/images/changeoperations/placeHolder_active.gif", "/images/changeoperations/placeHolder_passive.gif",
        actionName);
  }

  @Override
  protected boolean isPossible(CheckReport reportMsg) {
    // Write direction: a start node and an end data element, with no end node or edge.
    if ((getEndNode() == null) && (getEdge() == null) && (getStartNode() != null) && (getEndDataElement() != null)) {
      if (getModel() instanceof ChangeableInstance) {
        return DeleteDataEdge.isPossible((ChangeableInstance) getModel(), getStartNode(), getEndDataElement(), getWriteAccess(),
            reportMsg);
      }
      else {
        return DeleteDataEdge.isPossible((ChangeableTemplate) getModel(), getStartNode(), getEndDataElement(), getWriteAccess(),
            reportMsg);
      }
    }
    else {// no write access selected, try the read access direction
      // A failure entry for the write direction is added before the read direction is tried, so
      // the report holds it whichever way the read check turns out. The check id includes the
      // access type.
      String checkId = String.format("Delete Data Edge. Type: %s", getWriteAccess());
      LocalisedCheckReport.addLocalisedReportEntry(reportMsg, checkId, CheckReport.ResultType.FAILURE, new URI[] {},
          "Report.NodeDataElementMustSelected", ProcessEditingMessagesLoader.getProvider(), new LocalisedString[] {});

      // Read direction: a start data element and an end node, with no start node or edge.
      if ((getEndNode() != null) && (getEdge() == null) && (getStartNode() == null) && (getStartDataElement() != null)) {
        if (getModel() instanceof ChangeableInstance) {
          return DeleteDataEdge.isPossible((ChangeableInstance) getModel(), getEndNode(), getStartDataElement(), getReadAccess(),
              reportMsg);
        }
        else {
          return DeleteDataEdge.isPossible((ChangeableTemplate) getModel(), getEndNode(), getStartDataElement(), getReadAccess(),
              reportMsg);
        }
      }
      else {
        checkId = String.format("Delete Data Edge. Type: %s", getReadAccess());
        LocalisedCheckReport.addLocalisedReportEntry(reportMsg, checkId, CheckReport.ResultType.FAILURE, new URI[] {},
            "Report.NodeDataElementMustSelected", ProcessEditingMessagesLoader.getProvider(), new LocalisedString[] {});
        return false;
      }
    }
  }

  @Override
  public void runChangeOp(SessionToken sToken) {
    if (isEnabled()) {
      // The two conditions require the start node to be set and unset, so at most one of the
      // branches below runs.
      if ((getEndNode() == null) && (getEdge() == null) && (getStartNode() != null) && (getEndDataElement() != null)) {
        if (getModel() instanceof ChangeableInstance) {
          DeleteDataEdge.performOperation(sToken, (ChangeableInstance) getModel(), getStartNode(), getEndDataElement(),
              getWriteAccess(), getUpdateManager());
        }
        else {
          DeleteDataEdge.performOperation(sToken, (ChangeableTemplate) getModel(), getStartNode(), getEndDataElement(),
              getWriteAccess(), getUpdateManager());
        }
      }
      if ((getEndNode() != null) && (getEdge() == null) && (getStartNode() == null) && (getStartDataElement() != null)) {
        if (getModel() instanceof ChangeableInstance) {
          DeleteDataEdge.performOperation(sToken, (ChangeableInstance) getModel(), getEndNode(), getStartDataElement(),
              getReadAccess(), getUpdateManager());
        }
        else {
          DeleteDataEdge.performOperation(sToken, (ChangeableTemplate) getModel(), getEndNode(), getStartDataElement(),
              getReadAccess(), getUpdateManager());
        }
      }
    }
  }

  @Override
  protected void updateSelection() {
    super.updateSelection();
    // Keeps the editor's focus on the affected node whenever the selection changes.
    refreshFocus();
  }

  /**
   * Clicks the edit part of the selected node in the selection manager of the active editor. If the node is not
   * part of the active selection, the active selection is switched for the click and switched back afterwards.
   */
  @Override
  public void refreshFocus() {
    // get the SelectionManager
    Editor ppve = (Editor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
    SelectionManager sm = ppve.getSelectionManager();
    IProcessEditPart ep = null;
    // is the start point a node
    if (getStartNode() != null) {
      // The start node has priority; the end node's edit part is used only when there is no start
      // node.
      ep = (IProcessEditPart) getViewer().getEditPartRegistry().get(getStartNode());
    }
    else
    // is the end point a node
    if (getEndNode() != null) {
      ep = (IProcessEditPart) getViewer().getEditPartRegistry().get(getEndNode());
    }
    if (ep != null) {
      // if the node is selected, reselect it / bring it to focus
      if (sm.getActiveGroup().getActiveSelection().isSelected(ep)) {
        sm.editPartClicked(ep, false);
      }
      else {
        // Switching twice restores the original active selection after the click.
        sm.getActiveGroup().switchActiveSelection();
        sm.editPartClicked(ep, false);
        sm.getActiveGroup().switchActiveSelection();
      }
    }

  }

  @Override
  protected void showChanges(GraphicalViewer viewer, UISettings uiSettings) {
    EditPart ep;
    if ((getStartNode() != null) && (getEndDataElement() != null)) {
      ep = (EditPart) viewer.getEditPartRegistry().get(getStartNode());
      if (ep != null) {
        viewer.reveal(ep);
      }

      // A data element is revealed only when data elements are shown; the node is always revealed
      // if it has an edit part.
      if (uiSettings.isDataElementsVisible()) {
        ep = (EditPart) viewer.getEditPartRegistry().get(getEndDataElement());
        if (ep != null) {
          viewer.reveal(ep);
        }
      }
    }
    if ((getEndNode() != null) && (getStartDataElement() != null)) {
      ep = (EditPart) viewer.getEditPartRegistry().get(getEndNode());
      if (ep != null) {
        viewer.reveal(ep);
      }
      if (uiSettings.isDataElementsVisible()) {
        ep = (EditPart) viewer.getEditPartRegistry().get(getStartDataElement());
        if (ep != null) {
          viewer.reveal(ep);
        }
      }
    }
  }

  @Override
  public String getChangeOperationDescription() {
    String description = "";
    getStartNode();
    return description;
  }

  /**
   * Overridden by the nested system subclass to give SYSTEM_READ.
   */
  ActivityConstants.AccessType getReadAccess() {
    return ActivityConstants.AccessType.READ;
  }

  /**
   * Overridden by the nested system subclass to give SYSTEM_WRITE.
   */
  ActivityConstants.AccessType getWriteAccess() {
    return ActivityConstants.AccessType.WRITE;
  }
}
