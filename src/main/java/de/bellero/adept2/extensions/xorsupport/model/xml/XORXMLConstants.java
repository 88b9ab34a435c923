/*
 * Has no members to use; the private constructor keeps it from being instantiated.
 */
package de.bellero.adept2.extensions.xorsupport.model.xml;

/**
 * Anchor of the XML resources of XOR decisions: the schema <code>xordecision.xsd</code> lies in
 * this package and is loaded relative to this class.
 */
public final class XORXMLConstants {

	private XORXMLConstants() {
	}
}
