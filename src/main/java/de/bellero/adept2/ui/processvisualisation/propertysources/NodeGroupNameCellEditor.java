/*
 * Edits a node's group name by the same flow as the description editor. The Node held as the cell
 * value is passed to SystemDataConsumerDialogue together with its group name and a dependency
 * provider for its ID, and a changed result comes back as a ConsumerString holding the new text
 * and parameter bindings. Unchanged or refused edits return the original Node, and updateContents
 * shows the text of either kind of value.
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
 * A dialog cell editor for the group name of the node.
 */
public class NodeGroupNameCellEditor extends DialogCellEditor {


  protected final Logger logger = LoggerTools.getLogger(this);

  /**
   * Tested for ChangeableTemplate before each dialogue; built from the instance's template when
   * constructed from an Instance.
   */
  protected final Template template;

  public NodeGroupNameCellEditor(Composite parent, Template template) {
    super(parent);
    this.template = template;
  }


  public NodeGroupNameCellEditor(Composite parent, Instance instance) {
    super(parent);
    this.template = instance.getTemplate();
  }


  @Override
  protected Object openDialogBox(Control cellEditorWindow) {
    Node node = (Node) getValue();
    if (!(this.template instanceof ChangeableTemplate)) {
      this.logger.severe("The system data consumer dialog was called for a "
          + "non-changeable template. Ignoring request!");
      return node;
    }

    SystemDataConsumerDialogue dialogue =
        new SystemDataConsumerDialogue(cellEditorWindow.getShell(), "Node Group Name");

    // Opened with false as the second argument, as for the node name; the description editor
    // passes true.
    dialogue.open(node.getGroupName(), false,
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
        text = ((Node) value).getGroupName();
      }
    }
    super.updateContents(text);
  }



}
