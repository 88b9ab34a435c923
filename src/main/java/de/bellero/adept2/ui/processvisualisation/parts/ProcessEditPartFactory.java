/*
 * Creates GEF edit parts for process-model objects and wires each one to shared state.
 * getPartForElement picks the class: block-opening node types get BlockEditPart and other nodes
 * DefaultNodeEditPart, templates and instances share TemplateEditPart, sync edges SyncEdgeEditPart
 * and other edges EdgeEditPart, data elements and data edges their own parts, and Integer branches
 * BranchEditPart. createEditPart then registers the part as a change listener on its model and
 * injects the settings, template and instance. Parts call deactivate to remove that registration.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import de.bellero.adept2.core.updatemanager.ChangeListener;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.UISettings;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

public class ProcessEditPartFactory implements EditPartFactory {

  protected final UpdateManager updateManager;

  protected final UISettings uiSettings;

  protected final Template template;

  protected final Instance instance;

  public ProcessEditPartFactory(UpdateManager updateManager, UISettings settings,
      Template template, Instance instance) {
    this.updateManager = updateManager;
    this.uiSettings = settings;
    this.template = template;
    this.instance = instance;
  }

  @Override
  public EditPart createEditPart(EditPart context, Object modelElement) {
    EditPart part = getPartForElement(modelElement);
    part.setModel(modelElement);
    if (part instanceof BranchEditPart == false) {
      // Every part except BranchEditPart is cast to ChangeListener here, so any new part type must
      // implement it or be excluded here.
      this.updateManager.addListener(modelElement, (ChangeListener) part);
    }

    if (part instanceof IProcessEditPart) {
      final IProcessEditPart processEditPart = (IProcessEditPart) part;

      processEditPart.setUISettings(this.uiSettings);
      // Passes the instance's template when an instance is set, so parts and the factory use the
      // same template.
      processEditPart.setTemplate(getTemplate());
      processEditPart.setInstance(instance);
    }

    return part;
  }

  public void deactivate(EditPart part) {
    if (part instanceof ChangeListener) {
      this.updateManager.removeListener(part.getModel(), (ChangeListener) part);
    }
  }

  @SuppressWarnings({"cast", "incomplete-switch"})
  private EditPart getPartForElement(Object modelElement) {
    if (modelElement instanceof Node) {
      // Node classes are looked up by ID in the template, so every node passed in must exist in
      // getTemplate().
      switch (getTemplate().getNodeType(((Node) modelElement).getID())) {
        case NT_STARTFLOW:
        case NT_AND_SPLIT:
        case NT_XOR_SPLIT:
        case NT_STARTLOOP:
        case NT_DFRD_XOR_SPLIT:
          return new BlockEditPart();
        default:
          return new DefaultNodeEditPart();
      }
    } else if (modelElement instanceof Template) {
      return new TemplateEditPart();
    } else if (modelElement instanceof Instance) {
      return new TemplateEditPart();
    } else if (modelElement instanceof Edge) {
      if (((Edge) modelElement).getType() == ProcessConstants.EdgeType.ET_SYNC) {
        return new SyncEdgeEditPart();
      } else {
        return new EdgeEditPart();
      }
    } else if (modelElement instanceof DataElement) {
      return new DataElementEditPart();
    } else if (modelElement instanceof DataEdge) {
      return new DataEdgeEditPart();
    } else if (modelElement instanceof java.lang.Integer) {
      return new BranchEditPart();
    }

    // Unknown model types fail fast instead of yielding a null part.
    throw new RuntimeException("Can't find an EditPart for " + modelElement);
  }

  protected Template getTemplate() {
    if (instance != null) { return instance.getTemplate(); }
    return template;
  }
}
