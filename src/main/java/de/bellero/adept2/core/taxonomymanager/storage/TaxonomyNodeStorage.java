package de.bellero.adept2.core.taxonomymanager.storage;

import de.bellero.adept2.model.taxonomymodel.TaxonomyNode;

import java.util.UUID;

/**
 * Provide access to storage for {@link TaxonomyNode}s.
 */
public interface TaxonomyNodeStorage {

	/**
	 * Get the taxonomy node with id taxNodeId.
	 * 
	 * @param taxNodeId the taxonomy node id
	 * @return the taxonomy node or null if not found
	 */
	TaxonomyNode getTaxonomyNode(UUID taxNodeId);

	/**
	 * Creates a new taxonomy node in the database. Parent has to be set
	 * or refer to null if it is root. The id field of the given taxonomy
	 * node will be updated with the new database id.
	 * Do not specify this field manually.
	 * 
	 * @param taxNode the taxonomy node to create in the database
	 * @return the new taxonomy node id
	 */
	UUID createTaxonomyNode(TaxonomyNode taxNode);

	/**
	 * Updates an existing taxonomy node's name and description. This
	 * function will not update the parent value. A valid id is needed.
	 * For moving a node use
	 * {@link de.bellero.adept2.core.taxonomymanager.TaxonomyManager#moveTaxonomyNode(UUID, UUID)}.
	 * 
	 * @param taxNode the taxonomy node to update in the database
	 */
	void updateTaxonomyNode(TaxonomyNode taxNode);

	/**
	 * Deletes an existing taxonomy node with all it's children (incl. domain object
	 * references).
	 * 
	 * @param taxNodeId identifies the taxonomy node to be removed
	 */
	void deleteTaxonomyNode(UUID taxNodeId);

}
