/*
 * Has no state and no instances; the private constructor keeps it a pure holder whose static
 * methods alone matter.
 */
package de.bellero.adept2.extensions.xorsupport.core.parser;

/**
 * Holder of the functions that decision expressions may call besides those of
 * {@link java.lang.Math}. The parser registers every public static method of this class by its
 * name (see {@link Parser#registerAllStaticMethods(Class)}).
 */
public final class ParserFunctions {

	private ParserFunctions() {
	}
}
