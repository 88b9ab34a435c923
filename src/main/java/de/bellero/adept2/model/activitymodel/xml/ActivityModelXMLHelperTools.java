package de.bellero.adept2.model.activitymodel.xml;

import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Helper class for XML tasks regarding the activity model module.
 */
public class ActivityModelXMLHelperTools
{
	/**
	 * The {@link Logger} instance.
	 */
	protected static final Logger logger = LoggerTools.getLogger(ActivityModelXMLHelperTools.class);

	/**
	 * Contains the schema for documents describing an executable component.
	 */
	private static volatile Schema executableComponentDescriptionSchema;

	/**
	 * Contains the schema for documents describing an operation.
	 */
	private static volatile Schema operationSchema;

	/**
	 * Contains the schema for documents describing a configuration set.
	 */
	private static volatile Schema configurationSetSchema;

	/**
	 * Contains the schema for documents describing an activity template definition.
	 */
	private static volatile Schema activityTemplateDefinitionSchema;

	/**
	 * Contains the schema for documents describing an identifier.
	 */ 
	private static volatile Schema identifierSchema;

	/**
	 * Contains the schema for documents describing a resource descriptor.
	 */
	private static volatile Schema resourceDescriptorSchema;

	/**
	 * Contains the schema for documents describing an icon descriptor.
	 */
	private static volatile Schema iconDescriptorSchema;

	/**
	 * Contains the schema for documents describing an activity template.
	 */
	private static volatile Schema activityTemplateSchema;

	/**
	 * Contains the schema for documents describing an activity configuration description.
	 */
	private static volatile Schema configurationDescriptionSchema;

	/**
	 * Contains the schema for documents describing an activity configuration.
	 */
	private static volatile Schema configurationSchema;

	/**
	 * Contains the schema for documents describing a container for plugin data.
	 */
	private static volatile Schema pluginDataContainerSchema;

	/**
	 * Contains the schema for documents describing a list of user attributes.
	 */
	private static volatile Schema userAttributesSchema;
	
	/**
	 * Validates the document by using the schema specified by the given schema type.
	 * @param document The xml document to validate.
	 * @param schemaType The schema type to use for validation.
	 * @throws XMLFormatException
	 */
	public static void validateDocument(Document document,
										ActivityModelXMLConstants.SchemaType schemaType) throws XMLFormatException
	{
		// The schema is null for NO_SCHEMA and for any type the switch does not handle. A schema
		// file that fails to parse surfaces here as a RuntimeException, not as the declared
		// XMLFormatException.
		XMLHelperTools.validateDocument(document, getSchemaForSchemaType(schemaType));
	}

	/**
	 * @param schemaType
	 * @return The singleton {@link Schema} to the specified {@link ActivityModelXMLConstants.SchemaType}, or null if an
	 *         unsupported schema type was specified, or no schema should be used.
	 */
	public static Schema getSchemaForSchemaType(ActivityModelXMLConstants.SchemaType schemaType)
	{
		// A SchemaFactory is not thread-safe, so each call builds its own instead of sharing one
		// across threads. It is created even when the cached schema is reused or no schema is
		// wanted.
		SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

		Schema result = null;

		try {
			// A null schemaType makes the switch throw a NullPointerException before any case
			// runs.
			switch (schemaType)
			{

			case NO_SCHEMA:
				// return null (no schema should be used)
				break;

			case EXECUTABLE_COMPONENT_DESCRIPTION:
				// This lazy initialisation has no lock, so two threads on a first call may each
				// build the schema and the last write wins. Schema instances are immutable and
				// thread-safe, so either one is usable, and volatile makes the assigned reference
				// visible to other threads. The same pattern applies to every case below.
				if (executableComponentDescriptionSchema == null)
					executableComponentDescriptionSchema = schemaFactory.newSchema(
																	ActivityModelXMLHelperTools.class
																					.getResource(schemaType.getFileName()));
				result = executableComponentDescriptionSchema;

				break;

			case OPERATION:
				if (operationSchema == null)
					operationSchema = schemaFactory.newSchema(ActivityModelXMLHelperTools.class
																	.getResource(schemaType.getFileName()));
				result = operationSchema;
				break;

			case CONFIGURATION_SET:
				if (configurationSetSchema == null)
					configurationSetSchema = schemaFactory.newSchema(ActivityModelXMLHelperTools.class
																		.getResource(schemaType.getFileName()));
				result = configurationSetSchema;
				break;

			case ACTIVITY_TEMPLATE_DEFINITION:
				if (activityTemplateDefinitionSchema == null)
					activityTemplateDefinitionSchema = schemaFactory.newSchema(ActivityModelXMLHelperTools.class
																					.getResource(schemaType.getFileName()));
				result = activityTemplateDefinitionSchema;
				break;

			case IDENTIFIER:
				if (identifierSchema == null)
					identifierSchema = schemaFactory.newSchema(ActivityModelXMLHelperTools.class
																	.getResource(schemaType.getFileName()));
				result = identifierSchema;
				break;

			case RESOURCE_DESCRIPTOR:
				if (resourceDescriptorSchema == null)
					resourceDescriptorSchema = schemaFactory.newSchema(ActivityModelXMLHelperTools.class
																			.getResource(schemaType.getFileName()));
				result = resourceDescriptorSchema;
				break;

			case ICON_DESCRIPTOR:
				if (iconDescriptorSchema == null)
					iconDescriptorSchema = schemaFactory.newSchema(ActivityModelXMLHelperTools.class
																		.getResource(schemaType.getFileName()));
				result = iconDescriptorSchema;
				break;

			case ACTIVITY_TEMPLATE:
				if (activityTemplateSchema == null)
					activityTemplateSchema = schemaFactory.newSchema(ActivityModelXMLHelperTools.class
																			.getResource(schemaType.getFileName()));
				result = activityTemplateSchema;
				break;

			case CONFIGURATION_DESCRIPTION:
				if (configurationDescriptionSchema == null)
					configurationDescriptionSchema = schemaFactory.newSchema(ActivityModelXMLHelperTools.class
																					.getResource(schemaType.getFileName()));
				result = configurationDescriptionSchema;
				break;

			case CONFIGURATION:
				if (configurationSchema == null)
					configurationSchema = schemaFactory.newSchema(ActivityModelXMLHelperTools.class
																		.getResource(schemaType.getFileName()));
				result = configurationSchema;
				break;

			case PLUGIN_DATA_CONTAINER:
				if (pluginDataContainerSchema == null)
					pluginDataContainerSchema = schemaFactory.newSchema(ActivityModelXMLHelperTools.class
																				.getResource(schemaType.getFileName()));
				result = pluginDataContainerSchema;
				break;

			case USER_ATTRIBUTES:
				if (userAttributesSchema == null)
					userAttributesSchema = schemaFactory.newSchema(ActivityModelXMLHelperTools.class
																		.getResource(schemaType.getFileName()));
				result = userAttributesSchema;
				break;
				
			// Reached only by a SchemaType constant that has no case here. The caller gets null,
			// the same result as NO_SCHEMA, plus a warning in the log.
			default:
				final String msg = String.format("Unsupported schema type '%s'!", schemaType);
				logger.warning(msg);
			}
		} catch (SAXException e) {
			// A failed parse leaves the cache field null, so the next call for the same type tries
			// to load the file again.
			String message = "ActivityModelXMLHelperTools::getSchemaForSchemaType: Error parsing the schema file!";
			logger.severe(message);
			throw new RuntimeException(message, e);
		}

		return result;
	}
}
