/*
 * Holds the constants of the activity model's XML form: SchemaType ties each kind of document to
 * the file name of its schema.
 */
package de.bellero.adept2.model.activitymodel.xml;

/**
 * Constants for the XML form of the activity model.
 */
public final class ActivityModelXMLConstants
{
	/**
	 * The XML schemas of the activity model documents; the file name is resolved relative to the package of
	 * {@link ActivityModelXMLHelperTools}.
	 */
	public enum SchemaType
	{
		/**
		 * The only constant without a schema: getFileName returns null for it, so callers
		 * resolving a file must handle that.
		 */
		NO_SCHEMA(null),
		EXECUTABLE_COMPONENT_DESCRIPTION("executableComponentDescription.xsd"),
		OPERATION("operation.xsd"),
		CONFIGURATION_SET("configurationSet.xsd"),
		ACTIVITY_TEMPLATE_DEFINITION("activityTemplateDefinition.xsd"),
		IDENTIFIER("identifier.xsd"),
		RESOURCE_DESCRIPTOR("resourceDescriptor.xsd"),
		ICON_DESCRIPTOR("iconDescriptor.xsd"),
		ACTIVITY_TEMPLATE("activityTemplate.xsd"),
		CONFIGURATION_DESCRIPTION("configurationDescription.xsd"),
		CONFIGURATION("configuration.xsd"),
		PLUGIN_DATA_CONTAINER("pluginDataContainer.xsd"),
		USER_ATTRIBUTES("userAttributes.xsd");

		private final String fileName;

		private SchemaType(String fileName)
		{
			this.fileName = fileName;
		}

		/**
		 * @return the file name of the schema, <code>null</code> for {@link #NO_SCHEMA}
		 */
		public String getFileName()
		{
			return fileName;
		}
	}

	/**
	 * Private so that the holder class cannot be instantiated.
	 */
	private ActivityModelXMLConstants()
	{
	}
}
