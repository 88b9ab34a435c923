package de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset;

import de.bellero.adept2.extensions.formdesigner.model.dataset.DataSet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

/** A DataSet containing information about a database connection */
public class DBDataSet implements DataSet {
	/**
	 * Maps display names to field names. A fresh map is built per instance.
	 */
	public Properties properties;
	protected UUID id;
	protected String name;
	protected String username;
	protected String password;
	protected String databaseName;
	protected String serverURL;
	protected DBDataSetType type;
	protected List<DBQuery> queries;

	/** Create a DBDataSet with default values */
	public DBDataSet() {
		// Random id, default name and type, and null credentials, database and server.
		this(
			UUID.randomUUID(), 
			DBDataSetConstants.DEFAULT_NEW_DBDATASET_NAME, 
			null, null, null, null, 
			DBDataSetConstants.DEFAULT_DBDATASET_TYPE, 
			new ArrayList<>());
	}

	/**
	 * Create a new DBDataSet
	 * 
	 * @param name
	 *            The name of the DBDataSet
	 * @param username
	 *            The username of the DB connection
	 * @param password
	 *            The password of the DB connection
	 * @param databaseName
	 *            The name of the used database
	 * @param serverURL
	 *            The server url of the DB connection
	 * @param type
	 *            The type of the DB connection
	 */
	public DBDataSet(UUID id, String name, String username, String password, String databaseName, String serverURL,
			DBDataSetType type, List<DBQuery> queries) {
		this.id = id;
		this.name = name;
		this.username = username;
		this.password = password;
		this.databaseName = databaseName;
		this.serverURL = serverURL;
		this.type = type;
		// A null list becomes an empty one here. setQueries stores its argument as given.
		this.queries = queries != null ? queries : new ArrayList<>();
		properties = DBDataSetConstants.getDBDataSetPropertyNamesAndFields();
	}

	@Override
	public String toString() {
		// With the defaults this gives "New Database Connection: null@null/null".
		return String.format("%s: %s@%s/%s", this.name, this.username, this.serverURL, this.databaseName);
	}

	/**
	 * Add a query to the DBDataSet
	 * 
	 * @param query
	 *            The query to add
	 */
	public void addQuery(DBQuery query) {
		queries.add(query);
	}

	/**
	 * Remove a query from the DBDataSet
	 * 
	 * @param query
	 *            The query to remove
	 */
	public void removeQuery(DBQuery query) {
		queries.remove(query);
	}

	public Properties getProperties() {
		return properties;
	}

	@Override
	public UUID getID() {
		return id;
	}

	public void setID(UUID id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	public DBDataSetType getType() {
		return type;
	}

	public void setType(DBDataSetType type) {
		this.type = type;
	}

	public List<DBQuery> getQueries() {
		return queries;
	}

	public void setQueries(List<DBQuery> queries) {
		this.queries = queries;
	}

	/** Sets the field mapped to the given property name via reflection. */
	public void setFieldByName(String type, Object value) {
		// type is a display name, e.g. "Server URL" maps to field serverURL. An unmapped name
		// yields a null field name, so the lookup throws. That exception, and a value of the wrong
		// field type, are logged and leave the object unchanged. queries and id have no mapping.
		// Reflection from within DBDataSet can set its own protected fields without setAccessible.
		String fieldName = properties.getProperty(type);

		try {
			Field field = DBDataSet.class.getDeclaredField(properties.getProperty(type));
			if (fieldName.equals("type")) {
				field.set(this, value);
			} else {
				field.set(this, value);
			}
		} catch (Exception e) {
			Logger logger = Logger.getLogger(DBDataSet.class.toString());
			
			String msg = String.format("Exception while reflecting field %s.", type);
			logger.severe(msg);
		}
	}
}
