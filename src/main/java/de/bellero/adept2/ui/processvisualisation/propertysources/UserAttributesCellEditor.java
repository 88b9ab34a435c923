/*
 * A dialog cell editor for the user attributes of a template or instance: its button opens
 * UserAttributesDialogue on the container tracked in actualUac. doSetValue adopts a value as
 * actualUac only while actualUac is null. openDialogBox snapshots the attributes, runs the dialog,
 * and returns either the tracked container or, if the attributes differ, a new container around
 * the edited map. updateContents shows the attribute count in brackets, or EMPTY for a null value.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Cell editor to display user attributes and allow editing of them.
 */
public class UserAttributesCellEditor extends DialogCellEditor {

  private Template template;

  private Instance instance;

  /**
   * Set only by doSetValue while it is null, so a later setValue leaves it unchanged unless
   * openDialogBox first clears it.
   */
  private UserAttributeContainer actualUac;

  /**
   * @param parent
   *        the parent control
   * @param template
   *        the template whose user attributes are edited
   */
  public UserAttributesCellEditor(Composite parent, Template template) {
    super(parent);
    this.template = template;
  }

  /**
   * @param parent
   *        the parent control
   * @param instance
   *        the instance whose user attributes are edited
   */
  public UserAttributesCellEditor(Composite parent, Instance instance) {
    super(parent);
    this.instance = instance;
    this.template = instance.getTemplate();
  }

  @Override
  protected Object openDialogBox(Control cellEditorWindow) {
    UserAttributesDialogue cDialog = null;
    if (instance != null) {
      cDialog = new UserAttributesDialogue(cellEditorWindow.getShell(), instance);
    } else {
      cDialog = new UserAttributesDialogue(cellEditorWindow.getShell(), template);
    }

    // The attributes are copied before the dialog opens, so edits made by the dialog cannot alter
    // the snapshot; actualUac is dereferenced here, so a value must be set before the button is
    // pressed.
    Map<String, String> before = new HashMap<String, String>(this.actualUac.getUserAttributes());

    cDialog.setValue(actualUac);
    cDialog.open();

    // If the dialog returns a different container object, actualUac is cleared first so that the
    // following setValue, via doSetValue, adopts it.
    if (this.actualUac != cDialog.getModel()) {
      this.actualUac = null;
      this.setValue(cDialog.getModel());
    }

    Object ret = this.actualUac;

    final UserAttributeContainer editedUac = cDialog.getModel();
    final Map<String, String> after = editedUac.getUserAttributes();

    // For example, before {a=1} and after {a=2} returns a new wrapper whose only real data is the
    // edited map, since its single-value getter returns null and its setters do nothing; equal
    // maps return actualUac.
    if (!before.equals(after)) {
      this.actualUac = editedUac;
      ret = new UserAttributeContainer() {

        @Override
        public Map<String, String> getUserAttributes() {
          return after;
        }

        @Override
        public String getUserAttributeValue(String attributeName) {
          return null;
        }

        @Override
        public void setUserAttributeValue(String attributeName, String attributeValue) {
        }

        @Override
        public void removeUserAttributeValue(String attributeName) {
        }
      };
    }

    return ret;
  }

  @Override
  protected void doSetValue(Object value) {
    if (this.actualUac == null) {
      this.actualUac = (UserAttributeContainer) value;
    }
    super.doSetValue(value);
  }

  @Override
  protected void updateContents(Object value) {
    String text = "";
    if (value != null) {
      // For example, a container with 3 attributes is shown as "[3]".
      text = "[" + ((UserAttributeContainer) value).getUserAttributes().size() + "]";
    } else {
      text = "EMPTY";
    }

    super.updateContents(text);
  }
}
