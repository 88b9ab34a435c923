package de.bellero.adept2.extensions.javasupport.checks;

import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Contains methods for checking Java specific features that may also be used in other checks.
 */
public class JavaCheckTools {
	/**
	 * The check ID.
	 */
	final static String	CHECK_ID	= "Java Activity Check";

	/**
	 * Checks if a type name is valid
	 *
	 * @param typeName the full qualified Java type name
	 * @param logger   a logger instance
	 * @return true, if the type name is valid
	 */
	public static boolean isValidTypeName(String typeName, Logger logger) {
		// Array brackets are ignored
		String className = typeName.replaceAll(Pattern.quote("[]"), ""); //$NON-NLS-1$ //$NON-NLS-2$
		// Check java class identifier start
		boolean idStart = true;
		// Brackets are removed wherever they occur, so "int[][]" is checked as "int".
		char[] charArray = className.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			int currentCodePoint = Character.codePointAt(charArray, i);
			if (idStart) {
				// java class identifier starts with java identifier start
				if (!Character.isJavaIdentifierStart(currentCodePoint)) {
					return false;
				}
				idStart = false;
			} else {
				// name components part starts, each has to start with java identifier start
				if (currentCodePoint == '.') {
					if (idStart) {
						// package has to start with java identifier start
						return false;
					}
					// After a dot the next character must be an identifier start. So "a..b" fails
					// at the second dot, and "a.1b" fails at "1".
					idStart = true;
				} else if (!Character.isJavaIdentifierPart(currentCodePoint)) {
					// position i has no java identifier part character
					return false;
				}
			}
		}
		// Must not be empty or end without class name
		if (charArray.length == 0 || Character.codePointAt(charArray, charArray.length - 1) == '.') {
			// An empty name, such as "[]" alone, is rejected. So is a trailing dot, as in
			// "java.util.".
			return false;
		}
		return true;
	}
}
