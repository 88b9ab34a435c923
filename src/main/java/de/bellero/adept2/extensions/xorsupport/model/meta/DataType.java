/*
 * Forms the root of every data type, pairing a display description with a Java class. It declares
 * the hooks for operators and serialization. It also maps process-level data type constants onto
 * the shared built-in instances, or onto generic user-object types looked up by Java class.
 */
package de.bellero.adept2.extensions.xorsupport.model.meta;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.net.URI;
import java.util.Set;
import java.util.logging.Logger;

public abstract class DataType {

    public DataType() {
    }

    /**
     * Built-in constants return the shared singletons, while URI and user-defined types go through
     * GenericUserObjectDataType.lookupDataType. The logger is used only on the user-defined
     * fallbacks.
     */
    public static DataType getDataTypeFromAdeptDataType(ProcessConstants.AdeptDataType type, String userDefinedName, Logger logger) {
        switch (type) {
        case INTEGER:
            return CoverableDataType.INTEGER;
        case FLOAT:
            return CoverableDataType.REAL;
        case STRING:
            return  CoverableDataType.STRING;
        case BOOLEAN:
            return CoverableDataType.BOOLEAN;
        case DATE:
            return CoverableDataType.DATE;
        case URI:
            return GenericUserObjectDataType.lookupDataType(URI.class);
        case USERDEFINED:

            Class<?> c;

            // The name must be a class name that Class.forName can load. A name it cannot find
            // falls back to Object with a warning, just like a null name.
            try {
                if(userDefinedName == null)
                {
                    // fall back to Object for a missing UDT name
                    c = Object.class;
                    logger.warning("getDataTypeFromAdeptDataType: null UDT name found, using " + Object.class.getName() + ".");
                }
                else
                    c = Class.forName(userDefinedName);
            } catch (ClassNotFoundException e) {
                c = Object.class;
                logger.warning("getDataTypeFromAdeptDataType: Unknown UDT name \"" + userDefinedName + "\" found, using " + Object.class.getName() + " instead.");
            }
            return GenericUserObjectDataType.lookupDataType(c);
        default:
            // Any constant without a case above is rejected.
            throw new IllegalArgumentException("Illegal input parameter type: " + type.toString());
        }
    }

    public abstract String getDescription();

    public abstract Class<?> getJavaDataType();

    @Override
    public String toString() {
        return getDescription();
    }

    public boolean isDataTypeCompatible(DataType t) {
        // Compatibility runs one way: this type accepts t when t's Java class is the same class or
        // a subclass, so a type backed by Object accepts every other type.
        return getJavaDataType().isAssignableFrom(
                t.getJavaDataType());
    }

    public abstract Set<OperatorType> getSupportedBinaryOperators();
    public abstract Set<OperatorType> getSupportedUnaryOperators();
    public abstract Object applyUnaryOperator(Object operand, OperatorType operator);
    public abstract Object applyBinaryOperator(Object operand1, Object operand2, OperatorType operator);

    public String valueToString(Object value) {
        // Default display text; DateDataType overrides it to format dates and to show its bounds
        // as infinities.
        return value.toString();
    }

    public abstract String serializeValue(Object value);

    public abstract Object deserializeValue(String value);
}
