package de.bellero.adept2.core.taxonomymanager.storage;

import de.bellero.adept2.model.taxonomymodel.Taxonomy;

import java.util.UUID;

/**
 * Provide access to storage for {@link Taxonomy}s. A taxonomy is a tree of nodes.
 */
public interface TaxonomyStorage {

	/**
	 * Get the taxonomy with id taxId.
	 * 
	 * @param taxId the taxonomy id
	 * @return the taxonomy or null if not found
	 */
	Taxonomy getTaxonomy(UUID taxId);

	/**
	 * Creates a new taxonomy in the database. The id field of the given taxonomy
	 * will be updated with the new database id. Do not specify this field manually.
	 * 
	 * @param taxonomy the taxonomy to create in the database
	 * @return the new taxonomy's id
	 */
	UUID createTaxonomy(Taxonomy taxonomy);

	/**
	 * Updates an existing taxonomy. The mandatory attributes have to be set. A valid
	 * id is needed.
	 * 
	 * @param taxonomy the taxonomy to update in the database
	 */
	void updateTaxonomy(Taxonomy taxonomy);

	/**
	 * Deletes an existing taxonomy with all its nodes (incl. domain object
	 * references).
	 * 
	 * @param taxId identifies the taxonomy to be removed from the database.
	 */
	void deleteTaxonomy(UUID taxId);
}
