package de.bellero.adept2.ui.processrepositorybrowser.model;

/**
 * Node of the process repository tree that holds child nodes.
 */
public interface TreeParent extends TreeObject
{

	/**
	 * Returns the children of this node.
	 * 
	 * @return the child nodes, an empty array if there are none
	 */
	TreeObject[] getChildren();
}
