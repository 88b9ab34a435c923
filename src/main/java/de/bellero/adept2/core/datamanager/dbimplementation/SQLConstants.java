/*
 * Holds the table names and result-set fetch sizes shared by the database-backed data manager.
 * Table names are concatenated straight into SQL text, as DbUDTManager does for its data type and
 * function statements, so each value must stay a valid unquoted identifier.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

public final class SQLConstants {
	
	static public final String SEQUENCE_BLOB_ID = "DM_BlobId";
	static public final String SEQUENCE_SAVEPOINT_ID = "DM_SavepointId";
	static public final String SEQUENCE_IDC_ID = "DM_InstDataContId";
	static public final String SEQUENCE_IDC_SP_ID = "DM_IdcSpId";
	
	static public final String TABLE_INSTANCE_ID_MAPPING = "instanceIDMapping";
	/**
	 * DbUDTManager joins this table to dataElements on dataType = udtName and counts the matches
	 * to decide whether a type is in use.
	 */
	static public final String TABLE_DATA_TYPES = "dataTypes";
	static public final String TABLE_DATA_ELEMENTS = "dataElements";
	static public final String TABLE_DATA_VALUE = "DM_DataValue";
	static public final String TABLE_BLOB_POOL = "DM_BlobPool";
	static public final String TABLE_EXTERNAL_DATA_VALUES = "externalDataValues";
	static public final String TABLE_SAVEPOINT = "DM_Savepoint";
	static public final String TABLE_SESSION_STATE = "DM_SessionState";
	static public final String TABLE_INSTANCE_DATA_CONTAINER = "DM_InstanceDataContainer";
	static public final String TABLE_IDC_PARAMETER = "DM_IdcParameter";
	static public final String TABLE_IDC_USER_ATTRIBUTE = "DM_IdcUserAttribute";
	static public final String TABLE_IDC_PLUGIN_DATA = "DM_IdcPlugin";
	static public final String TABLE_IDC_SAVEPOINT = "DM_IdcSavepoint";
	static public final String TABLE_IDC_SAVEPOINT_PARAMETER = "DM_IdcSpParameter";
	/**
	 * DbUDTManager keys rows here by the userDefinedtype and functionName pair in its inserts,
	 * deletes and existence counts.
	 */
	static public final String TABLE_USER_DEFINED_FUNCTIONS = "userDefinedFunctions";

	static public final String TABLE_DATA_ELEMENTS_ARCHIVE = "dataElementsArchive";
	static public final String TABLE_DATA_VALUES_ARCHIVE = "dataValuesArchive";
	static public final String TABLE_EXTERNAL_DATA_VALUES_ARCHIVE = "externalDataValuesArchive";
	static public final String TABLE_BLOB_POOL_ARCHIVE = "DMArch_BlobPool";

	static public final int RS_FETCH_SIZE_USER_ATTRIBUTES = 50;
	static public final int RS_FETCH_SIZE_PLUGIN_DATA = 50;
	static public final int RS_FETCH_SIZE_DE_PER_INSTANCE = 50;
	
}
