/*
 * Adds to the prepared statement a covariant connection getter and a one-argument setNull that
 * asks the statement's parameter metadata for the type before binding SQL NULL.
 */
package de.bellero.adept2.base.dbaccess;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A {@link PreparedStatement} created by an {@link ExtendedConnection}.
 */
public interface ExtendedPreparedStatement extends PreparedStatement {

    @Override
    ExtendedConnection getConnection() throws SQLException;

    /**
     * Sets the parameter to SQL NULL, typed as the statement reports the parameter's type; where the driver can't
     * tell, the type is {@link Types#NULL}.
     *
     * @param parameterIndex
     *        The index of the parameter, starting with 1.
     */
    default void setNull(int parameterIndex) throws SQLException {
        int sqlType;
        try {
            sqlType = getParameterMetaData().getParameterType(parameterIndex);
        } catch (SQLException e) {
            // Drivers that can't describe their parameters throw here; NULL is then bound untyped
            // instead of the call failing.
            sqlType = Types.NULL;
        }
        setNull(parameterIndex, sqlType);
    }
}
