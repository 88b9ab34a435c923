/*
 * Supplies the Eclipse properties view with descriptors and value changes for one model element of
 * a process template or of an instance. Subclasses build the descriptor list and compare and write
 * values. The base class caches the list until setModel or setTemplate clears it, and passes
 * setPropertyValue through hasValueChanged to changePropertyValue. The add...Descriptor helpers
 * fill the list that createDescriptor returns. startChangeTransaction and endChangeTransaction
 * open and close a transaction on one target, the instance if one is set and else the template;
 * opening it on an instance can swap the instance's template, and then the editor and this source
 * are moved along.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.processvisualisation.ProcessVisualiser;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionManager;
import de.bellero.adept2.util.LoggerTools;

import java.util.List;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * Base class of the property sources of the process visualisation. A source belongs either to a
 * template or to an instance; its model (node, edge, data element, ...) is set with
 * {@link #setModel(Object)}. A value set through {@link #setPropertyValue(Object, Object)} is
 * written only when {@link #hasValueChanged(Object, Object)} reports a change.
 */
public abstract class AbstractPropertySource implements IPropertySource
{
	/** The model element whose properties are shown. */
	protected Object model;

	/** The template of the model element; for an instance its template at construction time. */
	protected Template template;

	/** The instance of the model element, or <code>null</code> for a template. */
	protected Instance instance;

	/** The last created descriptors, <code>null</code> until they are needed. */
	protected List<IPropertyDescriptor> descriptors;

	/** The logger */
	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * Creates a property source for an element of the given template.
	 * 
	 * @param template the template
	 */
	public AbstractPropertySource(Template template)
	{
		// The instance stays null, so every instance-or-template branch below takes the template
		// path.
		this.template = template;
	}

	/**
	 * Creates a property source for an element of the given instance.
	 * 
	 * @param instance the instance
	 */
	public AbstractPropertySource(Instance instance)
	{
		this.instance = instance;
		// A null instance leaves the template null as well.
		this.template = (instance != null) ? instance.getTemplate() : null;
	}

	/**
	 * @return the descriptors of the properties of the current model
	 */
	protected abstract List<IPropertyDescriptor> createDescriptor();

	/**
	 * Writes the new value of the property to the model.
	 */
	protected abstract void changePropertyValue(Object id, Object value);

	/**
	 * @return <code>true</code> if the value differs from the current value of the property
	 */
	protected abstract boolean hasValueChanged(Object id, Object value);

	/**
	 * Binds this source to the element of the new template that matches the current model.
	 */
	protected abstract void refreshModel(Template newTemplate);

	/**
	 * Clearing the cache makes the next getPropertyDescriptors call build the list for the new
	 * model through createDescriptor.
	 */
	public void setModel(Object model)
	{
		this.model = model;
		// the descriptors depend on the model
		this.descriptors = null;
	}

	public Template getTemplate()
	{
		// For an instance the template is read again on each call rather than taken from the
		// field, because startChangeTransaction can replace the instance's template while the
		// field keeps the one from construction.
		return (instance != null) ? instance.getTemplate() : template;
	}

	/**
	 * This only changes what getTemplate returns when no instance is set; the cache is cleared
	 * because the extended descriptors are built with the template.
	 */
	public void setTemplate(Template template)
	{
		this.template = template;
		this.descriptors = null;
	}

	protected boolean isChangeableTemplate()
	{
		// Checks the current template as getTemplate returns it, so for an instance this follows a
		// swapped template.
		return getTemplate() instanceof ChangeableTemplate;
	}

	public ChangeableTemplate getChangeableTemplate()
	{
		return isChangeableTemplate() ? (ChangeableTemplate) getTemplate() : null;
	}

	public ChangeableInstance getChangeableInstance()
	{
		return (instance instanceof ChangeableInstance) ? (ChangeableInstance) instance : null;
	}

	/**
	 * Determines if the given properties can be changed. Here this holds for every property of a
	 * changeable instance or, without an instance, of a changeable template.
	 * 
	 * @param ids the property ids
	 * @return <code>true</code> if all given properties can be changed
	 */
	public boolean arePropertiesChangeable(Object... ids)
	{
		// The ids are not looked at, so the answer is the same for every property. An instance
		// decides on its own type even when its template is changeable.
		if (instance != null)
			return instance instanceof ChangeableInstance;
		return isChangeableTemplate();
	}

	/**
	 * Checks a change before it is made.
	 * 
	 * @return <code>null</code> if the change may be made, else a message why it is refused
	 */
	public String aboutToChange(Object id, Object value)
	{
		// Returning null accepts every change at this level.
		return null;
	}

	@Override
	public Object getEditableValue()
	{
		// The source itself is the editable value, so the properties view hands this object back
		// for edits.
		return this;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		// createDescriptor runs only on the first call after construction, setModel or
		// setTemplate, and it must return a non-null list. Each call then returns a fresh array
		// copied from the cached list.
		if (descriptors == null)
			descriptors = createDescriptor();
		return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
	}

	@Override
	public Object getPropertyValue(Object id)
	{
		// With no value here, a subclass shows values only by overriding this method.
		return null;
	}

	@Override
	public boolean isPropertySet(Object id)
	{
		// Reporting false means the properties view never sees a property as set from this class.
		return false;
	}

	@Override
	public void resetPropertyValue(Object id)
	{
	}

	/**
	 * No transaction is opened here; the write happens only when hasValueChanged returns true, so
	 * writing back the current value does nothing.
	 */
	@Override
	public void setPropertyValue(Object id, Object value)
	{
		if (hasValueChanged(id, value))
			changePropertyValue(id, value);
	}

	/**
	 * Adds a read-only descriptor.
	 */
	protected void addDescriptor(List<IPropertyDescriptor> desc, Object id, String displayName, String category)
	{
		// A plain PropertyDescriptor has no cell editor, which makes the row read-only in the
		// properties view.
		PropertyDescriptor descriptor = new PropertyDescriptor(id, displayName);
		descriptor.setCategory(category);
		desc.add(descriptor);
	}

	/**
	 * Adds a descriptor edited in a text cell.
	 */
	protected void addTextDescriptor(List<IPropertyDescriptor> desc, Object id, String displayName, String category)
	{
		TextPropertyDescriptor descriptor = new TextPropertyDescriptor(id, displayName);
		descriptor.setCategory(category);
		desc.add(descriptor);
	}

	/**
	 * Adds a descriptor with the given cell editor class (<code>null</code>: not editable) and label
	 * provider.
	 */
	protected void addExtendedDescriptor(List<IPropertyDescriptor> desc, Object id, String displayName, String category,
			Class<?> cellEditor, ILabelProvider labelProvider)
	{
		// The descriptor gets the instance and the template as they are at creation time; a later
		// template swap reaches it only once the list is built again.
		ExtendedPropertyDescriptor descriptor = new ExtendedPropertyDescriptor(id, displayName, cellEditor, instance, getTemplate());
		descriptor.setCategory(category);
		// Without a label provider the descriptor keeps its own default label.
		if (labelProvider != null)
			descriptor.setLabelProvider(labelProvider);
		desc.add(descriptor);
	}

	/**
	 * Adds a descriptor edited in a read-only combo box; its value is the index of the label.
	 */
	protected void addExtendedComboBoxDescriptor(List<IPropertyDescriptor> desc, Object id, String displayName, String category,
			String[] labels)
	{
		// The source is passed to the descriptor, which gives the combo box access to this source.
		ExtendedComboBoxPropertyDescriptor descriptor = new ExtendedComboBoxPropertyDescriptor(id, displayName, labels, this);
		descriptor.setCategory(category);
		desc.add(descriptor);
	}

	/**
	 * Starts a change transaction on the instance or template. Starting it on an instance can
	 * replace the instance's template; then the viewer, the selection references and the model of
	 * this source are moved to the new template.
	 */
	protected void startChangeTransaction()
	{
		// The instance branch casts to ChangeableInstance, so this is only valid when
		// arePropertiesChangeable is true.
		ADEPT2ClientService service = Activator.getDefault().getFullService();
		if (instance != null)
		{
			// The template is read before and after the operation and compared by identity, to
			// find out whether starting the transaction replaced it.
			Template oldTemplate = instance.getTemplate();
			StartTransaction.performOperation((ChangeableInstance) instance, service.getUpdateManager());
			Template newTemplate = instance.getTemplate();
			if (oldTemplate != newTemplate)
			{
				// Only an active ProcessVisualiser editor is updated: its viewer shows the new
				// template first, then the selection manager moves the references of the active
				// group to the new template.
				IEditorPart pv = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
				if (pv instanceof ProcessVisualiser)
				{
					((ProcessVisualiser) pv).getGraphicalViewer().setContents(newTemplate);
					SelectionManager manager = ((ProcessVisualiser) pv).getSelectionManager();
					manager.updateSelectionReferencesForGroup(newTemplate, manager.getActiveGroup().getDefinition());
				}
				// This runs even when the active editor is not a ProcessVisualiser, so the source
				// itself always follows the new template.
				refreshModel(newTemplate);
			}
		}
		else
		{
			// For a template that is not changeable, getChangeableTemplate yields null here.
			StartTransaction.performOperation(getChangeableTemplate(), service.getUpdateManager());
		}
	}

	/**
	 * Ends the change transaction started with {@link #startChangeTransaction()}.
	 * 
	 * @param transactionLabel the label of the transaction
	 */
	protected void endChangeTransaction(String transactionLabel)
	{
		// The branch must match the one in startChangeTransaction, so the transaction is closed on
		// the object it was opened on; nothing is refreshed here because only starting can swap
		// the template.
		ADEPT2ClientService service = Activator.getDefault().getFullService();
		if (instance != null)
			EndTransaction.performOperation((ChangeableInstance) instance, service.getUpdateManager(), transactionLabel);
		else
			EndTransaction.performOperation(getChangeableTemplate(), service.getUpdateManager(), transactionLabel);
	}
}
