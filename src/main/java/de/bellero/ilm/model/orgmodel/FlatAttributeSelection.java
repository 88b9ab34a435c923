package de.bellero.ilm.model.orgmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.exc.StreamConstraintsException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.exc.InvalidTypeIdException;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.util.TokenBuffer;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.DoubleFilter;
import de.bellero.ilm.model.filter.InstantFilter;
import de.bellero.ilm.model.filter.LongFilter;
import de.bellero.ilm.model.filter.StringFilter;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;
import de.bellero.ilm.util.jackson.ScalarArrayHandlingTypeDeserialiser;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Defines a general selection criterion for a flat attribute via the operation or 'comparison' {@code O} applied to the attribute
 * value denoted by the type {@code V}.
 * </p>
 * <p>
 * When deserialising JSON, the concrete comparison is deduced from the type of the provided value (integer, floating point number,
 * date string, other string or {@code null}).
 * </p>
 *
 * @param <O>
 *            The set of comparison operations for the {@code V}, for instance {@link LongFilter.LongComparison},
 *            {@link DoubleFilter.DoubleComparison}, {@link StringFilter.StringComparison} or
 *            {@link InstantFilter.InstantComparison}.
 * @param <V>
 *            The type of the value.
 */
@XmlType(name = "FlatAttributeSelection")
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(FlatAttributeSelection.TypeResolverBuilder.class)
@JsonSubTypes({ @JsonSubTypes.Type(LongFilter.LongComparison.class), @JsonSubTypes.Type(DoubleFilter.DoubleComparison.class),
	@JsonSubTypes.Type(StringFilter.StringComparison.class), @JsonSubTypes.Type(InstantFilter.InstantComparison.class) })
@XmlSeeAlso(value = { LongFilter.LongComparison.class, DoubleFilter.DoubleComparison.class,
	StringFilter.StringComparison.class, InstantFilter.InstantComparison.class })
@JsonDeserialize(using = FlatAttributeSelection.NullDeserialiser.class)
public interface FlatAttributeSelection<O extends Enum<O>, V extends Serializable & Comparable<V>> extends AtomicAttributeFilter.Comparison<O, V>
{
	// Handles only a field whose whole value is the JSON null literal, which becomes an empty
	// StringEq. Every other value must go through JsonTypeDeducingTypeDeserialiser, so a direct
	// call to deserialize means that path was skipped.
	class NullDeserialiser extends JsonDeserializer<StringFilter>
	{
		@Override
		public StringFilter deserialize(JsonParser p, DeserializationContext ctxt) throws IOException
		{
			String msg = "Called deserialize(JsonParser, DeserializatonContext) on a NullOnlyDeserialiser which can only deserialise null. "
				+ "It needs to forward all other values to the corresponding TypeDeserializer which seems to be missing.";
			throw new StreamConstraintsException(msg, p.currentLocation());
		}
		
		/**
		 * This will only be called if Jackson encounters the whole value of a field is the {@code null} JSON literal.
		 */
		@Override
		public StringFilter.StringEq getNullValue(DeserializationContext ctxt)
		{
			// A new instance on each call, so no two fields share one comparison object.
			return new StringFilter.StringEq();
		}
	}
	
	/**
	 * A {@link MostCommonTypeResolverBuilder} that creates a {@link JsonTypeDeducingTypeDeserialiser} for deducing the comparison
	 * type.
	 */
	class TypeResolverBuilder extends MostCommonTypeResolverBuilder
	{
		@Override
		protected TypeDeserializer createDeducingDeserialiser(DeserializationConfig config, JavaType baseType,
			Collection<NamedType> subtypes, TypeIdResolver idRes, JavaType defaultImpl)
		{
			return new JsonTypeDeducingTypeDeserialiser(baseType, idRes, defaultImpl, config, subtypes);
		}
	}
	
	// Picks the comparison subtype from the first number, string or null value in the buffered
	// JSON, then narrows the candidates deduced from the field names to that filter family.
	class JsonTypeDeducingTypeDeserialiser extends ScalarArrayHandlingTypeDeserialiser<JsonTypeDeducingTypeDeserialiser>
	{
		private static final long serialVersionUID = 1L;
		
		public JsonTypeDeducingTypeDeserialiser(JavaType bt, TypeIdResolver idRes, JavaType defaultImpl, DeserializationConfig config,
			Collection<NamedType> subtypes)
		{
			super(bt, idRes, defaultImpl, config, subtypes, true);
		}
		
		public JsonTypeDeducingTypeDeserialiser(ScalarArrayHandlingTypeDeserialiser<JsonTypeDeducingTypeDeserialiser> src, BeanProperty property)
		{
			super(src, property);
		}
		
		@Override
		protected JsonTypeDeducingTypeDeserialiser createCopy(BeanProperty prop)
		{
			return new JsonTypeDeducingTypeDeserialiser(this, prop);
		}
		
		@Override
		protected Class<?> chooseFavourite(List<Class<?>> classes, JsonParser p, DeserializationContext ctxt, TokenBuffer tb) throws IOException
		{
			Class<?> ret = null;
			// Reads from the buffered tokens only, so the parser passed in is not moved.
			JsonParser fieldReader = tb.asParserOnFirstToken();
			JsonToken valueToken = fieldReader.currentToken();
			// The buffer may start at a structural token such as START_OBJECT; advance to the
			// first value then.
			if (!valueToken.isScalarValue())
			{
				// read from the buffered tokens only, not from the current parser
				valueToken = fieldReader.nextValue();
			}
			// Booleans, objects and arrays are skipped. Only the first number, string or null
			// decides the type, so the order of the fields matters.
			while (valueToken != null && JsonToken.VALUE_NUMBER_INT != valueToken && JsonToken.VALUE_NUMBER_FLOAT != valueToken
				&& JsonToken.VALUE_STRING != valueToken && JsonToken.VALUE_NULL != valueToken)
			{
				// skip all tokens until the first number, string or null value
				valueToken = fieldReader.nextValue();
			}
			if (valueToken != null)
			{
				Class<?> type = null;
				if (JsonToken.VALUE_NUMBER_INT == valueToken)
				{
					type = LongFilter.class;
				}
				else if (JsonToken.VALUE_NUMBER_FLOAT == valueToken)
				{
					type = DoubleFilter.class;
				}
				else if (JsonToken.VALUE_STRING == valueToken)
				{
					try
					{
						// A string that the context's date format accepts selects InstantFilter.
						// Any other string makes parseDate throw and selects StringFilter.
						ctxt.parseDate(fieldReader.getValueAsString());
						type = InstantFilter.class;
					}
					catch (IllegalArgumentException e)
					{
						type = StringFilter.class;
					}
				}
				else if (JsonToken.VALUE_NULL == valueToken)
				{
					// null maps to StringFilter, matching the StringEq that NullDeserialiser
					// returns.
					type = StringFilter.class;
				}
				else
				{
					String msg = "Cannot read the value of field '%1$s'. Token %2$s is not supported here:\n%3$s.";
					msg = String.format(msg, fieldReader.currentName(), valueToken.name(), tb);
					throw InvalidFormatException.from(fieldReader, msg, fieldReader.getValueAsString(), FlatAttributeSelection.class);
				}
				
				// The first candidate, in list order, that is a subtype of the deduced filter
				// class.
				ret = classes.stream().filter(type::isAssignableFrom).findFirst().orElse(null);
				// For example an integer value whose field names only fit string comparisons ends
				// up here.
				if (ret == null)
				{
					JavaType javaType = ctxt.constructType(FlatAttributeSelection.class);
					String msg = "Value '%1$s' of field '%2$s' hints to type '%3$s' but "
						+ "this is no candidate based on the provided field names.";
					msg = String.format(msg, fieldReader.getValueAsString(), fieldReader.currentName(), type.getSimpleName());
					throw InvalidTypeIdException.from(fieldReader, msg, javaType, type.getSimpleName());
				}
				return ret;
			}
			// Reached when the buffer holds no number, string or null at all, for example only
			// booleans or an empty object.
			String msg = "The provided JSON does not contain a field to choose the appropriate comparison:\n%1$s.";
			msg = String.format(msg, tb);
			throw InvalidFormatException.from(fieldReader, msg, tb, FlatAttributeSelection.class);
		}
	}
}
