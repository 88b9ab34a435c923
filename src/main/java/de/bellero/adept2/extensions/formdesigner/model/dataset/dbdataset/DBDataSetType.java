package de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset;

/** The type of database a DBDataSet connects to. */
public enum DBDataSetType {
	/**
	 * MSSQL is the default type in DBDataSetConstants.
	 */
	MSSQL,

	Oracle,

	MySQL,

	Derby,

	DB2,

	DB2_SystemI,

	IRIS,

	DataSource,

	PostgreSQL,

	H2;
}
