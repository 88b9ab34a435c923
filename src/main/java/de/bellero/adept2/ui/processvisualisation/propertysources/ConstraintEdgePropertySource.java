/*
 * Supplies the Properties view entries for a constraint edge of a template or instance.
 * createDescriptor builds the list: "Access Type" is always shown read-only, and "Optional" gets a
 * true/false combo box only when no instance is set and both isChangeableTemplate and
 * arePropertiesChangeable allow it. getPropertyValue answers every id with either a fixed edge
 * code or the constraint edge type constant.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ConstraintEdge;
import de.bellero.adept2.model.processmodel.Template;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class ConstraintEdgePropertySource extends AbstractPropertySource
{

	public ConstraintEdgePropertySource(Template template)
	{
		super(template);
	}

	@Override
	protected List<IPropertyDescriptor> createDescriptor()
	{
		// The initial capacity of 8 only pre-sizes the list; two descriptors are added.
		ArrayList<IPropertyDescriptor> desc = new ArrayList<IPropertyDescriptor>(
				8);
		addDescriptor(desc, "PROPERTY_ACCESS_TYPE", "Access Type", "Info");
		// Instance views always show Optional read-only, so the changeability checks are only made
		// for templates.
		if (instance != null)
			addDescriptor(desc, "PROPERTY_OPTIONAL", "Optional", "Info");
		else if (isChangeableTemplate()
				&& arePropertiesChangeable("PROPERTY_OPTIONAL"))
		{
			addExtendedComboBoxDescriptor(desc, "PROPERTY_OPTIONAL",
					"Optional", "Info", new String[]
					{ "true", "false" });
		}
		else
			addDescriptor(desc, "PROPERTY_OPTIONAL", "Optional", "Info");

		return desc;
	}

	@Override
	protected boolean hasValueChanged(Object id, Object value)
	{
		return false;
	}

	@Override
	protected void changePropertyValue(Object id, Object value)
	{
	}

	@Override
	protected void refreshModel(Template newTemplate)
	{

	}

	@Override
	public Object getPropertyValue(Object id)
	{
		// Throws NullPointerException for a null id, because equals is called on it.
		if (id.equals(EdgePropertySource.EDGE_CODE))
		{
			// Integer.MIN_VALUE is widened to a Long by longValue, so callers receive a Long here
			// and not an Integer.
			Integer i = Integer.MIN_VALUE;
			return i.longValue();
		}
		else
		{
			// Any id other than EDGE_CODE, including "PROPERTY_ACCESS_TYPE" and
			// "PROPERTY_OPTIONAL", yields this same enum constant.
			return ProcessConstants.EdgeType.ET_CONSTRAINT;
		}
	}

	public ConstraintEdge getCastedModel()
	{
		// Throws ClassCastException if the base class's model is not a ConstraintEdge.
		return (ConstraintEdge) model;
	}

}
