package de.bellero.adept2.core.worklistmanager.storage.simplexmlstorage;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.worklistmanager.storage.ClientStorage;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLExport;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLImport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.xml.VersionException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a simple {@link ClientStorage} implementation which stores all data in
 * one XML file per agent in a data directory. The access to all XML files is
 * synchronized and there is one read/write lock for the whole directory.
 */
public class SimpleXMLClientStorage implements ClientStorage {

    /** Logger for this class. */
    private final Logger logger;

    /** Reference to the {@link SimpleXMLWorklistManagerStorage}. */
    private final SimpleXMLWorklistManagerStorage worklistManagerStorage;

    /** Synchronization lock. */
    private final ReadWriteLock clientsLock;

    /**
     * Constructor for creating a new {@link SimpleXMLClientStorage}.
     * 
     * @param worklistManagerStorage
     *            Reference to the {@link SimpleXMLWorklistManagerStorage}.
     */
    public SimpleXMLClientStorage(SimpleXMLWorklistManagerStorage worklistManagerStorage) {
        this.logger = LoggerTools.getLogger(this);
        this.worklistManagerStorage = worklistManagerStorage;
        clientsLock = new ReentrantReadWriteLock();
    }

    @Override
    public void addClientURIsToAgent(QualifiedAgent agent, URI[] clientURIs) throws DataSourceException {
        // The write lock covers the whole read-modify-write. getClientURIs below takes the read
        // lock on the same thread, and ReentrantReadWriteLock lets a write-lock holder do that, so
        // this call does not deadlock.
        clientsLock.writeLock().lock();
        try {
            // Resemble new list of clients for the agent
            File file = getAgentFile(agent);
            List<URI[]> clients;
            if (file.exists()) {
                // getClientURIs returns an unmodifiable list, so it is copied before appending.
                // When no file exists the list starts empty, so the first registration creates the
                // agent's file.
                clients = new ArrayList<URI[]>(getClientURIs(agent));
            } else {
                clients = new ArrayList<URI[]>();
            }
            // Duplicates are not checked. The same URI array added twice is stored twice, and a
            // later removal drops only one of them.
            clients.add(clientURIs);
            try {
                writeAgentToFile(file, agent, clients);
            } catch (DataSourceException e) {
                String msg = String.format("Exception while writing '%s' to the file system.", file.getAbsoluteFile());
                logger.log(Level.SEVERE, msg, e);
                throw e;
            }

        } finally {
            clientsLock.writeLock().unlock();
        }

    }

    @Override
    public List<URI[]> getClientURIs(QualifiedAgent agent) throws DataSourceException {
        // The lock is held only for the existence check and the parse. Wrapping the result happens
        // after release.
        clientsLock.readLock().lock();
        List<URI[]> clients;
        try {
            File file = getAgentFile(agent);
            if (file.exists()) {
                try {
                    clients = getXMLImport().getClientsFromAgentFile(file);
                } catch (VersionException e) {
                    String message = String.format("Exception while reading agent file '%s'.", agent);
                    logger.log(Level.SEVERE, message, e);
                    throw new DataSourceException(message, e);
                } catch (XMLFormatException e) {
                    String message = String.format("Exception while reading agent file '%s'.", agent);
                    logger.log(Level.SEVERE, message, e);
                    throw new DataSourceException(message, e);
                } catch (IOException e) {
                    String message = String.format("Exception while reading agent file '%s'.", agent);
                    logger.log(Level.SEVERE, message, e);
                    throw new DataSourceException(message, e);
                }
            } else {
                // A missing agent file is not an error here. Callers get an empty list, the same
                // as for an agent with zero clients.
                String message = String.format("Agent ID '%s' does not exist.", agent);
                logger.info(message);
                clients = null;
            }
        } finally {
            clientsLock.readLock().unlock();
        }
        if (clients != null) {
            return Collections.unmodifiableList(clients);
        }
        return Collections.emptyList();
    }

    @Override
    public boolean removeClientURIsFromAgent(QualifiedAgent agent, URI[] clientURIs, boolean longterm)
            throws DataSourceException {
        clientsLock.writeLock().lock();
        try {
            File file = getAgentFile(agent);
            if (file.exists()) {
                // Resemble new list of clients for the agent
                List<URI[]> clients = new ArrayList<URI[]>(getClientURIs(agent));
                Iterator<URI[]> iter = clients.iterator();
                while (iter.hasNext()) {
                    // Remove client URIs for correct session token
                    if (Arrays.equals(iter.next(), clientURIs)) {
                        iter.remove();
                        // A session token is contained only once
                        break;
                    }
                }
                // The return value tells the caller whether the agent still has clients after this
                // removal.
                boolean clientRemaining = clients.size() > 0;
                // Without longterm, an emptied list is still written back. The file stays, and
                // isUserKnown keeps returning true for the agent.
                if (!clientRemaining && longterm) {
                    // Last client was unregistered and no more client registers
                    // in a reasonable time => remove the file completely
                    if (!file.delete()) {
                        String message = String.format("Could not delete agent '%s'!", agent);
                        logger.warning(message);
                        throw new RuntimeException(message);
                    }
                } else {
                    // Write remaining clients back to file
                    try {
                        writeAgentToFile(file, agent, clients);
                    } catch (DataSourceException e) {
                        String msg = String.format("Exception while writing '%s' to the file system.",
                                file.getAbsoluteFile());
                        logger.log(Level.SEVERE, msg, e);
                        throw e;
                    }
                }
                return clientRemaining;
            } else {
                // An unknown agent throws here rather than returning false.
                String message = String.format("Agent ID '%s' does not exist.", agent);
                logger.warning(message);
                throw new IllegalArgumentException(message);
            }
        } finally {
            clientsLock.writeLock().unlock();
        }
    }

    @Override
    public boolean isUserKnown(QualifiedAgent agent) throws DataSourceException {
        // Knowing a user only means an agent file exists. The file may still hold an empty client
        // list.
        clientsLock.readLock().lock();
        boolean userKnown;
        try {
            File file = getAgentFile(agent);
            userKnown = file.exists();
        } finally {
            clientsLock.readLock().unlock();
        }
        return userKnown;
    }

    /**
     * Replace an existing agent file with a new version.
     * 
     * @param file
     *            The data capsule.
     * @param agent
     *            The QAI.
     * @param clients
     *            The client URIs.
     * @throws DataSourceException
     *             In case of an internal problem.
     */
    private void writeAgentToFile(File file, QualifiedAgent agent, List<URI[]> clients) throws DataSourceException {
        // The existing file is moved to the temp name, the new file is written, then the temp file
        // is deleted. If writing fails, the new file is deleted and the temp file is renamed back.
        // With no prior file there is nothing to restore, and the exception is only rethrown.
        File tempFile = null;
        if (file.exists()) {
            // 0. Rename the existing file for recovery reasons
            tempFile = getAgentTempFile(agent);
            // A leftover temp file means an earlier write did not complete and may hold the last
            // good data. It is never overwritten, so every write for this agent fails until it is
            // removed.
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
            getXMLExport().writeAgentAndClientsToFile(agent, clients, file);
        } catch (IOException e) {
            String message = String.format("Exception while writing worklist item file '%s'.", file);
            logger.log(Level.SEVERE, message, e);
            exception = new DataSourceException(message, e);
        } catch (XMLFormatException e) {
            String message = String.format("Exception while writing worklist item file '%s'.", file);
            logger.log(Level.SEVERE, message, e);
            exception = new DataSourceException(message, e);
        }
        // 2. delete old file if writing of the new one was successful,
        //    otherwise delete the new file and rename the old one
        if (exception != null) {
            if (tempFile != null) {
                boolean deleted = file.delete();
                if (!deleted) {
                    logger.fine(String.format("The file %s could not be deleted.", file));
                }
                // Rollback failures are only logged. The caller sees the original write error.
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

    /**
     * The temp name is built differently from the agent file name. Agent ID 7 at org position 3
     * gives "agent(7_3).ag.tmp" next to "7-3.ag".
     */
    private File getAgentTempFile(QualifiedAgent agent) {
        return new File(getDataDir(), new StringBuilder("agent(").append(agent.getAgentID()).append("_")
            .append(agent.getOrgPositionID()).append(")").append(".ag").append(".tmp").toString());
    }

    private File getAgentFile(QualifiedAgent agent) {
        // The agent file name depends only on agent ID and org position, so one file holds every
        // client of that pair.
        return new File(getDataDir(),
                new StringBuilder(String.valueOf(agent.getAgentID())).append("-").append(agent.getOrgPositionID())
                    .append(".ag").toString());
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

}
