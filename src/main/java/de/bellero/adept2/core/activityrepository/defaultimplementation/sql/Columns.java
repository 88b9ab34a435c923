/*
 * Holds column-name constants that the SQL sub-storages pass to the generic query builders as key
 * or reference columns.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

/**
 * Column names of the activity repository tables that the sub-storages pass to the generic
 * queries.
 */
final class Columns
{
	private Columns()
	{
	}

	/**
	 * Columns of AR_ParameterTemplates.
	 */
	static final class ParameterTemplateColumn
	{
		/**
		 * The columns referencing the activity template definition (AR_ATDs.ID_) a parameter
		 * template belongs to.
		 */
		static final String[] _ATD_REF_KEYS = { "atdID" };

		private ParameterTemplateColumn()
		{
		}
	}
}
