/*
 * Stores worklist data as XML files in one configured data directory, and hands out the storages
 * for worklists, worklist items and clients. The constructor checks that the directory exists, can
 * be read and written, and holds no leftover ".tmp" files. It then builds the three sub-storages,
 * which call back into the package-private accessors for the directory, the XML import and export,
 * and the model factory. After the initial update, initialUpdateComplete fills each worklist with
 * its items and has the manager notify clients once per affected worklist.
 */
package de.bellero.adept2.core.worklistmanager.storage.simplexmlstorage;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.core.worklistmanager.storage.ClientStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistManagerStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.core.worklistmanager.storage.abstractstorage.AbstractWorklistItemStorage;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLExport;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLImport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.FileSuffixFilter;
import de.bellero.adept2.util.LoggerTools;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

public class SimpleXMLWorklistManagerStorage implements WorklistManagerStorage {

	/**
	 * Configuration key for the data directory path; the constructor rejects a configuration that
	 * lacks it.
	 */
	public static final String			CONFIGURATION_DATA_DIR		= "StorageDataDir";

	/**
	 * Suffix added to a file while it is being rewritten; any such file left in the data directory
	 * blocks startup.
	 */
	public static final String			FILE_SUFFIX_TEMP			= ".tmp";
	public static final String			FILE_SUFFIX_WORKLIST		= ".wl";
	public static final String			FILE_SUFFIX_WORKLIST_ITEM	= ".wli";
	public static final String			FILE_SUFFIX_AGENT			= ".ag";

	/**
	 * 60 * 1000 = 60000, given to the worklist and worklist item storages as their lock timeout.
	 */
	protected static final long			LOCK_TIMEOUT				= 60 * 1000L;

	protected final Logger				logger						= LoggerTools.getLogger(this);

	private final String				dataDirName;
	private final File					dataDir;

	/**
	 * Used only by initialUpdateComplete, to notify clients about the worklists it changed.
	 */
	private final AbstractWorklistManager worklistManager;

	private final WorklistModelFactory	worklistModelFactory;
	private final FilterFactory			filterFactory;
	private final WorklistModelXMLImport xmlImport;
	private final WorklistModelXMLExport xmlExport;
	private final WorklistStorage		worklistStorage;
	private final AbstractWorklistItemStorage worklistItemStorage;
	private final ClientStorage			clientStorage;

	/**
	 * Fields must be set before the sub-storages are built at the end, because
	 * SimpleXMLWorklistStorage reads the directory through getDataDir and getXMLImport inside its
	 * own constructor.
	 */
	public SimpleXMLWorklistManagerStorage(Configuration cfg, WorklistModelFactory wlMF, FilterFactory fMF, AbstractWorklistManager wlManager)
			throws ConfigurationException {
		this.worklistManager = wlManager;
		this.dataDirName = cfg.getString(CONFIGURATION_DATA_DIR);
		this.worklistModelFactory = wlMF;
		this.filterFactory = fMF;
		this.xmlImport = new WorklistModelXMLImport(worklistModelFactory, filterFactory);
		this.xmlExport = new WorklistModelXMLExport();

		if (this.dataDirName == null) {
			String message = String.format("The required configuration value '%s' is not set.", CONFIGURATION_DATA_DIR);
			logger.severe(message);
			throw new ConfigurationException(message);
		}
		this.dataDir = new File(this.dataDirName);
		// A failed mkdir is only logged here; the read/write check below then rejects the
		// directory, because File.canRead is false for a path that does not exist.
		if (!this.dataDir.exists()) {
			logger.warning(String.format("Data dir '%s' does not exist. Creating it.", dataDir));
			final boolean success = this.dataDir.mkdir();
			if (!success) {
				final String msg = String.format("The directory %s could not be created!", this.dataDir.getAbsolutePath());
				logger.severe(msg);
			}
		}
		logger.info(String.format("Using '%s' as data dir.", dataDir));
		if (!this.dataDir.canRead() || !this.dataDir.canWrite()) {
			String message = String.format("Read / write access is required to the data dir '%s'.", dataDir);
			logger.severe(message);
			throw new ConfigurationException(message);
		}
		if (!this.dataDir.isDirectory()) {
			String message = String.format("The data dir '%s' is not a directory.", dataDir);
			logger.severe(message);
			throw new ConfigurationException(message);
		}

		// A ".tmp" file remains when a write ended between renaming the old file aside and
		// deleting that backup, so startup refuses to run until someone checks those files.
		File[] tempFiles = this.dataDir.listFiles(new FileSuffixFilter(FILE_SUFFIX_TEMP));
		if (tempFiles.length > 0) {
			String tempFileString = Arrays.toString(tempFiles);
			String message = String.format("Found temporary files! This may occur in case of crashes or unclean shutdowns! "
					+ "Please check the following files: %s.", tempFileString);
			logger.severe(message);
			throw new ConfigurationException(message);
		}

		// Built last so each storage can use the fully initialised directory, import, export and
		// factory of this object.
		this.worklistItemStorage = new SimpleXMLWorklistItemStorage(this, LOCK_TIMEOUT);
		this.worklistStorage = new SimpleXMLWorklistStorage(this, LOCK_TIMEOUT);
		this.clientStorage = new SimpleXMLClientStorage(this);
	}

	@Override
	public ClientStorage getClientStorage() {
		return clientStorage;
	}

	@Override
	public WorklistItemStorage getWorklistItemStorage() {
		return worklistItemStorage;
	}

	@Override
	public WorklistStorage getWorklistStorage() {
		return worklistStorage;
	}

	/**
	 * Package-private accessors shared with the sub-storages, so they all use one directory,
	 * importer, exporter and factory.
	 */
	WorklistModelXMLImport getXMLImport() {
		return this.xmlImport;
	}

	WorklistModelFactory getWorklistModelFactory() {
		return worklistModelFactory;
	}

	File getDataDir() {
		return dataDir;
	}

	WorklistModelXMLExport getXMLExport() {
		return xmlExport;
	}

	/**
	 * The item storage finishes its own initial update first, so its set of item IDs is complete
	 * before items are attached to worklists.
	 */
	@Override
	public void initialUpdateComplete() throws DataSourceException {
		worklistItemStorage.initialUpdateComplete();
		// A set, so a worklist holding several items gets one notification; for example, two items
		// that both list worklist A add A once and A is notified once.
		Set<UUID> updatedWorklists = new HashSet<>();
		for (UUID worklistItemID : worklistItemStorage.getInternalWorklistItems()) {
			InternalWorklistItem item = worklistItemStorage.getInternalWorklistItemReadonly(worklistItemID);
			for (UUID worklistID : item.getWorklistIDs()) {
				updatedWorklists.add(worklistID);
				InternalWorklist<InternalWorklistItem> worklist = worklistStorage.getInternalWorklistReadonly(worklistID);
				worklist.addWorklistItem(item);
			}
		}
		for (UUID worklistID : updatedWorklists) {
			InternalWorklist<InternalWorklistItem> worklist = worklistStorage.getInternalWorklistReadonly(worklistID);
			worklistManager.asyncNotifyClientsAboutUpdate(worklist);
		}
	}
}
