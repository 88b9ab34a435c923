/*
 * Shows a process edge's type and edge code as read-only rows in the properties view. Edits are
 * ignored: changePropertyValue does nothing and hasValueChanged always reports false. The edge is
 * not held by identity across refreshes. The start node, end node and type given to the
 * constructor form the key that refreshModel uses to look the edge up in a new template.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class EdgePropertySource extends AbstractPropertySource
{

	public static final String ID = Activator.getDefault().getPluginID() + ".propertysources.EdgePropertySource";

	public static final String EDGE_CODE = ID + "/EdgeCode";
	public static final String SOURCE_NODE = ID + "/SourceNode";
	public static final String DESTINATION_NODE = ID + "/DestinationNode";
	public static final String EDGE_TYPE = ID + "/EdgeType";
	public static final String EDGE_ID = ID + "/ID";

	/**
	 * Key fields kept only so that refreshModel can find the same edge in another template.
	 */
	private int startNodeID;
	private int endNodeID;
	private EdgeType type;

	public EdgePropertySource(Template modelOfPropertySource, int startNodeID, int endNodeID, EdgeType type)
	{
		super(modelOfPropertySource);
		this.startNodeID = startNodeID;
		this.endNodeID = endNodeID;
		this.type = type;
	}

	public EdgePropertySource(Instance instance, int startNodeID, int endNodeID, EdgeType type)
	{
		super(instance);
		this.startNodeID = startNodeID;
		this.endNodeID = endNodeID;
		this.type = type;
	}

	@Override
	protected List<IPropertyDescriptor> createDescriptor()
	{
		// Only the type and code rows are listed; getPropertyValue returns null for the other key
		// constants.
		List<IPropertyDescriptor> desc = new ArrayList<>(8);

		addDescriptor(desc, EDGE_TYPE, "Edge Type", "Info");
		addDescriptor(desc, EDGE_CODE, "Edge Code", "Info");

		return desc;
	}

	@Override
	public Object getPropertyValue(Object id)
	{
		if(EDGE_CODE.equals(id))
			return getCastedModel().getEdgeCode();
		if(EDGE_TYPE.equals(id))
			return getCastedModel().getType();

		return null;
	}

	private Edge getCastedModel()
	{
		// Assumes the model held by the base class is an Edge; any other model throws
		// ClassCastException.
		return (Edge)model;
	}

	@Override
	protected void changePropertyValue(Object id, Object value)
	{}

	@Override
	protected boolean hasValueChanged(Object id, Object value)
	{
		return false;
	}

	@Override
	protected void refreshModel(Template newTemplate)
	{
		// Looks up the edge again by source node, destination node and edge type in the new
		// template.
		Edge newModel = newTemplate.getEdge(startNodeID, endNodeID, type);
		setModel(newModel);
	}
}
