/*
 * Builds a tree of templates: each node holds one template and a HashMap of child trees keyed by
 * the int node ID under which addChild placed them. getChildren hands out that live map, so
 * callers see and may change this node's own children. Data elements are read from the template on
 * every call.
 */
package de.bellero.adept2.model.processmodel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A node of a template tree: a template together with the trees of the subprocess templates that
 * its nodes start, keyed by the ID of the starting node.
 */
public class TemplateNode implements Serializable
{
	private static final long						serialVersionUID	= -2418859305126318431L;

	private final Template							template;

	private final HashMap<Integer, TemplateNode>	children			= new HashMap<>();

	public TemplateNode(Template template)
	{
		this.template = template;
	}

	/**
	 * @return the template of this tree node
	 */
	public Template getTemplate()
	{
		return template;
	}

	/**
	 * @return the data elements of the template
	 */
	public Set<DataElement> getDataElements()
	{
		return template.getDataElements();
	}

	/**
	 * Adds the tree of a subprocess template started by the given node.
	 */
	public void addChild(int nodeID, TemplateNode child)
	{
		// Map.put replaces any earlier child stored for the same node ID.
		children.put(nodeID, child);
	}

	/**
	 * @return the subprocess template trees by the ID of the node that starts them
	 */
	public Map<Integer, TemplateNode> getChildren()
	{
		return children;
	}
}
