package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Date;

/**
 * A utility class for converting ADEPT2 data.
 */
public final class AdeptDataConversion {

    /**
     * <p>
     * Converts the provided plain-Java-language object into an ADEPT2-compatible target data type, if
     * possible.
     * </p>
     * 
     * <p>
     * <b>Note that the data given in UDT values is not checked for conformance with other objects whose data
     * types are used by an ADEPT2 process element, so this method allows an inconsistent data flow model due to
     * potentially conflicting modifications of complex data types in a process instance.</b>
     * </p>
     * 
     * @param original
     *            The data object that shall be converted for data type targetDataType.
     * @param targetDataType
     *            The target data type.
     * @return The converted data object for the respective ADEPT2 data type, or null if the given original
     *         value was null.
     * @throws ConversionException
     *             Thrown if the given data couldn't be converted to the respective target data type.
     */
    public static Serializable convert(Serializable original, ProcessConstants.AdeptDataType targetDataType)
            throws ConversionException {
        // The target type is checked before the null test, so a null target type fails even when
        // the value is null.
        ArgChecks.notNull(targetDataType, "targetDataType");
        // A null value converts to null for every target type and never reaches the
        // unsupported-type error after the switch.
        if (original == null) {
            return null;
        }
        // Here, the natively supported classes are handled:
        Serializable newValue = null;
        // Each case sets newValue only for the source types it supports; anything else stays null
        // and is rejected after the switch, while unparsable content throws inside the case.
        switch (targetDataType) {
        case INTEGER:
            if (original instanceof Boolean) {
                // true becomes 1L and false becomes 0L.
                newValue = ((Boolean) original).booleanValue() ? 1L : 0L;
            } else if (original instanceof Number) {
                // A Long is returned as the same instance; other numbers go through longValue(),
                // so a Double 3.9 becomes 3.
                newValue = (original instanceof Long) ? original
                        : Long.valueOf(((Number) original).longValue());
            } else if (original instanceof String) {
                try {
                    // Only an optional sign and decimal digits are accepted; "1.5" or " 42" with
                    // spaces throws and is wrapped below.
                    newValue = Long.valueOf((String) original);
                } catch (NumberFormatException ex) {
                    String msg = "The string '%s' could not be converted to the target ADEPT2 data type '%s'.";
                    msg = String.format(msg, original, targetDataType);
                    throw new ConversionException(msg, ex);
                }
            } else if (original instanceof Date) {
                // A Date becomes its epoch milliseconds.
                newValue = Long.valueOf(((Date) original).getTime());
            }
            break;
        case FLOAT:
            if (original instanceof Boolean) {
                newValue = ((Boolean) original).booleanValue() ? 1.0d : 0.0d;
            } else if (original instanceof Number) {
                // Longs above 2^53 can lose precision as doubles.
                newValue = (original instanceof Double) ? original :
                        Double.valueOf(((Number) original).doubleValue());
            } else if (original instanceof String) {
                try {
                    // Unlike Long.valueOf, this trims surrounding whitespace and also accepts
                    // forms such as "NaN" and "Infinity".
                    newValue = Double.valueOf((String) original);
                } catch (NumberFormatException ex) {
                    String msg = "The string '%s' could not be converted to the target ADEPT2 data type '%s'.";
                    msg = String.format(msg, original, targetDataType);
                    throw new ConversionException(msg, ex);
                }
            } else if (original instanceof Date) {
                newValue = Double.valueOf(((Date) original).getTime());
            }
            break;
        case STRING:
            if (original instanceof Boolean) {
                newValue = ((Boolean) original).booleanValue() ? "true" : "false";
            } else if ((original instanceof Byte) || (original instanceof Short) ||
                    (original instanceof Integer) ||
                    (original instanceof Long) ||
                    (original instanceof Float) || (original instanceof Double)) {
                // Only these boxed types match; other Number subclasses such as BigDecimal fall
                // through and are rejected after the switch.
                newValue = original.toString();
            } else if (original instanceof String) {
                newValue = original;
            } else if (original instanceof Date) {
                newValue = ConfigurationTools.toString((Date) original);
            } else if (original instanceof URI) {
                newValue = original.toString();
            } else if ((original instanceof UDTValue) || (original instanceof byte[])) {
                byte[] bytes;
                if (original instanceof UDTValue) {
                    try {
                        bytes = ((UDTValue) original).getBytes();
                    } catch (IOException ioe) {
                        String msg =
                                "The provided value cannot be retrieved from the provided UDT " +
                                        "'%1$s' for conversion to data type %2$s.";
                        msg =
                                String.format(msg, ((UDTValue) original).getUserDefinedType(),
                                        targetDataType);
                        throw new ConversionException(msg, ioe);
                    }
                } else { // original is a byte[]
                    bytes = (byte[]) original;
                }
                // A decoder from newDecoder() reports malformed input instead of replacing it, so
                // invalid UTF-8 throws rather than yielding replacement characters.
                CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
                ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
                try {
                    newValue = decoder.decode(byteBuffer).toString();
                } catch (CharacterCodingException ex) {
                    String msg =
                            "The given bytes could not be converted to the target ADEPT2 data type " +
                                    "'%s' because they don't appear to be valid UTF-8 encoding.";
                    msg = String.format(msg, targetDataType);
                    throw new ConversionException(msg, ex);
                }
            }
            break;
        case BOOLEAN:
            if (original instanceof Boolean) {
                newValue = (Boolean) original;
            } else if (original instanceof Number) {
                // Fractions are truncated before the zero test, so 0.5 gives false and -2 gives
                // true.
                newValue = ((Number) original).longValue() != 0;
            } else if (original instanceof String) {
                // parseBoolean never throws: any string other than "true" in any case gives false,
                // so every string converts.
                newValue = Boolean.parseBoolean((String) original);
            }
            break;
        case DATE:
            // Boolean is not a Number, so a Boolean is rejected for DATE; numbers are epoch
            // milliseconds with fractions truncated.
            if (original instanceof Number) {
                newValue = new Date(((Number) original).longValue());
            } else if (original instanceof String) {
                try {
                    newValue = ConfigurationTools.parseDate((String) original);
                } catch (IllegalArgumentException ex) {
                    String msg = "The string '%s' could not be converted to the target ADEPT2 data type '%s'.";
                    msg = String.format(msg, original, targetDataType);
                    throw new ConversionException(msg, ex);
                }
            } else if (original instanceof Date) {
                newValue = original;
            }
            break;
        case URI:
            if (original instanceof String) {
                try {
                    newValue = new URI((String) original);
                } catch (URISyntaxException ex) {
                    String msg = "The string '%s' could not be converted to the target ADEPT2 data type '%s'.";
                    msg = String.format(msg, original, targetDataType);
                    throw new ConversionException(msg, ex);
                }
            } else if (original instanceof URI) {
                newValue = original;
            }
            break;
        case USERDEFINED:
            // The result for USERDEFINED from a String is a raw byte[], not a UDTValue.
            if (original instanceof String) {
                // Encode the String as UTF-8 bytes:
                newValue = ((String) original).getBytes(Charset.forName("UTF-8"));
            } else if (original instanceof UDTValue) {
                // Clone the UDT value:
                newValue = ADEPT2UDTValue.cloneUnchecked((UDTValue) original, false);
            }
            break;
        default:
            // This is a RuntimeException, not a ConversionException, so callers catching only
            // ConversionException will not see it.
            throw new RuntimeException("unexpected data type: " + targetDataType);
        }
        // Unsupported source types leave the value unset:
        if (null == newValue) {
            String msg =
                    "The given object type '%s' isn't supported for conversion to the " +
                            "target ADEPT2 data type '%s'.";
            msg = String.format(msg, original.getClass().getName(), targetDataType);
            throw new ConversionException(msg);
        }
        return newValue;
    }

    /**
     * Hidden default constructor, this is a utility class.
     */
    private AdeptDataConversion() {
    }
}
