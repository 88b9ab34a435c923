/*
 * Defines the string data type: it turns double-quoted literals with backslash escapes into
 * constants, writes values back as quoted literals, orders values, and joins values with plus.
 * Text written by valueToString parses back to the same text, because the escapes it writes (\\,
 * \t, \n, \") are all read by parseFromString. The constructor fills the methods map from String's
 * class through GenericUserObjectDataType. Ordering uses a comparator that places the MAX_STRING
 * instance above every string and null below every other value.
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
 * @comment String data type that saves strings.
 */
public class StringDataType extends ComparableDataType implements UserObjectDataType {
	
	protected static final String TYPE_DESCRIPTION = "String";
	/**
	 * A separate instance is created because StringComparator tests it with ==. A user string with
	 * the same text is therefore not treated as the maximum.
	 */
	public static final String MAX_STRING = new String("$MAX_STRING$");
	/**
	 * Plus is the only binary operator, and applyBinaryOperator accepts nothing else.
	 */
	protected Set<OperatorType> supportedBinaryOperators = new HashSet<OperatorType>(Arrays.asList(new OperatorType[] {
			OperatorType.OP_PLUS
	}));
	/**
	 * Empty, which matches applyUnaryOperator rejecting every operator.
	 */
	protected Set<OperatorType> supportedUnaryOperators = Collections.emptySet();
	
	private Constant maxValue = new DefaultConstant(this, MAX_STRING);
	private Constant minValue = new DefaultConstant(this, "");

	/**
	 * The default is the same constant as the minimum, the empty string.
	 */
	private Constant defaultValue = minValue;	
	
	protected Map<String, List<FunctionSignature>> methods = new HashMap<String, List<FunctionSignature>>();
	
	
	
	
	
	/**
	 * Field initializers run before this body, so the methods map already exists when this call
	 * runs.
	 */
	public StringDataType() {
		//set methods
		GenericUserObjectDataType.createDataTypeFromClass(this, String.class);
		
	}

	@Override
	public Class<?> getJavaDataType() {
		return String.class;
	}

	@Override
	public String getDescription() {
		return TYPE_DESCRIPTION;
	}

	@Override
	public Constant getMaxValue() {
		return maxValue;
	}

	@Override
	public Constant getMinValue() {
		return minValue;
	}

	@Override
	public Object getVariableDummy(int relativePos) {
		// Pads the hex form of the position to eight digits, so 26 gives "0000001a". A negative
		// number already has eight two's-complement digits and only gains a leading minus, so -1
		// gives "-ffffffff".
		if(relativePos==0) return "00000000";
		StringBuilder sBuf = new StringBuilder();
		String hex = Integer.toHexString(relativePos);
		if(relativePos<0) sBuf.append('-');
		for(int i=0; i<8-hex.length(); i++) sBuf.append('0');
		sBuf.append(hex);
		return sBuf.toString();
	}

	@Override
	public Comparator<Object> getComparator() {
		return StringComparator.sharedInstance;
	}

	@Override
	public Constant getDefaultValue() {
		return defaultValue;
	}

	@Override
	public Constant parseFromString(String sValue) {
		// Only text at least two characters long that starts and ends with a double quote is
		// parsed, so "\"\"" gives the empty string and unquoted text gives null. maxLen is the
		// index of the closing quote, and the loop reads only the characters between the quotes.
		if(sValue.length()>=2 && sValue.charAt(0)=='"' && sValue.charAt(sValue.length()-1)=='"') {
			int maxLen = sValue.length()-1;
			StringBuilder sBuf = new StringBuilder(maxLen);
			for(int i=1; i<maxLen; i++) {
				char c = sValue.charAt(i);
				if(c=='\\') {
					// A backslash just before the closing quote is dropped.
					if(++i>=maxLen) break;
					c = sValue.charAt(i);
					switch(c) {
					case '\\': sBuf.append('\\'); break;
					case 'n': sBuf.append('\n'); break;
					case 't': sBuf.append('\t'); break;
					case 'u':
						if(i+4>=maxLen) break;
						int value = Character.digit(sValue.charAt(i+1), 16);
						if(value<0) break;
						int hexDigit = Character.digit(sValue.charAt(i+2), 16);
						if(hexDigit<0) break;
						value = value*16+hexDigit;
						hexDigit = Character.digit(sValue.charAt(i+3), 16);
						if(hexDigit<0) break;
						value = value*16+hexDigit;
						hexDigit = Character.digit(sValue.charAt(i+4), 16);
						if(hexDigit<0) break;
						value = value*16+hexDigit;
						sBuf.append((char)value);
						// Skips the four digits; the loop's own increment then moves past the last
						// one.
						i+=4;
						break;
					default:
						// An unknown escape keeps the character, so \" yields a quote.
						sBuf.append(c);
						break;
					}
				}
				else sBuf.append(c);
			}
			return new DefaultConstant(this, sBuf.toString());
		}
		return null;
	}
	
	@Override
	public Map<String, List<FunctionSignature>> getMethods(){
		return methods;
	}
	
	@Override
	public Set<OperatorType> getSupportedBinaryOperators() {
		return supportedBinaryOperators;
	}

	@Override
	public Set<OperatorType> getSupportedUnaryOperators() {
		return supportedUnaryOperators;
	}

	@Override
	public Object applyBinaryOperator(Object operand1, Object operand2, OperatorType operator) {
		// Each operand's runtime class is looked up in the known user data types. Both must be
		// compatible with this type; otherwise an IllegalArgumentException is thrown, and a null
		// operand fails in getClass.
		if(!isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes.get(operand1.getClass()))
				|| !isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes.get(operand2.getClass()))) {
			throw new IllegalArgumentException("Incompatible operand types!");
		}

		// Both operands are joined through toString.
		if(operator==OperatorType.OP_PLUS) return operand1.toString()+operand2.toString();
		throw new IllegalArgumentException("Operator is not applicable to this data type!");
	}

	@Override
	public Object applyUnaryOperator(Object operand, OperatorType operator) {
		throw new IllegalArgumentException("No unary operators supported!");
	}

	@Override
	public String valueToString(Object value) {
		// Any value that is not a String fails this cast with a ClassCastException.
		String sVal = (String)value;
		// Sized for the worst case, where every character is escaped and two quotes are added.
		StringBuilder sBuf = new StringBuilder(sVal.length()*2+2);
		sBuf.append('"');
		for(int i=0; i<sVal.length(); i++) {
			char c = sVal.charAt(i);
			switch(c) {
			case '\\': sBuf.append("\\\\"); break;
			case '\t': sBuf.append("\\t"); break;
			case '\n': sBuf.append("\\n"); break;
			case '"': sBuf.append("\\\""); break;
			default: sBuf.append(c); break;
			}
		}
		sBuf.append('"');
		return sBuf.toString();
	}
	
	@Override
	public Object deserializeValue(String value) {
		// Serialized text is the raw value with no quotes or escapes, unlike valueToString, so it
		// is not meant for parseFromString.
		return value;
	}

	@Override
	public String serializeValue(Object value) {
		return (String)value;
	}
	
	/**
	 * Checks the sentinel before null, so comparing null with MAX_STRING gives -1. The sentinel is
	 * matched by identity, not by its text.
	 */
	public static class StringComparator implements Comparator<Object>, Serializable {
		
		private static final long serialVersionUID = -6727018013108845556L;

		@Override
		public int compare(Object o1, Object o2) {
			if(o1==MAX_STRING) {
				if(o2==MAX_STRING) return 0;
				return 1;
			}
			if(o2==MAX_STRING) return -1;
			
			if(o1==o2) return 0;
			if(o1==null) return -1;
			if(o2==null) return 1;
					
			return ((String)o1).compareTo((String)o2);
		}
		
		/**
		 * Holds no state, so getComparator hands out this one instance.
		 */
		public static final StringComparator sharedInstance = new StringComparator();
		
	}

}
