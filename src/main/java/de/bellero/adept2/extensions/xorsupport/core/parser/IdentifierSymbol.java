/*
 * Wraps the scanned name; getName and toString both return the public field name, so setting that
 * field changes what both report.
 */
package de.bellero.adept2.extensions.xorsupport.core.parser;

import de.bellero.adept2.extensions.xorsupport.model.parser.ScannerSymbol;

/**
 * A name found by the scanner: a variable, a function or a method name.
 */
class IdentifierSymbol implements ScannerSymbol {

	public String name;

	public IdentifierSymbol(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
