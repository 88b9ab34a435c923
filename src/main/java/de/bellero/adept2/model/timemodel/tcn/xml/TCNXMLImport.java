package de.bellero.adept2.model.timemodel.tcn.xml;

import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.util.xml.VersionException;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads CSTNU XML back into a TCN of labeled time points and labeled edges.
 */
public class TCNXMLImport {

	private static Schema cstnuSchema;

	/**
	 * Returns a TCN created from the given XML-file. The XML has to be stored as a valid CSTNU (
	 * {@link TCNXMLImport#getSchema()}).
	 * 
	 * @param file
	 *            the XML-file containing the CSTNU to import
	 * @return the TCN read from the file
	 * @throws VersionException
	 *             if the version provided in the file doesn't match
	 * @throws XMLFormatException
	 *             if the given document does not match the CSTNU schema
	 * @throws IOException
	 *             if the file can't be read
	 */
	public TCN<LabeledTimePoint, LabeledEdge> getTCNFromFile(File file) throws VersionException, XMLFormatException,
			IOException {
		Document document = XMLHelperTools.getDocumentFromFile(file, null, null);
		return getTCNFromDocument(document);
	}

	public TCN<LabeledTimePoint, LabeledEdge> getTCNFromStream(InputStream inputStream) throws XMLFormatException,
			IOException {
		Document document = XMLHelperTools.getDocumentFromStream(inputStream);
		return getTCNFromDocument(document);
	}

	/**
	 * Validates before reading, so CSTNUXMLImportTools only ever sees documents matching the CSTNU
	 * schema.
	 */
	public TCN<LabeledTimePoint, LabeledEdge> getTCNFromDocument(Document document) throws XMLFormatException {
		XMLHelperTools.validateDocument(document, getSchema());
		Element root = document.getDocumentElement();
		return CSTNUXMLImportTools.getTCN(root);
	}

	/**
	 * The schema is loaded from the classpath resource cstnu.xsd next to this class and then
	 * cached in a static field. Later calls reuse the cached schema, although a factory is still
	 * created each time.
	 */
	public static Schema getSchema() {
		SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		try {
			Schema schema = null;
			if (cstnuSchema == null) {
				cstnuSchema = schemaFactory.newSchema(TCNXMLImport.class.getResource("cstnu.xsd"));
			}
			schema = cstnuSchema;
			return schema;
		} catch (SAXException e) {
			// Wrapped unchecked so that callers of getSchema need not declare SAXException.
			throw new RuntimeException(e);
		}
	}
}
