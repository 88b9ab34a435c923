/*
 * Presents one data element of a process template or running instance as rows for the Eclipse
 * properties view. createDescriptor asks arePropertiesChangeable, which checks
 * UpdateDataElement.isPossible, whether each row gets an editor (text, combo box or custom cell
 * editor) or stays read-only. getPropertyValue returns combo indices for editable combo rows and
 * raw values otherwise. changePropertyValue and hasValueChanged read those indices back. Each edit
 * builds a partial DataElement carrying only the edited field and applies UpdateDataElement with
 * that single DataElementProperty, inside a start/end change transaction. The user attributes row
 * is delegated to a cached nested UserAttributesPropertySource.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import static de.bellero.adept2.model.globals.CommonConstants.UUID_NOT_EXISTING;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.UpdateDataElement;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.Activator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class DataElementPropertySource extends AbstractPropertySource
{
	/**
	 * Every property key is this ID plus a suffix, so the keys are distinct strings and are
	 * matched with equals throughout the class.
	 */
	public static final String ID = Activator.getDefault().getPluginID() + ".propertysources.DataElementPropertySource";
	public static final String PROPERTY_DESCRIPTION = ID + "/Description";
	private static final String PROPERTY_ID = ID + "/ID";
	public static final String PROPERTY_NAME = ID + "/Name";
	public static final String PROPERTY_TYPE = ID + "/Type";
	private static final String PROPERTY_USER_ATTRIBUTES = ID + "/UserAttributes";
	public static final String PROPERTY_USER_DEFINED_TYPE = ID + "/UserDefinedAttributes";
	public static final String PROPERTY_IDENTIFIER = ID + "/Identifier";
	private static final String PROPERTY_VIRTUAL = ID + "/Virtual";
	public static final String PROPERTY_PUBLIC = ID + "/Public";
	/**
	 * Created lazily on the first read of the user attributes row and set to null after an edit of
	 * that row, so the next read builds a fresh one.
	 */
	private UserAttributesPropertySource userAttributesPropertySource;

	public DataElementPropertySource(Template modelOfPropertySource)
	{
		super(modelOfPropertySource);
	}

	public DataElementPropertySource(Instance instance)
	{
		super(instance);
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		// The list is rebuilt on every call, so editability follows the current changeability of
		// the model; getPropertyValue relies on this to find out which descriptor kind each row
		// currently has.
		descriptors = createDescriptor();
		return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
	}

	@Override
	protected List<IPropertyDescriptor> createDescriptor()
	{
		List<IPropertyDescriptor> desc = new ArrayList<>(9);

		// Labels follow the enum declaration order, so a combo index equals the constant's
		// ordinal. If the type is the third constant, getPropertyValue returns 2, and a selection
		// of 2 maps back through AdeptDataType.values()[2].
		String[] dataElementTypeStrings = new String[AdeptDataType.values().length];
		int i = 0;

		// creating an comboboxproperty for datatypes
		for(AdeptDataType dataElementType : AdeptDataType.values())
		{
			dataElementTypeStrings[i] = dataElementType.toString();
			i++;
		}

		// The element ID is never editable; arePropertiesChangeable also returns false for it.
		addDescriptor(desc, PROPERTY_ID, "ID", "Info");
		// Description and name are checked together, so both become editable only when an update
		// of both properties is possible.
		if(arePropertiesChangeable(PROPERTY_DESCRIPTION, PROPERTY_NAME))
		{
			addTextDescriptor(desc, PROPERTY_DESCRIPTION, "Description", "Info");
			addTextDescriptor(desc, PROPERTY_NAME, "Name", "Info");
		}
		else
		{
			addDescriptor(desc, PROPERTY_DESCRIPTION, "Description", "Info");
			addDescriptor(desc, PROPERTY_NAME, "Name", "Info");
		}
		if(arePropertiesChangeable(PROPERTY_USER_ATTRIBUTES))
		{
			addExtendedDescriptor(desc, PROPERTY_USER_ATTRIBUTES, "User Attributes", "Misc", UserAttributesCellEditor.class,
					new UserAttributesLabelProvider());
		}
		else
		{
			// With a null cell editor the attributes are still shown through the label provider,
			// but they cannot be edited.
			addExtendedDescriptor(desc, PROPERTY_USER_ATTRIBUTES, "User Attributes", "Misc", null, new UserAttributesLabelProvider());
		}
		if(arePropertiesChangeable(PROPERTY_TYPE, PROPERTY_USER_DEFINED_TYPE))
		{
			addExtendedComboBoxDescriptor(desc, PROPERTY_TYPE, "Type", "Info", dataElementTypeStrings);
			addTextDescriptor(desc, PROPERTY_USER_DEFINED_TYPE, "User Defined Type", "Info");
		}
		else
		{
			addDescriptor(desc, PROPERTY_TYPE, "Type", "Info");
			addDescriptor(desc, PROPERTY_USER_DEFINED_TYPE, "User Defined Type", "Info");
		}
		if(arePropertiesChangeable(PROPERTY_PUBLIC))
		{
			// "true" sits at index 0 and "false" at index 1; getPropertyValue, changePropertyValue
			// and hasValueChanged all rely on this 0 = true mapping.
			addExtendedComboBoxDescriptor(desc, PROPERTY_PUBLIC, "Public", "Info", new String[] {
					"true", "false" });
		}
		else
		{
			addDescriptor(desc, PROPERTY_PUBLIC, "Public", "Info");
		}
		if(arePropertiesChangeable(PROPERTY_IDENTIFIER))
		{
			// The custom cell editor works on the identifier's UUID, which is why getPropertyValue
			// hands the raw ID to this descriptor.
			addExtendedDescriptor(desc, PROPERTY_IDENTIFIER, "Identifier", "Info", IdentifierCellEditor.class, new IdentifierLabelProvider());
		}
		else
		{
			addDescriptor(desc, PROPERTY_IDENTIFIER, "Identifier", "Info");
		}
		if(arePropertiesChangeable(PROPERTY_VIRTUAL))
		{
			addExtendedComboBoxDescriptor(desc, PROPERTY_VIRTUAL, "Virtual", "Info", new String[] { "true", "false" });
		}
		else
		{
			addDescriptor(desc, PROPERTY_VIRTUAL, "Virtual", "Info");
		}

		return desc;
	}

	/**
	 * The shape of the returned value depends on the descriptor kind: editable combo rows get an
	 * int index, the identifier editor gets a UUID, and read-only rows get the model value or a
	 * display string. Unknown keys yield null.
	 */
	@Override
	public Object getPropertyValue(Object id)
	{
		if(id.equals(PROPERTY_ID))
			return getCastedModel().getID();
		if(id.equals(PROPERTY_NAME))
			return getCastedModel().getName();
		if(id.equals(PROPERTY_DESCRIPTION))
			return getCastedModel().getDescription();
		if(id.equals(PROPERTY_TYPE))
		{
			// The descriptors are rebuilt here only to find out whether the Type row is currently
			// a combo box.
			for(IPropertyDescriptor descriptor : getPropertyDescriptors())
			{
				if(descriptor.getId().equals(id))
				{
					if(descriptor instanceof ExtendedComboBoxPropertyDescriptor)
					{
						// Counts positions in values() until the model's type matches. For
						// example, a type equal to the second constant returns 1.
						int typeIndex = 0;
						for(AdeptDataType dataElementType : AdeptDataType.values())
						{
							if(getCastedModel().getDataType().equals(dataElementType))
								return typeIndex;
							typeIndex++;
						}
					}
				}
			}
			// Used when the row is read-only, or when no constant matched, and returns the enum
			// value itself.
			return getCastedModel().getDataType();
		}
		if(id.equals(PROPERTY_USER_ATTRIBUTES))
		{
			if(userAttributesPropertySource == null)
			{
				// The nested source is bound to the same context as this one, either the instance
				// or its template.
				if(instance != null)
					userAttributesPropertySource = new UserAttributesPropertySource(instance);
				else
					userAttributesPropertySource = new UserAttributesPropertySource(getTemplate());
			}
			// The model is reassigned on every read, so the nested source follows the current
			// element even after refreshModel has swapped it.
			userAttributesPropertySource.setModel(model);
			return userAttributesPropertySource;
		}
		if(id.equals(PROPERTY_IDENTIFIER))
		{
			for(IPropertyDescriptor descriptor : getPropertyDescriptors())
			{
				if(descriptor.getId().equals(id))
				{
					if(descriptor instanceof ExtendedPropertyDescriptor)
					{
						return getCastedModel().getIdentifierID();
					}
				}
			}
			// In the read-only case the label provider turns the identifier ID into its display
			// text.
			return new IdentifierLabelProvider().getText(getCastedModel().getIdentifierID());
		}
		if(id.equals(PROPERTY_PUBLIC))
		{
			for(IPropertyDescriptor descriptor : getPropertyDescriptors())
			{
				if(descriptor.getId().equals(id))
				{
					if(descriptor instanceof ExtendedComboBoxPropertyDescriptor)
					{
						// Maps true to 0 and false to 1 so that the combo shows the matching
						// entry.
						return getCastedModel().isPublic() ? 0 : 1;
					}
				}
			}
			return getCastedModel().isPublic();
		}
		if(id.equals(PROPERTY_VIRTUAL))
		{
			for(IPropertyDescriptor descriptor : getPropertyDescriptors())
			{
				if(descriptor.getId().equals(id))
				{
					if(descriptor instanceof ExtendedComboBoxPropertyDescriptor)
					{
						return getCastedModel().isVirtual() ? 0 : 1;
					}
				}
			}
			return getCastedModel().isVirtual();
		}
		if(id.equals(PROPERTY_USER_DEFINED_TYPE))
		{
			String userdefinedType = getCastedModel().getUDTName();
			// A missing user-defined type name is shown as an empty string instead of null.
			return userdefinedType == null ? "" : userdefinedType;
		}

		return null;
	}

	protected DataElement getCastedModel()
	{
		// Assumes the model held by the base class is a DataElement; any other model throws
		// ClassCastException.
		return (DataElement)model;
	}

	@Override
	protected void changePropertyValue(Object id, Object value)
	{
		// For an instance, the cached model is compared by identity with the element of the same
		// ID in the instance's current template. If they differ, the model is fetched again so the
		// edit and later reads use the live object.
		if(instance != null && getCastedModel() != instance.getTemplate().getDataElement(getCastedModel().getID()))
		{
			refreshModel(instance.getTemplate());
		}

		// User attributes are edited through the nested property source. This method only drops
		// the cache and returns before any transaction is started.
		if(id.equals(PROPERTY_USER_ATTRIBUTES))
		{
			userAttributesPropertySource = null;
			return;
		}

		ChangeableTemplate changeTemplate = getChangeableTemplate();
		ChangeableInstance changeableInstance = null;

		boolean isInstance = false;
		if(instance != null)
		{
			// The cast relies on arePropertiesChangeable, which allows editors for instances only
			// when the instance is a ChangeableInstance.
			changeableInstance = (ChangeableInstance)instance;
			isInstance = true;
		}

		// Every branch below, including an unmatched key, runs between this call and
		// endChangeTransaction, so the transaction is always closed.
		startChangeTransaction();

		ADEPT2ClientService service = Activator.getDefault().getFullService();
		SessionToken session = service.getSessionToken();
		DataElement current = (DataElement)model;
		if(id.equals(PROPERTY_DESCRIPTION))
		{
			// The factory call builds a throwaway element that carries only the current ID and the
			// new description; the other fields are null, false or UUID_NOT_EXISTING. The single
			// DESCRIPTION flag names the one field the update takes from it. The same pattern
			// repeats in each branch below.
			DataElement dataElement = service.getProcessModelFactory().createDataElement(current.getID(), null, null, (String)value, null,
					null, UUID_NOT_EXISTING, false, false, null, null, null);

			if(isInstance)
			{
				UpdateDataElement.performOperation(session, changeableInstance, dataElement, service.getUpdateManager(),
						new DataElementProperty[] { DataElementProperty.DESCRIPTION });
			}
			else
			{
				UpdateDataElement.performOperation(session, changeTemplate, dataElement, service.getUpdateManager(),
						new DataElementProperty[] { DataElementProperty.DESCRIPTION });
			}
		}
		else if(id.equals(PROPERTY_NAME))
		{
			DataElement dataElement = service.getProcessModelFactory().createDataElement(current.getID(), (String)value, null, null, null,
					null, UUID_NOT_EXISTING, false, false, null, null, null);

			if(isInstance)
			{
				UpdateDataElement.performOperation(session, changeableInstance, dataElement, service.getUpdateManager(),
						new DataElementProperty[] { DataElementProperty.NAME });
			}
			else
			{
				UpdateDataElement.performOperation(session, changeTemplate, dataElement, service.getUpdateManager(),
						new DataElementProperty[] { DataElementProperty.NAME });
			}
		}
		else if(id.equals(PROPERTY_IDENTIFIER))
		{
			// The value is the UUID produced by the identifier cell editor, not the display text.
			DataElement dataElement = service.getProcessModelFactory().createDataElement(current.getID(), null, null, null, null, null,
					(UUID)value, false, false, null, null, null);

			if(isInstance)
			{
				UpdateDataElement.performOperation(session, changeableInstance, dataElement, service.getUpdateManager(),
						new DataElementProperty[] { DataElementProperty.IDENTIFIER });
			}
			else
			{
				UpdateDataElement.performOperation(session, changeTemplate, dataElement, service.getUpdateManager(),
						new DataElementProperty[] { DataElementProperty.IDENTIFIER });
			}
		}
		else if(id.equals(PROPERTY_PUBLIC))
		{
			// The combo index is converted back to a boolean: 0 ("true") gives true, and 1
			// ("false") gives false. Any value that is not an Integer throws on the cast.
			boolean isPublic = ((int)value == 0);
			DataElement dataElement = service.getProcessModelFactory().createDataElement(current.getID(), null, null, null, null, null,
					UUID_NOT_EXISTING, isPublic, false, null, null, null);

			if(isInstance)
			{
				UpdateDataElement.performOperation(session, changeableInstance, dataElement, service.getUpdateManager(),
						new DataElementProperty[] { DataElementProperty.PUBLIC });
			}
			else
			{
				UpdateDataElement.performOperation(session, changeTemplate, dataElement, service.getUpdateManager(),
						new DataElementProperty[] { DataElementProperty.PUBLIC });
			}
		}
		else if(id.equals(PROPERTY_VIRTUAL))
		{
			boolean isVirtual = ((int)value == 0);
			DataElement dataElement = service.getProcessModelFactory().createDataElement(current.getID(), null, null, null, null, null,
					UUID_NOT_EXISTING, false, isVirtual, null, null, null);

			if(isInstance)
			{
				UpdateDataElement.performOperation(session, changeableInstance, dataElement, service.getUpdateManager(),
						new DataElementProperty[] { DataElementProperty.VIRTUAL });
			}
			else
			{
				UpdateDataElement.performOperation(session, changeTemplate, dataElement, service.getUpdateManager(),
						new DataElementProperty[] { DataElementProperty.VIRTUAL });
			}
		}
		else if(id.equals(PROPERTY_TYPE))
		{
			// The combo index selects the enum constant by ordinal, for example 0 gives the first
			// constant. An index outside values() throws ArrayIndexOutOfBoundsException.
			DataElement dataElement = service.getProcessModelFactory().createDataElement(current.getID(), null,
					AdeptDataType.values()[(Integer)value], null, null, null, UUID_NOT_EXISTING, false, false, null, null, null);

			if(isInstance)
			{
				UpdateDataElement.performOperation(session, changeableInstance, dataElement, service.getUpdateManager(),
						new DataElementProperty[] { DataElementProperty.TYPE });
			}
			else
			{
				UpdateDataElement.performOperation(session, changeTemplate, dataElement, service.getUpdateManager(),
						new DataElementProperty[] { DataElementProperty.TYPE });
			}
		}
		else if(id.equals(PROPERTY_USER_DEFINED_TYPE))
		{
			DataElement dataElement = service.getProcessModelFactory().createDataElement(current.getID(), null, null, null, (String)value, null,
					UUID_NOT_EXISTING, false, false, null, null, null);

			if(isInstance)
			{
				UpdateDataElement.performOperation(session, changeableInstance, dataElement, service.getUpdateManager(),
						new DataElementProperty[] { DataElementProperty.USER_DEFINED_TYPE });
			}
			else
			{
				UpdateDataElement.performOperation(session, changeTemplate, dataElement, service.getUpdateManager(),
						new DataElementProperty[] { DataElementProperty.USER_DEFINED_TYPE });
			}
		}

		String transactionLabel = "Data element change";
		endChangeTransaction(transactionLabel);
	}

	/**
	 * Returns false only when a handled property already holds the given value; any key without a
	 * matching branch counts as changed.
	 */
	@Override
	protected boolean hasValueChanged(Object id, Object value)
	{
		DataElement current = (DataElement)model;
		if(id.equals(PROPERTY_DESCRIPTION))
		{
			if(current.getDescription().equals(value))
			{
				return false;
			}
		}
		else if(id.equals(PROPERTY_NAME))
		{
			if(current.getName().equals(value))
			{
				return false;
			}
		}
		else if(id.equals(PROPERTY_IDENTIFIER))
		{
			if(current.getIdentifierID().equals(value))
			{
				return false;
			}
		}
		else if(id.equals(PROPERTY_VIRTUAL))
		{
			// Uses the same index convention as the combo: index 1 on an element that is already
			// not virtual gives false = false, so the method reports no change.
			boolean isVirtual = ((int)value == 0);
			if(current.isVirtual() == isVirtual)
			{
				return false;
			}
		}
		else if(id.equals(PROPERTY_TYPE))
		{
			// Compares enum identities after mapping the index back through values().
			if(current.getDataType() == AdeptDataType.values()[(Integer)value])
			{
				return false;
			}
		}
		else if(id.equals(PROPERTY_USER_DEFINED_TYPE))
		{
			// A null current name always counts as a change, even when the new value is an empty
			// string.
			if(current.getUDTName() != null && current.getUDTName().equals(value))
			{
				return false;
			}
		}
		else if(id.equals(PROPERTY_USER_ATTRIBUTES))
		{
			// Get UserAttribute value from other property source
			return true;
		}
		return true;
	}

	/**
	 * Each key is translated to a DataElementProperty, and duplicate keys collapse in the set.
	 * Virtual, ID or any unrecognised key makes the whole query false at once, even if other keys
	 * in the call are changeable.
	 */
	@Override
	public boolean arePropertiesChangeable(Object... ids)
	{
		boolean changeable = false;
		Set<DataElementProperty> properties = new HashSet<>();
		for(Object id : ids)
		{
			if(id.equals(PROPERTY_DESCRIPTION))
				properties.add(DataElementProperty.DESCRIPTION);
			else if(id.equals(PROPERTY_NAME))
				properties.add(DataElementProperty.NAME);
			else if(id.equals(PROPERTY_TYPE))
				properties.add(DataElementProperty.TYPE);
			else if(id.equals(PROPERTY_USER_DEFINED_TYPE))
				properties.add(DataElementProperty.USER_DEFINED_TYPE);
			else if(id.equals(PROPERTY_USER_ATTRIBUTES))
				properties.add(DataElementProperty.USER_ATTRIBUTE);
			else if(id.equals(PROPERTY_PUBLIC))
				properties.add(DataElementProperty.PUBLIC);
			else if(id.equals(PROPERTY_IDENTIFIER))
				properties.add(DataElementProperty.IDENTIFIER);
			else if(id.equals(PROPERTY_VIRTUAL))
				return false;
			else if(id.equals(PROPERTY_ID))
				return false;
			else
				return false;
		}

		// For an instance, editing also requires a ChangeableInstance; for a template, it requires
		// a changeable template. The collected properties are then passed to isPossible together.
		if(instance != null)
		{
			if(!(instance instanceof ChangeableInstance))
				return false;
			changeable = UpdateDataElement.isPossible((ChangeableInstance)instance, getCastedModel(),
					properties.toArray(new DataElementProperty[0]));
		}
		else
		{
			if(!isChangeableTemplate())
				return false;
			changeable = UpdateDataElement.isPossible(template, getCastedModel(), properties.toArray(new DataElementProperty[0]));
		}
		return changeable;
	}

	@Override
	protected void refreshModel(Template newTemplate)
	{
		// The element is looked up again by its unchanged ID in the new template.
		DataElement newModel = newTemplate.getDataElement(getCastedModel().getID());
		setModel(newModel);
	}
}
