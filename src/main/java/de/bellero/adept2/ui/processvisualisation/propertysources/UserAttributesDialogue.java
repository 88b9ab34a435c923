/*
 * Edits the user attributes of one model element in a string-map dialog, sending every add, update
 * and remove through the UpdateUserAttribute change operation. Each edit method first picks a
 * target: the instance when one is set, otherwise the changeable template. It then asks isPossible
 * with the same arguments it will use, and only if that passes runs performOperation between
 * startChangeTransaction and endChangeTransaction. A removal is an update whose new value is null.
 * refreshModel re-targets the dialog on the active editor's selection once the template has been
 * replaced.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.core.changeoperations.UpdateUserAttribute;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.processvisualisation.ProcessVisualiser;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionManager;

import java.util.Map;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog over a UserAttributeContainer, so getModel() is whatever node, data element, process or
 * template currently owns the attributes being edited.
 */
class UserAttributesDialogue extends StringMapDialogue<UserAttributeContainer> {

	/**
	 * Creates a new instance for changing a user attribute of a template
	 * 
	 * @param parent
	 *          the parent shell
	 * @param template
	 *          the template that owns the user attribute
	 */
	public UserAttributesDialogue(Shell parent, Template template) {
		super(parent, template);
	}

	/**
	 * Creates a new instance for changing a user attribute of an instance
	 * 
	 * @param parent
	 *          the parent shell
	 * @param instance
	 *          the instance that owns the user attribute
	 */
	public UserAttributesDialogue(Shell parent, Instance instance) {
		super(parent, instance);
	}

	@Override
	protected boolean removeEntry(String[] entry) {
		// The instance branch wins whenever an instance is set: a non-changeable instance gives
		// false and never falls back to the template branch.
		if (this.instance != null) {
			// A null value asks the change operation to delete the attribute named by entry[0];
			// when isPossible refuses, the model is untouched and false is returned.
			if (instance instanceof ChangeableInstance && UpdateUserAttribute.isPossible((ChangeableInstance) this.instance, getModel(), entry[0], null)) {
				// The single operation runs inside a change transaction opened just before it and
				// closed just after it.
				startChangeTransaction();
				UpdateUserAttribute.performOperation((ChangeableInstance) this.instance, getModel(), entry[0], null, Activator.getDefault().getFullService().getUpdateManager());
				endChangeTransaction();
				return true;
			}
		} else {
			// Template edits need both isChangeable() and the change operation's own permission
			// for this name and value.
			if (this.isChangeable() && UpdateUserAttribute.isPossible(getChangeableTemplate(), getModel(), entry[0], null)) {
				startChangeTransaction();
				UpdateUserAttribute.performOperation(getChangeableTemplate(), getModel(), entry[0], null, Activator.getDefault().getFullService().getUpdateManager());
				endChangeTransaction();
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean updateEntry(String[] entry, String property, String newValue) {
		if (this.instance != null) {
			// Only the "Value" column is accepted; an edit to any other property, such as the
			// name, returns false with nothing changed.
			if (instance instanceof ChangeableInstance && UpdateUserAttribute.isPossible((ChangeableInstance) this.instance, getModel(), entry[0], newValue) && property.equals("Value")) {
				startChangeTransaction();
				UpdateUserAttribute.performOperation((ChangeableInstance) this.instance, getModel(), entry[0], newValue, Activator.getDefault().getFullService().getUpdateManager());
				endChangeTransaction();
				return true;
			}
		} else {
			if (this.isChangeable() && UpdateUserAttribute.isPossible(getChangeableTemplate(), getModel(), entry[0], newValue) && property.equals("Value")) {
				startChangeTransaction();
				UpdateUserAttribute.performOperation(getChangeableTemplate(), getModel(), entry[0], newValue, Activator.getDefault().getFullService().getUpdateManager());
				endChangeTransaction();
				return true;
			}
		}

		return false;
	}

	@Override
	protected boolean addEntry(String[] entry) {
		if (this.instance != null) {
			// entry[0] is the attribute name and entry[1] its value, both passed unchanged to
			// isPossible and performOperation.
			if (instance instanceof ChangeableInstance && UpdateUserAttribute.isPossible((ChangeableInstance) this.instance, getModel(), entry[0], entry[1])) {
				startChangeTransaction();
				UpdateUserAttribute.performOperation((ChangeableInstance) this.instance, getModel(), entry[0], entry[1], Activator.getDefault().getFullService().getUpdateManager());
				endChangeTransaction();
				return true;
			}
		} else {
			if (this.isChangeable() && UpdateUserAttribute.isPossible(getChangeableTemplate(), getModel(), entry[0], entry[1])) {
				startChangeTransaction();
				UpdateUserAttribute.performOperation(getChangeableTemplate(), getModel(), entry[0], entry[1], Activator.getDefault().getFullService().getUpdateManager());
				endChangeTransaction();
				return true;
			}
		}
		return false;
	}

	@Override
	protected Map<String, String> getEntryMap() {
		// Entries come straight from the model's user attribute map, so the dialog lists exactly
		// what the container currently holds.
		return getModel().getUserAttributes();
	}

	@Override
	protected String getTitle() {
		return "User Attributes";
	}

	@Override
	protected String warningMessageBoxString() {
		// Prompt text asking whether an attribute whose name already exists should be replaced.
		String message = "A user attribute with the given name already exists. Do you want to replace it.";
		return message;
	}

	@Override
	protected void refreshModel(Template newTemplate) {
		// The new model is found through the active editor's selection; if that editor is not a
		// ProcessVisualiser, nothing is changed.
		IEditorPart pv = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		SelectionManager manager = null;
		if (pv instanceof ProcessVisualiser) {
			manager = ((ProcessVisualiser) pv).getSelectionManager();
			IProcessEditPart activePart = manager.getActiveEditPart();
			// A selected element that is not a UserAttributeContainer leaves the dialog on its
			// current model and template.
			if (activePart.getModel() instanceof UserAttributeContainer) {
				final UserAttributeContainer newModel;
				UserAttributeContainer model = null;
				// Same concrete class as the current model, for example Node and Node: the
				// selected element itself becomes the model.
				if (activePart.getModel().getClass().equals(getModel().getClass())) {
					model = (UserAttributeContainer) activePart.getModel();
				} else if (getModel() instanceof ExecutableBusinessProcess && activePart.getModel() instanceof Node) {
					model = ((Node) activePart.getModel()).getExecutableBusinessProcess();
				} else {
					// Any other pairing, such as a DataElement dialog with a Node selected, is
					// rejected with an exception.
					String message = "The type of the user attribute container is unknown";
					throw new IllegalArgumentException(message);
				}

				// The new template is stored before setValue swaps in the model, so both refer to
				// the replaced template.
				this.template = newTemplate;
				this.setValue(model);
			}
		}
	}
}
