package de.bellero.ilm.model.filter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.exc.StreamConstraintsException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.util.TokenBuffer;

import de.bellero.ilm.util.jackson.ScalarArrayHandlingTypeDeserialiser;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Deserialisers
{

	/**
	 * Base for deserialisers that accept a bare scalar as shorthand for a comparison and hand
	 * everything else to the root type. N is the type returned for JSON null, which may differ
	 * from F.
	 */
	public static abstract class AbstractNullableDeserialiser<T extends Serializable, F extends AtomicAttributeFilter<T>, N extends AtomicAttributeFilter<T>>
	extends JsonDeserializer<AtomicAttributeFilter<T>>
	{

		/**
		 * The root class. It is used to deserialise non-scalar values.
		 */
		protected final Class<F> root;



		protected AbstractNullableDeserialiser(Class<F> root)
		{
			this.root = root;
		}



		/**
		 * Is used to create a singleton {@link AtomicAttributeFilter.Comparison} present with only a single parameter(the {@link AtomicAttributeFilter.Comparison#getValueAbstract() value}).
		 *
		 * @param value the parameter
		 * @return a singleton filter for the equivalence of an actual value
		 */
		protected abstract F createSingletonComparison(T value);

		/**
		 * Must be overriden by the subclasses. It should parse the plain scalar value at the current token of the given parser.
		 *
		 * @param p the parser
		 * @param ctxt the deserialisation context
		 * @return the plain value
		 * @throws IOException if the value cannot be parsed
		 */
		protected abstract T parsePlainValue(JsonParser p, DeserializationContext ctxt) throws IOException;



		@Override
		public F deserialize(JsonParser p, DeserializationContext ctxt) throws IOException
		{
			F ret;
			JsonToken t = p.getCurrentToken();
			// A scalar token such as a string, number or boolean is read as the value of a
			// singleton comparison. Objects and arrays take the other branch.
			if ((null != t) && t.isScalarValue())
			{
				T parsePlainValue = parsePlainValue(p, ctxt);
				ret = createSingletonComparison(parsePlainValue);
			}
			else
			{
				// Non-scalars are read as the root type, so the root's own type handling picks the
				// concrete subclass.
				ret = ctxt.readValue(p, root);
			}
			return ret;
		}



		@Override
		public Object deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer) throws IOException
		{
			Object ret = null;
			JsonToken t = p.getCurrentToken();
			if ((null != t) && t.isScalarValue())
			{
				T parsePlainValue = parsePlainValue(p, ctxt);
				ret = createSingletonComparison(parsePlainValue);
			}
			else
			{
				// Arrays go to the type deserialiser, which reads each element and combines the
				// results into one filter.
				if (p.isExpectedStartArrayToken())
				{
					ret = typeDeserializer.deserializeTypedFromArray(p, ctxt);
				}
				else
				{
					ret = super.deserializeWithType(p, ctxt, typeDeserializer);
				}
			}
			return ret;
		}


		@Override
		public abstract N getNullValue(DeserializationContext ctxt);

	}


	public static abstract class AbstractDeserialiser<T extends Serializable, F extends AtomicAttributeFilter<T>>
	extends AbstractNullableDeserialiser<T, F, F>
	{

		protected AbstractDeserialiser(Class<F> root)
		{
			super(root);
		}



		/**
		 * JSON null becomes a singleton comparison with a null value, not a null filter.
		 */
		@Override
		public F getNullValue(DeserializationContext ctxt)
		{
			return createSingletonComparison(null);
		}

	}


	/**
	 * Deserialiser that can only deserialise null to a {@link AtomicAttributeFilter.NullComparison}.
	 *
	 * @param <T> the type of the attribute
	 * @param <NC> the specific null comparison type
	 */
	public static abstract class PlainNullPreDeserialiser<T extends Serializable, NC extends AtomicAttributeFilter.NullComparison<T>>
	extends JsonDeserializer<NC>
	{

		/**
		 * Only getNullValue is usable here. Any non-null input reaching this method ends in an
		 * exception carrying the parser location.
		 */
		@Override
		public NC deserialize(JsonParser p, DeserializationContext ctxt) throws IOException
		{
			String msg = "Called deserialize(JsonParser, DeserializatonContext) on a " + PlainNullPreDeserialiser.class.getSimpleName() + " which can only deserialise null. It needs to forward all other values to the corresponding TypeDeserializer which seems to be missing.";
			throw new StreamConstraintsException(msg, p.currentLocation());
		}

		@Override
		public abstract NC getNullValue(DeserializationContext ctxt);

	}


	/**
	 * Deserialiser that can only deserialise null to a {@link CollectionFilter}.
	 *
	 * @param <T> the type of the contained values
	 * @param <F> the specific collection filter type
	 */
	public static abstract class PlainNullCollectionPreDeserialiser<T extends Serializable, F extends CollectionFilter<T>>
	extends JsonDeserializer<CollectionFilter<T>>
	{

		@Override
		public F deserialize(JsonParser p, DeserializationContext ctxt) throws IOException
		{
			String msg = "Called deserialize(JsonParser, DeserializatonContext) on a " + PlainNullCollectionPreDeserialiser.class.getSimpleName() + " which can only deserialise null. It needs to forward all other values to the corresponding TypeDeserializer which seems to be missing.";
			throw new StreamConstraintsException(msg, p.currentLocation());
		}

		@Override
		public abstract F getNullValue(DeserializationContext ctxt);

	}


	public static abstract class ComparisonDeserialiser<T extends Serializable, O extends Enum<O>, F extends AtomicAttributeFilter.Comparison<O, T>>
	extends AbstractDeserialiser<T, F>
	{

		protected ComparisonDeserialiser(Class<F> root)
		{
			super(root);
		}

	}


	/**
	 * Deserialiser for enum comparisons which also accepts a plain array of enum values.
	 *
	 * @param <T> the enum type
	 * @param <EC> the specific enum comparison type
	 * @param <NC> the type of the filter used for null
	 */
	public static abstract class NullableEnumComparisonDeserialiser<T extends Enum<T>, EC extends AtomicAttributeFilter.EnumComparison<T>, NC extends AtomicAttributeFilter<T>>
	extends AbstractNullableDeserialiser<T, EC, NC>
	{

		protected final Class<T> enumCls;



		protected NullableEnumComparisonDeserialiser(Class<EC> root, Class<T> enumCls)
		{
			super(root);
			this.enumCls = enumCls;
		}



		protected abstract EC createInCompFromEnumValues(List<T> values);


		@Override
		protected T parsePlainValue(JsonParser p, DeserializationContext ctxt) throws IOException
		{
			// Reading through the context applies the mapper's enum configuration rather than a
			// raw name lookup.
			return ctxt.readValue(p, enumCls);
		}


		protected EC deserialiseArray(JsonParser p, DeserializationContext ctxt) throws IOException
		{
			List<T> values = new ArrayList<>();
			// Reads up to the closing bracket. An empty array gives an empty list, and null
			// entries are kept as null elements, so [null, A] yields two values.
			while (JsonToken.END_ARRAY != p.nextToken())
			{
				if (JsonToken.VALUE_NULL != p.currentToken())
				{
					values.add(ctxt.readValue(p, enumCls));
				}
				else
				{
					values.add(null);
				}
			}
			return createInCompFromEnumValues(values);
		}



		@Override
		public EC deserialize(JsonParser p, DeserializationContext ctxt) throws IOException
		{
			EC ret = null;
			// A plain array of enum values is shorthand for an in-comparison; it is handled here
			// before the scalar and object cases of the superclass.
			if (p.isExpectedStartArrayToken())
			{
				ret = deserialiseArray(p, ctxt);
			}
			else
			{
				ret = super.deserialize(p, ctxt);
			}
			return ret;
		}


		@Override
		public Object deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer) throws IOException
		{
			Object ret = null;
			if (p.isExpectedStartArrayToken())
			{
				ret = deserialiseArray(p, ctxt);
			}
			else
			{
				ret = super.deserializeWithType(p, ctxt, typeDeserializer);
			}
			return ret;
		}



	}


	/**
	 * @param <T> the enum type
	 * @param <EC> the specific enum comparison type
	 */
	public static abstract class EnumComparisonDeserialiser<T extends Enum<T>, EC extends AtomicAttributeFilter.EnumComparison<T>>
	extends NullableEnumComparisonDeserialiser<T, EC, EC>
	{

		protected EnumComparisonDeserialiser(Class<EC> root, Class<T> enumCls)
		{
			super(root, enumCls);
		}



		@Override
		public EC getNullValue(DeserializationContext ctxt)
		{
			return createSingletonComparison(null);
		}

	}


	/**
	 * Type deserialiser for filters. Scalar values are deserialised as comparisons, arrays are combined into a
	 * {@link de.bellero.ilm.model.filter.MultipleFilter}.
	 *
	 * @param <T> the data type the filter works on
	 * @param <F> the specific filter type
	 * @param <M> the specific MultipleFilter type
	 */
	public static abstract class FilterTypeDeserialiser<T extends Serializable, O extends Enum<O>, F extends AtomicAttributeFilter<? extends T>, C extends AtomicAttributeFilter.Comparison<O,T>, M extends MultipleFilter<T,F>, D extends FilterTypeDeserialiser<T, O, F, C, M, D>>
	extends ScalarArrayHandlingTypeDeserialiser<D>
	{

		private static final long serialVersionUID = 1L;


		protected final String comparisonType;



		public FilterTypeDeserialiser(JavaType bt, TypeIdResolver idRes, JavaType defaultImpl, DeserializationConfig config, Collection<NamedType> subtypes, Class<C> comparisonType)
		{
			super(bt, idRes, defaultImpl, config, subtypes, true);
			// The class name serves as the type id for scalar input, so the root type needs an id
			// resolver that knows this name.
			this.comparisonType = comparisonType.getName();
		}



		public FilterTypeDeserialiser(FilterTypeDeserialiser<T, O, F, C, M, D> src, BeanProperty property)
		{
			super(src, property);
			this.comparisonType = src.comparisonType;
		}



		@Override
		protected abstract D createCopy(BeanProperty property);


		/**
		 * Combine the children filters into a single filter.
		 *
		 * @param filters the children filters
		 * @return the combined filter
		 */
		protected abstract M combineFilters(List<F> filters);



		/**
		 * Deserialise the filter when the token is a scalar value.
		 * This is always a comparison, so it is deserialised with the type id of the comparison type.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public C deserializeTypedFromScalar(JsonParser p, DeserializationContext ctxt) throws IOException
		{
			// The scalar is copied into a buffer and replayed through a fresh parser with the
			// comparison's type id forced, since a bare value carries no type information.
			TokenBuffer tb = ctxt.bufferForInputBuffering(p);
			tb.copyCurrentStructure(p);
			return (C) super._deserializeTypedForId(tb.asParser(p), ctxt, null, comparisonType);
		}



		/**
		 * Deserialise the elements of an array and combine them via {@link #combineFilters(List)}.
		 *
		 * @param p the parser
		 * @param ctxt the deserialisation context
		 * @return the combined filter or null for an empty array
		 * @throws IOException if the array cannot be deserialised
		 */
		@Override
		public M deserializeTypedFromArray(JsonParser p, DeserializationContext ctxt) throws IOException
		{
			M ret = null;

			JsonToken t = p.currentToken();
			// Skips a missing current token and any leading START_ARRAY tokens so that t is the
			// first element or END_ARRAY.
			while ((null == t) || (JsonToken.START_ARRAY == t))
			{
				t = p.nextToken();
			}

			// An empty array yields null rather than a combined filter with no children.
			if (JsonToken.END_ARRAY != t)
			{
				List<F> plainDes = new ArrayList<>();
				do
				{
					// Each element is read as a typed object. nextToken then moves to the next
					// element or to the closing END_ARRAY.
					plainDes.add((F) super.deserializeTypedFromObject(p, ctxt));
					t = p.nextToken();
				}
				while (JsonToken.END_ARRAY != t);

				ret = combineFilters(plainDes);
			}

			// Leaves the parser with no current token after the closing bracket has been consumed.
			p.clearCurrentToken();

			return ret;
		}

	}


	/**
	 * Type deserialiser which converts scalar string values naming an enum constant into a filter.
	 *
	 * @param <T> the data type the filter works on
	 * @param <F> the specific filter type
	 * @param <E> the enum constant storing the configuration of the de-serialisation
	 * @param <D> the specific type deserialiser type
	 */
	public static abstract class EnumValueTypeDeserialiser<T extends Serializable, F extends AtomicAttributeFilter<? extends T>, E extends Enum<E> & AtomicAttributeFilter<? extends T>, D extends EnumValueTypeDeserialiser<T, F, E, D>>
	extends ScalarArrayHandlingTypeDeserialiser<D>
	{

		private static final long serialVersionUID = 1L;


		protected final Class<E> scalarDeserialiserType;

		protected final String scalarDeserialiserTypeId;



		public EnumValueTypeDeserialiser(JavaType bt, TypeIdResolver idRes, JavaType defaultImpl, DeserializationConfig config, Collection<NamedType> subtypes, Class<E> scalarDeserialiserType)
		{
			super(bt, idRes, defaultImpl, config, subtypes, true);
			this.scalarDeserialiserType = scalarDeserialiserType;
			this.scalarDeserialiserTypeId = scalarDeserialiserType.getName();
		}



		public EnumValueTypeDeserialiser(EnumValueTypeDeserialiser<T, F, E, D> src, BeanProperty property)
		{
			super(src, property);
			this.scalarDeserialiserType = src.scalarDeserialiserType;
			// The id is derived from the copied class, so it always matches
			// scalarDeserialiserType.
			this.scalarDeserialiserTypeId = src.scalarDeserialiserType.getName();
		}



		/**
		 * Deserialise the filter when the token is a scalar value.
		 */
		@Override
		public Object deserializeTypedFromScalar(JsonParser p, DeserializationContext ctxt) throws IOException
		{
			Object ret = null;

			JsonToken valueToken = p.getCurrentToken();
			// Only string tokens are checked against the enum constants. Enum.valueOf needs the
			// exact constant name, and any mismatch falls back to the default scalar handling.
			if (JsonToken.VALUE_STRING == valueToken)
			{
				String value = p.getValueAsString();
				if (null != value)
				{
					try
					{
						E filterBuilder = Enum.valueOf(scalarDeserialiserType, value);
						ret = convertEnum(filterBuilder);
					}
					catch (IllegalArgumentException e)
					{
						// not an enum constant, fall back to the default scalar handling
					}
				}
			}

			// Also falls back when convertEnum returns null for a matched constant.
			if (null == ret)
			{
				ret = super.deserializeTypedFromScalar(p, ctxt);
			}

			return ret;
		}


		protected abstract F convertEnum(E filterBuilder);

	}
}
