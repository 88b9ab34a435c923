/*
 * Base for attribute factories that walk a path of getter methods from a root type and turn
 * generic return types into concrete classes. Type variable bindings are collected in a map from
 * the constructor's argument and the root type, and are used to resolve getter return types.
 * getFactoryForCollectionAttribute inspects a getter returning an array or collection, finds its
 * element type and hands the map to a NestedCollectionAttributeFactory for primitive-like elements
 * or a DefaultAttributeFactory otherwise. invokeMethod calls the chosen getters reflectively,
 * including the static helpers that stand in for array methods.
 */
package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import org.apache.commons.lang3.reflect.MethodUtils;

public abstract class AbstractAttributeFactory implements AttributeFactory {

    /**
     * Classes treated as leaf values by isTypePrimitive: primitives, their wrappers, String and
     * UUID, matched by exact class.
     */
    final static Set<Class<?>> primitiveTypes         = Set.of(int.class, byte.class, short.class, long.class, float.class, double.class, boolean.class, Integer.class, Byte.class,
            Short.class, Long.class, Float.class, Double.class, Boolean.class, String.class, UUID.class);

    /**
     * Matched with isAssignableFrom rather than equality, so every Collection implementation and
     * every enum also counts as a leaf value.
     */
    final static Class<?>[]    extendedPrimitiveTypes = { Collection.class, Enum.class };

    /**
     * Maps declared type variables to their actual arguments; a value may itself be a type
     * variable, which resolveTypeVariable follows further.
     */
    protected Map<TypeVariable<?>, Type> actualTypeParameterMap = new HashMap<>();

    /**
     * The methods offered at a collection.
     */
    static final Map<String, Method> collectionMethods;

    /**
     * The methods offered at an array; they are static helpers taking the array as first argument.
     */
    static final Map<String, Method> arrayMethods;

    static {
        // Looked up once at class initialisation; a missing method turns into
        // ExceptionInInitializerError, which makes the class unusable.
        try {
            collectionMethods = Map.of("size", Collection.class.getMethod("size"), "isEmpty", Collection.class.getMethod("isEmpty"));
            // These are the static length and isEmpty helpers below, taking the array as Object,
            // so invokeMethod must pass the array as first argument.
            arrayMethods = Map.of("length", AbstractAttributeFactory.class.getMethod("length", Object.class), "isEmpty",
                    AbstractAttributeFactory.class.getMethod("isEmpty", Object.class));
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The type the attributes start at. */
    protected final Type rootType;

    /** The class of the root type if given explicitly (for nested collections), else null. */
    protected final Class<?> rootClass;

    /**
     * Given bindings are copied first and the root type's own arguments added after, so the root's
     * bindings win when both name the same variable.
     */
    protected AbstractAttributeFactory(Type rootType, Class<?> rootClass, Map<TypeVariable<?>, Type> typeParams) {
        this.rootType = rootType;
        this.rootClass = rootClass;
        if (typeParams != null) {
            this.actualTypeParameterMap.putAll(typeParams);
        }
        addActualTypeParameters(rootType);
    }

    /**
     * @return the type at the current position of the path
     */
    protected Type getCurrentType() {
        return this.rootType;
    }

    /**
     * @return the primitive getters at the current position by their name
     */
    protected abstract Map<String, Method> getAvailablePrimitiveAttributesMap();

    /**
     * Fails with IllegalArgumentException when the name is not among the getters offered at the
     * current position.
     */
    protected Type getGenericReturnTypeForPrimitiveMethod(String primitiveMethod) {
        Method m = getAvailablePrimitiveAttributesMap().get(primitiveMethod);
        if (m == null) {
            String msg = "Primitive method '%1$s' not found.";
            throw new IllegalArgumentException(String.format(msg, primitiveMethod));
        }
        return m.getGenericReturnType();
    }

    /**
     * @return <code>null</code> if the current position is no collection or array,
     *         <code>TRUE</code> at a collection, <code>FALSE</code> at an array
     */
    protected Boolean isAtCollectionAttribute() {
        Map<String, Method> primitives = getAvailablePrimitiveAttributesMap();
        // Compared by identity, so this only works when a subclass returns the shared static map
        // itself; an equal copy yields null.
        if (primitives == collectionMethods) {
            return Boolean.TRUE;
        } else if (primitives == arrayMethods) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * @return the class of the current type
     * @throws E
     *           created by the given function if the current type has no class
     */
    protected <E extends RuntimeException> Class<?> getCurrentTypeClass(Function<Type, E> unsupported) {
        // Fails with the caller's exception when the current type is, for example, an unbound type
        // variable or a wildcard.
        Class<?> ret = toClass(getCurrentType());
        if (ret == null) {
            throw unsupported.apply(getCurrentType());
        }
        return ret;
    }

    /**
     * @return the class of the return type of the given method, type variables resolved where
     *         possible
     */
    protected Class<?> resolveActualReturnType(Method m) {
        Class<?> ret = toClass(m.getGenericReturnType());
        // Falls back to the erased return type when the generic one cannot be turned into a class.
        return ret != null ? ret : m.getReturnType();
    }

    /**
     * A type variable is resolved first; a generic array is rebuilt from its component, e.g. T[]
     * with T bound to String gives String[].class. Wildcards and unresolved variables give null.
     */
    private Class<?> toClass(Type t) {
        if (t instanceof TypeVariable) {
            t = resolveTypeVariable((TypeVariable<?>) t);
        }
        if (t instanceof Class) {
            return (Class<?>) t;
        } else if (t instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) t).getRawType();
        } else if (t instanceof GenericArrayType) {
            Class<?> component = toClass(((GenericArrayType) t).getGenericComponentType());
            return component == null ? null : Array.newInstance(component, 0).getClass();
        }
        return null;
    }

    /**
     * @return the types of the given parameters, for looking up methods
     */
    /**
     * The public method of the class with the given name that takes the parameters, also where it declares
     * primitive parameter types for the boxed values (e.g. <code>getNodeState(int)</code> for an Integer).
     */
    static Method getMethod(Class<?> clazz, String name, Serializable[] parameters) throws NoSuchMethodException {
        // MethodUtils also accepts methods whose parameters are primitives for boxed arguments or
        // supertypes of the argument classes; its null result becomes NoSuchMethodException.
        Method m = MethodUtils.getMatchingAccessibleMethod(clazz, name, getParameterTypes(parameters));
        if (m == null)
            throw new NoSuchMethodException(clazz.getName() + "." + name);
        return m;
    }

    static Class<?>[] getParameterTypes(Serializable[] parameters) {
        Class<?>[] ret = new Class<?>[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            // A null argument is looked up as Object, since it carries no class.
            ret[i] = parameters[i] == null ? Object.class : parameters[i].getClass();
        }
        return ret;
    }

    /**
     * Calls the given getter on the owner. Static methods (the array methods) get the owner as
     * first argument.
     *
     * @return the result or <code>null</code> if the owner is <code>null</code>
     */
    static Object invokeMethod(Method m, Object owner, Serializable[] parameters) {
        // A null owner ends the call with null, so a null anywhere along a path yields null
        // instead of a NullPointerException.
        if (owner == null) {
            return null;
        }
        Object[] args = parameters == null ? new Object[0] : parameters;
        try {
            if (Modifier.isStatic(m.getModifiers())) {
                // Owner is prepended to the arguments, e.g. "length" with no parameters is called
                // as length(array).
                Object[] staticArgs = new Object[args.length + 1];
                staticArgs[0] = owner;
                System.arraycopy(args, 0, staticArgs, 1, args.length);
                return m.invoke(null, staticArgs);
            }
            return m.invoke(owner, args);
        } catch (IllegalAccessException e) {
            String msg = "An IllegalAccessException occurred while trying to get the attribute value for filtering.";
            throw new RuntimeException(msg, e);
        } catch (InvocationTargetException e) {
            String msg = "The attribute method '%1$s' threw an exception.";
            // The getter's own exception is unwrapped and attached as the cause, not the
            // reflection wrapper.
            throw new RuntimeException(String.format(msg, m.getName()), e.getCause());
        }
    }

    /**
     * Array method "length".
     */
    public static int length(Object array) {
        // Array.getLength throws IllegalArgumentException if the object is not an array.
        return Array.getLength(array);
    }

    /**
     * Array method "isEmpty".
     */
    public static boolean isEmpty(Object array) {
        return Array.getLength(array) == 0;
    }

    /**
     * Pairs the raw class's declared type variables with the actual arguments by position, e.g.
     * List<String> records E to String. Non-parameterized types add nothing.
     */
    protected void addActualTypeParameters(Type t) {
        if(t instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) t;
            TypeVariable<?>[] genericDecls = ((Class<?>) pt.getRawType()).getTypeParameters();
            Type[] actualParams = pt.getActualTypeArguments();
            for(int i=0; i < genericDecls.length; ++i) {
                actualTypeParameterMap.put(genericDecls[i], actualParams[i]);
            }
        }
    }

    @Override
    public AttributeFactory getFactoryForCollectionAttribute(String primitiveMethod) {
        // Throws IllegalArgumentException when no getter of that name exists at the current
        // position.
        Type genericReturnType = getGenericReturnTypeForPrimitiveMethod(primitiveMethod);

        final Type origType = genericReturnType;

        // A generic array such as T[] is unwrapped to its component here and rebuilt as an array
        // class below.
        boolean isArray = genericReturnType instanceof GenericArrayType;
        if(isArray) {
            genericReturnType = ((GenericArrayType)genericReturnType).getGenericComponentType();
        }

        if(genericReturnType instanceof TypeVariable) {
            TypeVariable<?> tv = (TypeVariable<?>)genericReturnType;
            genericReturnType = resolveTypeVariable(tv);
            // Null means no binding for this variable was recorded.
            if(null == genericReturnType) {
                String msg = "Cannot resolve type variable '%1$s' of generic return type '%2$s'. Type information has been erased.";
                msg = String.format(msg, tv, origType);
                throw new RuntimeException(msg);
            }
        }

        ParameterizedType parameterizedReturnType = null;
        Class<?> returnType = null;
        if(genericReturnType instanceof ParameterizedType) {
            parameterizedReturnType = (ParameterizedType)genericReturnType;
            returnType = (Class<?>)parameterizedReturnType.getRawType();
        } else if(genericReturnType instanceof Class && (isArray || ((Class<?>)genericReturnType).isArray())) {
            returnType = (Class<?>)genericReturnType;
        }

        if(isArray) {
            // E.g. T[] with T bound to String becomes String[].class; a parameterized component
            // contributes its raw class.
            returnType = Array.newInstance(returnType, 0).getClass();
        }

        // Anything else, such as a Map or a String, is refused.
        if(null == returnType || (!(Collection.class.isAssignableFrom(returnType) || returnType.isArray()))) {
            String msg = "Method must return an array or a collection.";
            throw new IllegalArgumentException(msg);
        }

        Type intf = null; // Collection

        if(Collection.class.equals(returnType)) {
            intf = parameterizedReturnType;
        } else {
            if(!returnType.isArray()) {
                // Only the interfaces the return class declares directly are scanned for a
                // parameterized Collection.
                for(Type t : returnType.getGenericInterfaces()) {
                    if(!(t instanceof ParameterizedType)) {
                        continue;
                    }
                    ParameterizedType pt = (ParameterizedType)t;
                    if(Collection.class.equals(pt.getRawType())) {
                        intf = t;
                        break;
                    }
                }
            } else {
                intf = returnType;
            }
        }

        if(null == intf) {
            String msg = "Could not find Collection interface.";
            throw new IllegalArgumentException(msg);
        }

        Type innerType;
        // Non-null only for arrays, where the component class is the element type.
        Class<?> rawType = returnType.getComponentType();

        if(null != rawType) {
            innerType = rawType;
        } else {
            // For a collection the first type argument is the element type, e.g. String for
            // Collection<String>.
            innerType = parameterizedReturnType.getActualTypeArguments()[0];

            if(innerType instanceof TypeVariable) {
                innerType = resolveTypeVariable((TypeVariable<?>)innerType);
                if(null == innerType) {
                    String msg = "Cannot resolve type variable '%1$s' of generic return type '%2$s'. Type information has been erased.";
                    msg = String.format(msg, parameterizedReturnType.getActualTypeArguments()[0], genericReturnType);
                    throw new RuntimeException(msg);
                }
            }

            if(innerType instanceof Class) {
                rawType = (Class<?>)innerType;
            } else if(innerType instanceof ParameterizedType) {
                rawType = (Class<?>)((ParameterizedType)innerType).getRawType();
            } else {
                // Wildcards such as Collection<?> and generic arrays as element types end here.
                throw new RuntimeException("Unknown inner type: " + innerType.getClass());
            }
        }

        // Leaf elements such as strings or nested collections get a factory with an explicit raw
        // class; complex elements get a factory for their own getters, both sharing the collected
        // bindings.
        if(isTypePrimitive(rawType)) {
            return new NestedCollectionAttributeFactory(innerType, rawType, actualTypeParameterMap);
        } else {
            return new DefaultAttributeFactory(innerType, actualTypeParameterMap);
        }
    }

    protected Type resolveTypeVariable(TypeVariable<?> typeVar)
    {
        Type result = typeVar;
        do
        {
            // Follows chains of bindings, e.g. T to E and E to String gives String; a missing
            // binding gives null.
            result = actualTypeParameterMap.get(result);
        }
        while(result instanceof TypeVariable);

        return result;
    }

    protected static boolean isTypePrimitive(Class<?> type) {
        // Arrays are treated as leaf values as well.
        if(primitiveTypes.contains(type) || type.isArray()) {
            return true;
        }

        for(Class<?> extType : extendedPrimitiveTypes)
        {
            if(extType.isAssignableFrom(type))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public AttributeFactory goDown(String complexMethod) {
        // Passes null as the second argument; the overload with parameters below does the same.
        return goDownAndCast(complexMethod, null);
    }

    @Override
    public AttributeFactory goDown(String complexMethod, Object... parameters) {
        return goDownAndCast(complexMethod, null, parameters);
    }

    @Override
    public Attribute selectAttribute(String primitiveMethod) {
        return selectAttributeAndCast(primitiveMethod, null);
    }

    @Override
    public Attribute selectAttribute(String primitiveMethod, Serializable... parameters) {
        return selectAttributeAndCast(primitiveMethod, null, parameters);
    }
}
