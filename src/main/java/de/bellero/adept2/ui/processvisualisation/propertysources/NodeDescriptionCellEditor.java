/*
 * Edits a node's description through a modal dialogue opened from a property cell. openDialogBox
 * reads the Node held as the cell value, opens SystemDataConsumerDialogue with the current
 * description and a dependency provider for that node, and returns either a ConsumerString with
 * the new text and parameter bindings or the unchanged Node. updateContents turns whichever of the
 * two is current into the cell's text.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.core.changeoperations.NodeDependencyProvider;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A dialog cell editor for the description of a node.
 */
public class NodeDescriptionCellEditor extends DialogCellEditor {


  protected final Logger logger = LoggerTools.getLogger(this);

  /**
   * Used for the change-permission check and the dependency provider; the Instance constructor
   * keeps only the instance's template.
   */
  private final Template template;

  public NodeDescriptionCellEditor(Composite parent, Template template) {
    super(parent);
    this.template = template;
  }

  public NodeDescriptionCellEditor(Composite parent, Instance instance) {
    super(parent);
    this.template = instance.getTemplate();
  }


  /**
   * Expects the cell value to be a Node; for a template that is not a ChangeableTemplate the
   * dialogue is skipped.
   */
  protected Object openDialogBox(Control cellEditorWindow) {
    Node node = (Node) getValue();
    if (!(this.template instanceof ChangeableTemplate)) {
      this.logger.severe("The system data consumer dialog was called for a "
          + "non-changeable template. Ignoring request!");
      return node;
    }

    SystemDataConsumerDialogue dialogue =
        new SystemDataConsumerDialogue(cellEditorWindow.getShell(), "Node Description");

    // The description is opened with true as the second argument, while the name and group name
    // editors pass false.
    dialogue.open(node.getDescription(), true,
        new NodeDependencyProvider(this.template, node.getID()), null);

    if (dialogue.wasConsumerStringOrBindingsChanged()) {
      // Deactivate the editor before returning the new consumer string
      deactivate();

      return new ConsumerString(dialogue.getConsumerString(), dialogue.getParameterBindings());
    }

    return node;
  }


  @Override
  protected void updateContents(Object value) {
    String text = "";
    if (value != null) {
      if (value instanceof ConsumerString) {
        text = ((ConsumerString) value).getString();
      } else {
        text = ((Node) value).getDescription();
      }
    }
    super.updateContents(text);
  }



}
