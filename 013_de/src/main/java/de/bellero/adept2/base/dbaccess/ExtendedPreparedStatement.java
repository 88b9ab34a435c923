package de.bellero.adept2.base.dbaccess;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A {@link PreparedStatement} created by an {@link ExtendedConnection}.
 */
public interface ExtendedPreparedStatement extends PreparedStatement {

    @Override
    ExtendedConnection getConnection() throws SQLException;
}
