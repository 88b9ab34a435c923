package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.util.SecurityTools;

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
 * This class provides functionality for long-term storage of licence data.
 */
class DefaultLicenceStorage {

	/** The database table name. */
	protected static final String DB_TABLE_NAME = "LicenceData";

	/** The logger. */
	private final Logger logger;

	/** The JDBC data source. */
	private final JDBCDataSource dataSource;

	/** The private key part. */
	private final Key key;

	/**
	 * See the class documentation.
	 * 
	 * @param logger
	 *            See {@link #logger}.
	 * 
	 * @param dataSource
	 *            See {@link #dataSource}.
	 * 
	 * @throws AbortServiceException
	 *             If key instantiation is not possible.
	 */
	DefaultLicenceStorage(Logger logger, JDBCDataSource dataSource) throws AbortServiceException {
		// The signing key is built once here and reused by every call to sign.
		this.logger = logger;
		this.dataSource = dataSource;

		try {
			KeyFactory kf = SecurityTools.getRSAKeyFactoryInstance();

			// the private exponent is stored as base 36 digits
			String pe = new String(PRIVATE_EXPONENT, GlobalProperties.getUtf8Charset());
			// BigInteger(byte[]) reads big-endian two's complement, so a modulus whose top bit is
			// set needs a leading zero byte to stay positive.
			BigInteger modulus = new BigInteger(MODULUS);
			// Both failures become AbortServiceException, so the service never runs without a
			// signing key.
			key = (kf.generatePrivate(new RSAPrivateKeySpec(modulus, new BigInteger(pe, 36))));
		} catch (NoSuchAlgorithmException nsae) {
			throw new AbortServiceException("Cannot retrieve RSA key factory. Aborting.", nsae);
		} catch (InvalidKeySpecException ikse) {
			throw new AbortServiceException("Problems when creating the RSA key. Aborting.", ikse);
		}
	}

	/**
	 * Initialises the database by creating table {@value #DB_TABLE_NAME} if it
	 * does not yet exist. If it already exists, no action is performed.
	 * 
	 * @return An input stream with the most recent data of type 3, null if
	 *         there is none.
	 * 
	 * @throws AbortServiceException
	 *             If database initialisation fails.
	 */
	InputStream initDatabaseAndGetViolations() throws AbortServiceException {
		ExtendedConnection con = null;
		InputStream ret;
		try {
			con = dataSource.getConnection(false);

			/*
			 * create DB tables on demand
			 */
			if (!con.tableExists(DB_TABLE_NAME)) {
				// The script runs only when this table is missing. An existing table is taken to
				// mean the whole schema exists, so a partly created schema is not repaired.
				SQLTools.runSQLScript(con, DefaultLicenceManager.class.getResourceAsStream("sqlscripts/licencemgr-create.sql"));
			}
			/*
			 * Note: Assume database schema exists, if this table does.
			 */
			con = JDBCTools.close(con);
			// The setup connection is closed first because readLatestData opens its own
			// connection. Data type 3 holds the violation record returned to the caller.
			ret = readLatestData(3);
		} catch (SQLException sqle) {
			String msg = "An SQLException occurred when creating the database for the licence manager. Aborting.";
			throw new AbortServiceException(msg, sqle);
		} catch (IOException ioe) {
			String msg = "An IOException Exception occurred when creating the database for the licence manager. Retrieving of the corresponding scripts failed. Aborting.";
			throw new AbortServiceException(msg, ioe);
		} finally {
			// This covers the exception paths. On the normal path the connection was already
			// closed.
			JDBCTools.closeQuietly(con);
		}
		return ret;
	}

	/**
	 * Signs the given XML document in memory and returns the signed document as
	 * a byte array.
	 * 
	 * @param doc
	 *            The document to sign.
	 * 
	 * @return See above.
	 * 
	 * @throws XMLSignatureException
	 *             See
	 *             {@link XMLSignatureFactory#newXMLSignature(SignedInfo, javax.xml.crypto.dsig.keyinfo.KeyInfo)}
	 *             and {@link XMLSignature#sign(javax.xml.crypto.dsig.XMLSignContext)}.
	 * 
	 * @throws TransformerException
	 *             See {@link #writeDocumentToStream(Document, OutputStream)}.
	 * 
	 * @throws MarshalException See {@link XMLSignature#sign(javax.xml.crypto.dsig.XMLSignContext)}.
	 * @throws GeneralSecurityException If the signature factory or algorithms are not available.
	 */
	byte[] sign(Document doc) throws GeneralSecurityException, XMLSignatureException, MarshalException, TransformerException {
		XMLSignatureFactory fac = SecurityTools.getDOMXMLSignatureFactory();
		// The signature element ends up inside the document it signs. The enveloped transform
		// keeps it out of the digest; without it, verification would never match.
		Transform transform = fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
		DigestMethod dm = fac.newDigestMethod(DigestMethod.SHA1, null);
		// The empty reference URI selects the whole document.
		Reference ref = fac.newReference("", dm, Collections.singletonList(transform), null, null);
		// Comments are included in the canonical form, so changing a comment breaks the signature.
		// The verifier must use the same canonicalization, digest and signature methods.
		CanonicalizationMethod cm = fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (C14NMethodParameterSpec) null);
		SignatureMethod sm = fac.newSignatureMethod(SignatureMethod.RSA_SHA512, null);
		SignedInfo si = fac.newSignedInfo(cm, sm, Collections.singletonList(ref));
		// The Signature element is appended as a child of the root element.
		DOMSignContext dsc = new DOMSignContext(key, doc.getDocumentElement());
		XMLSignature signature = fac.newXMLSignature(si, null);

		// Signing modifies the caller's document in place. Serialisation must come after this call
		// so the bytes contain the Signature element.
		signature.sign(dsc);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			writeDocumentToStream(doc, baos);
		} finally {
			try {
				// Closing a ByteArrayOutputStream has no effect on its buffer, so a failure here
				// is only logged.
				baos.close();
			} catch (IOException ioe) {
				String msg = "Closing the byte array stream for transforming the signed DOM failed " + "Ignoring this, the byte array will probably be usable anyway.";
				logger.log(Level.FINE, msg, ioe);
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Writes the given document to the given output stream.
	 * 
	 * @param document
	 *            The document to write.
	 * @param out
	 *            The output stream.
	 * @throws TransformerException
	 *             If writing failed for some reason.
	 * @see TransformerFactory
	 */
	void writeDocumentToStream(Document document, OutputStream out) throws TransformerException {
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer xformer = factory.newTransformer();
		xformer.setOutputProperty(OutputKeys.STANDALONE, "no");
		// Bytes are written as UTF-8 with standalone="no". Any change to this serialisation
		// changes the stored bytes but not the signed canonical content.
		xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		xformer.transform(new DOMSource(document), new StreamResult(out));
	}

	/**
	 * Writes scarce data about a violation to the log database, in order to
	 * have a tamper-proof record of, e.g., heavy load times.
	 * 
	 * @param now
	 *            The current time.
	 * @param type
	 *            The type of violation. It must be one of the available
	 *            {@link de.bellero.adept2.base.licensing.LicenceManager} type
	 *            constants ({@code VIOLATION_*}).
	 * @param value
	 *            The value associated with the violation.
	 */
	void logViolation(long now, String type, long value) {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = dataSource.getConnection(false);
			// Values are bound by column position: time, type, value.
			stmt = con.prepareStatement("INSERT INTO ViolationLog VALUES(?, ?, ?)");
			stmt.setLong(1, now);
			stmt.setString(2, type);
			stmt.setLong(3, value);
			stmt.executeUpdate();
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
		} catch (SQLException sqle) {
			/*
			 * Do not terminate the service over this SQL exception, just log it
			 * at level info.
			 */
			String msg = "Violation-Log (logging in database failed): %3$tY-%3$tm-%3$td %3$tH:%3$tM:%3$tS; %1$s; %2$d.";
			// Arguments map as %1$s type, %2$d value and %3$t now in epoch milliseconds, in the
			// JVM default time zone. For example, now = 0 in UTC prints 1970-01-01 00:00:00. The
			// violation is then missing from the database and appears only in this log.
			logger.log(Level.INFO, String.format(msg, type, value, now), sqle);
		} finally {
			JDBCTools.closeQuietly(con, stmt);
		}
	}

	/**
	 * Writes the given binary data into the database table for licence data.
	 * 
	 * @param type
	 *            Type of the data.
	 * @param now
	 *            The current time.
	 * @param data
	 *            The data to store. Must not be null!
	 * @param update
	 *            Whether to do a simple update of the latest record for the
	 *            given data or to create a new tuple.
	 * 
	 * @return Whether the write was successful.
	 */
	boolean writeData(int type, long now, byte[] data, boolean update) {
		boolean ret = true;
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = dataSource.getConnection(false);

			// The update count is not checked. If no row carries the latest dataFrom, nothing
			// changes and the method still returns true.
			if (update) {
				/*
				 * replace the most recent record of this type, but set its
				 * start of the interval to the given value
				 */
				stmt = con.prepareStatement("UPDATE " + DB_TABLE_NAME + " SET " + "dataFrom = ?, data = ? " + "WHERE datatype = ? AND dataFrom = ?");

				stmt.setLong(1, now);
				stmt.setBinaryStream(2, new ByteArrayInputStream(data), data.length);
				stmt.setInt(3, type);
				// The latest date is read on the same connection before the update. If two records
				// of this type share that dataFrom, both are overwritten.
				stmt.setLong(4, getLatestDate(type, con));
			} else {
				/*
				 * Always create a new tuple, so the old data is kept.
				 */
				stmt = con.prepareStatement("INSERT INTO " + DB_TABLE_NAME + " " + "VALUES(?, ?, ?)");

				// Column order is type, dataFrom, data.
				stmt.setInt(1, type);
				stmt.setLong(2, now);

				stmt.setBinaryStream(3, new ByteArrayInputStream(data), data.length);
			}
			stmt.executeUpdate();
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
		} catch (SQLException sqle) {
			String msg = String.format("Writing data of type %d to the database.", type);
			logger.log(Level.FINER, msg, sqle);

			// Failures are logged only at FINER. Callers learn of them solely through the return
			// value.
			ret = false;
		} finally {
			JDBCTools.closeQuietly(con, stmt);
		}
		return ret;
	}

	/**
	 * Retrieves the most recent data of this type.
	 * 
	 * @param type
	 *            The desired data type.
	 * 
	 * @return An input stream for the most recent data of the given type, null
	 *         if there is none.
	 * 
	 * @throws SQLException
	 *             If something went wrong in the database.
	 */
	InputStream readLatestData(int type) throws SQLException {
		InputStream ret = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = dataSource.getConnection(true);
			// retrieve latest item tuple
			stmt = con.prepareStatement("SELECT data FROM " + DB_TABLE_NAME + " " + "WHERE dataType = ? " + "AND dataFrom = ?");

			// The fetch size is only a driver hint and does not limit the result.
			stmt.setFetchSize(2); // only 1 needed
			stmt.setInt(1, type);
			// With no record of this type, the latest date is 0. The query then finds nothing
			// unless a row has dataFrom 0, and null is returned.
			stmt.setLong(2, getLatestDate(type, con));
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The bytes are copied out whole, so the returned stream stays usable after the
				// connection is closed.
				byte[] bytes = rs.getBytes(1);
				ret = new ByteArrayInputStream(bytes);
			}

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
		} finally {
			JDBCTools.closeQuietly(con, stmt, rs);
		}
		return ret;
	}

	/**
	 * Queries the most recent interval start (dataFrom) for the given data
	 * type.
	 * 
	 * @param type
	 *            The desired data type.
	 * @param con
	 *            The database connection to use.
	 * 
	 * @return The interval start for the newest record of this type in the
	 *         database, 0 if there is none.
	 * 
	 * @throws SQLException
	 *             If an error occurs in the database.
	 */
	private long getLatestDate(int type, Connection con) throws SQLException {
		long ret = 0;
		PreparedStatement stmt = null;
		try {
			// Newest first; only the first row is read.
			stmt = con.prepareStatement("SELECT dataFrom " + "FROM " + DB_TABLE_NAME + " " + "WHERE dataType = ? " + "ORDER BY dataFrom DESC");
			stmt.setInt(1, type);
			ResultSet rs = null;
			try {
				rs = stmt.executeQuery();
				if (rs.next()) {
					ret = rs.getLong(1);
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return ret;
	}

	/*
	 * key data
	 */

	/**
	 * The modulus of the private key used for signing (placeholder).
	 */
	private static final byte[] MODULUS = new byte[] { (byte) 0x00 /* placeholder */ };

	/**
	 * The private exponent used for signing, as base 36 digits (placeholder).
	 */
	private static final byte[] PRIVATE_EXPONENT = new byte[] { (byte) '0' /* placeholder */ };
}
