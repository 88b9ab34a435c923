package de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset;

import de.bellero.adept2.extensions.formdesigner.model.dataset.Query;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * A Class representing a database query, containing the name, id and command.
 */
public class DBQuery implements Query {
	/** The property names of a DBQuery mapped to their field names */
	public Properties properties;
	protected UUID id;
	protected UUID dataSetID;
	protected String name;
	protected String command;

	/**
	 * Create a new DBQuery with a random id and default name and command
	 * 
	 * @param dataSetID
	 *            The id of the DBDataset the DBQuery belongs to
	 */
	public DBQuery(UUID dataSetID) {
		// Random id, default name and command. The empty map is passed but not kept.
		this(UUID.randomUUID(), dataSetID, DBDataSetConstants.DEFAULT_NEW_QUERY_STRING, DBDataSetConstants.DEFAULT_QUERY_STRING, new HashMap<>());
	}

	/**
	 * Create a new DBQuery
	 * 
	 * @param id
	 *            The id of the DBQuery; a random one is created if null
	 * @param dataSetID
	 *            The id of the DBDataSet the DBQuery belongs to
	 * @param name
	 *            The Name of the DBQuery
	 * @param command
	 *            The command of the DBQuery
	 * @param valueMappings
	 *            Value mappings; not stored by the DBQuery
	 */
	public DBQuery(UUID id, UUID dataSetID, String name, String command, Map<String, String> valueMappings) {
		// valueMappings is ignored and never stored.
		this.dataSetID = dataSetID;
		this.name = name;
		this.command = command;
		this.properties = DBDataSetConstants.getDBQueryPropertyNamesAndFields();

		// A null id is replaced by a fresh random one and logged as severe.
		if (id == null) {
			this.id = UUID.randomUUID();
			
			Logger logger = Logger.getLogger(DBQuery.class.toString());
			logger.severe("DBQuery initialized with no provided UUID. A random id has been created.");

		} else {
			this.id = id;
		}
	}

	@Override
	public String toString() {
		// Returns the name, which may be null.
		return getName();
	}

	@Override
	public UUID getID() {
		return id;
	}

	public void setID(UUID id) {
		this.id = id;
	}

	public UUID getDataSetID() {
		return dataSetID;
	}

	public void setDataSetID(UUID dataSetID) {
		this.dataSetID = dataSetID;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	/** Sets the field mapped to the given property name via reflection. */
	public void setFieldByName(String type, Object value) {

		// type is a display name, e.g. "Command" maps to field command. Only name and command are
		// mapped. An unmapped name gives a null field name whose lookup throws, and this is logged
		// with the display name.
		String fieldName = properties.getProperty(type);

		try {
			Field field = DBQuery.class.getDeclaredField(fieldName);
			field.set(this, value);
		} catch (Exception e) {
			Logger logger = Logger.getLogger(DBQuery.class.toString());
			
			String msg = String.format("Exception while reflecting field %s.", type);
			logger.severe(msg);
		}
	}
}
