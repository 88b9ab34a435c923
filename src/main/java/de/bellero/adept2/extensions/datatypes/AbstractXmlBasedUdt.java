/*
 * Base for user-defined types whose value is stored as an XML document, with subclasses supplying
 * the schema file name, the writing of their data and the reading of it back. Saving goes through
 * saveToUdtValue or saveToStream, which both call createDocument: it builds a namespaced root
 * element named xmlElementName and has the subclass's marshal fill it. Loading goes through
 * loadFromUdtValue, which checks the type name, hands the value's stream to the subclass's
 * loadFromStream and adopts any new UDT name it returns. The static and instance helpers convert
 * booleans, numbers, dates, URIs and byte content to and from the text content of a DOM node, and
 * each marshal helper is meant to be paired with its unmarshal counterpart.
 */
package de.bellero.adept2.extensions.datatypes;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Abstract base class for user-defined types (UDTs) that are XML based. Marshalling and unmarshalling is based on an XML Schema
 * (XSD) that was created with the same object model that is used in Java.
 */
public abstract class AbstractXmlBasedUdt {

	/**
	 * Logger for all derived classes.
	 */
	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * UDT name.
	 */
	private String udtName;
	
	/**
	 * Common namespace for XML representations of the concrete implementations.
	 */
	protected final String xmlNamespace;
	
	/**
	 * The name of the XML element that is encoded as a UDT.
	 */
	protected final String xmlElementName;

	/**
	 * @see #AbstractXmlBasedUdt(String, String, String)
	 */
	public AbstractXmlBasedUdt(String udtname, String xmlNamespace) {
		// The XML element name defaults to the UDT name, so new X("List", ns) writes a root
		// element called "List".
		this(udtname, xmlNamespace, udtname);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param udtname the UDT name associated with this class
	 * @param xmlNamespace the namespace of the XML element that is represented by this class.
	 * @param xmlElementName the name of the XML element that is represented by this class.
	 */
	public AbstractXmlBasedUdt(String udtname, String xmlNamespace, String xmlElementName) {
		// Namespace and element name are fixed for the object's lifetime, while udtName may later
		// be replaced by loadFromUdtValue.
		super();
		this.udtName = udtname;
		this.xmlNamespace = xmlNamespace;
		this.xmlElementName = xmlElementName;
	}
	
	/**
	 * Returns the UDT name associated with this class.
	 * 
	 * @return the UDT name
	 */
	protected String getUdtName() {
		// Returns the current name, which can differ from the constructor argument after
		// loadFromUdtValue adopted a name from loadFromStream.
		return this.udtName;
	}

	/**
	 * Returns the namespace of the XML element that is represented by this class.
	 * 
	 * @return the namespace
	 */
	protected String getNamespace() {
		return this.xmlNamespace;
	}
	
	/**
	 * Loads the XML Schema from the corresponding file and returns the schema object. If loading fails, this method will print a
	 * warning but not throw an exception.
	 * 
	 * @return the loaded XML Schema or {@code null} on error
	 */
	protected Schema loadXmlSchema() {
		// Stays null when the resource is missing or the schema cannot be parsed, so callers must
		// be able to work with a null schema.
		Schema ret = null;
		try {
			// The factory is created for the W3C XML Schema language, the only schema language
			// this method loads.
			SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// Class.getResource resolves a name without a leading slash relative to this base
			// class's package, not the subclass's, so subclasses in other packages need an
			// absolute resource path.
			URL url = AbstractXmlBasedUdt.class.getResource(getXsdFileName());
			if (url != null) {
				ret = schemaFactory.newSchema(url);
			} else {
				// A missing resource is not an error here; only a warning is logged and null is
				// returned.
				logger.warning(String.format(
						"Could not retrieve the XML Schema for %s from file '%s'. No validation will take place.", this.udtName,
						getXsdFileName()));
			}
		} catch (SAXException ex) {
			// Only SAXException from schema parsing is caught and logged with its stack trace; any
			// other exception propagates to the caller.
			logger.log(Level.WARNING,
					String.format("Could not load the XML Schema for %s. No validation will take place.", this.udtName), ex);
		}
		return ret;
	}
	
	/**
	 * Returns the name of the XML Schema (XSD) file.
	 * 
	 * @return the XSD file name
	 */
	protected abstract String getXsdFileName();
	
	/**
	 * Loads the instance attributes of this UDT from the given UDT value.
	 * <p>
	 * After calling this method, the associated business logic variable should be saved so that the contained values are not lost.
	 * <p>
	 * This method is invoked by this base class in the following situations:
	 * <ul>
	 * <li>For an incoming input parameter, to read the business logic UDT object.
	 * <li>For a returned output parameter, to read the business logic UDT object.
	 * <li>For a return value, to read the UDT object.
	 * </ul>
	 * 
	 * @param udtValue the UDT value obtained from the system
	 * @throws IOException on I/O error
	 * @throws XMLFormatException on errors during XML marshalling/unmarshalling
	 */
	protected void loadFromUdtValue(UDTValue udtValue) throws IOException, XMLFormatException {
		// Passes when the stored name begins with the value's type name, which includes the case
		// where both are equal; any other pairing throws IllegalArgumentException before the
		// value's stream is requested.
		if (!udtName.startsWith(udtValue.getUserDefinedType())) {
			throw new IllegalArgumentException("The UDT type must be " + '\'' + udtName + '\'');
		}

		// the stream is closed by loadFromStream
		String lUdtName = loadFromStream(udtValue.getInputStream());
		// A null result keeps the current name; a non-null one replaces it, so a later
		// saveToUdtValue writes the value under the new name.
		if (lUdtName != null) {
			this.udtName = lUdtName;
		}
	}
	
	/**
	 * Creates the XML document that represents this UDT.
	 * 
	 * @return the document representing the UDT
	 * @throws IOException on error
	 */
	protected Document createDocument() throws IOException {
		// An empty document is created first; it receives exactly one root element and everything
		// else is added by the subclass.
		Document doc = XMLHelperTools.createDocument();
		// The root element carries getNamespace() and xmlElementName, so the subclass's marshal
		// only adds attributes and children to it and never creates the root itself.
		Element topLevel = doc.createElementNS(getNamespace(), this.xmlElementName);
		doc.appendChild(topLevel);
		// The root is appended before marshal runs, so marshal can reach the document through
		// parent.getOwnerDocument() and create children in it.
		marshal(topLevel);
		return doc;
	}
	
	/**
	 * This method is called by this base class and should write the data of this UDT to an XML document.
	 * <p>
	 * This method is invoked by this base class in the following situations:
	 * <ul>
	 * <li>For a returned input parameter, to write the changed UDT object to the engine.
	 * <li>For a parameter output parameter, to write the changed UDT object to the engine.
	 * <li>For a return value, to write the UDT object to the engine.
	 * </ul>
	 * 
	 * @return the newly saved UDT value
	 * @throws IOException on I/O error
	 */
	public UDTValue saveToUdtValue() throws IOException {
		// The try-with-resources block closes the serialised document stream once the UDT value
		// has been constructed from it.
		try (InputStream in = XMLHelperTools.getStreamForDocument(createDocument(), false)) {
			// The new value is tagged with the current udtName, including a name adopted during an
			// earlier load.
			return new ADEPT2UDTValue(in, udtName);
		}
	}
	
	/**
	 * This method is called by this base class and should write the data of this UDT to the given output stream.
	 * <p>
	 * The stream is not closed in this method.
	 * 
	 * @param out the output stream
	 * @throws IOException on I/O error
	 */
	public void saveToStream(OutputStream out) throws IOException {
		// Writes the same document that saveToUdtValue produces, but leaves closing the caller's
		// stream to the caller.
		XMLHelperTools.writeDocumentToStream(createDocument(), out);
	}
	
	/**
	 * Loads the instance attributes of all wrapped objects from the given input stream. The argument of this method is the input
	 * stream obtained from the UDT value. See the description of {@link #loadFromUdtValue(UDTValue)}.
	 * <p>
	 * This method closes {@code in}.
	 * 
	 * @param in the input stream to read the XML document from
	 * @return return the new UDT type if it changed, {@code null} otherwise.
	 * @throws IOException on I/O error
	 * @throws XMLFormatException on errors during XML marshalling/unmarshalling
	 */
	protected abstract String loadFromStream(InputStream in) throws IOException, XMLFormatException;

	/**
	 * Writes the data of this UDT to the given XML element (the root of the document).
	 * 
	 * @param parent the element the data of this UDT shall be written to
	 * @throws IOException on I/O error
	 */
	protected abstract void marshal(Element parent) throws IOException;
	
	/**
	 * @see #marshal(Element)
	 */
	protected static void marshalBoolean(boolean lpBoolean, Node lpNode) {
		// Produces "true" or "false", the only two texts that unmarshalBoolean maps back
		// unambiguously.
		lpNode.setTextContent(Boolean.toString(lpBoolean));
	}
	
	/**
	 * @see #loadFromStream(InputStream)
	 */
	protected static boolean unmarshalBoolean(Node lpNode) {
		// Boolean.parseBoolean yields true only for "true" ignoring case; any other text, such as
		// "yes" or "1", yields false without an exception.
		return Boolean.parseBoolean(lpNode.getTextContent());
	}
	
	/**
	 * @see #marshal(Element)
	 */
	protected static void marshalLong(long lpLong, Node lpNode) {
		// Plain decimal text, for example "-42", which unmarshalLong reads back exactly.
		lpNode.setTextContent(Long.toString(lpLong));
	}
	
	/**
	 * @see #loadFromStream(InputStream)
	 */
	protected static long unmarshalLong(Node lpNode) {
		// Long.parseLong throws NumberFormatException for text that is not a whole number in long
		// range, for example "1.5".
		return Long.parseLong(lpNode.getTextContent());
	}
	
	/**
	 * @see #marshal(Element)
	 */
	protected static void marshalDouble(double lpDouble, Node lpNode) {
		// Double.toString may use exponent form, e.g. 1e10 becomes "1.0E10"; Double.parseDouble
		// accepts that form, so the value round-trips.
		lpNode.setTextContent(Double.toString(lpDouble));
	}
	
	/**
	 * @see #loadFromStream(InputStream)
	 */
	protected static double unmarshalDouble(Node lpNode) {
		// Double.parseDouble throws NumberFormatException for non-numeric text, but accepts "NaN"
		// and "Infinity" as written by Double.toString.
		return Double.parseDouble(lpNode.getTextContent());
	}
	
	/**
	 * @see #marshal(Element)
	 */
	protected static void marshalDate(Date lpDate, Node lpNode) {
		// The date text format is whatever ConfigurationTools produces; unmarshalDate must use the
		// matching parser for the value to round-trip.
		lpNode.setTextContent(ConfigurationTools.toString(lpDate));
	}
	
	/**
	 * @see #loadFromStream(InputStream)
	 */
	protected static Date unmarshalDate(Node lpNode) {
		// Reads the text written by marshalDate with the counterpart parser from the same helper
		// class.
		return ConfigurationTools.parseDate(lpNode.getTextContent());
	}
	
	/**
	 * @see #marshal(Element)
	 */
	protected static void marshalURI(URI lpURI, Node lpNode) {
		// A null URI throws NullPointerException here, since toString is called on it directly.
		lpNode.setTextContent(lpURI.toString());
	}
	
	/**
	 * @see #loadFromStream(InputStream)
	 */
	protected static URI unmarshalURI(Node lpNode) {
		// URI.create throws IllegalArgumentException for text that is not valid URI syntax, for
		// example text containing an unescaped space.
		return URI.create(lpNode.getTextContent());
	}
	
	/**
	 * Marshals the given byte array and adds its Base64-encoding to the <code>textContent</code> of <code>node</code>.
	 * <p>
	 * Prefer to use {@link #marshalByteContent(InputStream, boolean, Node)} if you do not really need the raw bytes!
	 * 
	 * @param ba the byte array
	 * @param node the node to add the Base64-encoded value to
	 * @deprecated As of 15.0.0. Use {@link #marshalByteContent(InputStream, boolean, Node)} instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	protected static void marshalByteArray(byte[] ba, Node node) {
		// The whole array is encoded in memory in one step.
		node.setTextContent(Base64.encodeBytes(ba));
	}
	
	/**
	 * Marshals the given byte array that may be gzipped and adds its (gzipped) Base64-encoding to the <code>textContent</code> of
	 * <code>lpNode</code>.
	 * <p>
	 * Prefer to use {@link #marshalByteContent(InputStream, boolean, Node)} if you do not really need the raw bytes!
	 * 
	 * @param lpByteArray the byte array
	 * @param lbGzipped whether the byte array shall be gzipped
	 * @param lpNode the node to add the Base64-encoded value to
	 * @deprecated As of 15.0.0. Use {@link #marshalByteContent(InputStream, boolean, Node)} instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	protected void marshalByteArray(byte[] lpByteArray, boolean lbGzipped, Node lpNode) {
		// Stays null until one of the two encoding branches below sets it, and at least one of
		// them always runs.
		String lsEncodedValue = null;

		if (lbGzipped) {
			try {
				// option 2 requests gzip compression before encoding
				lsEncodedValue = Base64.encodeBytes(lpByteArray, 2);
			} catch (IOException ex) {
				// Clearing the flag makes the following plain-encoding block run, so the node
				// still receives a value when compression fails.
				lbGzipped = false;
				// The level check avoids formatting the whole byte array into text unless INFO
				// messages are actually logged.
				if (logger.isLoggable(Level.INFO)) {
					String lsText = "Could not gzip bytes '%s' for node '%s/%s'. Applying Base64-encoding without gzip.";
					lsText = String.format(lsText, Arrays.toString(lpByteArray), lpNode.getNamespaceURI(), lpNode.getLocalName());
					logger.info(lsText);
				}
			}
		}

		// Runs both when no compression was requested and when the compressed encoding above
		// failed.
		if (!lbGzipped) {
			lsEncodedValue = Base64.encodeBytes(lpByteArray);
		}

		// Replaces any existing text content of the node, including child text nodes.
		lpNode.setTextContent(lsEncodedValue);
	}
	
	/**
	 * Marshals the content of the given input stream and optionally gzips it, before adding its (gzipped) Base64-encoding to the
	 * <code>textContent</code> of <code>lpNode</code>.
	 * 
	 * @param in the input stream containing the additional file content
	 * @param lbGzipped whether the content of the input stream shall be gzipped
	 * @param lpNode the node to add the Base64-encoded content to
	 * @throws IOException on I/O error
	 */
	protected void marshalByteContent(InputStream in, boolean lbGzipped, Node lpNode) throws IOException {
		// The content is streamed through StreamTools rather than held as a raw byte array, and
		// the compression flag is passed through unchanged.
		lpNode.setTextContent(StreamTools.toBase64(in, lbGzipped));
	}
	
	/**
	 * Obtains a byte array from the given XML node.
	 * 
	 * @param lpNode the node
	 * @return the unmarshalled byte array
	 * @throws IOException on I/O error
	 * @deprecated As of 15.0.0. Use {@link #unmarshalByteContent(Node)} instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	protected static byte[] unmarshalByteArray(Node lpNode) throws IOException {
		// Decodes the whole text content into a byte array in memory.
		return Base64.decode(lpNode.getTextContent());
	}
	
	/**
	 * Returns a stream for accessing the bytes (or File content) from the given XML node.
	 * 
	 * @param lpNode the node
	 * @return the unmarshalled byte content, which should be closed by the caller!
	 * @throws IOException on I/O error
	 */
	protected static InputStream unmarshalByteContent(Node lpNode) throws IOException {
		// The returned stream reads from the node's text content; the caller owns it and must
		// close it.
		return StreamTools.fromBase64(lpNode.getTextContent());
	}
}
