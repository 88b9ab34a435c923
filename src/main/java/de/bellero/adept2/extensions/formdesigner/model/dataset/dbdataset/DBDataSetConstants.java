package de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset;

import java.util.Properties;

/** Constants for db-dataset purposes */
public class DBDataSetConstants {
	/** Constants for a DBDataSet */
	public static final String NAME_PROPERTY = "Name";
	/**
	 * Each *_FIELD value must equal a declared field name in DBDataSet, because setFieldByName
	 * resolves it with getDeclaredField. Renaming a field without changing the matching constant
	 * makes that property fail to set, which is only logged.
	 */
	public static final String NAME_PROPERTY_FIELD = "name";
	public static final String USERNAME_PROPERTY = "Username";
	public static final String USERNAME_PROPERTY_FIELD = "username";
	public static final String PASSWORD_PROPERTY = "Password";
	public static final String PASSWORD_PROPERTY_FIELD = "password";
	public static final String DATABASE_NAME_PROPERTY = "Database Name";
	public static final String DATABASE_NAME_PROPERTY_FIELD = "databaseName";
	public static final String SERVER_URL_PROPERTY = "Server URL";
	public static final String SERVER_URL_PROPERTY_FIELD = "serverURL";
	public static final String TYPE_PROPERTY = "Type";
	public static final String TYPE_PROPERTY_FIELD = "type";

	/** The default type of a DBDataSet. */
	public static final DBDataSetType DEFAULT_DBDATASET_TYPE = DBDataSetType.MSSQL;
	/** The default name of a new DBDataSet. */
	public static final String DEFAULT_NEW_DBDATASET_NAME = "New Database Connection";

	/** Constants for a DBQuery */
	public static final String QUERY_NAME_PROPERTY = "Name";
	/**
	 * "Name" is also NAME_PROPERTY. The two live in separate maps, so they do not clash.
	 */
	public static final String QUERY_NAME_PROPERTY_FIELD = "name";
	public static final String COMMAND_TEXT_PROPERTY = "Command";
	public static final String COMMAND_TEXT_PROPERTY_FIELD = "command";
	/** The default name of a new DBQuery. */
	public static final String DEFAULT_NEW_QUERY_STRING = "New Query";
	/** The default command of a new DBQuery. */
	public static final String DEFAULT_QUERY_STRING = "SELECT [values] FROM [table] WHERE [condition]";

	/**
	 * @return A map of all possible properties names, along with the names of
	 *         corresponding fields in the DBDataSet class.
	 */
	public static Properties getDBDataSetPropertyNamesAndFields() {
		// A new Properties per call, so changes made by one instance do not affect others.
		Properties properties = new Properties();
		properties.put(NAME_PROPERTY, NAME_PROPERTY_FIELD);
		properties.put(USERNAME_PROPERTY, USERNAME_PROPERTY_FIELD);
		properties.put(PASSWORD_PROPERTY, PASSWORD_PROPERTY_FIELD);
		properties.put(DATABASE_NAME_PROPERTY, DATABASE_NAME_PROPERTY_FIELD);
		properties.put(SERVER_URL_PROPERTY, SERVER_URL_PROPERTY_FIELD);
		properties.put(TYPE_PROPERTY, TYPE_PROPERTY_FIELD);

		return properties;
	}

	/**
	 * @return A map of all possible properties names, along with the names of
	 *         fields in the DBQuery class.
	 */
	public static Properties getDBQueryPropertyNamesAndFields() {
		Properties properties = new Properties();
		properties.put(QUERY_NAME_PROPERTY, QUERY_NAME_PROPERTY_FIELD);
		properties.put(COMMAND_TEXT_PROPERTY, COMMAND_TEXT_PROPERTY_FIELD);

		return properties;
	}
}
