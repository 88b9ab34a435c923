package de.bellero.adept2.extensions.javasupport.checks;

import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;
import java.util.regex.Pattern;

/** Helper methods
 */
public class JavaCheckTools {
	final static String CHECK_ID = "Java Activity Check";
	
	protected static final Logger logger = LoggerTools.getLogger(JavaCheckTools.class);

	/** Checks if the whole type name, potentially including the package name, is a valid Java identifier,
	 * without watching whether it name an existing class. Example 'java.lang.Nullpointer' -> true,
	 * '53' -> false, 'animal' -> true (valid name, even if no such class exists)
	 * @param typeName the type name
	 * @return true if a valid name
	 */
	public static boolean isValidTypeName(String typeName) {
		// "[]"? -> arrays are supported by Java, one could just set the parameter to type User Defined
		// and use the data type String[], String[][], etc
		String className = typeName.replaceAll(Pattern.quote("[]"), "");
		// Pattern.quote is needed because replaceAll takes a regex, and unquoted "[]" would be
		// read as a character class. Every "[]" is removed wherever it occurs, so "String[][]" is
		// checked as "String".
		char[] charArray = className.toCharArray();
		
		// nothing left besides array brackets
		if (charArray.length == 0) {
			// Covers "" and pure bracket strings such as "[]".
			return false;
		}
		
		// expected: first at start, then (first at dot), part, dot, part, dot, etc
		boolean idStart = true;
		
		for (int i = 0; i < charArray.length; i++) {
			int currentCodePoint = Character.codePointAt(charArray, i);
			
			if (idStart) {
				// The start test runs on the first character and on each one after a dot. This
				// rejects "53", ".a" and "a..b".
				if (!Character.isJavaIdentifierStart(currentCodePoint)) {
					return false;
				}
				idStart = false;
			}
			else if (currentCodePoint == '.') {
				if (idStart) {
					return false;
				}
				idStart = true;
			}
			else if (!Character.isJavaIdentifierPart(currentCodePoint)) {
				return false;
			}
		}
		
		// .. at the end
		if (Character.codePointAt(charArray, charArray.length - 1) == '.') {
			return false;
		}
		
		return true;
	}
}
