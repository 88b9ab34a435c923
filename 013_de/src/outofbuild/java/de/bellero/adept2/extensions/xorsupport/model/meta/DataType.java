package de.bellero.adept2.extensions.xorsupport.model.meta;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This class represents a data type for which inequality rules can be evaluated
 */
public abstract class DataType {
	protected static final Logger logger = LoggerTools.getLogger(DataType.class);
	
	/**
	 * Built-in kinds map to the shared CoverableDataType instances. URI and user-defined kinds are
	 * resolved through GenericUserObjectDataType.
	 */
	public static DataType getDataTypeFromAdeptDataType(ProcessConstants.AdeptDataType type, String userDefinedName){
		Class<?> c;
		switch(type){
		case INTEGER:
			return CoverableDataType.INTEGER;
		case FLOAT:
			return CoverableDataType.REAL;
		case STRING:
			return CoverableDataType.STRING;
		case BOOLEAN:
			return CoverableDataType.BOOLEAN;
		case DATE:
			return CoverableDataType.DATE;
		case URI:
			return GenericUserObjectDataType.lookupDataType(URI.class);
		case USERDEFINED:
			// A missing or unloadable class name does not stop the decision. It falls back to
			// Object with a warning, so such values are handled as plain objects.
			try{
				if (userDefinedName==null){
					c = Object.class;
					logger.warning("getDataTypeFromAdeptDataType: null UDT name found, using java.lang.Object.");
				}
				else{
					// The name must be a fully qualified class name that the class loader of this
					// class can see.
					c = Class.forName(userDefinedName);
				}
			}
			catch(ClassNotFoundException e){
				c = Object.class;
				logger.warning("getDataTypeFromAdeptDataType: Unknown UDT name \"" + userDefinedName + "\" found, using java.lang.Object instead.");
			}
			return GenericUserObjectDataType.lookupDataType(c);
		// Any other kind is rejected outright.
		default:
			throw new IllegalArgumentException("Illegal input parameter type: " + type.toString());
		}
	}
	/**
	 * Gets the associated java class of this data type.
	 * For the boolean java class it would be Boolean.class
	 * @return The responsible java class for this data type.
	 */
	public abstract Class<?> getJavaDataType();

	/**
	 * Get the description of this data type
	 * @return The type description for this data type.
	 */
	public abstract String getDescription();
	/**
	 * Returns the description of this data type.
	 * @see Object#toString()
	 * @return The object as a string.
	 */
	@Override
	public String toString() {
		// The display text is always the description, so subclasses change it through
		// getDescription.
		return getDescription();
	}
	/*
	 * Is this data type compatible with the passed?
	 */
	public boolean isDataTypeCompatible(DataType t){
		Class<?> own = this.getJavaDataType();
		Class<?> target = t.getJavaDataType();
		return own.isAssignableFrom(target);
	}
	/**
	 * Get the operators supported by this data type
	 * @return supported binary operators
	 */
	public abstract Set<OperatorType> getSupportedBinaryOperators();
	
	/**
	 * Get the operators supported by this data type
	 * @return supported unary operators
	 */
	public abstract Set<OperatorType> getSupportedUnaryOperators();
	
	/**
	 * Apply the operator to the given operands
	 * @param operand operand to apply operator to
	 * @param operator operator to be applied
	 * @return the result of applying operator to operand
	 */
	public abstract Object applyUnaryOperator(Object operand, OperatorType operator);
	

	/**
	 * Apply the operator to the given operands
	 * @param operand1 first operand
	 * @param operand2 second operand
	 * @param operator operator to be applied
	 * @return the result of applying operator to operand1 and operand2
	 */
	public abstract Object applyBinaryOperator(Object operand1, Object operand2, OperatorType operator);

	/**
	 * Transform a given Object of this DataType into a printable String
	 * @param value the value to transform
	 * @return A printable String that represents the given object
	 */
	public String valueToString(Object value) {
		// A null value throws here. Subclasses may override for special formatting.
		return value.toString();
	}
	
	/**
	 * Restore a value from a serialized string representation
	 * @param value the string 
	 * @return the value represented by the string
	 */
	public abstract Object deserializeValue(String value);
	
	/**
	 * Serialize a given Object of this DataType into a String
	 * The String should be parsable by deserializeValue.
	 * @param value the given value
	 * @return a serialized String that represents the given object
	 */
	public abstract String serializeValue(Object value);

}
