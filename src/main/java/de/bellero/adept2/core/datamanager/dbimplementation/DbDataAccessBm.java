/*
 * Reads one data value of a given type from the current JDBC row and reports whether the database
 * held SQL NULL for it. The column comes from getDBField; scalar types use the matching ResultSet
 * getter, while URI and user-defined values are read from binary streams. The result pairs the
 * null flag with the value, and the value is cleared on NULL for every type except user-defined
 * ones.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

@Deprecated
public abstract class DbDataAccessBm
extends DbDataAccess {

    /**
     * Creates a new instance of {@link DbDataAccessBm}.
     *
     * @param dataManager
     *        the context instance
     *
     * @param iface
     *        type of the exposed public interface
     */
    public DbDataAccessBm(DbDataManager dataManager, Class<?> iface) {
        super(dataManager, iface);
    }

    @Override
    protected Pair<Boolean, Serializable> getValueFrom(ResultSet rs, AdeptDataType type)
    throws SQLException {
        String dbField = getDBField(type);
        Serializable value = null;

        switch (type) {
            case INTEGER:
                // On SQL NULL getLong returns 0; the wasNull check after the switch then replaces
                // this with null.
                value = Long.valueOf(rs.getLong(dbField));
                break;

            case FLOAT:
                value = Double.valueOf(rs.getDouble(dbField));
                break;

            case STRING:
                value = SQLTools.getString(rs, dbField);
                break;

            case BOOLEAN:
                value = Boolean.valueOf(rs.getBoolean(dbField));
                break;

            case DATE:
                // The date is stored as a millisecond count, so a NULL column first yields new
                // Date(0) before being reset to null below.
                value = new Date(rs.getLong(dbField));
                break;

            case URI:
                try (InputStream uriStream = rs.getBinaryStream(dbField)) {
                    // wasNull is tested only after getBinaryStream because it reports on the most
                    // recent column read.
                    if (uriStream != null && !rs.wasNull()) {
                        // The stream holds a serialized Java object; anything that deserializes to
                        // a non-URI type is rejected.
                        Object res = StreamTools.fromInputStream(uriStream);
                        if (res instanceof URI) {
                            value = (URI) res;
                        } else {
                            final String msg = "Object in database is not of type URI as it should be.";
                            throw new InternalServiceException(msg);
                        }
                    }
                } catch (ClassNotFoundException e) {
                    final String msg = "Object in database is not of type URI as it should be.";
                    throw new InternalServiceException(msg, e);
                } catch (IOException e) {
                    final String msg = "IOException occurred.";
                    throw new InternalServiceException(msg, e);
                }
                break;

            case USERDEFINED:
                String udtName = rs.getString("udtName");
                try (InputStream udtStream = rs.getBinaryStream(dbField)) {
                    if (udtStream != null && !rs.wasNull()) {
                       value = new ADEPT2UDTValue(udtStream, udtName);
                    }
                    else {
                        // With no bytes in its own column, the user-defined value falls back to
                        // the URI column's stream.
                        try (InputStream udtStreamUrl = rs.getBinaryStream(getDBField(AdeptDataType.URI))) {
                            if (udtStreamUrl != null && !rs.wasNull()) {
                                value = new ADEPT2UDTValue(udtStreamUrl, udtName);
                            }
                            else {
                                // When both columns are empty, an empty byte array is used, so a
                                // user-defined value is never null.
                                value = new ADEPT2UDTValue(new byte[0], udtName);
                            }
                        }
                    }
                } catch (IOException e) {
                    final String msg = "IOException occurred.";
                    throw new InternalServiceException(msg, e);
                }
                break;

            default:
                // this switch-statement must contain all data types
                throw new AssertionError(type);
        }

        // wasNull reflects the last column read; for a user-defined fallback that is the URI
        // column.
        boolean isNull = rs.wasNull();
        // A user-defined value keeps its object even when flagged null, so its udtName still
        // reaches the caller.
        if (isNull && AdeptDataType.USERDEFINED != type) {
            value = null;
        }
        return new Pair<>(Boolean.valueOf(isNull), value);
    }
}
