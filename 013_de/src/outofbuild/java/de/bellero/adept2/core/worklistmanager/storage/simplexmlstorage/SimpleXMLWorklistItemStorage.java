package de.bellero.adept2.core.worklistmanager.storage.simplexmlstorage;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.storage.abstractstorage.AbstractWorklistItemStorage;
import de.bellero.adept2.core.worklistmanager.storage.abstractstorage.IllegalLockStateException;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

/**
 * This is a simple WorklistItemStorage implementation which stores all
 * data in one XML file per Worklist Item in a data directory. The access to all
 * XML files is synchronized and there is one read/write lock for the whole
 * directory.
 */
public class SimpleXMLWorklistItemStorage extends AbstractWorklistItemStorage {

    private final SimpleXMLWorklistManagerStorage worklistManagerStorage;

    /**
     * The constructor.
     * 
     * @param worklistManagerStorage
     *            The reference to the storage.
     * @param lockTimeout
     *            The timeout for locks.
     */
    SimpleXMLWorklistItemStorage(SimpleXMLWorklistManagerStorage worklistManagerStorage, long lockTimeout) {
        super(lockTimeout);
        this.worklistManagerStorage = worklistManagerStorage;
        // This runs during construction, so every readable item file must be valid before the
        // storage exists. A single bad file aborts startup.
        initAndCheckWorklistItems();
    }

    /**
     * Reads the existing ID to EBPInstanceReference mappings and checks their consistency.
     */
    private void initAndCheckWorklistItems() {
        FilenameFilter fileNameFilter = new FileSuffixFilter(".wli");
        // File.list returns null when the data directory is missing or cannot be read, so the
        // directory has to exist before this storage is built.
        String[] fileNames = getDataDir().list(fileNameFilter);
        // Each file is fully parsed only to check its ID. The parsed item is discarded, and only
        // the ID to EBP reference mapping is kept. Items reach worklistItems only through
        // createInternalWorklistItem during the initial update.
        for (String fileName : fileNames) {
            UUID id = getIDFromFilename(fileName);
            InternalWorklistItem worklistItem;
            try {
                worklistItem = getInternalWorklistItemFromFile(id, null, null,
                        WorklistConstants.WorklistItemState.AVAILABLE, null);
            } catch (DataSourceException e) {
                String message = String.format("Exception while retrieving '%s' from the file system.", fileName);
                logger.log(Level.SEVERE, message, e);
                // If the file can't be read, this Core has to be terminated.
                throw new InternalServiceException(message, e);
            }
            // The file name is the lookup key for an item. A file whose content has another ID
            // could never be found again, so startup stops.
            if (!id.equals(worklistItem.getID())) {
                String message =
                        String.format(
                            "File '%s' has inconsistent file name. Expected '%s', was '%s'", fileName, id,
                        worklistItem.getID());
                logger.log(Level.SEVERE, message);
                throw new InternalServiceException(message);
            }

            // Also update worklistItemsToEBP
            EBPInstanceReference ebp;
            try {
                ebp = getEBPInstanceReferenceFromFile(id);
            } catch (DataSourceException e) {
                String message = String.format("Exception while retrieving '%s' from the file system.", fileName);
                logger.log(Level.SEVERE, message, e);
                // If the file can't be read, this Core has to be terminated.
                throw new InternalServiceException(message, e);
            }
            // After this loop, worklistItemsToEBP lists every item on disk, while worklistItems is
            // still empty. initialUpdateComplete relies on that difference.
            worklistItemsToEBP.put(id, ebp);
        }
    }

    @Override
    public InternalWorklistItem createInternalWorklistItem(String name,
            String description,
            ActivityReference activityReference,
            UUID iconID,
            String staffAssignmentRule,
            WorklistConstants.WorklistItemState state,
            int priority,
            long complexity,
            long activationDate,
            long escalationDate,
            long dueDate,
            String escalationHandlingProcedureID,
            String delegationHandlingProcedureID,
            String distributionHandlingProcedureID,
            String processTemplateName,
            String processInstanceName,
            Map<String, Set<String>> supportedPlugins,
            Map<String, PluginData> pluginDatas,
            ParameterDataContext parameterDataContext,
            Map<String, String> userAttributes,
            EBPInstanceReference ebpInstanceReference) throws DataSourceException {
        // The write lock spans lookup, creation and map updates. Two calls for the same EBP
        // reference therefore cannot both create an item.
        worklistItemsLock.writeLock().lock();
        // check whether the Worklist Item has been created before (it may exist on disk but was not written into
        // the in-memory map)
        InternalWorklistItem worklistItem;
        try {
            UUID worklistItemID = getInternalWorklistItemID(ebpInstanceReference);
            if (worklistItemID != null) {
                // Outside the initial update an existing item is returned as is, without touching
                // the maps. The finally block still releases the lock on this early return.
                if (!initialUpdateActive) {
                    // Worklist Item shouldn't be created anymore, because it already exists now
                    return getInternalWorklistItemReadonly(worklistItemID);
                } else {
                    // Reinitialize Worklist Item during initial update based on data from the XML persistence
                    worklistItem =
                            getInternalWorklistItemFromFile(worklistItemID, activityReference,
                                    staffAssignmentRule, state, null);
                    //restore worklist item ID in worklists
                    for (UUID worklistID : worklistItem.getWorklistIDs()) {
                        // The restored item is a new object, so each worklist it names is given
                        // this instance again.
                        InternalWorklist<InternalWorklistItem> worklist =
                                worklistManagerStorage.getWorklistStorage().getInternalWorklistReadonly(worklistID);
                        worklist.addWorklistItem(worklistItem);
                    }
                }
            } else {
                // No Worklist Item is known for this EBPInstanceReference
                if (initialUpdateActive) {
                    logger.info(String.format(
                        "Could not restore Worklist Item '%s'. No file for the worklist item found!",
                        ebpInstanceReference));
                }
                // Worklist Item creation info is not present in the Persistence
                worklistItemID = getNextWorklistItemID();
                // Create new internal worklist item
                worklistItem =
                        getWorklistModelFactory().createInternalWorklistItem(worklistItemID, name,
                                description, activityReference, iconID, staffAssignmentRule, state,
                                new UUID[] {}, null, -1, new HashSet<UUID>(), priority, complexity, activationDate, 0L,
                                null, escalationDate, dueDate, 0, escalationHandlingProcedureID, 0,
                                delegationHandlingProcedureID, new ArrayList<>(), null,
                                new ArrayList<>(), distributionHandlingProcedureID, processTemplateName,
                                processInstanceName, supportedPlugins, pluginDatas, parameterDataContext, userAttributes);
                // write worklist item to a file
                File file = getWorklistItemFile(worklistItemID);
                try {
                    // The file is written before the maps are updated. A failed write therefore
                    // leaves the in-memory state unchanged.
                    writeWorklistItemToFile(file, worklistItem, ebpInstanceReference);
                } catch (DataSourceException e) {
                    String msg = String.format("Exception while writing '%s' to the file system.",
                            file.getAbsoluteFile());
                    logger.log(Level.SEVERE, msg, e);
                    throw e;
                }
            }
            // remember worklist id and worklist item
            worklistItems.put(worklistItem.getID(), worklistItem);
            worklistItemsToEBP.put(worklistItem.getID(), ebpInstanceReference);
        } finally {
            worklistItemsLock.writeLock().unlock();
        }
        return worklistItem;
    }

    /**
     * Returns the internal representation of the Worklist Item from the XML file.
     * 
     * @param worklistItemID
     *            ID of the Worklist Item.
     * @param activityReference
     *            new Activity that this WorklistItem represents.
     * @param newStaffAssignmentRule
     *            new StaffAssignmentRule for this Worklist Item.
     * @param worklistItemState
     *            the state of the Worklist Item.
     * @param assignedAgent
     *            the assigned Agent. Has to be null if no Agent is assigned.
     * @return The Worklist Item.
     * 
     * @throws DataSourceException
     *             In case of an internal problem.
     */
    private InternalWorklistItem getInternalWorklistItemFromFile(UUID worklistItemID,
            ActivityReference activityReference, String newStaffAssignmentRule,
            WorklistConstants.WorklistItemState worklistItemState,
            QualifiedAgent assignedAgent) throws DataSourceException {
        InternalWorklistItem worklistItem;
        // Callers may already hold the write lock. Taking the read lock from that thread is
        // allowed by the reentrant lock.
        worklistItemsLock.readLock().lock();
        try {
            File worklistItemFile = getWorklistItemFile(worklistItemID);
            if (worklistItemFile.exists()) {
                try {
                    worklistItem =
                            getXMLImport()
                                    .getWorklistItemFromFile(worklistItemFile, activityReference,
                                            newStaffAssignmentRule,
                                            worklistItemState, assignedAgent);
                } catch (VersionException e) {
                    String message = String.format("Exception while reading worklist item file '%s'.",
                            worklistItemFile);
                    logger.log(Level.SEVERE, message, e);
                    throw new DataSourceException(message, e);
                } catch (XMLFormatException e) {
                    String message = String.format("Exception while reading worklist item file '%s'.",
                            worklistItemFile);
                    logger.log(Level.SEVERE, message, e);
                    throw new DataSourceException(message, e);
                } catch (IOException e) {
                    String message = String.format("Exception while reading worklist item file '%s'.",
                            worklistItemFile);
                    logger.log(Level.SEVERE, message, e);
                    throw new DataSourceException(message, e);
                }
            } else {
                // A missing file throws IllegalArgumentException, not DataSourceException, so
                // callers must pass only IDs known to exist.
                String message = String.format("Worklist Item with ID '%s' does not exist.", worklistItemID);
                logger.warning(message);
                throw new IllegalArgumentException(message);
            }
        } finally {
            worklistItemsLock.readLock().unlock();
        }
        return worklistItem;
    }

    /**
     * Returns a EBPIntanceReference for the ID from the XML file.
     * 
     * @param worklistItemID
     *            ID of the Worklist Item.
     * @return The ebpInstanceReference.
     * 
     * @throws DataSourceException
     *             In case of an internal problem.
     */
    private EBPInstanceReference getEBPInstanceReferenceFromFile(UUID worklistItemID) throws DataSourceException {
        EBPInstanceReference ebp;
        worklistItemsLock.readLock().lock();
        try {
            File worklistItemFile = getWorklistItemFile(worklistItemID);
            if (worklistItemFile.exists()) {
                try {
                    ebp = getXMLImport().getEBPInstanceReferenceFromWorklistItemFile(worklistItemFile);
                } catch (VersionException e) {
                    String message = String.format("Exception while reading worklist item file '%s'.",
                            worklistItemFile);
                    logger.log(Level.SEVERE, message, e);
                    throw new DataSourceException(message, e);
                } catch (XMLFormatException e) {
                    String message = String.format("Exception while reading worklist item file '%s'.",
                            worklistItemFile);
                    logger.log(Level.SEVERE, message, e);
                    throw new DataSourceException(message, e);
                } catch (IOException e) {
                    String message = String.format("Exception while reading worklist item file '%s'.",
                            worklistItemFile);
                    logger.log(Level.SEVERE, message, e);
                    throw new DataSourceException(message, e);
                }
            } else {
                String message = String.format("Worklist Item with ID '%s' does not exist.", worklistItemID);
                logger.warning(message);
                throw new IllegalArgumentException(message);
            }
        } finally {
            worklistItemsLock.readLock().unlock();
        }
        return ebp;
    }

    @Override
    public void removeInternalWorklistItem(UUID worklistItemID) throws DataSourceException {
        worklistItemsLock.writeLock().lock();
        try {
            // delete file
            File file = getWorklistItemFile(worklistItemID);
            if (file.exists()) {
                // The file is deleted before the in-memory entry. If deletion fails, the maps keep
                // the item and the call throws, so memory and disk stay in step.
                if (!file.delete()) {
                    String message = String.format("Could not delete worklist item with ID '%s'!", worklistItemID);
                    logger.warning(message);
                    throw new DataSourceException(message);
                }
            } else {
                String message = String.format("A worklist item with ID '%s' does not exist!", worklistItemID);
                logger.warning(message);
                // A missing file throws before super is called, so the in-memory entry is left in
                // place.
                throw new RuntimeException(message);
            }
            super.removeInternalWorklistItem(worklistItemID);
        } finally {
            worklistItemsLock.writeLock().unlock();
        }
    }

    @Override
    public void updateInternalWorklistItem(SessionToken session, InternalWorklistItem item) throws DataSourceException,
    LockException {
        worklistItemsLock.writeLock().lock();
        try {
            // The session must hold a lock on this item according to lockManager. Otherwise
            // nothing is written and IllegalLockStateException is thrown.
            if (!lockManager.hasLock(true, session, item.getID())) {
                String message = String.format("Session '%s' is not holiding any lock on worklist Item '%s'!",
                        session, item.getID());
                logger.log(Level.SEVERE, message);
                throw new IllegalLockStateException(session, item.getID(), "InternalWorklistItemUpdate");
            }
            // While a transaction is open for the item, the file is not written here. The
            // transaction is only marked as changed.
            if (transactions.containsKey(item.getID())) {
                // Transaction is running - someone else will write the file!
                transactions.get(item.getID()).changed();
            } else {
                File file = getWorklistItemFile(item.getID());
                if (file.exists()) {
                    // The EBP reference comes from the in-memory mapping. It is not read from the
                    // file that is about to be replaced.
                    EBPInstanceReference ebpInstanceReference = getEBPInstanceReference(item.getID());
                    writeWorklistItemToFile(file, item, ebpInstanceReference);
                } else {
                    String message = String.format("Worklist Item with ID '%s' does not exist.", item.getID());
                    logger.warning(message);
                    throw new IllegalArgumentException(message);
                }
            }
        } finally {
            worklistItemsLock.writeLock().unlock();
        }
    }

    /**
     * Remove the suffix and return the remaining UUID.
     * 
     * @param fileName
     *            The simple file name.
     * @return the ID
     */
    private UUID getIDFromFilename(String fileName) {
        // Everything after the last dot is dropped. For "x.wli" this leaves "x". A name ending in
        // ".wli.tmp" would keep ".wli" and fail the UUID parse.
        String idString = fileName.substring(0, fileName.lastIndexOf("."));
        UUID ret;
        try {
            ret = UUID.fromString(idString);
        } catch (IllegalArgumentException iae) {
            String message = String.format("File found with an invalid file name: '%s'.", fileName);
            logger.log(Level.SEVERE, message);
            // A name that is not a UUID stops startup, like an unreadable file does.
            throw new InternalServiceException(message, iae);
        }
        return ret;
    }

    private void writeWorklistItemToFile(File file, InternalWorklistItem worklistItem,
            EBPInstanceReference ebpInstanceReference) throws DataSourceException {
        // This uses the same move, write and delete steps as the agent files. A failed write
        // restores the previous file, if one existed, and rethrows.
        File tempFile = null;
        if (file.exists()) {
            // 0. Rename the existing file for recovery reasons
            tempFile = getWorklistItemTempFile(worklistItem.getID());
            // A leftover temp file may hold the last good version. It blocks further writes of
            // this item until it is removed.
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
        // 1. write new file
        DataSourceException exception = null;
        try {
            getXMLExport().writeWorklistItemToFile(worklistItem, ebpInstanceReference, file);
        } catch (IOException e) {
            String message = String.format("Exception while writing worklist item file '%s'.", file);
            logger.log(Level.SEVERE, message, e);
            exception = new DataSourceException(message, e);
        } catch (XMLFormatException e) {
            String message = String.format("Exception while writing worklist item file '%s'.", file);
            logger.log(Level.SEVERE, message, e);
            exception = new DataSourceException(message, e);
        }
        // 2. delete old file if writing of the new one was successfull,
        //    otherwise delete the new file and rename the old one
        if (exception != null) {
            if (tempFile != null) {
                boolean deleted = file.delete();
                if (!deleted) {
                    logger.fine(String.format("The file %s could not be deleted.", file));
                }
                boolean renameSuccess = tempFile.renameTo(file);
                if (!renameSuccess) {
                    logger.severe(String.format("Could not rollback file '%s' to '%s'", tempFile, file));
                }
            }
            throw exception;
        }
        if (tempFile != null) {
            boolean deleted = tempFile.delete();
            if (!deleted) {
                logger.warning(String.format("The temporary file %s could not be deleted!", tempFile));
            }
        }
    }

    private File getWorklistItemTempFile(UUID worklistItemID) {
        // For item ID u this gives "u.wli.tmp", next to the item file "u.wli".
        return new File(getDataDir(), new StringBuilder().append(worklistItemID).append(".wli").append(".tmp")
            .toString());
    }

    private File getWorklistItemFile(UUID worklistItemID) {
        return new File(getDataDir(), worklistItemID + ".wli");
    }

    /**
     * Returns the next available Worklist Item ID.
     * 
     * @return The next available Worklist Item ID.
     */
    private UUID getNextWorklistItemID() {
        UUID worklistItemID = UUID.randomUUID();
        File file = getWorklistItemFile(worklistItemID);
        if (!file.exists()) {
            return worklistItemID;
        } else {
            String message = String.format("A worklist Item with ID '%s' exists already!", worklistItemID);
            logger.warning(message);
            throw new RuntimeException(message);
        }
    }

    @Override
    public void initialUpdateComplete() throws DataSourceException {
        worklistItemsLock.writeLock().lock();
        try {
            // remove Worklist Item ids that are only present in the persistence,
            // but not present in the memory map
            Set<UUID> uuidsInStore = new HashSet<UUID>(worklistItemsToEBP.keySet());
            uuidsInStore.removeAll(worklistItems.keySet());
            for (UUID worklistItemID : uuidsInStore) {
                // This deletes each stale item's file and its in-memory entry. The write lock is
                // taken again by this thread, which the reentrant lock allows.
                removeInternalWorklistItem(worklistItemID);
            }
        } finally {
            worklistItemsLock.writeLock().unlock();
        }
        // now worklistItemsToEBP.keyset() is a kind of intersection between the uuids of worklistItems in the
        // persistence and the memory map
        // -> a uuid in both persistence and memory has a persistent mapping
        initialUpdateActive = false;
    }

    /**
     * Used for accessing the {@link SimpleXMLWorklistManagerStorage}.
     * 
     * @return The XML export of the worklist implementation.
     */
    protected WorklistModelXMLExport getXMLExport() {
        return worklistManagerStorage.getXMLExport();
    }

    /**
     * Used for accessing the {@link SimpleXMLWorklistManagerStorage}.
     * 
     * @return The XML import of the worklist implementation.
     */
    protected WorklistModelXMLImport getXMLImport() {
        return worklistManagerStorage.getXMLImport();
    }

    /**
     * Used for accessing the {@link SimpleXMLWorklistManagerStorage}.
     * 
     * @return The directory to store Worklist Items.
     */
    protected File getDataDir() {
        return worklistManagerStorage.getDataDir();
    }
    
    @Override
    protected WorklistModelFactory getWorklistModelFactory() {
        return worklistManagerStorage.getWorklistModelFactory();
    }
}
