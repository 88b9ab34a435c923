/*
 * Reverses ClientPersistenceXMLExport. It reads a client persistence document into a
 * ClientPersistence and an automatic resume document into a map. Both methods step through element
 * children with XMLHelperTools.getElement. The leading children are read by position without
 * checking their tags, so the input must have the order the export writes. Optional values fall
 * back to defaults when their elements are missing.
 */
package de.bellero.adept2.core.client.implementation.xml;

import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.model.common.XMLImportTools;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.xml.DataContainerXMLImport;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ClientPersistenceXMLImport {

	/**
	 * Generates from a {@link Document} the client data.
	 * 
	 * @param doc Document for the given client data
	 * @param factory {@link ProcessModelFactory}
	 * @return client persistence data
	 */
	public static ClientPersistenceXMLConstants.ClientPersistence getClientPersistenceFromDocument(Document doc,
			ProcessModelFactory factory) throws ClassNotFoundException, IOException {
		DataContainer dataContainer = null;
		String errorMessage = null;
		String state = null;
		// This matches the export's "no error code" marker, so a document without errorCode
		// round-trips as absent.
		long errorCode = Long.MIN_VALUE;
		// If the document has no terminationTime element, the current time at import is used in
		// its place.
		long terminationTime = System.currentTimeMillis();
		
		Element root = doc.getDocumentElement();
		// Byte.parseByte throws NumberFormatException when the attribute is not a number in
		// -128..127. For example "3" gives 3, while "200" fails.
		byte type = Byte.parseByte(root.getAttribute(ClientPersistenceXMLConstants.type));
		
		Element child = getElement(root.getFirstChild());
		// The first child is taken to be the token without checking its tag. Decoding can throw
		// ClassNotFoundException or IOException, and a decoded object of another type causes a
		// ClassCastException.
		SignedSecurityToken securityToken = (SignedSecurityToken) Base64.decodeToObject(child.getTextContent());
		
		child = getElement(child.getNextSibling());
		EBPInstanceReference activity = XMLImportTools.getEBPInstanceReference(child);
		
		// Every child after the activity reference is matched by tag name. Unknown tags are
		// skipped, and if a tag repeats, its last occurrence wins.
		child = getElement(child.getNextSibling());
		
		while (child != null) {
			if (child.getTagName().equals("dataContainer")) {
				dataContainer = DataContainerXMLImport.getDataContainerFromElement(child);
			} else if (child.getTagName().equals(ClientPersistenceXMLConstants.errorMessage)) {
				errorMessage = child.getTextContent();
			} else if (child.getTagName().equals(ClientPersistenceXMLConstants.state)) {
				state = child.getTextContent();
			} else if (child.getTagName().equals(ClientPersistenceXMLConstants.errorCode)){
				// A non-numeric errorCode or terminationTime throws NumberFormatException.
				errorCode = Long.parseLong(child.getTextContent());
			} else if (child.getTagName().equals(ClientPersistenceXMLConstants.terminationTime)) {
				terminationTime = Long.parseLong(child.getTextContent());
			}
			child = getElement(child.getNextSibling());
		}
		
		return new ClientPersistenceXMLConstants.ClientPersistence(type, securityToken, activity, dataContainer,
				errorMessage, state, errorCode, terminationTime);
	}

	/**
	 * Generates from a {@link Document} the automatic resume data.
	 * 
	 * @param doc Document for the given automatic resume data
	 * @return map with persisted automatic resume timers
	 */
	public static Map<EBPInstanceReference, Long> getAutomaticResumePersistenceFromDocument(Document doc) {
		// If two entries have equal references, the later one overwrites the earlier one.
		Map<EBPInstanceReference, Long> map = new HashMap<EBPInstanceReference, Long>();
		
		Element root = doc.getDocumentElement();
		
		Element child =  getElement(root.getFirstChild());
		
		while (child != null) {
			// Inside each entry, the first child is read as the reference and the next as
			// resumeTime, and their tags are not checked.
			Element innerChild = getElement(child.getFirstChild());
			EBPInstanceReference key = XMLImportTools.getEBPInstanceReference(innerChild);
			
			innerChild = getElement(innerChild.getNextSibling());
			// Long.valueOf throws NumberFormatException if the resume time is not a number.
			Long value = Long.valueOf(innerChild.getTextContent());
			
			map.put(key, value);
			
			child = getElement(child.getNextSibling());
		}
		
		return map;
	}
	
	// Helper methods
	
	private static Element getElement(Node node) {
		return XMLHelperTools.getElement(node);
	}
	
}
