package de.bellero.adept2.core.taxonomymanager.storage;

/***
 * Provide access to storages used by Taxonomy Manager
 */
public interface TaxonomyManagerStorage {

	/**
	 * Get a TaxonomyStorage object
	 * 
	 * @return the taxonomy storage object
	 */
	TaxonomyStorage getTaxonomyStorage();
	
	/**
	 * Get a TaxonomyNodeStorage object
	 * 
	 * @return the taxonomy node storage object
	 */
	TaxonomyNodeStorage getTaxonomyNodeStorage();
	
	/**
	 * Get a DomainObjectReferenceStorage object
	 * 
	 * @return the domain object reference storage object
	 */
	DomainObjectReferenceStorage getDomainObjectReferenceStorage();
}
