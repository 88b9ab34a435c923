package de.bellero.adept2.extensions.odoodatasource;

import de.bellero.adept2.base.service.ADEPT2Service;

/**
 * Access to a connection with an Odoo server. See
 * {@link #getConnection() getConnection()} for details.
 */
public interface OdooDataSource extends ADEPT2Service {

    /**
     * The message indicating a failed authentication.
     */
    static final String AUTHENTICATION_FAILED_MESSAGE = "Access Denied";

    /**
     * Returns a connection that can be used to read from and write to an Odoo
     * server.
     *
     * This is not a real database connection with transactions etc. but just a
     * wrapper around the used Odoo client.
     *
     * @return An Odoo connection.
     * @throws OdooException If re-connecting to Odoo failed.
     */
    public OdooConnection getConnection() throws OdooException;

}
