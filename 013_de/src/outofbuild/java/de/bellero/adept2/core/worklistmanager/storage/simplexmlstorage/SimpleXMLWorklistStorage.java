/*
 * Keeps each worklist in its own "<id>.wl" XML file and mirrors it in the in-memory maps of
 * AbstractWorklistStorage. The constructor loads every such file, checks that the ID inside
 * matches the file name, and registers the worklist, its agent, and its mailing and general
 * configurations. Create, update and remove change the file first and the maps afterwards, all
 * under the write lock. Every rewrite goes through writeWorklistToFile: the old file is renamed to
 * ".tmp", the new one is written, and the backup is deleted on success or renamed back if the
 * write fails.
 */
package de.bellero.adept2.core.worklistmanager.storage.simplexmlstorage;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.storage.abstractstorage.AbstractWorklistStorage;
import de.bellero.adept2.core.worklistmanager.storage.abstractstorage.IllegalLockStateException;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLExport;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLImport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.FileSuffixFilter;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.xml.VersionException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

public class SimpleXMLWorklistStorage extends AbstractWorklistStorage {

	/**
	 * Owner of the data directory, the XML import and export, and the model factory used here.
	 */
	private final SimpleXMLWorklistManagerStorage worklistManagerStorage;

	SimpleXMLWorklistStorage(SimpleXMLWorklistManagerStorage worklistManagerStorage, long lockTimeout) {
		super(lockTimeout);
		this.worklistManagerStorage = worklistManagerStorage;
		initAndCheckWorklists();
	}

	/**
	 * Any unreadable file, mismatched ID or invalid file name throws InternalServiceException, so
	 * construction fails rather than starting with a partial set of worklists.
	 */
	private void initAndCheckWorklists() {

		FilenameFilter fileNameFilter = new FileSuffixFilter(SimpleXMLWorklistManagerStorage.FILE_SUFFIX_WORKLIST);
		String[] fileNames = getDataDir().list(fileNameFilter);
		for (String fileName : fileNames) {
			UUID id = getIDFromFilename(fileName);
			InternalWorklist<InternalWorklistItem> worklist;
			try {
				worklist = getInternalWorklistFromFile(id);
			} catch (DataSourceException e) {
				String message = String.format("Exception while retrieving '%s' from the file system.", fileName);
				logger.log(Level.SEVERE, message, e);
				throw new InternalServiceException(message, e);
			}
			// The name the file is stored under must equal the ID read from its content, because
			// later lookups find the file only from the ID.
			if (!id.equals(worklist.getID())) {
				String message = String.format("File '%s' has inconsistent file name. Expected '%s', was '%s'", fileName, id, worklist.getID());
				logger.log(Level.SEVERE, message);
				throw new InternalServiceException(message);
			}
			Map<String, String> worklistConfiguration;
			WorklistUpdateConfiguration mailingWorklistUpdateConfiguration;
			try {
				worklistConfiguration = getWorklistConfigurationsFromFile(id);
				mailingWorklistUpdateConfiguration = getMailingWorklistConfigurationFromFile(id);
			} catch (DataSourceException e) {
				String message = String.format("Exception while retrieving '%s' from the file system.", fileName);
				logger.log(Level.SEVERE, message, e);
				throw new InternalServiceException(message, e);
			}
			// Null configurations are left out of the maps, so after loading, a missing entry
			// means the file had no such configuration.
			worklists.put(id, worklist);
			worklistByAgent.put(worklist.getAgent(), worklist.getID());
			if (mailingWorklistUpdateConfiguration != null) mailingClientWorklists.put(id, mailingWorklistUpdateConfiguration);
			if (worklistConfiguration != null) worklistConfigurations.put(id, worklistConfiguration);
		}
	}

	/**
	 * Returns the existing worklist if the agent already has one, so each agent maps to at most
	 * one worklist.
	 */
	@Override
	public InternalWorklist<InternalWorklistItem> createInternalWorklist(QualifiedAgent agent, long revision, Map<String, String> userAttributes)
			throws DataSourceException {
		worklistsLock.writeLock().lock();
		try {
			if (worklistByAgent.containsKey(agent)) {
				return getInternalWorklistReadonly(worklistByAgent.get(agent));
			}
			UUID worklistID = getNextWorklistID();
			// The new worklist starts with an empty item list, an empty string, -1 for two further
			// arguments, and the given revision and user attributes.
			InternalWorklist<InternalWorklistItem> worklist = getWorklistModelFactory().createInternalWorklist(worklistID, agent, revision, new ArrayList<>(),
					"", -1, -1, userAttributes);
			// The file is written before the maps are updated, so if the write fails the maps
			// never see the new worklist.
			File file = getWorklistFile(worklistID);
			try {
				writeWorklistToFile(file, worklist);
			} catch (DataSourceException e) {
				String msg = String.format("Exception while writing '%s' to the file system.", file.getAbsoluteFile());
				logger.log(Level.SEVERE, msg, e);
				throw e;
			}
			worklists.put(worklist.getID(), worklist);
			worklistByAgent.put(agent, worklist.getID());
			return worklist;
		} finally {
			worklistsLock.writeLock().unlock();
		}
	}

	/**
	 * Also rejects a generated ID whose file is already present, so a new worklist never
	 * overwrites an existing file.
	 */
	@Override
	protected UUID getNextWorklistID() {
		UUID worklistID = super.getNextWorklistID();
		File file = getWorklistFile(worklistID);
		if (file.exists()) {
			String message = String.format("A worklist with ID '%s' exists already!", worklistID);
			logger.warning(message);
			throw new RuntimeException(message);
		}
		return worklistID;
	}

	/**
	 * Reads the worklist from its file; a missing file throws IllegalArgumentException, and
	 * version, format and I/O failures are all wrapped as DataSourceException.
	 */
	private InternalWorklist<InternalWorklistItem> getInternalWorklistFromFile(UUID worklistID) throws DataSourceException {
		worklistsLock.readLock().lock();
		try {
			File worklistFile = getWorklistFile(worklistID);
			InternalWorklist<InternalWorklistItem> worklist;
			if (!worklistFile.exists()) {
				String message = String.format("Worklist with ID '%s' does not exist.", worklistID);
				logger.warning(message);
				throw new IllegalArgumentException(message);
			}
			try {
				worklist = getXMLImport().getWorklistFromFile(worklistFile);
			} catch (VersionException e) {
				String message = String.format("Exception while reading worklist file '%s'.", worklistFile);
				logger.log(Level.SEVERE, message, e);
				throw new DataSourceException(message, e);
			} catch (XMLFormatException e) {
				String message = String.format("Exception while reading worklist file '%s'.", worklistFile);
				logger.log(Level.SEVERE, message, e);
				throw new DataSourceException(message, e);
			} catch (IOException e) {
				String message = String.format("Exception while reading worklist file '%s'.", worklistFile);
				logger.log(Level.SEVERE, message, e);
				throw new DataSourceException(message, e);
			}
			return worklist;
		} finally {
			worklistsLock.readLock().unlock();
		}
	}

	/**
	 * Reads only the mailing update configuration from the worklist file, with the same checks and
	 * exception wrapping as getInternalWorklistFromFile.
	 */
	private WorklistUpdateConfiguration getMailingWorklistConfigurationFromFile(UUID worklistID) throws DataSourceException {
		worklistsLock.readLock().lock();
		try {
			File worklistFile = getWorklistFile(worklistID);
			WorklistUpdateConfiguration worklistUpdateConfiguration;
			if (!worklistFile.exists()) {
				String message = String.format("Worklist with ID '%s' does not exist.", worklistID);
				logger.warning(message);
				throw new IllegalArgumentException(message);
			}
			try {
				worklistUpdateConfiguration = getXMLImport().getMailingWorklistConfigurationFromFile(worklistFile);
			} catch (VersionException e) {
				String message = String.format("Exception while reading worklist file '%s'.", worklistFile);
				logger.log(Level.SEVERE, message, e);
				throw new DataSourceException(message, e);
			} catch (XMLFormatException e) {
				String message = String.format("Exception while reading worklist file '%s'.", worklistFile);
				logger.log(Level.SEVERE, message, e);
				throw new DataSourceException(message, e);
			} catch (IOException e) {
				String message = String.format("Exception while reading worklist file '%s'.", worklistFile);
				logger.log(Level.SEVERE, message, e);
				throw new DataSourceException(message, e);
			}
			return worklistUpdateConfiguration;
		} finally {
			worklistsLock.readLock().unlock();
		}
	}

	/**
	 * Reads the general key/value configuration stored in the worklist file; errors are handled as
	 * in getInternalWorklistFromFile.
	 */
	private Map<String, String> getWorklistConfigurationsFromFile(UUID worklistID) throws DataSourceException {
		worklistsLock.readLock().lock();
		try {
			File worklistFile = getWorklistFile(worklistID);
			Map<String, String> worklistUpdateConfiguration;
			if (!worklistFile.exists()) {
				String message = String.format("Worklist with ID '%s' does not exist.", worklistID);
				logger.warning(message);
				throw new IllegalArgumentException(message);
			}
			try {
				worklistUpdateConfiguration = getXMLImport().getWorklistConfigurationsFromFile(worklistFile);
			} catch (VersionException e) {
				String message = String.format("Exception while reading worklist file '%s'.", worklistFile);
				logger.log(Level.SEVERE, message, e);
				throw new DataSourceException(message, e);
			} catch (XMLFormatException e) {
				String message = String.format("Exception while reading worklist file '%s'.", worklistFile);
				logger.log(Level.SEVERE, message, e);
				throw new DataSourceException(message, e);
			} catch (IOException e) {
				String message = String.format("Exception while reading worklist file '%s'.", worklistFile);
				logger.log(Level.SEVERE, message, e);
				throw new DataSourceException(message, e);
			}
			return worklistUpdateConfiguration;
		} finally {
			worklistsLock.readLock().unlock();
		}
	}

	private WorklistModelXMLImport getXMLImport() {
		return worklistManagerStorage.getXMLImport();
	}

	private WorklistModelXMLExport getXMLExport() {
		return worklistManagerStorage.getXMLExport();
	}
	private File getDataDir() {
		return worklistManagerStorage.getDataDir();
	}

	/**
	 * The file is deleted before the in-memory entry is removed, so if the delete fails the
	 * worklist stays registered and its file remains.
	 */
	@Override
	public void removeInternalWorklist(UUID worklistID) throws DataSourceException {
		worklistsLock.writeLock().lock();
		try {
			File file = getWorklistFile(worklistID);
			if (!file.exists()) {
				String message = String.format("A worklist with ID '%s' does not exist!", worklistID);
				logger.warning(message);
				throw new RuntimeException(message);
			}
			if (!file.delete()) {
				String message = String.format("Could not delete worklist with ID '%s'!", worklistID);
				logger.warning(message);
				throw new RuntimeException(message);
			}
			super.removeInternalWorklist(worklistID);
		} finally {
			worklistsLock.writeLock().unlock();;
		}
	}

	/**
	 * The session must already hold a lock on this worklist from lockManager; without it,
	 * IllegalLockStateException is thrown and nothing is written.
	 */
	@Override
	public void updateInternalWorklist(SessionToken session, InternalWorklist<InternalWorklistItem> worklist) throws DataSourceException, LockException {
		worklistsLock.writeLock().lock();
		try {
			if (!lockManager.hasLock(true, session, worklist.getID())) {
				String message = String.format("Session '%s' is not holiding any lock on worklist '%s'!", session, worklist.getID());
				logger.log(Level.SEVERE, message);
				throw new IllegalLockStateException(session, worklist.getID(), "InternalWorklistUpdate");
			}
			updateWorklistFile(worklist);
		} finally {
			worklistsLock.writeLock().unlock();;
		}
	}

	@Override
	protected WorklistModelFactory getWorklistModelFactory() {
		return worklistManagerStorage.getWorklistModelFactory();
	}

	/**
	 * Worked example for an existing worklist: "<id>.wl" is renamed to "<id>.wl.tmp", a new
	 * "<id>.wl" is written, and then the ".tmp" backup is deleted. A new worklist has no old file,
	 * so no backup is made.
	 */
	private void writeWorklistToFile(File file, InternalWorklist<InternalWorklistItem> worklist) throws DataSourceException {

		// keep the existing file as temporary backup until the new one has been written
		File tempFile = null;
		if (file.exists()) {
			tempFile = getWorklistTempFile(worklist.getID());
			// An existing backup means an earlier write did not finish; it is kept and the write
			// is refused so the backup is not lost.
			if (tempFile.exists()) {
				String message = String.format("Old transaction file '%s' exists for file '%s'!", tempFile, file);
				logger.log(Level.SEVERE, message);
				throw new DataSourceException(message);
			}
			boolean renameSuccess = file.renameTo(tempFile);
			if (!renameSuccess) {
				String message = String.format("Could not create temporary file '%s' for file '%s'!", tempFile, file);
				logger.log(Level.SEVERE, message);
				throw new DataSourceException(message);
			}
		}

		DataSourceException exception = null;
		try {
			// write file using xmlExport
			WorklistUpdateConfiguration mailingWorklistUpdateConfiguration = mailingClientWorklists.get(worklist.getID());
			Map<String, String> worklistConfiguration = worklistConfigurations.get(worklist.getID());
			getXMLExport().writeWorklistToFile(worklist, mailingWorklistUpdateConfiguration, worklistConfiguration, file);
		} catch (IOException e) {
			String message = String.format("Exception while writing worklist file '%s'.", file);
			logger.log(Level.SEVERE, message, e);
			exception = new DataSourceException(message, e);
		} catch (XMLFormatException e) {
			String message = String.format("Exception while writing worklist file '%s'.", file);
			logger.log(Level.SEVERE, message, e);
			exception = new DataSourceException(message, e);
		}
		// On failure the partly written file is deleted and the backup is renamed back; a failed
		// rollback is logged, and the original exception is thrown either way.
		if (exception != null) {
			if (tempFile != null) {
				boolean deleted = file.delete();
				if (!deleted) logger.fine(String.format("The file %s could not be deleted.", file));
				boolean renameSuccess = tempFile.renameTo(file);
				if (!renameSuccess) {
					logger.severe(String.format("Could not rollback file '%s' to '%s'", tempFile, file));
				}
			}
			throw exception;
		}
		// After a successful write, a backup that cannot be deleted is only logged, but its ".tmp"
		// file will make the next rewrite of this worklist and the next startup fail.
		if (tempFile != null) {
			boolean deleted = tempFile.delete();
			if (!deleted) {
				logger.warning(String.format("The temporary file %s could not be deleted!", tempFile));
			}
		}
	}

	/**
	 * Example: ID X gives "X.wl.tmp" next to "X.wl".
	 */
	private File getWorklistTempFile(UUID worklistID) {
		return new File(getDataDir(), worklistID + SimpleXMLWorklistManagerStorage.FILE_SUFFIX_WORKLIST + SimpleXMLWorklistManagerStorage.FILE_SUFFIX_TEMP);
	}

	private File getWorklistFile(UUID worklistID) {
		return new File(getDataDir(), worklistID + SimpleXMLWorklistManagerStorage.FILE_SUFFIX_WORKLIST);
	}

	/**
	 * Takes the part before the last dot, so "X.wl" yields "X"; text that is not a valid UUID
	 * throws InternalServiceException.
	 */
	private UUID getIDFromFilename(String fileName) throws InternalServiceException {
		String idString = fileName.substring(0, fileName.lastIndexOf("."));
		try {
			UUID ret = UUID.fromString(idString);
			return ret;
		} catch (IllegalArgumentException iae) {
			String message = String.format("File found with an invalid file name: '%s'.", fileName);
			logger.log(Level.SEVERE, message);
			throw new InternalServiceException(message, iae);
		}
	}

	@Override
	public void setMailingClientWorklistConfig(UUID worklistID, WorklistUpdateConfiguration config) throws DataSourceException {
		worklistsLock.writeLock().lock();
		try {
			// The map is updated first because writeWorklistToFile takes the configuration it
			// writes from that map.
			super.setMailingClientWorklistConfig(worklistID, config);
			InternalWorklist<InternalWorklistItem> worklist = getInternalWorklistReadonly(worklistID);
			updateWorklistFile(worklist);
		} finally {
			worklistsLock.writeLock().unlock();;
		}
	}

	@Override
	public void setWorklistConfiguration(UUID worklistID, Map<String, String> worklistConfiguration) throws DataSourceException {
		worklistsLock.writeLock().lock();
		try {
			// As with the mailing configuration, the map is set before the file is rewritten so
			// that the file contains the new values.
			super.setWorklistConfiguration(worklistID, worklistConfiguration);
			InternalWorklist<InternalWorklistItem> worklist = getInternalWorklistReadonly(worklistID);
			updateWorklistFile(worklist);
		} finally {
			worklistsLock.writeLock().unlock();;
		}
	}

	/**
	 * Rewrites only an existing file; a missing file throws RuntimeException, so this path never
	 * creates a worklist.
	 */
	private void updateWorklistFile(InternalWorklist<InternalWorklistItem> worklist) throws DataSourceException {
		File file = getWorklistFile(worklist.getID());
		if (!file.exists()) {
			String message = String.format("A worklist with ID '%s' does not exist!", worklist.getID());
			logger.warning(message);
			throw new RuntimeException(message);
		}
		try {
			writeWorklistToFile(file, worklist);
		} catch (DataSourceException e) {
			String msg = String.format("Exception while writing '%s' to the file system.", file.getAbsoluteFile());
			logger.log(Level.SEVERE, msg, e);
			throw e;
		}
	}

}
