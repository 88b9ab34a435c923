/*
 * Enables and runs the insertion of a data edge that gives a process node read, write, system-read
 * or system-write access to one or more data elements, in either a changeable instance or a
 * changeable template. Each nested subclass fixes the access type and decides which selection side
 * holds the data element and which holds the node. Read kinds take the data element from the start
 * selection and the node from the end selection; write kinds do the reverse. update inspects both
 * selection lists, sets the start and end elements through the inherited setters, and asks
 * InsertDataEdge whether the edge is allowed, which sets the enabled state. runChangeOp later
 * reads the same start and end elements, so it acts on whatever update last left set.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.InsertDataEdge;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionManager;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.Iterator;

import nl.ProcessEditingMessagesLoader;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.ui.PlatformUI;

/**
 * <p>
 * This action provides the insertion of a new data element access.
 *
 */
public abstract class InsertDataAccessAction extends ChangeOperationAction {

  /**
   * Read access: the data element comes from the start selection and the accessing node from the
   * end selection. A node also taken as the start element blocks the insertion.
   */
  public static class ReadDataElementAction extends InsertDataAccessAction {

    /**
     * Action id formed below the change operations view id; each subclass has its own suffix.
     */
    public static final String ID = ChangeOperationsView.ID + "/ReadDataElement";

    public ReadDataElementAction() {
      super(
          "/images/changeoperations/placeHolder_active.gif",
          "/images/changeoperations/placeHolder_passive.gif",
          "Action.ReadDataElement");
    }

    @Override
    AccessType getAccessType() {
      return AccessType.READ;
    }

    @Override
    DataElement getDataElement() {
      return getStartDataElement();
    }

    @Override
    Node getNode() {
      return getEndNode();
    }

    @Override
    Node getOtherNode() {
      return getStartNode();
    }
  }


  /**
   * Write access: the node comes from the start selection and the data element from the end
   * selection. A node also taken as the end element blocks the insertion.
   */
  public static class WriteDataElementAction extends InsertDataAccessAction {

    public static final String ID = ChangeOperationsView.ID + "/WriteDataElement";

    public WriteDataElementAction() {
      super(
          "/images/changeoperations/placeHolder_active.gif",
          "/images/changeoperations/placeHolder_passive.gif",
          "Action.WriteDataElement");
    }

    @Override
    AccessType getAccessType() {
      return AccessType.WRITE;
    }

    @Override
    DataElement getDataElement() {
      return getEndDataElement();
    }

    @Override
    Node getNode() {
      return getStartNode();
    }

    @Override
    Node getOtherNode() {
      return getEndNode();
    }
  }


  /**
   * Same selection roles as the read action, but with the SYSTEM_READ access type.
   */
  public static class SystemReadDataElementAction extends InsertDataAccessAction {

    public static final String ID = ChangeOperationsView.ID + "/SystemReadDataElement";

    public SystemReadDataElementAction() {
      super(
          "/images/changeoperations/placeHolder_active.gif",
          "/images/changeoperations/placeHolder_passive.gif",
          "Action.SystemReadDataElement");
    }

    @Override
    AccessType getAccessType() {
      return AccessType.SYSTEM_READ;
    }

    @Override
    DataElement getDataElement() {
      return getStartDataElement();
    }

    @Override
    Node getNode() {
      return getEndNode();
    }

    @Override
    Node getOtherNode() {
      return getStartNode();
    }
  }


  /**
   * Same selection roles as the write action, but with the SYSTEM_WRITE access type.
   */
  public static class SystemWriteDataElementAction extends InsertDataAccessAction {

    public static final String ID = ChangeOperationsView.ID + "/SystemWriteDataElement";

    public SystemWriteDataElementAction() {
      super(
          "/images/changeoperations/placeHolder_active.gif",
          "/images/changeoperations/placeHolder_passive.gif",
          "Action.SystemWriteDataElement");
    }

    @Override
    AccessType getAccessType() {
      return AccessType.SYSTEM_WRITE;
    }

    @Override
    DataElement getDataElement() {
      return getEndDataElement();
    }

    @Override
    Node getNode() {
      return getStartNode();
    }

    @Override
    Node getOtherNode() {
      return getEndNode();
    }
  }


  /**
   * Creates a new instance of the class {@code InsertDataAccessAction}. Foresees the insertion of an access type between
   * a node and the data element.
   *
   * @param _imagePath_A Path to the icon used by the action in active mode.
   * @param _imagePath_P Path to the icon used by the action in passive mode.
   * @param _name_TL Name of the resource bundle entry for the toolbar display.
   */
  public InsertDataAccessAction(String _imagePath_A, String _imagePath_P, String _name_TL) {
    super(_imagePath_A, _imagePath_P, _name_TL);
  }

  /**
   * @return Returns the AccessType of the data access action.
   */
  abstract AccessType getAccessType();

  /**
   * @return Returns the data element between which the new access is to be inserted.
   */
  abstract DataElement getDataElement();

  /**
   * @return Returns the node between which the new access is to be inserted.
   */
  abstract Node getNode();

  /**
   * @return The node selected on the side where the data element is expected; the insertion is only possible if this
   *         is {@code null}.
   */
  abstract Node getOtherNode();


  /**
   * Recomputes enablement from the pre and post selection lists and adds the reasons for a refusal
   * to _checkReport. There are three cases: several elements on both sides is rejected outright;
   * several on one side is checked as a multiple selection; otherwise the first element of each
   * side is checked as a single access.
   */
  protected void update(CheckReport _checkReport) {

    boolean posibility = false;

    // Example: two data elements before and two nodes after give sizes 2 and 2, so the action is
    // disabled with an invalid-selection entry.
    if ((getPrimPreSelList().size() > 1) && (getPrimPostSelList().size() > 1)) {
      posibility = false;
      String checkId = "ChangeOperationAction";

      String error = "Report.InvalidSelectedElements";
      LocalisedCheckReport.addLocalisedReportEntry(_checkReport, checkId, CheckReport.ResultType.FAILURE, new URI[0],
          error, ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
    }
    else {
      IProcessEditPart editPart = null;
      // Several start elements: the first end element, or null when none is selected, becomes the
      // end. All start elements must pass the type equality check before any edge check runs.
      if (getPrimPreSelList().size() > 1) {
        setEndElement(getPrimPostSelList().size() == 0 ? null : getPrimPostSelList().get(0).getModel());
        posibility = checkElementTypeEquality(_checkReport, getPrimPreSelList());

        // multiple selection
        if (posibility) {
          // Only the first entry is tested with instanceof, so the casts in the loop below rely on
          // checkElementTypeEquality having accepted the whole list. All data elements are then
          // checked together in one InsertDataEdge call against the node chosen by the subclass.
          if ((getEndNode() != null) && (getPrimPreSelList().get(0).getModel() instanceof DataElement)) {
            DataElement[] dataElementList = new DataElement[getPrimPreSelList().size()];
            int i = 0;
            for (Iterator<IProcessEditPart> iter = getPrimPreSelList().iterator(); iter.hasNext();) {
              editPart = iter.next();
              dataElementList[i] = ((DataElement) editPart.getModel());
              i++;
            }

            if (getModel() instanceof ChangeableInstance) {
              posibility = InsertDataEdge.isPossible((ChangeableInstance) getModel(), getNode(),
                  dataElementList, getAccessType(), _checkReport);
            }
            else {
              posibility = InsertDataEdge.isPossible((ChangeableTemplate) getModel(), getNode(),
                  dataElementList, getAccessType(), _checkReport);
            }
          }
          else {
            // Otherwise each start element is tried in turn as the single start. The loop stops at
            // the first refusal, leaving that element, or the last one when all pass, as the start
            // element.
            for (Iterator<IProcessEditPart> iter = getPrimPreSelList().iterator(); iter.hasNext()
                && posibility;) {
              editPart = iter.next();
              setStartElement(editPart.getModel());
              posibility = isPossible(_checkReport);
            }
          }
        }
      }
      else {

        // Mirror of the branch above, with the roles of the start and end selections swapped.
        if (getPrimPostSelList().size() > 1) {
          setStartElement(getPrimPreSelList().size() == 0 ? null : getPrimPreSelList().get(0).getModel());
          posibility = checkElementTypeEquality(_checkReport, getPrimPostSelList());

          // multiple selection
          if (posibility) {
            if ((getStartNode() != null) && (getPrimPostSelList().get(0).getModel() instanceof DataElement)) {
              DataElement[] dataElementList = new DataElement[getPrimPostSelList().size()];
              int i = 0;
              for (Iterator<IProcessEditPart> iter = getPrimPostSelList().iterator(); iter.hasNext();) {
                editPart = iter.next();
                dataElementList[i] = ((DataElement) editPart.getModel());
                i++;
              }

              if (getModel() instanceof ChangeableInstance) {
                posibility = InsertDataEdge.isPossible((ChangeableInstance) getModel(), getNode(),
                    dataElementList, getAccessType(), _checkReport);
              }
              else {
                posibility = InsertDataEdge.isPossible((ChangeableTemplate) getModel(), getNode(),
                    dataElementList, getAccessType(), _checkReport);
              }
            }
            else {
              // Each end element is tried as the single end; the loop stops at the first refusal,
              // and that element stays set as the end.
              for (Iterator<IProcessEditPart> iter = getPrimPostSelList().iterator(); iter.hasNext()
                  && posibility;) {
                editPart = iter.next();
                setEndElement(editPart.getModel());
                posibility = isPossible(_checkReport);
              }
            }

          }
        }
        else {
          // Zero or one element on each side: an empty side yields null for that element before
          // the single-access check.
          setStartElement(getPrimPreSelList().size() == 0 ? null : getPrimPreSelList().get(0).getModel());
          setEndElement(getPrimPostSelList().size() == 0 ? null : getPrimPostSelList().get(0).getModel());
          posibility = isPossible(_checkReport);
        }
      }
    }

    // Enablement follows the outcome of whichever branch ran, and the tool tips are built from the
    // entries that branch added to _checkReport.
    setEnabled(posibility);
    updateToolTips(_checkReport);
  }


  /**
   * Checks a single access. It is allowed only when no node sits on the data element's side and no
   * edge is selected; InsertDataEdge then decides for the instance or template model.
   */
  protected boolean isPossible(CheckReport _checkReport) {
    if ((getOtherNode() == null) && (getEdge() == null)) {
      if (this.getModel() instanceof ChangeableInstance) {
        return InsertDataEdge.isPossible((ChangeableInstance) this.getModel(), getNode(), getDataElement(),
            getAccessType(), _checkReport);
      }
      else {
        return InsertDataEdge.isPossible((ChangeableTemplate) this.getModel(), getNode(), getDataElement(),
            getAccessType(), _checkReport);
      }
    }
    else {
      String localized = null;
      // Read and system-read accesses need the data element before and the node after; write and
      // system-write accesses need the reverse. The message names the expected arrangement.
      if ((getAccessType() != AccessType.WRITE) && (getAccessType() != AccessType.SYSTEM_WRITE)) {
        localized = "Report.DataElementAsPreNodeAsPostMustSelected";
      }
      else {
        localized = "Report.DataElementAsPostNodeAsPreMustSelected";
      }
      // The check id embeds the string form of the access type.
      String checkId = String.format("Insert Data Edge. Type: %s", getAccessType().toString());

      // The failure entry points at the report's base element URI.
      URI elementId = _checkReport.getBase();
      LocalisedCheckReport.addLocalisedReportEntry(_checkReport, checkId, CheckReport.ResultType.FAILURE,
          new URI[] {elementId}, localized, ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
      return false;
    }
  }


  /**
   * Does nothing when the action is disabled. Otherwise it inserts the edge between getNode() and
   * getDataElement() as they were last set by update, so update must have run for the current
   * selection.
   */
  public void runChangeOp(SessionToken _sessionToken) {
    if (this.isEnabled()) {
      if (this.getModel() instanceof ChangeableInstance) {
        InsertDataEdge.performOperation(_sessionToken, (ChangeableInstance) this.getModel(), getNode(),
            getDataElement(), getAccessType(), getUpdateManager());
      }
      else {
        InsertDataEdge.performOperation(_sessionToken, (ChangeableTemplate) this.getModel(), getNode(),
            getDataElement(), getAccessType(), getUpdateManager());
      }
    }
  }


  /**
   * After the base selection update, focus moves to the accessing node.
   */
  protected void updateSelection() {
    super.updateSelection();
    refreshFocus();
  }


  /**
   * Looks up the accessing node's edit part in the viewer and clicks it through the active
   * editor's selection manager. If the node is not in the active selection, the other selection is
   * made active for the click and then switched back. The active editor must be an Editor, or the
   * cast throws a ClassCastException; a node without an edit part is ignored.
   */
  public void refreshFocus() {

    Editor editor = (Editor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
        .getActiveEditor();
    SelectionManager sm = editor.getSelectionManager();

    IProcessEditPart part = (IProcessEditPart) getViewer().getEditPartRegistry().get(getNode());

    if (part != null) {
      if (sm.getActiveGroup().getActiveSelection().isSelected(part)) {
        sm.editPartClicked(part, false);
      }
      else {
        sm.getActiveGroup().switchActiveSelection();
        sm.editPartClicked(part, false);
        sm.getActiveGroup().switchActiveSelection();
      }
    }
  }


  /**
   * Scrolls the viewer to the accessing node, and to the accessed data element only when data
   * elements are shown. Parts missing from the registry are skipped.
   */
  @Override
  protected void showChanges(GraphicalViewer viewer, UISettings uiSettings) {
    // reveal the accessing node
    EditPart editPart = (EditPart) viewer.getEditPartRegistry().get(getNode());
    if (editPart != null) {
      viewer.reveal(editPart);
    }

    // reveal the accessed data element
    editPart = (EditPart) viewer.getEditPartRegistry().get(getDataElement());
    if (editPart != null && uiSettings.isDataElementsVisible()) {
      viewer.reveal(editPart);
    }
  }


  @Override
  public String getChangeOperationDescription() {
    // Fixed description string, independent of the access type.
    return "InsertDataAccessAction";
  }

}
