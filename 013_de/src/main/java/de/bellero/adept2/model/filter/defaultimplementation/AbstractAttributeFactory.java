package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Derives nested attribute factories from generic return types, resolving type variables through
 * actualTypeParameterMap.
 */
public abstract class AbstractAttributeFactory implements AttributeFactory {

    /**
     * Types treated as leaf values, including boxed forms, String and UUID.
     */
    final static Set<Class<?>> primitiveTypes         = Set.of(int.class, byte.class, short.class, long.class, float.class, double.class, boolean.class, Integer.class, Byte.class,
            Short.class, Long.class, Float.class, Double.class, Boolean.class, String.class, UUID.class);

    /**
     * Any subtype of these also counts as primitive, because isTypePrimitive checks
     * isAssignableFrom.
     */
    final static Class<?>[]    extendedPrimitiveTypes = { Collection.class, Enum.class };

    protected Map<TypeVariable<?>, Type> actualTypeParameterMap = new HashMap<>();

    protected abstract Type getGenericReturnTypeForPrimitiveMethod(String primitiveMethod);

    /**
     * Binds the raw class's type variables to the actual arguments. Non-parameterized types are
     * ignored, and a later binding of the same variable replaces the earlier one.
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
        Type genericReturnType = getGenericReturnTypeForPrimitiveMethod(primitiveMethod);

        final Type origType = genericReturnType;

        // For a generic array such as List<X>[] or T[], the work is done on the component type,
        // and the array class is rebuilt further down.
        boolean isArray = genericReturnType instanceof GenericArrayType;
        if(isArray) {
            genericReturnType = ((GenericArrayType)genericReturnType).getGenericComponentType();
        }

        if(genericReturnType instanceof TypeVariable) {
            TypeVariable<?> tv = (TypeVariable<?>)genericReturnType;
            genericReturnType = resolveTypeVariable(tv);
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
        } else if(genericReturnType instanceof Class && ((Class<?>)genericReturnType).isArray()) {
            returnType = (Class<?>)genericReturnType;
        }

        if(isArray) {
            // For example, a component of List turns into List[].class.
            returnType = Array.newInstance(returnType, 0).getClass();
        }

        if(null == returnType || (!(Collection.class.isAssignableFrom(returnType) || returnType.isArray()))) {
            String msg = "Method must return an array or a collection.";
            throw new IllegalArgumentException(msg);
        }

        Type intf = null; // Collection

        // Only the interfaces declared directly by returnType are searched for Collection.
        if(Collection.class.equals(returnType)) {
            intf = parameterizedReturnType;
        } else {
            if(!returnType.isArray()) {
                for(Type t : returnType.getGenericInterfaces()) {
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
        // getComponentType is non-null only for arrays. For collections, the element type is the
        // first actual type argument.
        Class<?> rawType = returnType.getComponentType();

        if(null != rawType) {
            innerType = rawType;
        } else {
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
                throw new RuntimeException("Unknown inner type: " + innerType.getClass());
            }
        }

        // Leaf-like element types get a NestedCollectionAttributeFactory and all others a
        // DefaultAttributeFactory. Both receive this factory's type-variable map.
        if(isTypePrimitive(rawType)) {
            return new NestedCollectionAttributeFactory(innerType, actualTypeParameterMap);
        } else {
            return new DefaultAttributeFactory(innerType, actualTypeParameterMap);
        }
    }

    /**
     * Follows chained bindings, for example E to T to String. Returns null if some variable in the
     * chain is unbound.
     */
    protected Type resolveTypeVariable(TypeVariable<?> typeVar)
    {
        Type result = typeVar;
        do
        {
            result = actualTypeParameterMap.get(result);
        }
        while(result instanceof TypeVariable);

        return result;
    }

    protected static boolean isTypePrimitive(Class<?> type) {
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
