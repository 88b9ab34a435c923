/*
 * Changes GEF's click selection for an edit part into toggle behaviour: a plain click adds the
 * part to the current selection or removes it if already selected, and shift-click always adds.
 * Button-up completes the selection only after a drag and may start direct edit.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.tools.SelectEditPartTracker;

public class ExtendSelectEditPartTracker extends SelectEditPartTracker {

  private static final int FLAG_ENABLE_DIRECT_EDIT = 128;

  public ExtendSelectEditPartTracker(EditPart owner) {
    super(owner);
  }

  @SuppressWarnings("rawtypes")
  @Override
  protected void performSelection() {
    // Guards against selecting twice within one gesture.
    if (hasSelectionOccurred()) { return; }

    // marks the selection as performed
    setFlag(64, true);

    EditPartViewer viewer = getCurrentViewer();
    List selectedObjects = viewer.getSelectedEditParts();

    if (getCurrentInput().isShiftKeyDown()) {
      viewer.appendSelection(getSourceEditPart());
    } else if (selectedObjects.contains(getSourceEditPart())) {
      viewer.deselect(getSourceEditPart());
    } else {
      viewer.appendSelection(getSourceEditPart());
    }
  }

  @Override
  protected boolean handleButtonUp(int button) {
    // Outside the drag state the release is reported as unhandled.
    if (isInState(STATE_DRAG)) {
      performSelection();
      if (getFlag(FLAG_ENABLE_DIRECT_EDIT)) {
        performDirectEdit();
      }
      setState(STATE_TERMINAL);
      return true;
    }
    return false;
  }

}
