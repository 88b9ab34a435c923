/*
 * Reads all process types, either as one Set or through a RemoteIterator over lists, and creates a
 * process type from a name and a template UUID. Each call declares DataSourceException.
 */
package de.bellero.adept2.core.processrepository.storage;

import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.util.DataSourceException;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The storage of the process types of a ProcessRepository.
 */
public interface ProcessTypeStorage {

	Set<ProcessType> getAllProcessTypes() throws DataSourceException;

	RemoteIterator<List<ProcessType>> getAllProcessTypesIterator() throws DataSourceException;

	ProcessType createProcessType(String newProcessType, UUID newTemplateId) throws DataSourceException;
}
