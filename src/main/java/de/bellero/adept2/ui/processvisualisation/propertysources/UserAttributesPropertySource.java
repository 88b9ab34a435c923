/*
 * Shows the user attributes of a container in the Eclipse properties view, with one property per
 * attribute name under the "User Attributes" category. createDescriptor asks
 * arePropertiesChangeable to choose between an editable text descriptor and a read-only one.
 * changePropertyValue writes an edit through UpdateUserAttribute inside a labelled change
 * transaction, against the changeable instance when one is set and against the template otherwise.
 * hasValueChanged compares a proposed value with the stored one. refreshModel moves the source to
 * the editor's current selection after the template is replaced.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.core.changeoperations.UpdateDataElement;
import de.bellero.adept2.core.changeoperations.UpdateNode;
import de.bellero.adept2.core.changeoperations.UpdateTemplate;
import de.bellero.adept2.core.changeoperations.UpdateUserAttribute;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.processvisualisation.ProcessVisualiser;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class UserAttributesPropertySource extends AbstractPropertySource {

	/**
	 * Identifier built by appending a fixed suffix to the plugin ID; the name and value keys below
	 * add "/Name" and "/Value" to it.
	 */
	public static final String ID = Activator.getDefault().getPluginID() + ".propertysources.UserAttributesPropertySource";
	public static final String PROPERTY_NAME = ID + "/Name";
	public static final String PROPERTY_VALUE = ID + "/Value";

	/**
	 * Constructor
	 * 
	 * @param template
	 *          to show the userattributes of
	 */
	public UserAttributesPropertySource(Template template) {
		super(template);
	}

	/**
	 * Constructor
	 * 
	 * @param instance
	 *          to show the userattributes of
	 */
	public UserAttributesPropertySource(Instance instance) {
		super(instance);
	}

	@Override
	public Object getEditableValue() {
		// The editable value is the container itself, not a single attribute.
		return model;
	}

	@Override
	protected List<IPropertyDescriptor> createDescriptor() {
		// Eight is only the starting capacity; the list grows with the number of attributes.
		ArrayList<IPropertyDescriptor> desc = new ArrayList<IPropertyDescriptor>(8);
		for (String entry : getCastedModel().getUserAttributes().keySet()) {
			// arePropertiesChangeable does not read its ids, so every attribute of one container
			// gets the same editable or read-only choice.
			if (this.arePropertiesChangeable(entry)) {
				addTextDescriptor(desc, entry, entry, "User Attributes");
			} else {
				addDescriptor(desc, entry, entry, "User Attributes");
			}
		}
		return desc;
	}

	@Override
	public Object getPropertyValue(Object id) {
		// The id is the attribute name, so an unknown name yields null from the map.
		return getCastedModel().getUserAttributes().get(id);
	}

	private UserAttributeContainer getCastedModel() {
		return (UserAttributeContainer) this.model;
	}

	@Override
	protected void changePropertyValue(Object id, Object value) {
		// An instance, when set, takes priority over the template; value must be non-null because
		// its toString() is taken.
		this.startChangeTransaction();
		if (instance != null) {
			UpdateUserAttribute.performOperation(this.getChangeableInstance(), getCastedModel(), id.toString(), value.toString(), Activator.getDefault().getFullService().getUpdateManager());
		} else {
			UpdateUserAttribute.performOperation(this.getChangeableTemplate(), getCastedModel(), id.toString(), value.toString(), Activator.getDefault().getFullService().getUpdateManager());
		}

		final String transactionLabel = "User attribute change";
		// The label passed here names the transaction that holds the single attribute update.
		this.endChangeTransaction(transactionLabel);
	}

	@Override
	protected boolean hasValueChanged(Object id, Object value) {
		// Returns false only when the name exists and its stored value equals the new one: stored
		// "a" with new "a" gives false, and a new name always gives true.
		if (getCastedModel().getUserAttributes().containsKey(id)) {
			if (getCastedModel().getUserAttributes().get(id).equals(value)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean arePropertiesChangeable(final Object... ids) {
		boolean changeable = false;
		boolean isInstance = false;
		// First gate: an instance that is not a ChangeableInstance, or a template that is not
		// changeable, blocks every edit before the type checks.
		if (this.instance != null) {
			if (!(instance instanceof ChangeableInstance)) { 
				return false;
			} else { 
				isInstance = true;
			}
		} else {
			if (!this.isChangeableTemplate()) {
				return false;
			}
		}

		// The change operation that matches the container's type is asked whether its
		// USER_ATTRIBUTE property may change, in the instance or template context chosen above.
		if (getCastedModel() instanceof Node) {
			if (isInstance) {
				changeable = (UpdateNode.isPossible((ChangeableInstance) instance, (Node) getCastedModel(), new ProcessConstants.NodeProperty[] { ProcessConstants.NodeProperty.USER_ATTRIBUTE }));
			} else {
				changeable = (UpdateNode.isPossible(this.template, (Node) getCastedModel(), new ProcessConstants.NodeProperty[] { ProcessConstants.NodeProperty.USER_ATTRIBUTE }));
			}
		} else if (getCastedModel() instanceof DataElement) {
			if (isInstance) {
				changeable = (UpdateDataElement.isPossible((ChangeableInstance) instance, (DataElement) getCastedModel(), new ProcessConstants.DataElementProperty[] { ProcessConstants.DataElementProperty.USER_ATTRIBUTE }));
			} else {
				changeable = (UpdateDataElement.isPossible(this.template, (DataElement) getCastedModel(), new ProcessConstants.DataElementProperty[] { ProcessConstants.DataElementProperty.USER_ATTRIBUTE }));
			}
		} else if (getCastedModel() instanceof Template) {
			if (isInstance) {
				// Templates are checked by ID, using the instance's ID in the instance case and
				// the template's own ID otherwise.
				changeable = (UpdateTemplate.isPossible(((ChangeableInstance) instance).getID(), new ProcessConstants.TemplateProperty[] { ProcessConstants.TemplateProperty.USER_ATTRIBUTE }));
			} else {
				changeable = (UpdateTemplate.isPossible(this.template.getID(), new ProcessConstants.TemplateProperty[] { ProcessConstants.TemplateProperty.USER_ATTRIBUTE }));
			}
		} else {
			// Container types other than node, data element and template are editable once the
			// first gate has passed.
			return true;
		}
		return changeable;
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
			if (activePart.getModel() instanceof UserAttributeContainer) {
				final UserAttributeContainer newModel;
				UserAttributeContainer model = null;
				// A selection of the same concrete class as the current model replaces it
				// directly, for example one DataElement for another.
				if (activePart.getModel().getClass().equals(this.model.getClass())) {
					model = (UserAttributeContainer) activePart.getModel();
				} else if (this.model instanceof ExecutableBusinessProcess && activePart.getModel() instanceof Node) {
					// When process attributes are shown and a Node is selected, the node's
					// ExecutableBusinessProcess keeps the view on process-level attributes.
					model = ((Node) activePart.getModel()).getExecutableBusinessProcess();
				} else {
					String message = "The type of the user attribute container is unknown";
					// An unmatched pairing is logged as severe before the exception is thrown.
					this.logger.severe(message);
					throw new IllegalArgumentException(message);
				}
				// The template is replaced before setModel, so the new model and the change
				// operations both refer to the new template.
				this.template = newTemplate;
				this.setModel(model);
			}
		}
	}
}
