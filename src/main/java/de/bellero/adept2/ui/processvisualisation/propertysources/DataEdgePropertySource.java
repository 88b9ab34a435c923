package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.UpdateDataEdge;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * This PropertySource class represents the DataEdge object of the ADEPT core
 */
public class DataEdgePropertySource extends AbstractPropertySource
{

	/** ID used to identify the plugin and used in identifying properties */
	public static final String	ID						= Activator.getDefault().getPluginID() + ".propertysources.DataEdgePropertySource";

	/** Property ID for the "AccessType" property */
	public static final String	PROPERTY_ACCESS_TYPE	= ID + "/AccessType";

	/** Property ID for the "Data" property */
	public static final String	PROPERTY_DATA			= ID + "/Data";

	/** Property ID for the "Node" property */
	public static final String	PROPERTY_NODE			= ID + "/Node";

	/** Property ID for the "Optional" property */
	public static final String	PROPERTY_OPTIONAL		= ID + "/isOptional";

	/** ID of the Node this DataEdge is linked to */
	private int					nodeID;

	/** ID of the DataElement this DataEdge is linked to */
	private int					dataElementID;

	/** AccessType of this DataEdge */
	private AccessType			type;

	/**
	 * Constructs a DataEdgePropertySource for a DataEdge in a template.
	 *
	 * @param template
	 *            The template the edge is located in
	 * @param nodeID
	 *            ID of the Node this DataEdge is linked to
	 * @param dataElementID
	 *            ID of the DataElement this DataEdge is linked to
	 * @param type
	 *            AccessType of this DataEdge
	 */
	public DataEdgePropertySource(Template template, int nodeID, int dataElementID, AccessType type)
	{
		super(template);
		this.nodeID = nodeID;
		this.dataElementID = dataElementID;
		this.type = type;
	}

	/**
	 * Constructs a DataEdgePropertySource for a DataEdge in an instance.
	 *
	 * @param instance
	 *            The instance the edge is located in
	 * @param nodeID
	 *            ID of the Node this DataEdge is linked to
	 * @param dataElementID
	 *            ID of the DataElement this DataEdge is linked to
	 * @param type
	 *            AccessType of this DataEdge
	 */
	public DataEdgePropertySource(Instance instance, int nodeID, int dataElementID, AccessType type)
	{
		super(instance);
		this.nodeID = nodeID;
		this.dataElementID = dataElementID;
		this.type = type;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		// Descriptors are recreated on every call because whether the optional flag is editable
		// can change between calls.
		descriptors = createDescriptor();
		return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
	}

	@Override
	protected List<IPropertyDescriptor> createDescriptor()
	{
		ArrayList<IPropertyDescriptor> desc = new ArrayList<>(8);
		addDescriptor(desc, PROPERTY_ACCESS_TYPE, "Access Type", "Info");
		if (instance != null)
		{
			if (arePropertiesChangeable(PROPERTY_OPTIONAL))
			{
				addExtendedComboBoxDescriptor(desc, PROPERTY_OPTIONAL, "Optional", "Info", new String[] { "true", "false" });
			}
			else
			{
				addDescriptor(desc, PROPERTY_OPTIONAL, "Optional", "Info");
			}
		}
		else
		{
			// A template that is not changeable always shows the optional flag read-only.
			if (isChangeableTemplate())
			{
				if (arePropertiesChangeable(PROPERTY_OPTIONAL))
				{
					addExtendedComboBoxDescriptor(desc, PROPERTY_OPTIONAL, "Optional", "Info", new String[] { "true", "false" });
				}
				else
				{
					addDescriptor(desc, PROPERTY_OPTIONAL, "Optional", "Info");
				}
			}
			else
			{
				addDescriptor(desc, PROPERTY_OPTIONAL, "Optional", "Info");
			}
		}
		return desc;
	}

	@Override
	public Object getPropertyValue(Object id)
	{
		if (id.equals(PROPERTY_ACCESS_TYPE))
		{
			return getCastedModel().getType();
		}
		else if (id.equals(PROPERTY_OPTIONAL))
		{
			// Descriptors are rebuilt here, so the value form follows the current changeability: a
			// combo index when editable, a boolean otherwise.
			for (IPropertyDescriptor descriptor : getPropertyDescriptors())
			{
				if (descriptor.getId().equals(id))
				{
					if (descriptor instanceof ExtendedComboBoxPropertyDescriptor)
					{
						// The combo box lists "true" then "false", so index 0 means optional and 1
						// means not optional. A plain descriptor gets the boolean itself.
						return getCastedModel().isOptional() ? 0 : 1;
					}
				}
			}
			return getCastedModel().isOptional();
		}
		else
		{
			return null;
		}
	}

	/**
	 * @return the DataEdge that this PropertySource represents
	 */
	private DataEdge getCastedModel()
	{
		return (DataEdge) model;
	}

	@Override
	protected void changePropertyValue(Object id, Object value)
	{
		if (instance != null)
		{
			// The edge is compared by identity with the one in the instance's current template. If
			// the template was replaced, the model is reloaded so the change and later reads use
			// the current edge.
			if (getCastedModel() != instance.getTemplate().getDataEdge(nodeID, dataElementID, type))
			{
				refreshModel(instance.getTemplate());
			}
		}

		boolean optional;
		if (id.equals(PROPERTY_OPTIONAL))
		{
			ChangeableTemplate changeTemplate = (ChangeableTemplate) template;
			// The value is the combo index, not a boolean; index 0 is "true" in the combo list.
			optional = (Integer) value == 0;

			ADEPT2ClientService service = Activator.getDefault().getFullService();
			// The new edge only carries the flag. The property array passed below limits the
			// update to OPTIONAL.
			DataEdge dataEdge = service.getProcessModelFactory().createDataEdge(type, optional, null);
			// The update runs inside a change transaction that is closed with the label below.
			startChangeTransaction();
			SessionToken session = service.getSessionToken();
			if (instance != null)
			{
				UpdateDataEdge.performOperation(session, (ChangeableInstance) instance, nodeID, dataElementID, type, dataEdge,
						service.getUpdateManager(), new DataEdgeProperty[] { DataEdgeProperty.OPTIONAL });
			}
			else
			{
				UpdateDataEdge.performOperation(session, changeTemplate, nodeID, dataElementID, type, dataEdge,
						service.getUpdateManager(), new DataEdgeProperty[] { DataEdgeProperty.OPTIONAL });
			}
			String transactionLabel = "Changing data edge";
			endChangeTransaction(transactionLabel);
		}
	}

	@Override
	protected boolean hasValueChanged(Object id, Object value)
	{
		boolean optional;
		if (id.equals(PROPERTY_OPTIONAL))
		{
			// Same index mapping as in changePropertyValue: 0 means optional. An unchanged flag
			// returns false; other ids always count as changed.
			optional = (Integer) value == 0;
			if (getCastedModel().isOptional() == optional)
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean arePropertiesChangeable(Object... ids)
	{
		boolean changeable = false;
		for (Object id : ids)
		{
			if (id.equals(PROPERTY_OPTIONAL))
			{
				if (instance != null)
				{
					// An instance that is not a ChangeableInstance never makes the flag editable.
					if (instance instanceof ChangeableInstance)
					{
						if (UpdateDataEdge.isPossible((ChangeableInstance) instance, nodeID, dataElementID, type,
								new DataEdgeProperty[] { DataEdgeProperty.OPTIONAL }))
						{
							changeable = true;
						}
					}
				}
				else
				{
					if (UpdateDataEdge.isPossible(template, nodeID, dataElementID, type,
							new DataEdgeProperty[] { DataEdgeProperty.OPTIONAL }))
					{
						changeable = true;
					}
				}
			}
			else if (id.equals(PROPERTY_ACCESS_TYPE))
			{
				// Access type is never editable, and it returns false at once, whatever other ids
				// were passed before it.
				changeable = false;
				return changeable;
			}
		}
		return changeable;
	}

	@Override
	protected void refreshModel(Template newTemplate)
	{
		// The edge is looked up by node, data element and access type together.
		DataEdge newModel = newTemplate.getDataEdge(nodeID, dataElementID, type);
		setTemplate(newTemplate);
		setModel(newModel);
	}

}
