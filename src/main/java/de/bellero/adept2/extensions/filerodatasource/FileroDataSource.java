package de.bellero.adept2.extensions.filerodatasource;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroException;

/**
 * Access to connections with a FILERO server, registered as service "FileroDataSource".
 */
public interface FileroDataSource extends ADEPT2Service {

    /**
     * Returns a connection for the configured default user.
     *
     * @return A FILERO connection, to be closed by the caller.
     * @throws FileroException If no connection could be obtained.
     */
    public FileroConnection getConnection() throws FileroException;

    /**
     * Returns a connection acting for the given user.
     *
     * @param username The user name, <code>null</code> for the configured default user.
     * @return A FILERO connection, to be closed by the caller.
     * @throws FileroException If no connection could be obtained.
     */
    public FileroConnection getConnection(String username) throws FileroException;

    /**
     * Checks user name and password against FILERO.
     *
     * @return <code>true</code> if the credentials are valid, else <code>false</code>.
     * @throws FileroException If FILERO could not be asked.
     */
    public boolean authenticate(String userName, String password) throws FileroException;
}
