/*
 * Sync edges keep the normal edge behaviour, but every visual refresh hides or shows the line
 * according to the sync-edge visibility setting in the UI settings.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import de.bellero.adept2.model.processmodel.Edge;

import org.eclipse.draw2d.IFigure;

public class SyncEdgeEditPart extends EdgeEditPart {

  @Override
  protected IFigure createFigure() {
    this.connectionFigure =
        this.uiSettings.getGraphElements().createFigureForEdge(getCastedModel().getType());
    updateVisuals();
    return this.connectionFigure;
  }

  @Override
  public void updateVisuals() {
    super.updateVisuals();
    this.connectionFigure.setVisible(this.uiSettings.isSyncEdgeVisible());
  }

  private Edge getCastedModel() {
    return (Edge) getModel();
  }

}
