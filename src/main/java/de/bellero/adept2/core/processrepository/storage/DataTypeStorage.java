package de.bellero.adept2.core.processrepository.storage;

/**
 * The storage of the user defined data types of a ProcessRepository.
 */
public interface DataTypeStorage {
}
