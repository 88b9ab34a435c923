/*
 * Draws one process-model edge as a GEF connection between two node edit parts and keeps the line
 * styled through the formatter in the UI settings. The factory injects the UI settings, template
 * and instance before the viewer creates the figure or activates the part. Template or model
 * change events and UI-setting events all end in updateVisuals. Colour, selection and error
 * setters from IProcessEditPart restyle the same connection figure, a property source serves the
 * properties view, and testAttribute answers action-filter checks on editability and edge kind.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import de.bellero.adept2.core.updatemanager.ChangeListener;
import de.bellero.adept2.core.updatemanager.PropertyChangeEvent;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.ProblemMarker;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.ui.processvisualisation.model.EdgeData;
import de.bellero.adept2.ui.processvisualisation.propertysources.AbstractPropertySource;
import de.bellero.adept2.ui.processvisualisation.propertysources.EdgePropertySource;
import de.bellero.adept2.ui.processvisualisation.widgets.ProcessConnectionInterface;

import java.beans.PropertyChangeListener;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.IActionFilter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.IPropertySource;

public class EdgeEditPart extends AbstractConnectionEditPart implements ChangeListener, IProcessEditPart,
    PropertyChangeListener, IActionFilter {

  public static final String IS_CONTROL_EDGE = "isControlEdge";

  protected ProcessConnectionInterface connectionFigure;

  protected AbstractPropertySource propertySource;

  protected UISettings uiSettings;

  private Template template;

  private Instance instance;

  /**
   * The source node element's ID.
   */
  protected int srcNodeID;

  /**
   * The destination node element's ID.
   */
  protected int destNodeID;

  private boolean borderIsSet = false;

  @Override
  public void setTemplate(Template template) {
    this.template = template;
  }

  /**
   * An instance's template wins over the directly set template, so instance views always resolve
   * edges against the template the instance runs on.
   */
  protected Template getTemplate() {
    if (instance != null) { return instance.getTemplate(); }
    return this.template;
  }

  @Override
  public void activate() {
    super.activate();
    this.uiSettings.addUIListener(this);
    updateVisuals();
  }

  @Override
  @SuppressWarnings("unchecked")
  public void deactivate() {
    // The isActive guard makes a second deactivate a no-op, so the listeners are not removed
    // twice.
    if (isActive()) {
      super.deactivate();
      // The cast requires this viewer to be built with ProcessEditPartFactory, which removes the
      // change listener it registered for this edge's model.
      ProcessEditPartFactory factory = (ProcessEditPartFactory) getViewer().getEditPartFactory();
      factory.deactivate(this);
      this.uiSettings.removeUIListener(this);
    }
  }

  @Override
  protected void createEditPolicies() {}

  @Override
  public DragTracker getDragTracker(Request req) {
    return new ExtendSelectEditPartTracker(this);
  }

  private Edge getCastedModel() {
    return (Edge) getModel();
  }

  @Override
  public void setSelected(int value) {}

  @Override
  protected IFigure createFigure() {
    // The figure class is chosen by edge type, and it is formatted at once so it is never shown
    // unstyled.
    this.connectionFigure =
        this.uiSettings.getGraphElements().createFigureForEdge(getCastedModel().getType());
    updateVisuals();
    return this.connectionFigure;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Change events may come from a non-UI thread, so the refresh runs synchronously on the
    // workbench display thread.
    PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

      @Override
      public void run() {
        updateVisuals();
      }
    });
  }

  /**
   * Builds the EdgeData for the formatter from the endpoint node IDs. With no source it does
   * nothing. With no target yet, the destination is Integer.MIN_VALUE. A control edge that is not
   * the template's own control edge between these two nodes gets a dotted line and is described by
   * the start node's first control successor instead. For example, for an edge 3 to 7 whose model
   * differs from template.getEdge(3, 7, ET_CONTROL), with first successor 9, the EdgeData uses 3
   * and 9.
   */
  public void updateVisuals() {
    EdgeData edgeData = null;
    if ((getSource() == null) || (getTarget() == null)) {
      if (getSource() == null) { return; }

      int startID = ((Node) getSource().getModel()).getID();
      EdgeType edgeType = getCastedModel().getType();
      int destID = Integer.MIN_VALUE;
      edgeData = new EdgeData(startID, destID, edgeType, getTemplate(), instance);
    } else {
      int startID = ((Node) getSource().getModel()).getID();
      int destID = ((Node) getTarget().getModel()).getID();
      edgeData = new EdgeData(startID, destID, getCastedModel().getType(), getTemplate(), instance);

      if (getCastedModel().getType().equals(EdgeType.ET_CONTROL)
          && !getCastedModel().equals(getTemplate().getEdge(startID, destID, EdgeType.ET_CONTROL))) {
        this.connectionFigure.showDotsOnProcessConnection(true);
        Template template = getTemplate();

        int destIDnewAddedBranch = template.getSuccByEdgeType(startID, EdgeType.ET_CONTROL)[0];

        edgeData =
            new EdgeData(startID, destIDnewAddedBranch, getCastedModel().getType(), getTemplate(),
                instance);

      } else {
        this.connectionFigure.showDotsOnProcessConnection(false);
      }
    }

    this.uiSettings.getGraphElements().getGraphFigureFormatter().formatEdgeFigure(
        connectionFigure, getCastedModel(), edgeData, this.uiSettings.getLocale());

  }

  @SuppressWarnings("deprecation")
  @Override
  public void setErrorStatus(int status) {
    connectionFigure.setImage(ProblemMarker.getStatusIcon(status));
  }

  @Override
  public void setUISettings(UISettings settings) {
    this.uiSettings = settings;
  }

  @Override
  public void propertyChange(java.beans.PropertyChangeEvent evt) {
    updateVisuals();
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  public Object getAdapter(Class adapter) {
    if (adapter == IPropertySource.class) {
      if (propertySource == null) {
        // cast to Node should be ok, since every edge should have node anchors.
        int startID = ((Node) getSource().getModel()).getID();
        int destID = ((Node) getTarget().getModel()).getID();

        if (getInstance() != null) {
          propertySource =
              new EdgePropertySource(getInstance(), startID, destID, getCastedModel().getType());
        } else {
          propertySource =
              new EdgePropertySource(getTemplate(), startID, destID, getCastedModel().getType());
        }
      }
      propertySource.setModel(getCastedModel());
      return propertySource;
    }
    return super.getAdapter(adapter);
  }

  @Override
  public void setSource(EditPart editPart) {
    // Caches the endpoint's ID for Node and DataElement models. A null part or another model type
    // keeps the previously stored ID.
    super.setSource(editPart);
    if (editPart != null) {
      if (editPart.getModel() instanceof Node) {
        srcNodeID = ((Node) editPart.getModel()).getID();
      } else if (editPart.getModel() instanceof DataElement) {
        srcNodeID = ((DataElement) editPart.getModel()).getID();
      }
    }
  }

  @Override
  public void setTarget(EditPart editPart) {
    super.setTarget(editPart);
    if (editPart != null) {
      if (editPart.getModel() instanceof Node) {
        destNodeID = ((Node) editPart.getModel()).getID();
      } else if (editPart.getModel() instanceof DataElement) {
        destNodeID = ((DataElement) editPart.getModel()).getID();
      }
    }
  }

  /**
   * Returns the ID of the source node element.
   *
   * @return the ID of the source node element.
   */
  public int getSourceNodeID() {
    return srcNodeID;
  }

  /**
   * Returns the ID of the destination node element.
   *
   * @return the ID of the destination node element.
   */
  public int getDestNodeID() {
    return destNodeID;
  }

  @Override
  public void setInstance(Instance instance) {
    this.instance = instance;
  }

  public Instance getInstance() {
    return this.instance;
  }

  public void setActive(Color color) {}

  @Override
  public void setBackgroundColor(Color color) {
    // Background and border both map to the line colour, and a non-null border takes priority.
    // After setBorderColor(red), setBackgroundColor(null) is skipped and the line stays red, while
    // setBackgroundColor(blue) still makes it blue.
    if ((color != null) || (!borderIsSet)) {
      connectionFigure.setForegroundColor(color);
    }
  }

  @Override
  public void setBorderColor(Color color) {
    // A null border clears the flag and the line colour, so a later null background is applied
    // again.
    borderIsSet = (color != null);
    connectionFigure.setForegroundColor(color);
  }

  @Override
  public void setFocused(boolean focus) {}

  @Override
  public void setTextColor(Color color) {}

  @Override
  public Color getBackgroundColor() {
    return connectionFigure.getForegroundColor();
  }

  @Override
  public Color getBorderColor() {
    return null;
  }

  @Override
  public Color getTextColor() {
    return null;
  }

  @Override
  public void setSelected(boolean select) {
    ((Shape) connectionFigure).setLineWidth(select ? 2 : 1);
  }

  @Override
  public boolean testAttribute(Object target, String name, String value) {
    if (name.equals(IProcessEditPart.IS_EDITABLE)) {
      // This checks the template field as set by the factory, not getTemplate(), so the instance's
      // own template is not consulted here.
      if (instance instanceof ChangeableInstance || template instanceof ChangeableTemplate) {
        return true;
      }

      return false;
    } else if (name.equals(IS_CONTROL_EDGE)) {
      // The exact-class check makes subclasses such as SyncEdgeEditPart answer false.
      if (this.getClass() == EdgeEditPart.class) {
        return true;
      }

      return false;
    }

    // Any other attribute name is reported as false.
    return false;
  }



}
