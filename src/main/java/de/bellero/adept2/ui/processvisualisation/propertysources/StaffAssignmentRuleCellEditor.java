/*
 * Edits a node's staff assignment rule through a dialogue supplied by a pluggable provider.
 * openDialogBox reads the Node held as the cell value and asks the first provider in
 * StaffAssignmentRuleDialogueRegistry to create a dialogue with the shell and the org model
 * manager. It opens that dialogue with the node's current rule and a dependency provider for the
 * node. A changed rule is returned as a ConsumerString with its parameter bindings; otherwise the
 * unchanged Node is returned.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.core.changeoperations.NodeDependencyProvider;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogue;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueProvider;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueRegistry;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A dialog cell editor for the staff assignment rule of a node.
 */
public class StaffAssignmentRuleCellEditor extends DialogCellEditor {


  protected final Logger logger = LoggerTools.getLogger(this);

  protected final Template template;

  
  public StaffAssignmentRuleCellEditor(Composite parent, Template template) {
    super(parent);
    this.template = template;
  }


  public StaffAssignmentRuleCellEditor(Composite parent, Instance instance) {
    super(parent);
    this.template = instance.getTemplate();
  }


  @Override
  protected Object openDialogBox(Control cellEditorWindow) {
    Node node = (Node) getValue();

    // Non-changeable templates never reach the registry; the Node is returned unchanged.
    if (!(this.template instanceof ChangeableTemplate)) {
      this.logger.severe("The staff assignment rule dialog was called for a "
          + "non-changeable template. Ignoring request!");
      return node;
    }

    StaffAssignmentRuleDialogueProvider[] providers =
        StaffAssignmentRuleDialogueRegistry.getProviders();
    // An empty registry is treated as a setup error and thrown rather than logged, unlike the
    // non-changeable case above.
    if (providers.length == 0) {
      throw new RuntimeException(
          "There are no registered Staff Assignment Rule Dialogue providers!");
    }


    // Create the dialogue with the first registered provider
    StaffAssignmentRuleDialogue dialogue =
        providers[0].createDialogue(cellEditorWindow.getShell(),
            Activator.getDefault().getFullService().getOrgModelManager());

    // The dependency provider is built from the template and the node's ID, as in the other node
    // cell editors.
    dialogue.open(node.getStaffAssignmentRule(),
        new NodeDependencyProvider(this.template, node.getID()));



    if (dialogue.wasStaffAssignmentRuleChanged()) {
      // Deactivate the editor before returning the new consumer string
      deactivate();

      return new ConsumerString(dialogue.getStaffAssignmentRule(), dialogue.getParameterBindings());
    }

    return node;
  }


  @Override
  protected void updateContents(Object value) {
    String text = "";
    // Three value shapes are accepted: a dialogue, a ConsumerString and a Node. The Node branch
    // covers everything else, so any other type fails the cast.
    if (value != null) {
      if (value instanceof StaffAssignmentRuleDialogue) {
        text = ((StaffAssignmentRuleDialogue) value).getStaffAssignmentRule();
      } else if (value instanceof ConsumerString) {
        text = ((ConsumerString) value).getString();
      } else {
        text = ((Node) value).getStaffAssignmentRule();
      }
    }
    super.updateContents(text);
  }



}
