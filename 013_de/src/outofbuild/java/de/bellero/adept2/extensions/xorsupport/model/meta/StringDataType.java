/*
 * Describes String values as an ordered data type that also works as a user-object type with a
 * method table, where "+" is the only operator. It converts between raw strings and quoted,
 * escaped literals: valueToString writes a literal and parseFromString reads one back. Ordering
 * goes through StringComparator, which puts the MAX_STRING sentinel above every other string and
 * null below every non-null string. The sentinel is the type's maximum bound and the empty string
 * its minimum and default.
 */
package de.bellero.adept2.extensions.xorsupport.model.meta;

import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultConstant;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Constant;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This data type deals with Strings. It supports comparison as well as "+".
 * The "+" operator is a string concatenation operation.
 */
public class StringDataType extends ComparableDataType implements UserObjectDataType
{
    protected static final String TYPE_DESCRIPTION = "String";

    /**
     * Built with new String, so it is a distinct object that the comparator recognises by
     * identity; an equal string obtained elsewhere is not treated as the sentinel.
     */
    public static final String MAX_STRING = new String("$MAX_STRING$");

    protected Set<OperatorType> supportedBinaryOperators = new HashSet<OperatorType>(Arrays.asList(OperatorType.OP_PLUS));
    /**
     * Collections.emptySet is immutable, and it matches applyUnaryOperator, which rejects every
     * operator.
     */
    protected Set<OperatorType> supportedUnaryOperators = Collections.emptySet();


    private Constant maxValue = new DefaultConstant(this, MAX_STRING);
    private Constant minValue = new DefaultConstant(this, "");
    /**
     * The default value is the very same Constant object as the minimum, holding the empty string.
     */
    private Constant defaultValue = minValue;

    /**
     * The map of method signatures using the method names as key.
     */
    protected Map<String, List<FunctionSignature>> methods;

    public StringDataType()
    {
        // The map is created before this instance is handed to
        // GenericUserObjectDataType.createDataTypeFromClass, so it already exists during that
        // call.
        this.methods = new HashMap<String, List<FunctionSignature>>();

        GenericUserObjectDataType.createDataTypeFromClass(this, String.class);
    }



    @Override
    public Class<?> getJavaDataType()
    {
        return String.class;
    }

    @Override
    public String getDescription()
    {
        return TYPE_DESCRIPTION;
    }

    @Override
    public Constant getMaxValue()
    {
        return maxValue;
    }

    @Override
    public Constant getMinValue()
    {
        return minValue;
    }

    @Override
    public Object getVariableDummy(int relativePos)
    {
        // Position 0 is handled first because it maps directly to eight zeros.
        if (relativePos == 0)
            return "00000000";

        StringBuilder sBuf = new StringBuilder();
        // Positive positions are zero-padded to eight hex digits, so 10 gives "0000000a". A
        // negative int's hex form already has eight digits, so -1 gives "-ffffffff".
        String hex = Integer.toHexString(relativePos);
        if (relativePos < 0)
            sBuf.append('-');
        for (int i = 0; i < 8 - hex.length(); i++)
        {
            sBuf.append('0');
        }
        sBuf.append(hex);
        return sBuf.toString();
    }

    @Override
    public Comparator<Object> getComparator()
    {
        return StringComparator.sharedInstance;
    }

    @Override
    public Constant getDefaultValue()
    {
        return defaultValue;
    }

    @Override
    public Constant parseFromString(String sValue)
    {
        // Only text wrapped in double quotes is a literal, and both quotes are stripped. A lone
        // quote or unquoted text gives null, and a null argument throws NullPointerException.
        if ((sValue.length() < 2) || (sValue.charAt(0) != '"') || (sValue.charAt(sValue.length() - 1) != '"'))
            return null;
        // maxLen is the index of the closing quote, so the loop reads only the characters between
        // the quotes.
        int maxLen = sValue.length() - 1;
        StringBuilder sBuf = new StringBuilder(maxLen);
        for (int i = 1; i < maxLen; i++)
        {
            char c = sValue.charAt(i);
            if (c == '\\')
            {
                // A backslash directly before the closing quote has nothing to escape and is
                // dropped.
                if (++i >= maxLen)
                    break;
                c = sValue.charAt(i);
                switch (c)
                {
                    case 'n':
                    {
                        sBuf.append('\n');
                        break;
                    }
                    case 't':
                    {
                        sBuf.append('\t');
                        break;
                    }
                    case 'u':
                    {
                        if (i + 4 >= maxLen)
                            break;
                        int value = Character.digit(sValue.charAt(i + 1), 16);
                        if (value < 0)
                            break;
                        int tmp = Character.digit(sValue.charAt(i + 2), 16);
                        if (tmp < 0)
                            break;
                        value = (value * 16) + tmp;
                        tmp = Character.digit(sValue.charAt(i + 3), 16);
                        if (tmp < 0)
                            break;
                        value = (value * 16) + tmp;
                        tmp = Character.digit(sValue.charAt(i + 4), 16);
                        if (tmp < 0)
                            break;
                        value = (value * 16) + tmp;
                        sBuf.append((char) value);
                        i += 4;
                        break;
                    }
                    case '\\':
                    {
                        sBuf.append('\\');
                        break;
                    }
                    // Any other escaped character is taken literally, which is how the \" written
                    // by valueToString reads back as a plain quote.
                    default:
                    {
                        sBuf.append(c);
                    }
                }
            }
            else
            {
                sBuf.append(c);
            }
        }

        return new DefaultConstant(this, sBuf.toString());
    }

    @Override
    public Map<String, List<FunctionSignature>> getMethods()
    {
        return methods;
    }

    @Override
    public Set<OperatorType> getSupportedBinaryOperators()
    {
        return supportedBinaryOperators;
    }

    @Override
    public Set<OperatorType> getSupportedUnaryOperators()
    {
        return supportedUnaryOperators;
    }

    @Override
    public Object applyBinaryOperator(Object operand1, Object operand2, OperatorType operator)
    {
        if (!this.isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes.get(operand1.getClass()))
                || !this.isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes.get(operand2.getClass())))
            throw new IllegalArgumentException("Incompatible operand types!");

        if (operator == OperatorType.OP_PLUS)
        {
            // Concatenates the operands' toString forms, so "ab" + "cd" gives "abcd".
            return (String) (operand1.toString() + operand2.toString());
        }
        else
        {
            throw new IllegalArgumentException("Operator is not applicable to this data type!");
        }
    }

    @Override
    public Object applyUnaryOperator(Object operand, OperatorType operator)
    {
        throw new IllegalArgumentException("No unary operators supported!");
    }

    @Override
    public String valueToString(Object value)
    {
        String sVal = (String) value;
        // Sized for the worst case, where every character is escaped, plus the two quotes.
        StringBuilder sBuf = new StringBuilder(sVal.length() * 2 + 2);
        sBuf.append('"');
        for (int i = 0; i < sVal.length(); i++)
        {
            char c = sVal.charAt(i);
            switch (c)
            {
                case '\n':
                {
                    sBuf.append("\\n");
                    break;
                }
                case '\t':
                {
                    sBuf.append("\\t");
                    break;
                }
                case '"':
                case '\\':
                {
                    // Quotes and backslashes get a backslash so parseFromString can read them
                    // back: the value a"b becomes "a\"b".
                    sBuf.append('\\').append(c);
                    break;
                }
                default:
                {
                    sBuf.append(c);
                    break;
                }
            }
        }
        sBuf.append('"');

        return sBuf.toString();
    }

    @Override
    public Object deserializeValue(String value)
    {
        // Stored text is the raw string, without the quoting and escaping that valueToString adds.
        return (String) value;
    }

    @Override
    public String serializeValue(Object value)
    {
        return (String) value;
    }


    /**
     * The comparator used for comparing Strings.
     */
    public static class StringComparator implements Comparator<Object>, Serializable
    {
        /**
         * The serial version UID.
         */
        private static final long serialVersionUID = -6727018013108845556L;

        @Override
        public int compare(Object o1, Object o2)
        {
            // The sentinel is checked by identity before the null and content checks, so it ranks
            // above every string, including null.
            if (o1 == MAX_STRING)
            {
                if (o2 == MAX_STRING)
                    return 0;

                return 1;
            }

            if (o2 == MAX_STRING)
                return -1;

            if (o1 == o2)
                return 0;

            if (o1 == null)
                return -1;

            if (o2 == null)
                return 1;

            // Non-null operands must be Strings, otherwise the cast throws ClassCastException; the
            // order is that of String.compareTo.
            return ((String) o1).compareTo((String) o2);
        }

        /**
         * A single shared instance is enough because compare keeps no state.
         */
        public static final StringComparator sharedInstance = new StringComparator();
    }
}
