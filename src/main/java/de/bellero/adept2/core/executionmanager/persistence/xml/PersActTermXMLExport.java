/*
 * Serialises one activity termination call into a DOM document with a single root element in the
 * client persistence namespace. The type goes into a root attribute, the encoded security token
 * and the activity reference become the first two children, then come the optional elements, and
 * the termination time is always last. The first two children must keep their positions because
 * PersActTermXMLImport reads them by position. It matches all later elements by name.
 */
package de.bellero.adept2.core.executionmanager.persistence.xml;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.XMLExportTools;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.xml.DtmMarshaller;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a pending activity termination call into a {@link Document}, which
 * {@link PersActTermXMLImport} reads back.
 */
public class PersActTermXMLExport {

	/**
	 * Generates a {@link Document} for the given activity termination call.
	 * 
	 * @param type            Type of the termination
	 * @param session         The session of the call; its security token is stored
	 * @param activity        The {@link EBPInstanceReference} of the terminated activity
	 * @param clusterName     The name of the cluster, omitted if null
	 * @param dataContainer   The {@link DataContainer}, omitted if null
	 * @param arbMessage      termination message as a String, omitted if null
	 * @param state           state as a String, omitted if null
	 * @param errorCode       errorCode as long, omitted if Long.MIN_VALUE
	 * @param terminationTime terminationTime of the call in milliseconds
	 * @param logger          logger used for marshalling the data container
	 * @return {@link Document} with the given termination data
	 * @throws IOException if the security token cannot be encoded
	 */
	public static Document getDocumentForActTerminationPersistence(byte type, SessionToken session, EBPInstanceReference activity,
			String clusterName, DataContainer dataContainer, String arbMessage, String state, long errorCode, long terminationTime,
			Logger logger) throws IOException {

		Document doc = XMLHelperTools.createDocument();
		Element root = doc.createElementNS(PersActTermXMLConstants.clientPersistenceNS, PersActTermXMLConstants.clientPersistence);
		doc.appendChild(root);
		// Byte.toString writes the decimal form, e.g. a type of -3 becomes "-3", which the import
		// turns back into a byte with Byte.parseByte.
		root.setAttributeNS(null, PersActTermXMLConstants.type, Byte.toString(type));

		// add token (Base64 option 2: gzip)
		addTextElement(doc, root, PersActTermXMLConstants.token, Base64.encodeObject(session.getSecurityToken(), 2));

		// add activity ref
		root.appendChild(XMLExportTools.createEBPInstanceReferenceElement(doc, PersActTermXMLConstants.clientPersistenceNS, activity, true));

		// Optional fields are left out entirely instead of being written empty, so the import
		// keeps its own defaults for them.
		if (clusterName != null)
			addTextElement(doc, root, PersActTermXMLConstants.clusterName, clusterName);

		if (dataContainer != null) {
			// The element name is the literal "dataContainer" rather than a constant, and the
			// import matches exactly this literal, so both must change together.
			Element dcElement = doc.createElementNS(PersActTermXMLConstants.clientPersistenceNS, "dataContainer");
			root.appendChild(dcElement);
			// Marshalling gets the session as well as the element and the container.
			DtmMarshaller.fillDataContainerElement(session, dcElement, dataContainer, logger);
		}

		if (arbMessage != null)
			addTextElement(doc, root, PersActTermXMLConstants.errorMessage, arbMessage);
		if (state != null)
			addTextElement(doc, root, PersActTermXMLConstants.state, state);
		// Long.MIN_VALUE means no error code, so that exact value is never stored; the import uses
		// the same value as its default, so the round trip still yields it.
		if (errorCode != Long.MIN_VALUE)
			addTextElement(doc, root, PersActTermXMLConstants.errorCode, Long.toString(errorCode));

		// Always written, even when all optional fields are absent.
		addTextElement(doc, root, PersActTermXMLConstants.terminationTime, Long.toString(terminationTime));
		return doc;
	}

	/**
	 * Creates a namespaced element holding the text and appends it to the parent, so children
	 * appear in the order of the calls.
	 */
	private static void addTextElement(Document doc, Element parent, String name, String text) {
		Node element = doc.createElementNS(PersActTermXMLConstants.clientPersistenceNS, name);
		element.setTextContent(text);
		parent.appendChild(element);
	}
}
