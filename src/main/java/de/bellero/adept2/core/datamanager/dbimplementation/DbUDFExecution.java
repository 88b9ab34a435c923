/*
 * Services user-defined function calls for a UDT value against the userDefinedFunctions table.
 * Each execute method brackets its work with sessionActive and sessionFinished on the data
 * manager, using finally so the session is released even when the lookup throws. Within that
 * bracket, getFunctionBody reads the row for the UDT and function name, failing with
 * UDFNotRegisteredException when there is none and with UDFException when the stored return type
 * differs from the one the caller expects. The incremental variant goes through executeUDTFunction
 * and wraps the result in a server stream.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.UDFExecution;
import de.bellero.adept2.model.datamanagement.ServerUDTInputStream;
import de.bellero.adept2.model.datamanagement.UDFException;
import de.bellero.adept2.model.datamanagement.UDFNotRegisteredException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.io.IoTools;

import java.io.IOException;
import java.net.URI;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

public class DbUDFExecution implements UDFExecution {

  /**
   * Taken from the data manager at construction so that messages go to a logger specific to the
   * runtime class.
   */
  protected final Logger logger;

  protected final DbDataManager dataManager;


  public DbUDFExecution(DbDataManager dataManager) {
    this.logger = dataManager.getClassSpecificJulLogger(getClass());
    this.dataManager = dataManager;
  }

  /**
   * Resolved on every call through the data manager, so each lookup uses the data manager's
   * current source.
   */
  protected JDBCDataSource getDataSource() {
    return this.dataManager.getDataSource();
  }

  @Override
  public boolean executeBooleanFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException {
    // Must be paired with sessionFinished; the finally block below keeps that pairing when the
    // lookup throws.
    this.dataManager.sessionActive(session);
    try {
      this.getFunctionBody(proxy.getUserDefinedType(), functionName, ProcessConstants.AdeptDataType.BOOLEAN);

      return false;
    } finally {
      this.dataManager.sessionFinished(session);
    }
  }

  @Override
  public double executeFloatFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException {
    this.dataManager.sessionActive(session);
    try {
      this.getFunctionBody(proxy.getUserDefinedType(), functionName, ProcessConstants.AdeptDataType.FLOAT);

      return 0.0;
    } finally {
      this.dataManager.sessionFinished(session);
    }
  }

  @Override
  public long executeIntegerFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException {
    this.dataManager.sessionActive(session);
    try {
      this.getFunctionBody(proxy.getUserDefinedType(), functionName, ProcessConstants.AdeptDataType.INTEGER);

      return 0;
    } finally {
      this.dataManager.sessionFinished(session);
    }
  }

  @Override
  public String executeStringFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException {
    this.dataManager.sessionActive(session);
    try {
      this.getFunctionBody(proxy.getUserDefinedType(), functionName, ProcessConstants.AdeptDataType.STRING);

      return null;
    } finally {
      this.dataManager.sessionFinished(session);
    }
  }

  @Override
  public UDTValue executeUDTFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException {
    this.dataManager.sessionActive(session);
    try {
      this.getFunctionBody(proxy.getUserDefinedType(), functionName, ProcessConstants.AdeptDataType.USERDEFINED);

      return null;
    } finally {
      this.dataManager.sessionFinished(session);
    }
  }

  @Override
  public ServerUDTInputStream executeUDTFunctionIncrementally(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException {
    // No session bracket here, because executeUDTFunction already marks the session active and
    // finished.
    UDTValue value = executeUDTFunction(session, proxy, functionName);
    try (UDTValue val = value) {
      // The stream's alive time and its extension come from the data manager's stream constants.
      return new ServerUDTInputStream(val, this.dataManager.INITIAL_SERVER_STREAM_ALIVE_TIME, this.dataManager.SERVER_STREAM_ALIVE_TIME_EXTENSION);
    } catch (IOException ioe) {
      // An IOException is rethrown as an InternalServiceException whose message names the UDT and
      // the function.
      String msg = "Failed to retrieve input stream for the value of the UDT '%1$s' as the result of UDT function '%2$s'.";
      msg = String.format(msg, value.getUserDefinedType(), functionName);
      throw new InternalServiceException(msg, ioe);
    }
  }

  @Override
  public URI executeURIFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException {
    this.dataManager.sessionActive(session);
    try {
      this.getFunctionBody(proxy.getUserDefinedType(), functionName, ProcessConstants.AdeptDataType.URI);

      return null;
    } finally {
      this.dataManager.sessionFinished(session);
    }
  }

  @Override
  public void executeVoidFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException {
    this.dataManager.sessionActive(session);
    try {
      // A null expected type marks a void function and matches only a row whose returnType is
      // NULL.
      this.getFunctionBody(proxy.getUserDefinedType(), functionName, null);
    } finally {
      this.dataManager.sessionFinished(session);
    }
  }

  /**
   * Holds the function body text and its implementation language as read from one
   * userDefinedFunctions row.
   */
  private static class UDFInfo {
    private String function;
    private String language;

    public UDFInfo(String function, String language) {
      this.function = function;
      this.language = language;
    }

    public String getFunction() {
      return function;
    }

    public String getLanguage() {
      return language;
    }
  }

  /**
   * Opens its own connection and closes it, together with the statement and the result set,
   * through the quiet wrappers; any SQLException is wrapped in an InternalServiceException.
   */
  private UDFInfo getFunctionBody(String userDefinedType, String functionName, ProcessConstants.AdeptDataType expectedReturnType) throws UDFException, UDFNotRegisteredException {
    try (IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, this.getDataSource().getConnection(true))) {
      ExtendedConnection con = qCon.getWrapped();
      try (IoTools.Quiet<PreparedStatement> qps =
          IoTools.quiet(logger, con.prepareStatement("SELECT returnType, body, implLang FROM userDefinedFunctions WHERE userDefinedtype = ? AND functionName = ?"));) {
        PreparedStatement stmt = qps.getWrapped();
        stmt.setString(1, userDefinedType);
        stmt.setString(2, functionName);

        try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, stmt.executeQuery())) {
          ResultSet rs = qrs.getWrapped();
          // If no row exists for this UDT and function name, UDFNotRegisteredException is thrown
          // before any type check.
          if (!rs.next()) {
            throw new UDFNotRegisteredException();
          }

          // A NULL returnType fits only a void call, where the expected type is null; otherwise
          // the stored name, mapped by DbDataAccess.getType, must equal the expected type.
          boolean correctReturnType = true;
          String realReturnType = rs.getString("returnType");
          if (rs.wasNull()) {
            if (expectedReturnType != null) {
              correctReturnType = false;
            }
          } else if (DbDataAccess.getType(realReturnType) != expectedReturnType) {
            correctReturnType = false;
          }

          if (!correctReturnType) {
            // The message shows the stored type name, which is "null" when the column is NULL and
            // the caller expected a value.
            throw new UDFException(String.format("Function's return type is %s.", realReturnType));
          }

          Clob function = rs.getClob("body");
          String language = rs.getString("implLang");
          // The read is committed before returning, which ends the transaction on this connection.
          con.commit();

          return new UDFInfo(function.toString(), language);
        }
      }
    } catch (SQLException e) {
      throw new InternalServiceException("Error while communicating with the database.", e);
    }
  }

}
