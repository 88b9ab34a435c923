/*
 * Defines the namespace and the element and attribute names that ClientPersistenceXMLExport writes
 * and ClientPersistenceXMLImport reads back, the value holder the import returns, and the XSD
 * schemas that describe the two document shapes. The first shape is a clientPersistence root with
 * a type attribute and children for the token, the activity reference, an optional data container,
 * errorMessage, state, errorCode and terminationTime. The second is a persistence root that lists
 * automaticResume entries, each holding a resumeTime. Both schemas are loaded on first request
 * from XSD resources beside this class and then kept in static fields.
 */
package de.bellero.adept2.core.client.implementation.xml;

import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.io.Serializable;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class ClientPersistenceXMLConstants {

	/**
	 * Every element the export creates is placed in this namespace, including the activity
	 * reference it builds through XMLExportTools.
	 */
	public static final String clientPersistenceNS = "http://www.bellero.de/adept2/clientpersistence";
	public static final String clientPersistence = "clientPersistence";
	
	//attributes
	public static final String type = "type";
	
	//elements
	public static final String token = "token";
	/**
	 * errorMessage, state and errorCode are written only when they are set, but terminationTime is
	 * always written.
	 */
	public static final String errorMessage = "errorMessage";
	public static final String state = "state";
	public static final String errorCode = "errorCode";
	public static final String terminationTime = "terminationTime";

	public static final String persistence = "persistence";
	public static final String automaticResume = "automaticResume";
	public static final String resumeTime = "resumeTime";
	
	/**
	 * Immutable result of ClientPersistenceXMLImport.getClientPersistenceFromDocument. The
	 * constructor is protected, so callers outside this package can only read instances.
	 */
	public static class ClientPersistence implements Serializable {

		private static final long serialVersionUID = -5864342598454116506L;
		
		private final byte type;
		private final SignedSecurityToken token;
		private final EBPInstanceReference activity;
		private final DataContainer dataContainer;
		private final String errorMessage;
		private final String state;
		/**
		 * Long.MIN_VALUE here means the document had no errorCode element, which matches the
		 * marker the export uses to leave it out.
		 */
		private final long errorCode;
		/**
		 * If the document had no terminationTime element, this holds the time at which the import
		 * ran.
		 */
		private final long terminationTime;
		
		protected ClientPersistence(byte type, SignedSecurityToken token, EBPInstanceReference activity,
				DataContainer dataContainer, String errorMessage, String state, long errorCode, long terminationTime) {
			super();
			this.type = type;
			this.token = token;
			this.activity = activity;
			this.dataContainer = dataContainer;
			this.errorMessage = errorMessage;
			this.state = state;
			this.errorCode = errorCode;
			this.terminationTime = terminationTime;
		}

		public byte getType() {
			return type;
		}

		public SignedSecurityToken getToken() {
			return token;
		}

		public EBPInstanceReference getActivity() {
			return activity;
		}

		public DataContainer getDataContainer() {
			return dataContainer;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public String getState() {
			return state;
		}

		public long getErrorCode() {
			return errorCode;
		}

		public long getTerminationTime() {
			return terminationTime;
		}
		
		
	
	}
	
	/**
	 * Both stay null until their getter is first called, and every later call returns the same
	 * Schema instance.
	 */
	private static Schema clientPersistenceSchema;
	private static Schema automaticResumePersistenceSchema;
	
	public static Schema getClientPersistenceSchema() throws SAXException {
		if (clientPersistenceSchema == null) {
			// getResource resolves the name relative to this class's package. SAXException is
			// thrown when the XSD cannot be parsed into a schema.
			clientPersistenceSchema = SchemaFactory
					.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(
							ClientPersistenceXMLConstants.class.getResource("clientPersistence.xsd"));
		}
		return clientPersistenceSchema;
	}
	
	public static Schema getAutomaticResumePersistenceSchema() throws SAXException {
		if (automaticResumePersistenceSchema == null) {
			automaticResumePersistenceSchema = SchemaFactory
					.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(
							ClientPersistenceXMLConstants.class.getResource("automaticResumePersistence.xsd"));
		}
		return automaticResumePersistenceSchema;
	}
}
