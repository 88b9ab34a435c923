/*
 * Builds DefaultAttribute instances by walking step by step from a root type through its methods,
 * keeping the chosen methods, their parameters and desired types in three parallel deques.
 * goDownAndCast and goDownCollection push a step and change the current type. goUp pops a step and
 * restores the type from the previous step or the root, and startNewAttribute clears the whole
 * path. The maps of available complex and primitive attributes for the current type are built
 * lazily by readAttributes and set to null whenever the current type changes.
 * selectAttributeAndCast ends a path by appending a last method and turning the deques into arrays
 * for a DefaultAttribute.
 */
package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.common.filter.UseInFilter;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.util.StringTools;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class DefaultAttributeFactory extends AbstractAttributeFactory {

	/**
	 * No-argument methods offered for types that cannot carry the UseInFilter annotation; every
	 * class assignable to a key gets the listed methods. Map.of makes this map immutable.
	 */
	static final Map<Class<?>, String[]> additionalAttributeClasses;

	static {
		additionalAttributeClasses = Map.of(Map.class, new String[] { "keySet", "values", "entrySet" }
		, Map.Entry.class, new String[] { "getKey", "getValue" });

	}

	/**
	 * The type whose methods are offered next; it starts as rootType and is updated by every
	 * goDown, goUp and startNewAttribute call.
	 */
	protected Type currentType;

	/**
	 * Maps method name to method for attributes that isTypePrimitive does not class as primitive.
	 * A null value means the map has not yet been read for the current type.
	 */
	protected Map<String, Method> complexAttributes;

	protected Map<String, Method> primitiveAttributes;

	/**
	 * These three deques always have the same length, because every push, pop and clear touches
	 * all three. selectAttributeAndCast and getCurrentPathAsString iterate them side by side.
	 */
	protected final Deque<Method> attributePath;

	protected final Deque<Object[]> attributePathParameters;

	protected final Deque<Class<?>> desiredTypePath;

	public DefaultAttributeFactory(Type rootType) {
		this(rootType, null);
	}

	public DefaultAttributeFactory(Type rootType, Map<TypeVariable<?>, Type> typeParams) {
		this(rootType, null, typeParams);
	}

	protected DefaultAttributeFactory(Type rootType, Class<?> rootClass, Map<TypeVariable<?>, Type> typeParams) {
		super(rootType, rootClass, typeParams);
		this.currentType = rootType;

		// Leaving the attribute maps null makes their getters call readAttributes on first use.
		this.primitiveAttributes = null;

		this.attributePath = new LinkedList<>();
		this.attributePathParameters = new LinkedList<>();
		this.desiredTypePath = new LinkedList<>();
	}

	@Override
	protected Type getCurrentType() {
		return this.currentType;
	}

	protected void readAttributes() {
		Class<?> currentClass = getCurrentTypeClass((c) -> new RuntimeException(
				String.format("Unsupported class data type '%1$s'. This should actually never happen " +
						"(i.e. the annotation for the current attribute is wrong).", c.getTypeName())));

		// Both maps are replaced together, so one call fills both. Methods that share a name
		// overwrite earlier entries, so only one method per name is kept.
		this.primitiveAttributes = new HashMap<>();
		this.complexAttributes = new HashMap<>();
		// go through all methods of the current class
		for (Method m : currentClass.getMethods()) {
			// all methods with the UseInFilter annotation are important
			if (m.isAnnotationPresent(UseInFilter.class)) {
				addAttribute(m);
			}
		}

		// special handling for some classes like java.util.Map or classes where we don't have access to the annotation (e.g. an
		// interface or class from the Java's core library)
		for (Map.Entry<Class<?>, String[]> entry : DefaultAttributeFactory.additionalAttributeClasses.entrySet()) {
			// we found a class with entry extended attributes
			if (entry.getKey().isAssignableFrom(currentClass)) {

				// Example: for a HashMap current class, Map is assignable, so keySet, values and
				// entrySet are added without any annotation.
				for (String attribute : entry.getValue()) {
					// all methods specified in additionalAttributeClasses are available
					try {
						addAttribute(currentClass.getMethod(attribute));
					} catch (SecurityException e) {
						String msg = "Not enough privileges to use reflection. This should never happen.";
						throw new RuntimeException(msg, e);
					} catch (NoSuchMethodException e) {
						String msg = "The class does not contain a method it should according to the additionalAttributeClasses. Probably "
								+ "the entry in additionalAttributeClasses is wrong.";
						throw new RuntimeException(msg, e);
					}
				}

			}
		}
	}

	/**
	 * The method is sorted into the primitive or complex map by the class that
	 * resolveActualReturnType yields for it, keyed by its plain name.
	 */
	protected void addAttribute(Method attribute) {
		Class<?> actualReturnType = resolveActualReturnType(attribute);
		if (isTypePrimitive(actualReturnType)) {
			this.primitiveAttributes.put(attribute.getName(), attribute);
		} else {
			this.complexAttributes.put(attribute.getName(), attribute);
		}
	}

	protected Map<String, Method> getAvailableComplexAttributesMap() {
		if (this.complexAttributes == null) {
			readAttributes();
		}
		return this.complexAttributes;
	}

	@Override
	protected Map<String, Method> getAvailablePrimitiveAttributesMap() {
		if (this.primitiveAttributes == null) {
			readAttributes();
		}
		return this.primitiveAttributes;
	}

	@Override
	public AttributeFactory goDownAndCast(String complexMethod, Class<?> desiredType, Object... parameters) {
		// in this case we go down a certain object path attribute

		Method m = this.getAvailableComplexAttributesMap().get(complexMethod);
		if (m == null) {
			String msg = "Cannot go down, (complex) method '%1$s' not found.";
			msg = String.format(msg, complexMethod);
			throw new IllegalArgumentException(msg);
		}

		// A normal descent, so the attribute maps are reset and are read again for the new type.
		return goDownAndCast(m, desiredType, false, parameters);
	}

	@Override
	public AttributeFactory goDownCollection(String primitiveMethod, Object... params) {
		// in this case we go down to a collection

		Method m = this.getAvailablePrimitiveAttributesMap().get(primitiveMethod);
		if (m == null) {
			String msg = "Cannot go down collection, (primitive) method '%1$s' not found.";
			msg = String.format(msg, primitiveMethod);
			throw new IllegalArgumentException(msg);
		}

		// This uses the declared, erased return type rather than resolveActualReturnType.
		Class<?> retType = m.getReturnType();

		// Example: a method returning a List or a String[] passes this check, while one returning
		// String is rejected.
		if (retType == null || (!retType.isArray() && !Collection.class.isAssignableFrom(retType))) {
			String msg = "Going down for collection requires a Collection or an array instead of '%2$s' for method '%1$s'";
			msg = String.format(msg, primitiveMethod, (retType != null ? retType.getTypeName() : "null"));
			throw new IllegalArgumentException(msg);
		}
		// The return type itself is passed as the desired type, so the choice between array and
		// collection methods after the descent depends on it.
		return goDownAndCast(m, retType, true, params);
	}

	protected AttributeFactory goDownAndCast(Method m, Class<?> desiredType, boolean forCollection, Object... parameters) {

		// A non-null result means the current step is a collection (true) or an array (false), and
		// no further descent is allowed from there.
		Boolean isAtColl = isAtCollectionAttribute();
		if (isAtColl != null) {
			// => we are at a collection, only primitives are allowed
			String msg = "We are currently at a%1$s. Only the following primitive attributes are allowed: %2$s";
			msg = String.format(msg, (isAtColl ? " collection" : "n array"),
					StringTools.join(", ", this.primitiveAttributes.keySet()));
			throw new IllegalArgumentException(msg);
		}

		// Without a desired type, the generic return type is kept so its type parameters stay
		// available. Otherwise the desired type must be a subtype of the return type: with return
		// type Number, Integer passes and String throws.
		if (desiredType == null) {
			this.currentType = m.getGenericReturnType();
		} else {
			Class<?> returnType = resolveActualReturnType(m);
			if (!returnType.isAssignableFrom(desiredType)) {
				String msg = "The desired type '%1$s' is not a sub type of the attribute's return type '%2$s'.";
				msg = String.format(msg, desiredType.getTypeName(), returnType.getTypeName());
				throw new IllegalArgumentException(msg);
			}
			this.currentType = desiredType;
		}
		addActualTypeParameters(this.currentType);

		// All three deques are pushed together to keep them aligned.
		this.attributePath.addLast(m);
		this.attributePathParameters.addLast(parameters);
		this.desiredTypePath.addLast(desiredType);

		if (forCollection) {
			// At a collection there are no complex attributes, and the primitive ones are the
			// fixed array or collection method maps, so readAttributes is not used for this step.
			this.complexAttributes = Collections.emptyMap();
			this.primitiveAttributes = desiredType.isArray() ? arrayMethods : collectionMethods;
		} else {
			// Null forces readAttributes to run for the new current type.
			this.complexAttributes = null;
			this.primitiveAttributes = null;
		}

		return this;
	}

	@Override
	public AttributeFactory goUp() {
		// pollLast returns null on an empty deque, so calling goUp at the root leaves the deques
		// empty and resets the type to the root.
		this.attributePath.pollLast();
		this.attributePathParameters.pollLast();
		this.desiredTypePath.pollLast();
		this.complexAttributes = null;
		this.primitiveAttributes = null;

		if (!this.attributePath.isEmpty()) {

			// The current type is restored the same way goDownAndCast set it: the previous step's
			// desired type if it had one, else that method's generic return type.
			Class<?> desiredType = this.desiredTypePath.peekLast();
			if (desiredType != null) {
				this.currentType = desiredType;
			} else {
				this.currentType = this.attributePath.peekLast().getGenericReturnType();
			}

		} else {
			this.currentType = this.rootType;
		}

		return this;
	}

	@Override
	public Attribute selectAttributeAndCast(String primitiveMethod, Class<?> desiredType, Serializable... parameters) {

		Class<?> currentClass = getCurrentTypeClass((c) -> new RuntimeException(
				String.format("Unsupported class data type '%1$s'. This should actually never happen " +
						"(i.e. the annotation for the current attribute is wrong).", c.getTypeName())));

		Method m = null;
		try {
			// Lookup order: with parameters, an overload matching them; at a collection or array,
			// the fixed method map; "item" with a rootClass, a NestedCollectionAttribute that
			// ignores the path; otherwise any public no-argument method of the current class, even
			// without the annotation.
			if (parameters != null) {
				m = getMethod(currentClass, primitiveMethod, parameters);
			} else if (isAtCollectionAttribute() != null) {
				// filter condition is on a collection => use the collection attribute methods

				m = this.primitiveAttributes.get(primitiveMethod);

			} else if ("item".equals(primitiveMethod) && this.rootClass != null) {
				// item of a nested collection
				return new NestedCollectionAttribute(this.rootClass);
			} else {

				m = currentClass.getMethod(primitiveMethod);

			}

		} catch (SecurityException | NoSuchMethodException e) {
		}

		// Lookup exceptions are swallowed above, so a missing method ends up here as null.
		if (m == null) {
			throw new IllegalArgumentException("Invalid method!");
		} else {

			// toArray fills the first slots in path order, and the extra last slot takes the
			// selected method.
			Method[] methods = new Method[this.attributePath.size() + 1];
			this.attributePath.toArray(methods);
			methods[methods.length - 1] = m;

			Serializable[][] methodParameters = new Serializable[this.attributePathParameters.size() + 1][];
			int paramIndex = 0;
			// Path parameters stored as Object[] are copied into Serializable[] arrays;
			// Arrays.copyOf throws ArrayStoreException if an element is not Serializable.
			for (Object[] pathParameters : this.attributePathParameters) {
				methodParameters[paramIndex++] = pathParameters == null ? null
						: Arrays.copyOf(pathParameters, pathParameters.length, Serializable[].class);
			}
			// The final step's varargs parameters, which may be null.
			methodParameters[methodParameters.length - 1] = parameters;

			Class<?>[] desiredTypes = new Class<?>[this.desiredTypePath.size() + 1];
			this.desiredTypePath.toArray(desiredTypes);

			// With no desired type, the final entry is the resolved return type, which the
			// attribute's getValueType later reports.
			Class<?> returnType = resolveActualReturnType(m);
			if (desiredType == null) {
				desiredTypes[desiredTypes.length - 1] = returnType;
			} else {
				if (!returnType.isAssignableFrom(desiredType)) {
					String msg = "The desired type '%1$s' is not a sub type of the attribute's return type '%2$s'.";
					msg = String.format(msg, desiredType.getTypeName(), returnType.getTypeName());
					throw new IllegalArgumentException(msg);
				}
				desiredTypes[desiredTypes.length - 1] = desiredType;
			}

			// The path is left as it is, so further attributes can be selected from the same step
			// until startNewAttribute or goUp is called.
			return new DefaultAttribute(methods, desiredTypes, methodParameters);

		}
	}

	@Override
	public AttributeFactory startNewAttribute() {
		this.currentType = this.rootType;
		this.complexAttributes = null;
		this.primitiveAttributes = null;

		this.attributePath.clear();
		this.attributePathParameters.clear();
		this.desiredTypePath.clear();

		return this;
	}

	@Override
	public Set<String> getAvailableComplexAttributes() {
		return this.getAvailableComplexAttributesMap().keySet();
	}

	@Override
	public String getCurrentPathAsString() {
		if (this.attributePath.isEmpty()) {
			return "<empty>";
		} else {
			StringBuilder s = new StringBuilder();
			// Works because the parameter deque has exactly one entry per method.
			Iterator<Object[]> paramsIter = this.attributePathParameters.iterator();
			for (Method m : this.attributePath) {
				Object[] parameters = paramsIter.next();

				s.append(m.getName()).append('(');
				if (parameters != null) {
					for (Object parameter : parameters) {
						s.append(parameter.toString()).append(", ");
					}
					// Removes the trailing ", ". Example: steps getA with null parameters and getB
					// with parameters 1 and x give "getA().getB(1, x)".
					s.delete(s.length() - 2, s.length());
				}
				s.append(')').append('.');
			}

			return s.substring(0, s.length() - 1);
		}
	}
}
