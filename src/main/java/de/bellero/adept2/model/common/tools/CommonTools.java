package de.bellero.adept2.model.common.tools;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;

/**
 * Contains tool methods for common process-based data.
 * 
 * 
 */
public class CommonTools {

	/**
	 * Get a suitable display name for the provided type.
	 * 
	 * @param adt
	 *            the {@link ProcessConstants.AdeptDataType} to get the name for;
	 *            in case of USERDEFINED, you can specify the name of the type
	 *            with <code>udtName</code>.
	 * @param udtName
	 *            the name of the user-defined type or <code>null</code> if no
	 *            UDT is used
	 * @return the formatted name of the passed data type; can be used for
	 *         presentation and/or logging
	 */
	public static String getTypeAsString(ProcessConstants.AdeptDataType adt, String udtName) {
		// Passing no fallback text means adt must not be null here.
		return getTypeAsString(adt, udtName, null);
	}


	/**
	 * Get a suitable display name for the provided type. For the case that
	 * <code>adt</code> is <code>null</code> but <code>any</code> is not,
	 * <code>any</code> will be returned enclosed in angle brackets. It is also
	 * used for a user-defined type without a name.
	 * 
	 * @param adt
	 *            the {@link ProcessConstants.AdeptDataType}
	 * @param udtName
	 *            the user-defined type name
	 * @param any
	 *            something that can be useful, may be <code>null</code>
	 * @return the formatted name of the passed data type; can be used for
	 *         presentation
	 */
	public static String getTypeAsString(ProcessConstants.AdeptDataType adt, String udtName, String any) {
		String ret = "";

		// Without fallback text a null type would only fail later at adt.name(), so it is rejected
		// up front; with fallback text a null type is allowed.
		if (any == null) {
			// argument must not be relaxed in this case
			ArgChecks.notNull(adt, "adt");
		}

		// Examples: null type with any "x" gives "<x>", USERDEFINED named "Foo" gives "'Foo'",
		// unnamed USERDEFINED with any "x" gives "UDT: <x>", otherwise the constant name such as
		// "STRING", including "USERDEFINED" when neither name nor fallback exists.
		if (adt == null) {
			ret = String.format("<%s>", any);
		} else if (ProcessConstants.AdeptDataType.USERDEFINED == adt && udtName != null) {
			ret = String.format("'%s'", udtName);
		} else if (ProcessConstants.AdeptDataType.USERDEFINED == adt && udtName == null && any != null) {
			ret = String.format("UDT: <%s>", any);
		} else {
			ret = adt.name();
		}

		return ret;
	}
}
