/*
 * Serialises an XML document into the byte value of a statement parameter for the database
 * worklist storage. An absent document becomes SQL NULL.
 */
package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.util.xml.XMLHelperTools;
import org.w3c.dom.Node;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Helpers of the database worklist storage.
 */
final class DBStorageTools {

    private DBStorageTools() {
    }

    /**
     * Sets a BLOB parameter of the statement to the XML form of the given document (UTF-8), or
     * to NULL if there is no document.
     *
     * @throws SQLException if the parameter can't be set or the document can't be serialised
     */
    static void setStatementBlobParameter(PreparedStatement stmt, int parameterIndex, Node document)
            throws SQLException {
        // Callers pass null for an empty BLOB column rather than serialising an empty document.
        if (document == null) {
            stmt.setBytes(parameterIndex, null);
            return;
        }
        byte[] bytes;
        try {
            bytes = XMLHelperTools.getByteArrayForDocument(document);
        } catch (IOException ex) {
            // Wrapping the serialisation failure leaves callers with the one SQLException their
            // database code already catches.
            throw new SQLException("The XML document for parameter " + parameterIndex + " could not be serialised.", ex);
        }
        stmt.setBytes(parameterIndex, bytes);
    }
}
