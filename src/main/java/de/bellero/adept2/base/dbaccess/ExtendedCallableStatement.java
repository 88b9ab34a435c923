package de.bellero.adept2.base.dbaccess;

import java.sql.CallableStatement;

/**
 * A {@link CallableStatement} created by an {@link ExtendedConnection}.
 */
public interface ExtendedCallableStatement extends CallableStatement, ExtendedPreparedStatement {
}
