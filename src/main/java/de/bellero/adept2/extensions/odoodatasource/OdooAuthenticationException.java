package de.bellero.adept2.extensions.odoodatasource;

/**
 * Exception that indicates that an {@link OdooConnection} could not be
 * established because the credentials were invalid.
 */
public class OdooAuthenticationException extends OdooException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message See {@link Exception#Exception(String)}
     */
    public OdooAuthenticationException(String message) {
        // Used by the data source service when Odoo rejects the login by answering false, as
        // opposed to a transport or server failure.
        super(message);
    }

    /**
     * @param message See {@link Exception#Exception(String, Throwable)}
     * @param cause See {@link Exception#Exception(String, Throwable)}
     */
    public OdooAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

}
