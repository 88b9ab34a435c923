/*
 * Builds the configuration wizard for a FILERO activity. It always starts with a connection page,
 * then adds the pages chosen by the configuration's "Operation" string. Package-private helpers
 * open a connection through that page to run a global search or read the catalog or a class, and
 * each closes its connection when done. Other helpers turn special names and class attributes into
 * process model parameters, mapping FILERO field types to ADEPT data types and wrapping
 * multivalued fields in list UDTs. Change notifications are passed on only to parameter and
 * set-record pages.
 */
package de.bellero.adept2.extensions.filero.pnpwizard;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener.PnPWizardChangeType;
import de.bellero.adept2.util.types.Pair;
import de.bellero.filero.datasource.FileroCatalog;
import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroClass.Attribute;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroSearchResult;
import de.bellero.filero.datasource.FileroSearchResult.Item;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.wizard.IWizardPage;

public class FILEROWizard extends ExecutableComponentWizard {

	/**
	 * Assigned only in init, so getConnection and every helper that uses it need init to have run
	 * first.
	 */
	private FILEROConnectionPage connectionPage;

	@Override
	public void init(ActivityPnPWizardData data) {
		super.init(data);

		connectionPage = new FILEROConnectionPage(this);
		addPage(connectionPage);

		// The literal is the receiver in each comparison below, so a null or unknown operation
		// matches no branch and leaves only the connection page.
		String operation = getData().getConfiguration().getString("Operation");

		// The new-record and set-record pages get true only in their transient variants, and each
		// is followed by a parameters page; get, add-document and find operations add a single
		// page.
		if ("newRecord".equals(operation)) {
			addPage(new FILERONewRecordPage(this, false));
			addPage(new FILEROParametersPage(this));
		}
		if ("newRecordTransient".equals(operation)) {
			addPage(new FILERONewRecordPage(this, true));
			addPage(new FILEROParametersPage(this));
		}
		if ("getRecord".equals(operation)) {
			addPage(new FILEROGetRecordPage(this));
		}
		if ("setRecord".equals(operation)) {
			addPage(new FILEROSetRecordPage(this, false));
			addPage(new FILEROParametersPage(this));
		}
		if ("setRecordTransient".equals(operation)) {
			addPage(new FILEROSetRecordPage(this, true));
			addPage(new FILEROParametersPage(this));
		}
		if ("addDocument".equals(operation)) {
			addPage(new FILEROAddDocumentPage(this));
		}
		// Both find operations share the same page class.
		if ("findRecords".equals(operation) || "findUniqueRecord".equals(operation)) {
			addPage(new FILEROFindRecordsPage(this));
		}
	}

	@Override
	public void changeNotify(PnPWizardChangeType type, Object affectedObject) {
		// Walks every added page, but only parameter and set-record pages receive the
		// notification; the connection page and the others ignore it.
		for (IWizardPage wizardPage : pages) {
			if (wizardPage instanceof FILEROParametersPage) {
				((FILEROParametersPage) wizardPage).changeNotify(type, affectedObject);
			}
			else if (wizardPage instanceof FILEROSetRecordPage) {
				((FILEROSetRecordPage) wizardPage).changeNotify(type, affectedObject);
			}
		}
	}

	/**
	 * Replaces a null description with an empty string and a null identifier with the universal
	 * identifier, then delegates to the factory reached through the plug-in activator. The fixed
	 * false, false and null arguments are the same for every parameter built here.
	 */
	ProcessModelParameter createParam(String name, String description, AdeptDataType dataType, String udtName, UUID identifierID, boolean isOptional, ActivityConfiguration configuration,
		      PluginDataContainer pluginData, Map<String, String> userAttributes) {
		if (description == null) {
			description = ""; //$NON-NLS-1$
		}
		if (identifierID == null) {
			identifierID = ProcessConstants.UNIVERSAL_IDENTIFIER_ID;
		}

		return Activator.getDefault().getModellingClientService().getProcessModelFactory().createProcessModelParameter(name, description, dataType, udtName, identifierID, isOptional, false, false, null, configuration, pluginData, userAttributes);
	}

	/**
	 * Each caller in this class closes the returned connection after a single request.
	 */
	FileroConnection getConnection() throws ServiceNotKnownException {
		return connectionPage.getConnection();
	}

	/**
	 * Maps each hit's ID to its record identifier. Only the first 50 items cost an extra getRecord
	 * call; later ones get an empty string. For example, 120 hits give 50 record reads and 70
	 * empty identifiers. A duplicate ID overwrites the earlier entry, and the HashMap keeps no
	 * order, so the result dialog sorts by ID.
	 */
	Map<Long, String> search(String searchExpression) throws ServiceNotKnownException {
		FileroConnection con = getConnection();
		try {
			FileroSearchResult result = con.globalSearch(searchExpression);

			Map<Long, String> res = new HashMap<Long, String>();
			int resultIndex = 0;
			for (Item item : result.getItems()) {
				long id = item.getId();
				String identifier;
				// The counter counts items, not distinct IDs, so duplicates still use up the 50
				// lookups.
				if (resultIndex < 50) {
					FileroRecord record = con.getRecord(id);
					identifier = record.getIdentifier();
				}
				else {
					identifier = "";
				}
				res.put(id, identifier);
				resultIndex++;
			}
			return res;
		}
		finally {
			con.close(); // close the connection specifically obtained for
			             // the search anyway
		}
	}

	FileroCatalog getCatalog() throws ServiceNotKnownException {
		FileroConnection con = getConnection();
		try {
			return con.getCatalog();
		}
		finally {
			con.close(); // close the connection specifically obtained for
			             // retrieving the catalog anyway
		}
	}

	FileroClass getFileroClass(String className) throws ServiceNotKnownException {
		FileroConnection con = getConnection();
		try {
			return con.getFileroClass(className);
		}
		finally {
			con.close(); // close the connection specifically obtained for
			             // retrieving the fileroclass anyway
		}
	}

	/**
	 * A parameter is optional only for READ access. For example, "ParentID" with another access
	 * type gives a required INTEGER parameter. Any of the four names outside this set throws, with
	 * the name in the message.
	 */
	ProcessModelParameter createSpecialParameter(String name, AccessType accessType) {
		boolean optional = accessType == AccessType.READ;
		if ("FileroID".equals(name)) {
			return createParam("FileroID", "mapped to the ID that every FILERO record has", AdeptDataType.INTEGER, null, null, optional, null, null, null);
		}
		else if ("ParentID".equals(name)) {
			return createParam("ParentID", "mapped to the Parent ID that every FILERO record has", AdeptDataType.INTEGER, null, null, optional, null, null, null);
		}
		else if ("ArchiveNode".equals(name)) {
			return createParam("ArchiveNode", "mapped to the Archive Node ID that every FILERO record has", AdeptDataType.INTEGER, null, null, optional, null, null, null);
		}
		else if ("ArchiveName".equals(name)) {
			return createParam("ArchiveName", "mapped to the Archive Node (as name) that every FILERO record has", AdeptDataType.STRING, null, null, optional, null, null, null);
		}
		else {
			String msg = "'%s' not recognised as special parameter";
			msg = String.format(msg, name);
			throw new RuntimeException(msg);
		}
	}

	/**
	 * Name, data type and optionality all come from the attribute; an unsupported field type
	 * throws in getBaseDataType.
	 */
	ProcessModelParameter createFieldParameter(Attribute field) {
		Pair<AdeptDataType, String> pair = getDataType(field);
		boolean isOptional = isOptional(field);
		return createParam(field.getName(), "mapped to a field of a FILERO class", pair.getFirst(), pair.getSecond(), null, isOptional, null, null, null);
	}

	/**
	 * A UDT name is set only for STREAM, which maps to the "File" user-defined type. REFERENCE
	 * becomes INTEGER, TIMESTAMP becomes DATE, and TIME, ID_GENERATOR and PRINCIPAL become STRING.
	 * Any other type throws a RuntimeException with no message.
	 */
	static Pair<AdeptDataType, String> getBaseDataType(Attribute field) {
		String udtName = null;
		AdeptDataType adt;
		if (FileroDataType.REFERENCE.equals(field.getType())) {
			adt = AdeptDataType.INTEGER;
		}
		else if (FileroDataType.STREAM.equals(field.getType())) {
			adt = AdeptDataType.USERDEFINED;
			udtName = "File";
		}
		else if (FileroDataType.BOOLEAN.equals(field.getType())) {
			adt = AdeptDataType.BOOLEAN;
		}
		else if (FileroDataType.DATE.equals(field.getType())) {
			adt = AdeptDataType.DATE;
		}
		else if (FileroDataType.TIME.equals(field.getType())) {
			adt = AdeptDataType.STRING;
		}
		else if (FileroDataType.TIMESTAMP.equals(field.getType())) {
			adt = AdeptDataType.DATE;
		}
		else if (FileroDataType.INTEGER.equals(field.getType())) {
			adt = AdeptDataType.INTEGER;
		}
		else if (FileroDataType.FLOAT.equals(field.getType())) {
			adt = AdeptDataType.FLOAT;
		}
		else if (FileroDataType.STRING.equals(field.getType())) {
			adt = AdeptDataType.STRING;
		}
		else if (FileroDataType.URL.equals(field.getType())) {
			adt = AdeptDataType.URI;
		}
		else if (FileroDataType.ID_GENERATOR.equals(field.getType())) {
			adt = AdeptDataType.STRING;
		}
		else if (FileroDataType.PRINCIPAL.equals(field.getType())) {
			adt = AdeptDataType.STRING;
		}
		else {
			throw new RuntimeException();
		}
		return new Pair<AdeptDataType, String>(adt, udtName);
	}

	/**
	 * A multivalued field always becomes USERDEFINED with a list UDT name. For example, a
	 * multivalued STRING field gets the list-of-STRING name, and a multivalued STREAM field gets
	 * the list-of-"File" name.
	 */
	static Pair<AdeptDataType, String> getDataType(Attribute field) {
		Pair<AdeptDataType, String> ret = getBaseDataType(field);
		if (field.isMultivalued()) {
			String udtName = null;
			AdeptDataType adt = ret.getFirst();
			if (AdeptDataType.USERDEFINED != adt) {
				udtName = SystemDataConstants.getUdtNameListOfSimpleType(adt);
			}
			else {
				udtName = SystemDataConstants.getUdtNameListOfUdt(ret.getSecond());
			}
			ret = new Pair<AdeptDataType, String>(AdeptDataType.USERDEFINED, udtName);
		}
		return ret;
	}

	static boolean isOptional(Attribute field) {
		// A field is mandatory only when it is required and has no default value. A required field
		// with a default, or any non-required field, is optional.
		return field.isRequired() ? field.getDefaultValue() != null : true;
	}

}
