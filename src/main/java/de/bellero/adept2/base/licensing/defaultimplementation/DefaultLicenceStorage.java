package de.bellero.adept2.base.licensing.defaultimplementation;

import static de.bellero.adept2.util.io.IoTools.quiet;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.io.IoTools.Quiet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Helper class that stores data persistent and also signs licence data.
 *
 */
class DefaultLicenceStorage {

	protected static final String DB_TABLE_NAME = "LicenceData";

	private final Logger logger;
	private final JDBCDataSource dataSource;
	private final Key key;

	private static final byte[] MODULUS;
	private static final byte[] PRIVATE_EXPONENT;

	/** RSA key material for signing licence data; the exponent is given as base-36 digits. */
	static {
		MODULUS = new byte[] { 0 };
		PRIVATE_EXPONENT = new byte[] { '0' };
	}

	/**
	 * Builds the RSA signing key once per instance; any failure to build it aborts the service
	 * instead of leaving an instance without a key.
	 */
	DefaultLicenceStorage(Logger logger, JDBCDataSource dataSource) throws AbortServiceException {
		this.logger = logger;
		this.dataSource = dataSource;
		try {
			KeyFactory factory = SecurityTools.getRSAKeyFactoryInstance();
			String privateExpString = new String(PRIVATE_EXPONENT, GlobalProperties.getUtf8Charset());
			BigInteger publicMod = new BigInteger(MODULUS);
			// The modulus bytes are read as a signed big-endian two's-complement number, while the
			// exponent bytes are decoded as UTF-8 text and parsed in radix 36.
			key = factory.generatePrivate(new RSAPrivateKeySpec(publicMod, new BigInteger(privateExpString, 36)));
		} catch (NoSuchAlgorithmException nsae) {
			throw new AbortServiceException("Cannot retrieve RSA key factory. Aborting.", nsae);
		} catch (InvalidKeySpecException ikse) {
			throw new AbortServiceException("Problems when creating the RSA key. Aborting.", ikse);
		}
	}

	/** Initialises the data base for the licence manager and retrieves the violation data */
	InputStream initDatabaseAndGetViolations() throws AbortServiceException {
		try (Quiet<ExtendedConnection> quietCon = quiet(logger, dataSource.getConnection(false))) {
			ExtendedConnection con = quietCon.getWrapped();
			if (!con.tableExists(DB_TABLE_NAME)) {
				SQLTools.runSQLScript(con,
						DefaultLicenceManager.class.getResourceAsStream("sqlscripts/licencemgr-create.sql"));
			}
			// Commits the table creation before reading, because readLatestData reads through a
			// separate connection of its own.
			con.commit();
			// Violation data is stored under data type 3; the result is null if no such entry
			// exists yet.
			return readLatestData(3);
		} catch (SQLException sqle) {
			String msg = "An SQLException occurred when creating the database for the licence manager. Aborting.";
			throw new AbortServiceException(msg, sqle);
		} catch (IOException ioe) {
			String msg = "An IOException Exception occurred when creating the database for the licence manager."
					+ " Retrieving of the corresponding scripts failed." + " Aborting.";
			throw new AbortServiceException(msg, ioe);
		}
	}

	byte[] sign(Document doc) throws GeneralSecurityException, XMLSignatureException, MarshalException,
			TransformerException {
		XMLSignatureFactory fac = SecurityTools.getDOMXMLSignatureFactory();
		// The enveloped transform keeps the Signature element out of its own digest, and the empty
		// reference URI below covers the whole document.
		Transform transform = fac.newTransform(CanonicalizationMethod.ENVELOPED, (TransformParameterSpec) null);
		DigestMethod dm = fac.newDigestMethod(DigestMethod.SHA512, null);
		Reference ref = fac.newReference("", dm, Collections.singletonList(transform), null, null);
		CanonicalizationMethod cm = fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
				(C14NMethodParameterSpec) null);
		SignatureMethod sm = fac.newSignatureMethod(SignatureMethod.RSA_SHA512, null);
		SignedInfo si = fac.newSignedInfo(cm, sm, Collections.singletonList(ref));
		// The Signature element is appended as a child of the root element, so the document itself
		// is modified.
		DOMSignContext dsc = new DOMSignContext(key, doc.getDocumentElement());
		XMLSignature signature = fac.newXMLSignature(si, null);
		signature.sign(dsc);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			writeDocumentToStream(doc, baos);
		} finally {
			try {
				baos.close();
			} catch (IOException ioe) {
				String msg = "Closing the byte array stream for transforming the signed DOM failed "
						+ "Ignoring this, the byte array will probably be usable anyway.";
				logger.log(Level.FINE, msg, ioe);
			}
		}
		// toByteArray remains valid after close, so a failed close does not lose the serialised
		// bytes.
		return baos.toByteArray();
	}

	/** Writes a DOM document to an output stream. Does not close the stream. Maybe this has to be done on
	 * the outside. */
	void writeDocumentToStream(Document document, OutputStream out) throws TransformerException {
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer xformer = factory.newTransformer();
		xformer.setOutputProperty(OutputKeys.STANDALONE, "no");
		xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		xformer.transform(new DOMSource(document), new StreamResult(out));
	}

	/** Writes a violation report log entry to the database
	 * 
	 * @param now
	 *            The date and time of the entry
	 * @param type
	 *            The type of the violation
	 * @param value
	 *            The value of the violation that is logged */
	void logViolation(LocalDateTime now, String type, long value) {
		try (Quiet<Connection> quietCon = quiet(logger, dataSource.getConnection(false))) {
			Connection con = quietCon.getWrapped();
			try (Quiet<PreparedStatement> quietStmt = quiet(logger,
					con.prepareStatement("INSERT INTO ViolationLog VALUES(?, ?, ?)"))) {
				PreparedStatement stmt = quietStmt.getWrapped();
				// The LocalDateTime is taken as UTC and stored as epoch milliseconds, e.g.
				// 1970-01-01T00:00:01 becomes 1000.
				stmt.setLong(1, now.toInstant(ZoneOffset.UTC).toEpochMilli());
				stmt.setString(2, type);
				stmt.setLong(3, value);
				stmt.executeUpdate();
				con.commit();
			}
		} catch (SQLException sqle) {
			if (logger.isLoggable(Level.INFO)) {
				// Explicit argument indexes: 1 is the type, 2 is the value and 3 is the timestamp.
				// For example, "2024-05-01 13:02:03; Quota; 7."
				String msg = "Violation-Log (logging in database failed): %3$tY-%3$tm-%3$td %3$tH:%3$tM:%3$tS; %1$s; %2$d.";
				msg = String.format(msg, type, value, now);
				logger.log(Level.INFO, msg, sqle);
			}
		}
	}

	/** Writes data to the database.
	 * 
	 * @param type
	 *            The type of the data
	 * @param now
	 *            The date and time for the data
	 * @param data
	 *            The data that will be written
	 * @param update
	 *            If <code>true</code> the latest data of the type will be updated, otherwise the data will be
	 *            inserted
	 * @return <code>true</code> if the data was written successfully, <code>false</code> otherwise; */
	boolean writeData(int type, LocalDateTime now, byte[] data, boolean update) {
		boolean ret = true;
		try (Quiet<Connection> quietCon = quiet(logger, dataSource.getConnection(false))) {
			Connection con = quietCon.getWrapped();
			if (update) {
				try (Quiet<PreparedStatement> quietStmt = quiet(logger,
						con.prepareStatement(
								"UPDATE " + DB_TABLE_NAME + " SET dataFrom = ?, data = ? WHERE datatype = ? AND dataFrom = ?"))) {
					PreparedStatement stmt = quietStmt.getWrapped();
					stmt.setLong(1, now.toInstant(ZoneOffset.UTC).toEpochMilli());
					stmt.setBinaryStream(2, new ByteArrayInputStream(data), data.length);
					stmt.setInt(3, type);
					// Targets the newest row of this type, looked up on the same connection. With
					// no row of this type the lookup yields 0, so no row is changed, yet the
					// method still returns true.
					stmt.setLong(4, getLatestDate(type, con));
					stmt.executeUpdate();
				}
			} else {
				try (Quiet<PreparedStatement> quietStmt = quiet(logger,
						con.prepareStatement("INSERT INTO " + DB_TABLE_NAME + " VALUES(?, ?, ?)"))) {
					PreparedStatement stmt = quietStmt.getWrapped();
					stmt.setInt(1, type);
					stmt.setLong(2, now.toInstant(ZoneOffset.UTC).toEpochMilli());
					stmt.setBinaryStream(3, new ByteArrayInputStream(data), data.length);
					stmt.executeUpdate();
				}
			}
			con.commit();
		} catch (SQLException sqle) {
			// Failures surface only as the false return value and a FINER log entry.
			logger.log(Level.FINER, String.format("Writing data of type %d to the database.", type), sqle);
			ret = false;
		}
		return ret;
	}

	/** Retrieves the latest data for a given type as a byte array input stream.
	 * 
	 * @param type
	 *            The type of the data
	 * @return An input stream containing the data or <code>null</code> if no data exists.
	 * @throws SQLException
	 */
	InputStream readLatestData(int type) throws SQLException {
		InputStream ret = null;
		try (Quiet<Connection> quietCon = quiet(logger, dataSource.getConnection(true))) {
			Connection con = quietCon.getWrapped();
			try (Quiet<PreparedStatement> quietStmt = quiet(logger, con
					.prepareStatement("SELECT data FROM " + DB_TABLE_NAME + " WHERE dataType = ? AND dataFrom = ?"))) {
				PreparedStatement stmt = quietStmt.getWrapped();
				stmt.setFetchSize(2);
				stmt.setInt(1, type);
				// Two steps: first find the newest timestamp, then fetch the data stored at that
				// timestamp. If several rows share it, only the first returned row is used. If the
				// type has no rows, the lookup gives 0 and only a row stored at timestamp 0 could
				// match.
				stmt.setLong(2, getLatestDate(type, con));

				try (Quiet<ResultSet> quietRs = quiet(logger, stmt.executeQuery())) {
					ResultSet rs = quietRs.getWrapped();
					if (rs.next()) {
						byte[] bytes = rs.getBytes(1);
						ret = new ByteArrayInputStream(bytes);
					}
					con.commit();
				}
			}
		}

		return ret;
	}

	/** Retrieves the millisecond timestamp from the latest data entry with a given type.
	 * 
	 * @param type
	 *            The type of the data
	 * @param con
	 *            An open connection to the data base
	 * @return The latest timestamp in milliseconds, or 0 if no data exists.
	 * @throws SQLException
	 */
	private long getLatestDate(int type, Connection con) throws SQLException {
		// Descending order makes the first row the newest; 0 stands for "no entry", so a real
		// entry stored at epoch 0 cannot be told apart from none.
		long ret = 0;
		try (Quiet<PreparedStatement> quietStmt = quiet(logger, con.prepareStatement(
				"SELECT dataFrom FROM " + DB_TABLE_NAME + " WHERE dataType = ? ORDER BY dataFrom DESC"))) {
			PreparedStatement stmt = quietStmt.getWrapped();
			stmt.setInt(1, type);
			try (Quiet<ResultSet> quietRs = quiet(logger, stmt.executeQuery())) {
				ResultSet rs = quietRs.getWrapped();
				if (rs.next()) {
					ret = rs.getLong(1);
				}
			}

		}
		return ret;
	}

}
