/*
 * Moves a block of process nodes in two steps: the select tool item stores the current start and
 * end nodes as the first and last node of the block, and the main item later moves that block to
 * the start and end nodes selected at that moment. update reads the primary pre- and
 * post-selection, checks whether they form a valid block for the select item, and writes its
 * tooltips. isPossible and runChangeOp pass the stored block together with the current selection
 * to MoveNodes, choosing the instance or template variant by the model's type. createToolItem must
 * run before update or createSelectHintToolItem, because both use selectItem directly.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.MoveNodes;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.images.SharedPlatformImages;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

import nl.ProcessEditingMessagesLoader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * This action can be called like a usual (change-){@link ChangeOperationAction} but with this difference:<br>
 * The nodes to be moved are described by the first and last node of the block they form.<br>
 * The select tool item takes the first and last node from the current selection.<br>
 * In case only one node has been selected, it is used as first and as last.<br>
 * The selection is only possible when at most one element is preselected and at most one is postselected.<br>
 */
public class MoveNodesAction extends ChangeOperationAction {

  /**
   * Identifier formed by appending a suffix to the view's ID.
   */
  public static final String ID = ChangeOperationsView.ID + "/MoveNodes";

  /** This node is the start of the selected block */
  Node      firstNode  = null;
  /**
   * End of the stored block; it is the same node as firstNode when only one node was selected.
   * Both stay null until the select item is pressed.
   */
  Node      lastNode   = null;

  /**
   * Enabled only while the current selection forms a valid block to move; pressing it fills
   * firstNode and lastNode.
   */
  ToolItem  selectItem;
  protected ToolItem selectHintItem;
  /**
   * Report from the last isPossible call, kept so that runChangeOp can hand it back to update.
   */
  CheckReport checkReport;

  public MoveNodesAction() {
    super("/images/changeoperations/placeHolder_active.gif", "/images/changeoperations/placeHolder_passive.gif",
        "Action.MoveNodes");
  }

  @Override
  protected boolean isPossible(CheckReport checkReport) {
    // Needs both a stored block and a target given by start and end nodes, with no data element or
    // edge selected. The report is stored in both branches.
    if (getModel() != null && getFirstNode() != null && getLastNode() != null && getStartNode() != null && getEndNode() != null && getStartDataElement() == null && getEndDataElement() == null && getEdge() == null) {
      this.checkReport = checkReport;
      if (getModel() instanceof ChangeableInstance) {
        // The model must be a ChangeableInstance or a ChangeableTemplate; any model that is not an
        // instance is cast to a template.
        return MoveNodes.isPossible((ChangeableInstance) getModel(), getFirstNode(), getLastNode(), getStartNode(), getEndNode(), checkReport);
      }
      else {
        return MoveNodes.isPossible((ChangeableTemplate) getModel(), getFirstNode(), getLastNode(), getStartNode(), getEndNode(), checkReport);
      }
    }
    else {
      String checkId = "Move Nodes";
      LocalisedCheckReport.addLocalisedReportEntry(checkReport, checkId, CheckReport.ResultType.FAILURE, new URI[] {},
          "Report.MethodAndStartEndElementsAreNeeded", ProcessEditingMessagesLoader.getProvider(), new LocalisedString[] {});
      this.checkReport = checkReport;
      return false;
    }
  }

  @Override
  public void runChangeOp(SessionToken session) {
    if (getModel() instanceof ChangeableInstance) {
      MoveNodes.performOperation(session, (ChangeableInstance) getModel(), getFirstNode(), getLastNode(), getStartNode(), getEndNode(), getUpdateManager());
    }
    else {
      MoveNodes.performOperation(session, (ChangeableTemplate) getModel(), getFirstNode(), getLastNode(), getStartNode(), getEndNode(), getUpdateManager());
    }
    // Clearing the block after the move means the user must select a new block before the next
    // move can become possible.
    firstNode = null;
    lastNode = null;

    // Re-evaluates the select item against the selection left after the move.
    update(checkReport);
  }


  @Override
  public void createToolItem(ToolBar toolBar) {
    // The select item is added to the toolbar before the main item, so it appears first.
    selectItem = new ToolItem(toolBar, SWT.PUSH);
    selectItem.setText(actionNames.getString("Action.SelectNodesToMove"));
    selectItem.setEnabled(isEnabled());
    selectItem.setImage(getSharedImage(enabledImage));
    selectItem.setDisabledImage(getSharedImage(disabledImage));
    selectItem.setToolTipText(getToolTipText());
    selectItem.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        firstNode = getStartNode();
        // With only node A pre-selected and nothing post-selected, first = last = A, a block of
        // one node.
        lastNode = (getEndNode() != null ? getEndNode() : getStartNode());
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        // A default selection such as Enter behaves like a click.
        widgetSelected(e);
      }
    });
    item = new ToolItem(toolBar, SWT.PUSH);
    item.setText(getText());
    item.setEnabled(isEnabled());
    item.setImage(getSharedImage(enabledImage));
    item.setDisabledImage(getSharedImage(disabledImage));
    item.setToolTipText(getToolTipText());
    // The main item runs the move through the inherited push-down listener.
    item.addSelectionListener(pushDownListener);
    addPropertyChangeListener(new PropertyChangeListener(item));
  }

  @Override
  public void createHintToolItem(ToolBar hintToolBar) {
    // The select hint is placed before the main item's hint, matching the order of the tool items.
    createSelectHintToolItem(hintToolBar);
    super.createHintToolItem(hintToolBar);
  }

  public void createSelectHintToolItem(ToolBar hintToolBar) {
    selectHintItem = new ToolItem(hintToolBar, SWT.PUSH);

    if (isEnabled()) {
      selectHintItem.setImage(SharedPlatformImages.getImage("IMG_OBJS_INFO_TSK"));
      selectHintItem.setToolTipText(getValidMoveBlockDescription());
    }
    else {
      selectHintItem.setImage(SharedPlatformImages.getImage("IMG_OBJS_WARN_TSK"));
      // Reads selectItem, so createToolItem must already have run.
      selectHintItem.setToolTipText(selectItem.getToolTipText());
    }
    selectHintItem.addSelectionListener(hintPushDownListener);
  }

  /**
   * Takes the start and end element from the current selection and enables the select item if they form a valid
   * block to move.
   * @param checkReport
   */
  @Override
  protected void update(CheckReport checkReport) {
    // Only the first entry of each list is used; lists with more than one entry are rejected just
    // below.
    setStartElement(getPrimPreSelList().size() == 0 ? null : getPrimPreSelList().get(0).getModel());
    setEndElement(getPrimPostSelList().size() == 0 ? null : getPrimPostSelList().get(0).getModel());
    // A failure is reported when more than one element is pre- or post-selected, there is no model
    // or start node, or a data element or edge is selected.
    if(getPrimPreSelList().size()>1 || getPrimPostSelList().size()>1 || getModel() == null
        || getStartNode() == null
        || getStartDataElement() != null || getEndDataElement() != null || getEdge() != null){
      String checkId = "Move Nodes";
      LocalisedCheckReport.addLocalisedReportEntry(checkReport, checkId, CheckReport.ResultType.FAILURE, new URI[] {},
          "Report.SingleStartEndNodesAreNeeded", ProcessEditingMessagesLoader.getProvider(), new LocalisedString[] {});
      selectItem.setEnabled(false);
    } else { // it is valid only if we have a model and a start node
      // With no end node, the start node alone is checked as a block that starts and ends at it.
      if(getEndNode() == null){// then we have a single node model element
        if (getModel() instanceof ChangeableInstance) {
          selectItem.setEnabled(MoveNodes.isValidMoveBlock((ChangeableInstance) getModel(), getStartNode(), getStartNode(), checkReport));
        }
        else {
          selectItem.setEnabled(MoveNodes.isValidMoveBlock((ChangeableTemplate) getModel(), getStartNode(), getStartNode(), checkReport));
        }
      } else {
        if (getModel() instanceof ChangeableInstance) {
          selectItem.setEnabled(MoveNodes.isValidMoveBlock((ChangeableInstance) getModel(), getStartNode(), getEndNode(), checkReport));
        }
        else {
          selectItem.setEnabled(MoveNodes.isValidMoveBlock((ChangeableTemplate) getModel(), getStartNode(), getEndNode(), checkReport));
        }
      }
    }
    // Tooltips are set after the enabled state, because they depend on it.
    updateSelectToolTips(checkReport);
    // The superclass update runs last.
    super.update(checkReport);
  }

  protected Node getFirstNode() {
    return firstNode;
  }

  protected Node getLastNode() {
    return lastNode;
  }

  @Override
  protected void clear(boolean modelChanged) {
    // The stored block is kept across selection changes and dropped only when the model itself
    // changes.
    if (modelChanged) {
      firstNode = null;
      lastNode = null;
    }
    super.clear(modelChanged);
  }

  @Override
  public String getChangeOperationDescription() {
    return "";
  }

  protected String getValidMoveBlockDescription() {
    return "";
  }

  protected void updateSelectToolTips(CheckReport checkReport) {
    if (selectItem != null) {
      // When disabled, the tooltip shows the message of the last report entry, or an empty text if
      // there is none.
      if (!selectItem.isEnabled()) {
        String text = "";
        if (checkReport != null) {
          CheckReport.ReportEntry entry = checkReport.getLastAddedReportEntry();
          if (entry != null) {
            text = entry.getMessage();
          }
        }

        selectItem.setToolTipText(text);
      }
      else {
        selectItem.setToolTipText(null);
      }
    }
    if (selectHintItem != null) {
      // The hint mirrors the select item: info icon with the operation description when enabled,
      // warning icon with the failure text when disabled.
      if (selectItem.isEnabled()) {
        selectHintItem.setImage(SharedPlatformImages.getImage("IMG_OBJS_INFO_TSK"));
        selectHintItem.setToolTipText(getChangeOperationDescription());
      }
      else {
        selectHintItem.setImage(SharedPlatformImages.getImage("IMG_OBJS_WARN_TSK"));
        selectHintItem.setToolTipText(selectItem.getToolTipText());
      }
    }
  }

}
