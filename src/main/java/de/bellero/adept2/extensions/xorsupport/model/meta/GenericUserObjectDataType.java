/*
 * Describes an arbitrary Java class as an expression data type by reflecting over its public
 * methods. Each method becomes a signature whose return and parameter types are mapped through a
 * static class-to-type table, which starts with the boxed and primitive numeric and boolean types
 * mapped to the built-in types. Unknown classes are wrapped, recursively, in new instances of this
 * type. Such types support no operators, and their values travel as strings holding Java
 * serialization bytes packed two per char.
 */
package de.bellero.adept2.extensions.xorsupport.model.meta;

import de.bellero.adept2.model.runtimeenvironment.ComponentObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GenericUserObjectDataType extends DataType implements UserObjectDataType {

    protected Set<OperatorType> supportedBinaryOperators;
    protected Set<OperatorType> supportedUnaryOperators;
    /**
     * Shared by all instances; it grows by one entry for each class described, so each class is
     * described once and then reused.
     */
    public static final Map<Class<?>, DataType> knownUserDataTypes = new HashMap<>();
    static {
        knownUserDataTypes.put(Boolean.class, CoverableDataType.BOOLEAN);
        knownUserDataTypes.put(Double.class, CoverableDataType.REAL);
        knownUserDataTypes.put(Float.class, CoverableDataType.REAL);
        knownUserDataTypes.put(Long.class, CoverableDataType.INTEGER);
        knownUserDataTypes.put(Integer.class, CoverableDataType.INTEGER);
        knownUserDataTypes.put(Short.class, CoverableDataType.INTEGER);
        knownUserDataTypes.put(Byte.class, CoverableDataType.INTEGER);
        knownUserDataTypes.put(boolean.class, CoverableDataType.BOOLEAN);
        knownUserDataTypes.put(double.class, CoverableDataType.REAL);
        knownUserDataTypes.put(float.class, CoverableDataType.REAL);
        knownUserDataTypes.put(long.class, CoverableDataType.INTEGER);
        knownUserDataTypes.put(int.class, CoverableDataType.INTEGER);
        knownUserDataTypes.put(short.class, CoverableDataType.INTEGER);
        knownUserDataTypes.put(byte.class, CoverableDataType.INTEGER);
    }

    protected Map<String, List<FunctionSignature>> methods;
    protected Class<?> type;

    public static void createDataTypeFromClass(UserObjectDataType type, Class c) {
        // The class is registered before its methods are read, so a method that returns or takes
        // this same class finds the entry instead of describing the class again without end.
        knownUserDataTypes.put(c, (DataType) type);
        for (Method m : c.getMethods()) {
            FunctionSignature f = new FunctionSignature(lookupDataType(m.getReturnType()), m, m.getName());
            for (Class param : m.getParameterTypes()) {
                f.getParameters().add(lookupDataType(param));
            }
            // Overloads share one list under their method name.
            if (type.getMethods().containsKey(m.getName())) {
                type.getMethods().get(m.getName()).add(f);
            }
            else {
                LinkedList<FunctionSignature> l = new LinkedList<>();
                l.add(f);
                type.getMethods().put(m.getName(), l);
            }
        }
        for (List<FunctionSignature> l : type.getMethods().values()) {
            // Sorting by FunctionSignature's natural order gives each overload list a fixed order,
            // whatever order reflection returned the methods in.
            Collections.sort(l);
        }
    }

    public static DataType lookupDataType(Class<?> c) {
        if (knownUserDataTypes.containsKey(c))
            return knownUserDataTypes.get(c);
        // The constructor registers the new type itself, so the next lookup of the same class
        // returns this instance.
        return new GenericUserObjectDataType(c);
    }


    public GenericUserObjectDataType(Class<?> c) {
        this.supportedBinaryOperators = new HashSet<>();
        this.supportedUnaryOperators = new HashSet<>();
        this.type = c;
        // methods must exist before createDataTypeFromClass runs, because that call fills it
        // through getMethods().
        this.methods = new HashMap<>();
        createDataTypeFromClass(this, type);
    }

    @Override
    public String getDescription() {
        return type.getName();
    }

    @Override
    public Class<?> getJavaDataType() {
        return type;
    }

    @Override
    public Map<String, List<FunctionSignature>> getMethods() {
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
        throw new IllegalArgumentException("No binary operators supported!");
    }

    @Override
    public Object applyUnaryOperator(Object operand, OperatorType operator) {
        throw new IllegalArgumentException("No unary operators supported!");
    }

    @Override
    public Object deserializeValue(String value) {
        // Reverses serializeValue: byte i is the low half of char i/2 when i is even and the high
        // half when i is odd, so char 0x3412 yields bytes 0x12, 0x34.
        byte[] bytes = new byte[value.length() * 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (value.charAt(i / 2) >> ((i % 2) * 8));
        try (ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
                ComponentObjectInputStream objIn = new ComponentObjectInputStream(inStream);) {
            return objIn.readObject();
        } catch (IOException e) {
            return null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public String serializeValue(Object value) {
        try (ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                ObjectOutputStream objOut = new ObjectOutputStream(outStream);) {
            objOut.writeObject(value);
            objOut.flush();
            byte[] bytes = outStream.toByteArray();
            // Two bytes go into each char, rounding up; for an odd byte count the high half of the
            // last char stays zero.
            char[] chars = new char[(bytes.length + 1) / 2];
            // Even-indexed bytes fill the low 8 bits and odd-indexed ones the high 8 bits; the
            // mask stops sign extension, so bytes 0x12, 0x34 become char 0x3412.
            for (int i = 0; i < bytes.length; i++)
                chars[i / 2] |= (char) ((bytes[i] & 0xFF) << ((i % 2) * 8));
            return new String(chars);
        } catch (IOException e) {
        }
        // Reached only when writing fails, for example when the value is not serializable.
        return null;
    }

}
