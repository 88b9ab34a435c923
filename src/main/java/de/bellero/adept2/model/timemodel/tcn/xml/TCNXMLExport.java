package de.bellero.adept2.model.timemodel.tcn.xml;

import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNTimePoint;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serialises a TCN to a CSTNU XML document and checks the result against the same schema the
 * import uses, so any exported document can be read back by TCNXMLImport.
 */
public class TCNXMLExport {

	private Logger						logger	= LoggerTools.getLogger(this);

	private CSTNUXMLExportTools	cstnuExportTools;

	public TCNXMLExport() {
		this.cstnuExportTools = new CSTNUXMLExportTools();
	}

	public <N extends TCNTimePoint, E extends TCNEdge<N, ?>> Document getDocumentForTCN(TCN<N, E> tcn)
			throws XMLFormatException {
		Document document = XMLHelperTools.createDocument();
		// The detour through Object lets the raw cast to TCN compile whatever N and E are bound
		// to; the cast itself is unchecked.
		Object bugFixTCN = tcn;
		Element root = this.cstnuExportTools.createCSTNElement(document, (TCN) bugFixTCN);
		document.appendChild(root);
		// Validation serialises the finished document to a stream first, so an I/O failure there
		// is reported as an XMLFormatException rather than an IOException.
		try {
			XMLHelperTools.validateStream(XMLHelperTools.getInputStreamForDocument(document), TCNXMLImport.getSchema());
			return document;
		} catch (IOException e) {
			throw new XMLFormatException(e);
		}
	}

	/**
	 * Builds and validates the document before serialising it, so a stream is only returned for
	 * schema-valid content.
	 */
	public <N extends TCNTimePoint, E extends TCNEdge<N, ?>> InputStream getInputStreamForTCN(TCN<N, E> tcn)
			throws XMLFormatException, IOException {
		return XMLHelperTools.getInputStreamForDocument(getDocumentForTCN(tcn));
	}

	public <N extends TCNTimePoint, E extends TCNEdge<N, ?>> String getXMLStringForTCN(TCN<N, E> tcn)
			throws XMLFormatException, IOException {
		return XMLHelperTools.getXMLStringForDocument(getDocumentForTCN(tcn));
	}

	/**
	 * Writes the TCN to the given file.
	 * 
	 * @param <N>
	 *            the type of the time points
	 * @param <E>
	 *            the type of the edges
	 * @param tcn
	 *            the TCN
	 * @param file
	 *            the file to write to
	 * @throws IOException
	 *             if an error while accessing the file occurs
	 * @throws XMLFormatException
	 *             if an error while transforming the TCN occurs
	 */
	public <N extends TCNTimePoint, E extends TCNEdge<N, ?>> void writeTCNToFile(TCN<N, E> tcn, File file)
			throws IOException, XMLFormatException {
		Document doc = getDocumentForTCN(tcn);
		XMLHelperTools.writeDocumentToFile(doc, file, null);
	}

}
