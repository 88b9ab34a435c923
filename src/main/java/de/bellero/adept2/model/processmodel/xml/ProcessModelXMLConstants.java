package de.bellero.adept2.model.processmodel.xml;

/**
 * Constants of the XML representation of the process model.
 */
public interface ProcessModelXMLConstants
{
	/**
	 * The XML schemas a process model document can be validated against.
	 */
	public enum SchemaType
	{
		/** no validation */
		NO_SCHEMA,
		/** process template */
		TEMPLATE,
		/** process instance */
		INSTANCE,
		/** executable process instance */
		EXECUTABLE_INSTANCE,
		/** instance histories */
		HISTORY,
		/** executable business process */
		EBP,
		/** template locks */
		TEMPLATE_LOCKS,
		/** instance locks */
		INSTANCE_LOCKS,
		/** mapping of embedded templates */
		EMBEDDED_TEMPLATE_MAPPING,
		/** mapping of base templates */
		BASE_TEMPLATE_MAPPING,
		/** mapping of ad-hoc templates */
		ADHOC_TEMPLATE_MAPPING,
		/** process types */
		PROCESS_TYPES,
		/** template informations */
		TEMPLATE_INFORMATIONS
	}
}
