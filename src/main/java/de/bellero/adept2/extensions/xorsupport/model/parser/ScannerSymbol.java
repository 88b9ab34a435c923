/*
 * Declares an empty interface that adds no methods or behaviour to implementers.
 */
package de.bellero.adept2.extensions.xorsupport.model.parser;

public interface ScannerSymbol {

}
