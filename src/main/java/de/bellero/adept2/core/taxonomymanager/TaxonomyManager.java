package de.bellero.adept2.core.taxonomymanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.taxonomymodel.DomainObjectReference;
import de.bellero.adept2.model.taxonomymodel.Taxonomy;
import de.bellero.adept2.model.taxonomymodel.TaxonomyNode;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A taxonomy manager offers methods to retrieve and modify taxonomies and their
 * contained nodes. Node taxonomies can be used to categorize ADEPT2 domain
 * objects (e.g. process models, process instances, resources, groups, etc.) for
 * easy retrieval.
 */
@ProxyAllow
public interface TaxonomyManager extends ADEPT2Service {

	/**
	 * Returns all taxonomies that are visible to a user (that is, not private
	 * taxonomies owned only by other users).
	 * 
	 * @return user specific taxonomies
	 */
	Set<Taxonomy> getAllTaxonomies();

	/**
	 * Returns all taxonomies visible to the user or restricted to the access
	 * role.
	 * 
	 * @param userId can be <code>null</code> if second parameter is not
	 *               <code>null</code>
	 * @param accessRole can be <code>null</code> if first parameter is not
	 *                   <code>null</code>
	 * @return user, role specific taxonomies
	 */
	Set<Taxonomy> getTaxonomiesForUser(String userId, String accessRole);

	/**
	 * Gets the taxonomy with the id taxId
	 * 
	 * @param taxId the taxonomy's id
	 * @return the taxonomy or null if not found
	 */
	Taxonomy getTaxonomy(UUID taxId);

	/**
	 * Get the taxonomy node with id taxNodeId. The returned node is a deep copy of
	 * the database record and does not offer modifying operations to its own
	 * fields. Thus, for updating a node, use the analogous method of this class.
	 * 
	 * @param taxNodeId the node id
	 * @return the taxonomy node or null if not found
	 * @see #getTaxonomyNodeProxy(UUID)
	 * @see TaxonomyNode
	 */
	TaxonomyNode getTaxonomyNode(UUID taxNodeId);
	
	/**
	 * Get the taxonomy node proxy with id taxNodeId. This proxy implements
	 * the TaxonomyNode interface. Updates have to be applied using the
	 * respective update methods in this class (see
	 * {@link #updateTaxonomyNode(UUID, String, String, Map)},
	 * {@link #moveTaxonomyNode(UUID, UUID)}, ...).
	 * 
	 * @param taxNodeId the node id
	 * @return the taxonomy node proxy or null if not found
	 */
	TaxonomyNodeProxy getTaxonomyNodeProxy(UUID taxNodeId);

	/**
	 * Get ids of all child nodes of the taxonomy node with id taxNodeId
	 * 
	 * @param taxNodeId parent node
	 * @return the (possibly empty) list of child ids
	 */
	UUID[] getChildNodes(UUID taxNodeId);

	/**
	 * Returns all domain object references assigned to the node with id taxNodeId.
	 * 
	 * @param taxNodeId the taxonomy node to retrieve the domain object references from
	 * @return all domain object references assigned to the node with id taxNodeId.
	 */
	Set<DomainObjectReference> getDomainObjectsAtNode(UUID taxNodeId);

	/**
	 * Returns all domain object references assigned to the node with id taxNodeId,
	 * restricted to the given types.
	 * 
	 * @param taxNodeId the taxonomy node to retrieve the domain object references from
	 * @param types     restrict domain object references to given types
	 * @return all domain object references assigned to the node with id taxNodeId,
	 *         restricted to the given types.
	 */
	Set<DomainObjectReference> getDomainObjectsAtNode(UUID taxNodeId, String... types);

	/**
	 * Creates a new taxonomy with all contained nodes. The id field of the given
	 * taxonomy will be updated with the new database id. Do not specify this field
	 * manually.
	 * 
	 * @param taxonomy the taxonomy to create
	 * @return the new taxonomies id
	 */
	UUID createTaxonomy(Taxonomy taxonomy);

	/**
	 * Creates a new node in an existing taxonomy. The parent and taxonomy ids have
	 * to be set and refere to an existing parent node and taxonomy. Both have to
	 * refer to the same taxonomy. Root nodes of a taxonomy have to be created using
	 * createTaxonomy().
	 * 
	 * @param taxNode the taxonomy node to create
	 * @return the new node's id
	 */
	UUID createTaxonomyNode(TaxonomyNode taxNode);

	/**
	 * Updates the id, name, description and the domainObjects. The parentTaxonomy
	 * is used.
	 * 
	 * @param taxonomy the taxonomy to update
	 */
	void updateTaxonomy(Taxonomy taxonomy);

	/**
	 * Updates name, description and attributes of the identified taxonomy node. 
	 * 
	 * @param taxNodeId node id
	 * @param name new name
	 * @param description new description
	 * @param attributes new attributes
	 */
	void updateTaxonomyNode(UUID taxNodeId, String name, String description, Map<String, String> attributes);
	
	/***
	 * Moves a TaxonomyNode (with all its contained SelectionNodes and the transitive child nodes) to another
	 * parent node or Taxonomy.
	 * 
	 * @param nodeToMove
	 *            the TaxonomyNode to move
	 * @param newParent
	 *            the new parent node for the moved TaxonomyNode
	 */
	void moveTaxonomyNode(UUID nodeToMove, UUID newParent);

	/**
	 * Deletes an existing taxonomy with all its nodes (incl. domain object
	 * references).
	 * 
	 * @param taxonomyId id of taxonomy to be deleted
	 */
	void deleteTaxonomy(UUID taxonomyId);

	/**
	 * Deletes an existing node with all it's children (incl. domain object
	 * references).
	 * 
	 * @param taxNodeId the id of the taxonomy node to delete
	 */
	void deleteTaxonomyNode(UUID taxNodeId);

	/**
	 * Adds a new DomainObjectReference for the node with id taxNodeId.
	 * 
	 * @param taxNodeId the taxonomy node to add the domain object reference to
	 * @param domainObjectRefs the domain object (reference) to add for the node
	 */
	void addDomainObjectReference(UUID taxNodeId, DomainObjectReference... domainObjectRefs);

	/**
	 * Removes the DomainObjectReference with id domainObjectRefId from the database.
	 * 
	 * @param domainObjectRefsId the ids of the reference to be deleted
	 */
	void removeDomainObjectReference(UUID... domainObjectRefsId);

}
