/*
 * Builds DOM documents in the client persistence namespace: one for a single client's persisted
 * state and one for a set of automatic resume timers. Each call creates a fresh document with
 * XMLHelperTools. It first builds the root element with its children in a fixed order, then
 * attaches the root. The import reads the leading children by position, so that order is part of
 * the format and has to stay in step with ClientPersistenceXMLImport.
 */
package de.bellero.adept2.core.client.implementation.xml;

import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.model.common.XMLExportTools;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.xml.DataContainerXMLExport;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ClientPersistenceXMLExport {

	/**
	 * Generates a {@link Document} for the given persisted client data.
	 * 
	 * @param type            Type of the persisted client
	 * @param token           The {@link SignedSecurityToken} of the client
	 * @param activity        The {@link EBPInstanceReference} of the activity the client is working on
	 * @param dataContainer   The {@link DataContainer}, omitted if null
	 * @param errorMessage    errorMessage as a String, omitted if null
	 * @param state           state as a String, omitted if null
	 * @param errorCode       errorCode as long, omitted if Long.MIN_VALUE
	 * @param terminationTime terminationTime of this persistence in milliseconds
	 * @return {@link Document} with the given client persistence data
	 */
	public static Document getDocumentForClientPersistence(byte type, SignedSecurityToken token, EBPInstanceReference activity,
			DataContainer dataContainer, String errorMessage, String state, long errorCode, long terminationTime) throws IOException {
		
		Document doc = XMLHelperTools.createDocument();

		// The root is attached to the document only at the end, after all of its children have
		// been added.
		Element cpElement = doc.createElementNS(ClientPersistenceXMLConstants.clientPersistenceNS,
				ClientPersistenceXMLConstants.clientPersistence);

		// add optional attributes
		cpElement.setAttributeNS(null, ClientPersistenceXMLConstants.type, Byte.toString(type));
		
		// add token (Base64 option 2: gzip)
		Node tokenElement = doc.createElementNS(ClientPersistenceXMLConstants.clientPersistenceNS,
				ClientPersistenceXMLConstants.token);
		// The token is serialized as a whole object, which the import reverses with
		// Base64.decodeToObject. An IOException from encoding propagates to the caller.
		tokenElement.setTextContent(Base64.encodeObject(token, 2));
		// The token and then the activity reference must be the first two children, because the
		// import reads them by position before it scans the rest by tag name.
		cpElement.appendChild(tokenElement);

		// add activity ref
		cpElement.appendChild(XMLExportTools.createEBPInstanceReferenceElement(doc,
				ClientPersistenceXMLConstants.clientPersistenceNS, activity, true));

		// add data container
		if (dataContainer != null) {
			// The tag name is a literal rather than a constant, and the import matches it with the
			// same literal "dataContainer".
			Element dcElement = doc.createElementNS(ClientPersistenceXMLConstants.clientPersistenceNS,
					"dataContainer");
			// fillDataContainerElement writes the container's content into dcElement, which is
			// then appended as an optional child after the activity reference.
			DataContainerXMLExport.fillDataContainerElement(doc, dcElement, dataContainer, true);
			cpElement.appendChild(dcElement);
		}

		// add errorMessage
		if (errorMessage != null) {
			Node errorMessageElement = doc.createElementNS(ClientPersistenceXMLConstants.clientPersistenceNS,
					ClientPersistenceXMLConstants.errorMessage);
			errorMessageElement.setTextContent(errorMessage);
			cpElement.appendChild(errorMessageElement);
		}

		// add state
		if (state != null) {
			Node stateElement = doc.createElementNS(ClientPersistenceXMLConstants.clientPersistenceNS,
					ClientPersistenceXMLConstants.state);
			stateElement.setTextContent(state);
			cpElement.appendChild(stateElement);
		}

		// add errorCode
		if (errorCode != Long.MIN_VALUE) {
			// Long.MIN_VALUE is the "no error code" marker, so an errorCode with that value is
			// never written and reads back as absent.
			Node errorCodeElement = doc.createElementNS(ClientPersistenceXMLConstants.clientPersistenceNS,
					ClientPersistenceXMLConstants.errorCode);
			errorCodeElement.setTextContent(Long.toString(errorCode));
			cpElement.appendChild(errorCodeElement);
		}
		
		// add termination time
		Node timeElement = doc.createElementNS(ClientPersistenceXMLConstants.clientPersistenceNS,
				ClientPersistenceXMLConstants.terminationTime);
		// The value is written as plain milliseconds, for example 1500 becomes the text "1500".
		timeElement.setTextContent(Long.toString(terminationTime));
		cpElement.appendChild(timeElement);

		// add client persistence element to document
		doc.appendChild(cpElement);
		
		// The document is returned without being validated. The schemas in
		// ClientPersistenceXMLConstants describe it.
		return doc;
	}

	/**
	 * Generates a {@link Document} for the given persisted client automatic resume data.
	 * 
	 * @param automaticResume map with automatic resume timers
	 * @return {@link Document} with the given client data
	 */
	public static Document getDocumentForAutomaticResumePersistence(Map<EBPInstanceReference, Long> automaticResume) {
		// An empty map produces a persistence root with no children. The element order follows the
		// map's iteration order, which the import does not depend on.
		Document doc = XMLHelperTools.createDocument();
		
		Element persistence = doc.createElementNS(ClientPersistenceXMLConstants.clientPersistenceNS,
				ClientPersistenceXMLConstants.persistence);
		
		for (Map.Entry<EBPInstanceReference, Long> entry : automaticResume.entrySet()) {
			// Each automaticResume entry holds exactly two children, the activity reference
			// followed by resumeTime, and the import reads them in that order.
			Element ar = doc.createElementNS(ClientPersistenceXMLConstants.clientPersistenceNS,
					ClientPersistenceXMLConstants.automaticResume);
			
			Element ebpIR = XMLExportTools.createEBPInstanceReferenceElement(doc,
					ClientPersistenceXMLConstants.clientPersistenceNS, entry.getKey(), true);
			ar.appendChild(ebpIR);
			
			Element resumeTime = doc.createElementNS(ClientPersistenceXMLConstants.clientPersistenceNS,
					ClientPersistenceXMLConstants.resumeTime);
			// The Long value is unboxed here, so a null timer value throws a NullPointerException.
			resumeTime.setTextContent(Long.toString(entry.getValue()));
			ar.appendChild(resumeTime);
			
			persistence.appendChild(ar);
		}
		doc.appendChild(persistence);
		
		return doc;
		
	}
	
}
