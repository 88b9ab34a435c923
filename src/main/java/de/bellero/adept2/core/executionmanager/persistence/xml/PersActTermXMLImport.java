/*
 * Rebuilds an ActTerminationPersistence from a document in the layout PersActTermXMLExport writes.
 * The first element child must be the token and the second the activity reference. All later
 * elements are matched by name in any order, and unknown names are skipped. Fields missing from
 * the document keep defaults that mirror what the export leaves out.
 */
package de.bellero.adept2.core.executionmanager.persistence.xml;

import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.core.executionmanager.persistence.xml.PersActTermXMLConstants.ActTerminationPersistence;
import de.bellero.adept2.model.common.XMLImportTools;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.xml.DtmUnmarshaller;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads an activity termination call written by {@link PersActTermXMLExport}.
 */
public class PersActTermXMLImport {

	/**
	 * Generates from a {@link Document} the persisted termination call.
	 * 
	 * @param doc     Document with the termination data
	 * @param factory {@link ProcessModelFactory}
	 * @param logger  logger of the read data container and of the persistence object
	 * @return the persisted termination call
	 * @throws ClassNotFoundException if the security token cannot be decoded
	 * @throws IOException            if the Base64 data cannot be decoded
	 */
	public static ActTerminationPersistence getActTerminationPersistenceFromDocument(Document doc, ProcessModelFactory factory,
			Logger logger) throws ClassNotFoundException, IOException {
		String clusterName = null;
		DataContainer dataContainer = null;
		String arbMessage = null;
		String state = null;
		long errorCode = Long.MIN_VALUE;
		// With no terminationTime element the time of reading is used, not the time of the
		// original call.
		long terminationTime = System.currentTimeMillis();

		Element root = doc.getDocumentElement();
		// Byte.parseByte throws NumberFormatException unless the attribute holds a decimal number
		// in -128..127.
		byte type = Byte.parseByte(root.getAttribute(PersActTermXMLConstants.type));

		// The token is located by position as the first element child, not by its name.
		Element child = XMLHelperTools.getElement(root.getFirstChild());
		// The cast throws ClassCastException if the decoded object is not a SignedSecurityToken.
		SignedSecurityToken token = (SignedSecurityToken) Base64.decodeToObject(child.getTextContent());

		child = XMLHelperTools.getElement(child.getNextSibling());
		EBPInstanceReference activity = XMLImportTools.getEBPInstanceReference(child);

		child = XMLHelperTools.getElement(child.getNextSibling());
		while (child != null) {
			// When an element was created without namespace awareness getLocalName returns null,
			// so the tag name is used instead.
			String name = child.getLocalName() != null ? child.getLocalName() : child.getTagName();
			if (name.equals(PersActTermXMLConstants.clusterName)) {
				clusterName = child.getTextContent();
			} else if (name.equals("dataContainer")) {
				dataContainer = DtmUnmarshaller.unmarshalDataContainer(child, logger);
			} else if (name.equals(PersActTermXMLConstants.errorMessage)) {
				arbMessage = child.getTextContent();
			} else if (name.equals(PersActTermXMLConstants.state)) {
				state = child.getTextContent();
			} else if (name.equals(PersActTermXMLConstants.errorCode)) {
				// A non-numeric value makes Long.parseLong throw NumberFormatException, which
				// aborts the whole read.
				errorCode = Long.parseLong(child.getTextContent());
			} else if (name.equals(PersActTermXMLConstants.terminationTime)) {
				terminationTime = Long.parseLong(child.getTextContent());
			}
			child = XMLHelperTools.getElement(child.getNextSibling());
		}

		return new ActTerminationPersistence(type, token, activity, clusterName, dataContainer, arbMessage, state, errorCode,
				terminationTime, logger);
	}
}
