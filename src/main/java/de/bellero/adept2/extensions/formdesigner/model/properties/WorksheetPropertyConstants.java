package de.bellero.adept2.extensions.formdesigner.model.properties;

/**
 * Enums shared by the form designer model. Nested enum types are implicitly static.
 */
public interface WorksheetPropertyConstants
{
	/**
	 * Types of possible worksheet properties
	 */
	static enum WorksheetPropertyType
	{
		/**
		 * {@link WorksheetProperty} has type {@link Boolean}
		 */
		BOOLEAN,
		/**
		 * {@link WorksheetProperty} has type {@link String}
		 */
		STRING,
		/**
		 * {@link WorksheetProperty} is a string that can be formatted by the SQL-Editor
		 */
		SQL_STRING,
		/**
		 * {@link WorksheetProperty} has type {@link Float}
		 */
		FLOAT,
		/**
		 * {@link WorksheetProperty} has type {@link Integer}
		 */
		INTEGER,
		/**
		 * {@link WorksheetProperty} is a java.util.Locale
		 */
		LOCALE,
		/**
		 * {@link WorksheetProperty} is a {@link LocalisedText}
		 */
		LOCALISED_TEXT,
		/**
		 * {@link WorksheetProperty} is a {@link FontProperty}
		 */
		FONT,
		/**
		 * {@link WorksheetProperty} is a {@link Alignment}
		 */
		ALIGNMENT,
		/**
		 * {@link WorksheetProperty} is a string that can only have a hexadecimal
		 * representation with two digits
		 */
		HEXADECIMAL_INTEGER,
		/**
		 * {@link WorksheetProperty} is a string that can not be changed from the user
		 */
		INNER_STRING,
		/**
		 * {@link WorksheetProperty} is a scripte event type selection-box
		 */
		EVENT_ACTION_TYPE, EVENT_ACTION_ACTIONTYPE, QUERY_SELECT, FILL_MODE, SUBTABLE_DATA_TYPE, SUBTABLE_SELECT, SUBTABLE_COLUMN_SELECT, DATA_SET_TYPE,
	}

	/**
	 * The allowed script event types
	 */
	static enum ScriptEventType
	{
		/**
		 * Display names are the lowercase event attribute names, for example ONDBCLICK shows
		 * "ondbclick". Use displayName(), not name(), which gives "ONDBCLICK".
		 */
		ONCLICK("onclick"), ONDBCLICK("ondbclick"), ONCHANGE("onchange"), ONFOCUS("onfocus"), ONBLUR("onblur"), ONLOAD("onload"), ONSUBMIT("onsubmit"), ONSUSPEND("onsuspend");

		private String displayName;

		private ScriptEventType(String displayName)
		{
			this.displayName = displayName;
		}

		public String displayName()
		{
			return displayName;
		}
	}

	/**
	 * The allowed types for EventActions
	 */
	static enum ScriptEventActionType
	{
		/**
		 * Display names are capitalised words, for example RELOAD shows "Reload".
		 */
		SCRIPT("Script"), RELOAD("Reload");

		private String displayName;

		private ScriptEventActionType(String displayName)
		{
			this.displayName = displayName;
		}

		public String displayName()
		{
			return displayName;
		}
	}

	/**
	 * The allowed types for filling dropdown fields
	 */
	static enum FillModeType
	{
		/**
		 * "Static" is the default "fillmode" value given to drop-down columns, so the display name
		 * and that default must match.
		 */
		STATIC("Static"), DATABASE("Database");

		private String displayName;

		private FillModeType(String displayName)
		{
			this.displayName = displayName;
		}

		public String displayName()
		{
			return displayName;
		}
	}

	/**
	 * The allowed values for alignments
	 */
	static enum Alignment
	{
		/**
		 * The display name is the capitalised form of the constant, for example CENTER shows
		 * "Center".
		 */
		LEFT("Left"), CENTER("Center"), RIGHT("Right");

		private String displayName;

		private Alignment(String displayName)
		{
			this.displayName = displayName;
		}

		public String displayName()
		{
			return displayName;
		}
	}
}
