package de.bellero.adept2.ui.processediting.model;

/**
 * Possible properties of a mapping data instance
 * 
 */
public enum MappingDataProperty
{
	/**
	 * Added entries report all five values through values().
	 */
	PARAMETER, DATA_ELEMENT, DATA_ELEMENTS, STATUS, DATA_MAPPING_TYPE
}
