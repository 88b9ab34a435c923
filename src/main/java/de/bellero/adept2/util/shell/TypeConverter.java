package de.bellero.adept2.util.shell;

/**
 * Simple Tool that can parse Strings when strongly typed or perform simple parsing for possible numerical values.
 *
 *
 */
public class TypeConverter {
	/**
	 * Tries to parse a strongly typed string as a Object. Strong typing is mandatory, except for a minimal String which needs no
	 * strong typing appendix as it is wrapped by ".
	 *
	 * @param toParse
	 *            - the string to parse.
	 * @return an Object with strongly typed value.
	 * @throws ClassCastException
	 *             if this is no strongly typed string.
	 */
	public static Object getStronglyTypedValue(String toParse) {
		// A lone " must be rejected here. Its first and last character are the same quote, so the
		// quoted-string check below would otherwise accept it.
		if ((toParse.length() == 0) || ((toParse.length() == 1) && (toParse.charAt(0) == '"'))) {
			// We need a minimal string of standing alone " marks.
			throw new ClassCastException("Received an empty string or a single \"");
		}

		// A quoted value is returned with its quotes kept. For example, the input "abc" in quotes
		// comes back with the quotes, not as abc.
		if ((toParse.charAt(0) == '"') && (toParse.charAt(toParse.length() - 1) == '"')) {
			// OK the original string is not altered, " marks are supposed to be left for the actual string argument.
			// Method is supposed to identify strongly typed Strings inside the array not split up Strings.
			// WITH inner " marks.
			return toParse;
		}

		// BOOLEAN
		if (toParse.equals("true")) {
			// Only the exact lowercase words count. "True" falls through and ends in a
			// ClassCastException.
			return Boolean.TRUE;
		}
		if (toParse.equals("false")) {
			return Boolean.FALSE;
		}

		String num;
		// A typed number needs at least one digit before its suffix. A single character such as
		// "5" always throws.
		if (toParse.length() >= 2) {
			// The last character is the type suffix and num is the rest. For example, "12i" gives
			// "12" and Integer 12, and "1.5f" gives Float 1.5.
			num = toParse.substring(0, toParse.length() - 1);
			switch (toParse.charAt(toParse.length() - 1)) {
				case 'f':
					if (isFloat(num)) {
						return Float.valueOf(num);
					}
					break;
				case 'd':
					if (isDouble(num)) {
						return Double.valueOf(num);
					}
					break;
				case 'i':
					if (isInt(num)) {
						return Integer.valueOf(num);
					}
					break;
				case 'b':
					// Range is checked by the parser. "127b" gives Byte 127, while "128b" fails
					// and falls through to the exception.
					if (isByte(num)) {
						return Byte.valueOf(num);
					}
					break;
				case 'l':
					if (isLong(num)) {
						return Long.valueOf(num);
					}
					break;
				case 's':
					if (isShort(num)) {
						return Short.valueOf(num);
					}
					break;
			}
		}
		// Reached for an unknown suffix or a number that does not parse for its suffix.
		// ClassCastException is thrown here, not NumberFormatException.
		throw new ClassCastException("Not strongly typed.");
	}

	/**
	 * Used to recover the class of a received String that is strongly typed. NOTE: This will not work on WCs!<br>
	 * For wildcards {@link TypeConverter#getGuessedNumberType(String)} will recover the number type.
	 *
	 * @param toParse
	 *            - the string to parse.
	 * @return a class instance representing the type of the strongly typed String.
	 * @throws ClassCastException
	 *             if this was not assembled as a strongly typed String.
	 */
	public static Class<?> getStrongTyping(String toParse) {
		// Same lone-quote guard as in getStronglyTypedValue, for the same reason.
		if ((toParse.length() == 0) || ((toParse.length() == 1) && (toParse.charAt(0) == '"'))) {
			// We need a minimal String of actual data.
			throw new ClassCastException("Received empty string");
		}

		if ((toParse.charAt(0) == '"') && (toParse.charAt(toParse.length() - 1) == '"')) {
			// OK the original string is not altered, " marks are supposed to be left!
			return String.class;
		}

		// BOOLEAN
		if (toParse.equals("true") || toParse.equals("false")) {
			// Returns the primitive class, whereas getStronglyTypedValue returns a Boolean object
			// for the same input.
			return boolean.class;
		}

		String num;
		if (toParse.length() >= 2) {
			// Same suffix split as in getStronglyTypedValue, so both methods accept exactly the
			// same inputs.
			num = toParse.substring(0, toParse.length() - 1);
			switch (toParse.charAt(toParse.length() - 1)) {
				// Parameters are still strongly typed and since this is not used for Wildcards but for option types / result types
				// we can use primitive type classes here.
				case 'f':
					if (isFloat(num)) {
						return float.class;
					}
					break;
				case 'd':
					if (isDouble(num)) {
						return double.class;
					}
					break;
				case 'i':
					if (isInt(num)) {
						return int.class;
					}
					break;
				case 'b':
					if (isByte(num)) {
						return byte.class;
					}
					break;
				case 'l':
					if (isLong(num)) {
						return long.class;
					}
					break;
				case 's':
					if (isShort(num)) {
						return short.class;
					}
					break;
			}
		}
		throw new ClassCastException("No strong typing discovered.");
	}

	/**
	 * Used to recover the class of a wildcard becoming a String. NOTE: It will favour the smallest fitting type, so a value
	 * meant to be another type may be reported as byte, short or int. Will not work on Strongly Typed Strings.
	 *
	 * @param toParse
	 *            - the string to parse.
	 * @return a class instance representing the type of the String.
	 * @throws NumberFormatException
	 *             if this was not assembled from a number.
	 */
	public static Class<?> getGuessedNumberType(String toParse) {
		if (toParse.length() == 0) {
			throw new NumberFormatException("Received an empty string.");
		}
		// Order matters because the smallest fitting type wins. "100" gives byte, "300" gives
		// short, "70000" gives int, and "1.5" gives float.
		if (isByte(toParse)) {
			return byte.class;
		}
		if (isShort(toParse)) {
			return short.class;
		}
		if (isInt(toParse)) {
			return int.class;
		}
		if (isLong(toParse)) {
			return long.class;
		}
		if (isFloat(toParse)) {
			return float.class;
		}
		if (isDouble(toParse)) {
			return double.class;
		}

		throw new NumberFormatException("Not a number type.");
	}

	/**
	 * Used to recover the value of a wildcard represented as a String.
	 *
	 * @param toParse
	 *            - the string to parse.
	 * @return an Object with parsed value.
	 * @throws NumberFormatException
	 *             if this was not assembled from a number.
	 */
	public static Object getGuessedNumberValue(String toParse) {
		if (toParse.length() == 0) {
			throw new NumberFormatException("Received an empty string.");
		}
		// Follows the same order as getGuessedNumberType, so the value's wrapper class matches the
		// type guessed there.
		if (isByte(toParse)) {
			return Byte.valueOf(toParse);
		}
		if (isShort(toParse)) {
			return Short.valueOf(toParse);
		}
		if (isInt(toParse)) {
			return Integer.valueOf(toParse);
		}
		if (isLong(toParse)) {
			return Long.valueOf(toParse);
		}
		if (isFloat(toParse)) {
			return Float.valueOf(toParse);
		}
		if (isDouble(toParse)) {
			return Double.valueOf(toParse);
		}

		throw new NumberFormatException("Not a number type.");
	}

	/**
	 * Checks whether a found type can be transferred to a requested type, which means the requested type can be parsed into the
	 * found type. All subTypes are compatible to all higher types.
	 *
	 * @param requested
	 *            - the wanted type.
	 * @param found
	 *            - the found type.
	 * @return true if the found type can be parsed into another type, as long as it is higher than the requested type.
	 */
	public static boolean isCompatibleType(Class<?> requested, Class<?> found) {
		// A boolean request matches only boolean or Boolean. Any other found type falls through to
		// the numeric checks, which never match boolean, so the result is false.
		if ((requested == boolean.class) || (requested == Boolean.class)) {
			if ((found == boolean.class) || (found == Boolean.class)) {
				return true;
			}
		}
		if ((requested == double.class) || (requested == Double.class)) {
			if ((found == double.class) || (found == Double.class)) {
				return true;
			}
			// Every integer type and float widen to double.
			if ((found == long.class) || (found == Long.class) //
					|| (found == float.class) || (found == Float.class) //
					|| (found == int.class) || (found == Integer.class) //
					|| (found == short.class) || (found == Short.class)//
					|| (found == byte.class) || (found == Byte.class)) {
				return true;
			}
		} else if ((requested == float.class) || (requested == Float.class)) {
			// A float request accepts int, short and byte, but not long or double.
			if ((found == float.class) || (found == Float.class) //
					|| (found == int.class) || (found == Integer.class) //
					|| (found == short.class) || (found == Short.class)//
					|| (found == byte.class) || (found == Byte.class)) {
				return true;
			}
		} else if ((requested == long.class) || (requested == Long.class)) {
			// Primitive and wrapper classes are treated alike in each branch, e.g. int and
			// Integer.
			if ((found == long.class) || (found == Long.class) //
					|| (found == int.class) || (found == Integer.class) //
					|| (found == short.class) || (found == Short.class)//
					|| (found == byte.class) || (found == Byte.class)) {
				return true;
			}
		} else if ((requested == int.class) || (requested == Integer.class)) {
			if ((found == int.class) || (found == Integer.class) //
					|| (found == short.class) || (found == Short.class)//
					|| (found == byte.class) || (found == Byte.class)) {
				return true;
			}
		} else if ((requested == short.class) || (requested == Short.class)) {
			if ((found == short.class) || (found == Short.class)//
					|| (found == byte.class) || (found == Byte.class)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * -----------------------------------------------------------------------------------------------------------------------------
	 * ----- Underlying parsers. -----
	 * -----------------------------------------------------------------------------------------------------------------------------
	 * -----
	 */

	/**
	 * Checks if the line can be parsed into an Integer.
	 *
	 * @param toParse
	 *            - the string we want to know is an int.
	 * @return whether it is an int.
	 */
	public static boolean isInt(String toParse) {
		try {
			Integer.parseInt(toParse);
			return true;
		} catch (NumberFormatException anE) {
			return false;
		}
	}

	/**
	 * Checks if the line can be parsed into a Long.
	 *
	 * @param toParse
	 *            - the string we want to know is an long.
	 * @return whether it is an long.
	 */
	public static boolean isLong(String toParse) {
		try {
			Long.parseLong(toParse);
			return true;
		} catch (NumberFormatException anE) {
			return false;
		}
	}

	/**
	 * Checks if the line can be parsed into a Byte.
	 *
	 * @param toParse
	 *            - the string we want to know is an byte.
	 * @return whether it is an byte.
	 */
	public static boolean isByte(String toParse) {
		try {
			Byte.parseByte(toParse);
			return true;
		} catch (NumberFormatException anE) {
			return false;
		}
	}

	/**
	 * Checks if the line has length one and can therefore be parsed into a Char.
	 *
	 * @param toParse
	 *            - the string we want to know is a char.
	 * @return whether it is a char.
	 */
	public static boolean isChar(String toParse) {
		// Only the length is checked, so any single character passes, including a digit.
		if (toParse.length() == 1) {
			return true;
		}

		return false;
	}

	/**
	 * Checks if the line can be parsed into a Double.
	 *
	 * @param toParse
	 *            - the string we want to know is a Double.
	 * @return whether it is a Double.
	 */
	public static boolean isDouble(String toParse) {
		try {
			Double.parseDouble(toParse);
		} catch (NumberFormatException anE) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if the line can be parsed into a Float.
	 *
	 * @param toParse
	 *            - the string we want to know is a Float.
	 * @return whether it is a Float.
	 */
	public static boolean isFloat(String toParse) {
		try {
			Float.parseFloat(toParse);
			return true;
		} catch (NumberFormatException anE) {
			return false;
		}
	}

	/**
	 * Checks if the line can be parsed into a Short.
	 *
	 * @param toParse
	 *            - the string we want to know is an Short.
	 * @return whether it is an Short.
	 */
	public static boolean isShort(String toParse) {
		try {
			Short.parseShort(toParse);
			return true;
		} catch (NumberFormatException anE) {
			return false;
		}
	}

	/**
	 * This method returns the object class for a requested primitive number or char class. Throws an
	 * IllegalArgumentException for any other type.
	 *
	 * @param simpleClass
	 *            - the requested number type.
	 *
	 * @return the object class representing the number type (i.e. for int it would return Integer.class).
	 */
	public static Class<?> getObjectClassForSimpleClass(Class<?> simpleClass) {
		if (simpleClass == int.class) {
			return Integer.class;
		}
		if (simpleClass == short.class) {
			return Short.class;
		}
		if (simpleClass == long.class) {
			return Long.class;
		}
		if (simpleClass == byte.class) {
			return Byte.class;
		}
		if (simpleClass == char.class) {
			return Character.class;
		}
		if (simpleClass == double.class) {
			return Double.class;
		}
		if (simpleClass == float.class) {
			return Float.class;
		}
		// Any class not listed above ends here, e.g. boolean.
		throw new IllegalArgumentException("Unknown simple type: " + simpleClass.getSimpleName());
	}

}
