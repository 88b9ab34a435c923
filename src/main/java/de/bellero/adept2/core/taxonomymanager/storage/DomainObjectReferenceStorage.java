package de.bellero.adept2.core.taxonomymanager.storage;

import de.bellero.adept2.model.taxonomymodel.DomainObjectReference;

import java.util.UUID;

/**
 * Provide access to storage for {@link DomainObjectReference}s.
 */
public interface DomainObjectReferenceStorage {

	/**
	 * Get the domain object reference with id domainObjectRefId.
	 * 
	 * @param domainObjectRefId the reference id
	 * @return the domain object reference or null if not found
	 */
	DomainObjectReference getDomainObjectReference(UUID domainObjectRefId);

	/**
	 * Creates a new domain object reference in the database. The id field of the given
	 * domain object reference will be updated with the new database id.
	 * Do not specify this field manually.
	 * 
	 * @param domainObjectRef the domain object reference to create in the database
	 * @return the new domain object reference id
	 */
	UUID createDomainObjectReference(DomainObjectReference domainObjectRef);

	/**
	 * Deletes an existing domain object reference.
	 * 
	 * @param domainObjectRefId identifies the domain object reference to be removed
	 */
	void deleteDomainObjectReference(UUID domainObjectRefId);
}
