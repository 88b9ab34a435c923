/*
 * String constants naming the component type of a data source, meant to be passed as the
 * "componentType" parameter of business processes; the private constructor keeps the class from
 * being instantiated.
 */
package de.bellero.adept2.extensions;

/*
 * SYSTEM COMPONENTS
 */

/**
 * Use as parameter "componentType" in the business processes handling the given kind of data source. 
 */
public class ComponentTypes {
	
	/**
	 * Use as parameter "componentType" in the business processes handling a Filero data source. 
	 */
	public static final String COMPONENT_TYPE_FILERO_DATA_SOURCE = "FileroDataSource";
	
	/**
	 * Use as parameter "componentType" in the business processes handling an Odoo data source. 
	 */
	public static final String COMPONENT_TYPE_ODOO_DATA_SOURCE = "OdooDataSource";

	private ComponentTypes() {
		// hide constructor in utility class
	}
}
