package de.bellero.adept2.core.taxonomymanager;

import de.bellero.adept2.model.taxonomymodel.DomainObjectReference;
import de.bellero.adept2.model.taxonomymodel.TaxonomyNode;

import java.io.Serializable;
import java.util.Set;

/**
 * A Proxy implementation of a TaxonomyNode.
 */
public interface TaxonomyNodeProxy extends TaxonomyNode, Serializable {

	/**
	 * Serial version for Serializable
	 */
	long serialVersionUID = 1731274974929346116L;

	/**
	 * Get the parent of this node or <code>null</code> if this is a root node. To
	 * access the node's child nodes, use the method {@link #getChildNodes()}.
	 * 
	 * @return the parent or <code>null</code> if this is a root node
	 */
	@Override
	TaxonomyNodeProxy getParentNode();

	/**
	 * Returns a set of child nodes of this node. Prefetches two levels of children (children and children of children).
	 * <br>
	 * If you want a deeper prefetch, see {@link #prefetchChildren(int, boolean)}.
	 * 
	 * @return a set of child nodes for this node.
	 */
	Set<TaxonomyNodeProxy> getChildNodes();

	/**
	 * Prefetch children with specific depth. If the depth is less than 0 we will
	 * perform an infinite recursive children fetch.
	 * 
	 * @param depth Depth for which children will be collected (possible range is
	 *              from -1 to {@link Integer#MAX_VALUE})
	 * @param intoRepository <code>true</code> if changes should be made persistent immediately.
	 */
	void prefetchChildren(int depth, boolean intoRepository);

	/**
	 * Function returning all domain objects referencing this node. Prefetches the domain objects recursively.
	 * 
	 * @return a set of all domain objects referencing this node.
	 */
	Set<DomainObjectReference> getDomainObjects();

	/**
	 * Returns a set of all domain objects of this node.
	 * 
	 * @param doTypes the type of domain objects to be collected
	 * @return a set of all domain objects of this node.
	 */
	Set<DomainObjectReference> getDomainObjects(String... doTypes);
}
