/*
 * Defines integer attribute filters that JAXB can bind to XML and Jackson can read from JSON. A
 * filter is either an AND or OR group of nested integer filters, or a single comparison that holds
 * one operand in a field named after its operator. For JSON, TypeResolverBuilder installs
 * IntegerFilterTypeDeserialiser, which chooses the concrete type by deduction and can merge
 * several filters into one OrIntegerFilter through combineFilters. Comparisons go through
 * Deserialiser, whose hooks read a bare JSON number and wrap it as an IntegerEq.
 */
package de.bellero.ilm.model.filter;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * DEDUCTION picks the subtype from which JSON properties are present, so every subtype listed here
 * must be told apart by its property names alone.
 */
@XmlType(name = "IntegerFilter")
@XmlSeeAlso(
{ IntegerFilter.AndIntegerFilter.class, IntegerFilter.OrIntegerFilter.class, IntegerFilter.IntegerComparison.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(IntegerFilter.TypeResolverBuilder.class)
@JsonSubTypes(
{ @JsonSubTypes.Type(IntegerFilter.AndIntegerFilter.class), @JsonSubTypes.Type(IntegerFilter.OrIntegerFilter.class),
	@JsonSubTypes.Type(value = IntegerFilter.IntegerComparison.class) })
public interface IntegerFilter extends AtomicAttributeFilter<Integer>
{

	// All grouping behaviour comes from MultipleFilter.AndFilter; this class only fixes the
	// element types to Integer and IntegerFilter so JAXB and Jackson see a concrete integer type.
	@XmlType(name = "AndIntegerFilter")
	@XmlSeeAlso({  })
	@JsonSubTypes(
	{})
	public static class AndIntegerFilter extends MultipleFilter.AndFilter<Integer, IntegerFilter> implements IntegerFilter
	{
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name = "OrIntegerFilter")
	@XmlSeeAlso({  })
	@JsonSubTypes(
	{})
	public static class OrIntegerFilter extends MultipleFilter.OrFilter<Integer, IntegerFilter> implements IntegerFilter
	{
		private static final long serialVersionUID = 1L;
	}

	// Comparisons use a second round of deduction over the six operator classes, and a bare value
	// in place of an object is handled by Deserialiser.
	@XmlType(name = "IntegerComparison")
	@XmlSeeAlso(
	{ IntegerFilter.IntegerEq.class, IntegerFilter.IntegerNe.class, IntegerFilter.IntegerLt.class,
			IntegerFilter.IntegerLe.class, IntegerFilter.IntegerGe.class, IntegerFilter.IntegerGt.class })
	@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
	@JsonSubTypes(
	{ @JsonSubTypes.Type(value = IntegerEq.class), @JsonSubTypes.Type(value = IntegerNe.class),
			@JsonSubTypes.Type(value = IntegerLt.class), @JsonSubTypes.Type(value = IntegerLe.class),
			@JsonSubTypes.Type(value = IntegerGe.class), @JsonSubTypes.Type(value = IntegerGt.class) })
	@JsonDeserialize(using = Deserialiser.class )
	public static abstract class IntegerComparison
			implements IntegerFilter, Serializable, AtomicAttributeFilter.Comparison<ComparisonOperator.Number, Integer>
	{
		private static final long serialVersionUID = 1L;

		// Defaults to the runtime class's simple name, for example "IntegerGe" for an IntegerGe
		// instance; an anonymous subclass would get an empty name and fail the @Size check.
		@Size(min = 1)
		public String subClass = getClass().getSimpleName();
	}

	public static class Deserialiser extends Deserialisers.AbstractDeserialiser<Integer, IntegerComparison>
	{
		/**
		 * Passes IntegerComparison.class to the base so it knows the target type it produces.
		 */
		public Deserialiser()
		{
			super(IntegerComparison.class);
		}

		@Override
		protected IntegerComparison createSingletonComparison(Integer t)
		{
			// A plain number means equality, so 5 becomes an IntegerEq with eq = 5.
			IntegerEq ret = new IntegerEq();
			// A null value leaves eq null, which the @NotNull constraint on eq rejects once the
			// object is validated.
			if(null != t)
			{
				ret.eq = t;
			}
			return ret;
		}

		@Override
		protected Integer parsePlainValue(JsonParser p, DeserializationContext ctxt) throws IOException
		{
			// Jackson throws if the current token is not a number or lies outside the int range.
			return p.getIntValue();
		}
	}

	// The bare @JsonDeserialize clears the Deserialiser inherited from IntegerComparison, so each
	// operator class is read as a plain bean instead of going back into the custom deserialiser.
	@XmlType(name = "IntegerEq")
	@XmlSeeAlso({  })
	@JsonSubTypes(
	{})
	@JsonDeserialize
	public static class IntegerEq extends IntegerComparison
	{
		private static final long serialVersionUID = 1L;

		// The field name is also the JSON property that lets deduction tell IntegerEq apart from
		// its siblings; the same holds for ne, lt, le, ge and gt below.
		@NotNull
		@XmlElement(required = true)
		public Integer eq;

		@Override
		public ComparisonOperator.Number getOperatorAbstract()
		{
			return ComparisonOperator.Number.EQ;
		}

		@Override
		public Integer getValueAbstract()
		{
			return eq;
		}
	}

	@XmlType(name = "IntegerNe")
	@XmlSeeAlso({  })
	@JsonSubTypes(
	{})
	@JsonDeserialize
	public static class IntegerNe extends IntegerComparison
	{
		private static final long serialVersionUID = 1L;

		@NotNull
		@XmlElement(required = true)
		public Integer ne;

		@Override
		public ComparisonOperator.Number getOperatorAbstract()
		{
			return ComparisonOperator.Number.NE;
		}

		@Override
		public Integer getValueAbstract()
		{
			return ne;
		}
	}

	@XmlType(name = "IntegerLt")
	@XmlSeeAlso({  })
	@JsonSubTypes(
	{})
	@JsonDeserialize
	public class IntegerLt extends IntegerComparison
	{
		private static final long serialVersionUID = 1L;

		@NotNull
		@XmlElement(required = true)
		public Integer lt;

		@Override
		public ComparisonOperator.Number getOperatorAbstract()
		{
			return ComparisonOperator.Number.LT;
		}

		@Override
		public Integer getValueAbstract()
		{
			return lt;
		}
	}

	@XmlType(name = "IntegerLe")
	@XmlSeeAlso({  })
	@JsonSubTypes(
	{})
	@JsonDeserialize
	public static class IntegerLe extends IntegerComparison
	{
		private static final long serialVersionUID = 1L;

		@NotNull
		@XmlElement(required = true)
		public Integer le;

		@Override
		public ComparisonOperator.Number getOperatorAbstract()
		{
			return ComparisonOperator.Number.LE;
		}

		@Override
		public Integer getValueAbstract()
		{
			return le;
		}
	}

	@XmlType(name = "IntegerGe")
	@XmlSeeAlso({  })
	@JsonSubTypes(
	{})
	@JsonDeserialize
	public static class IntegerGe extends IntegerComparison
	{
		private static final long serialVersionUID = 1L;

		@NotNull
		@XmlElement(required = true)
		public Integer ge;

		@Override
		public ComparisonOperator.Number getOperatorAbstract()
		{
			return ComparisonOperator.Number.GE;
		}

		@Override
		public Integer getValueAbstract()
		{
			return ge;
		}
	}

	@XmlType(name = "IntegerGt")
	@XmlSeeAlso({  })
	@JsonSubTypes(
	{})
	@JsonDeserialize
	public static class IntegerGt extends IntegerComparison
	{
		private static final long serialVersionUID = 1L;

		@NotNull
		@XmlElement(required = true)
		public Integer gt;

		@Override
		public ComparisonOperator.Number getOperatorAbstract()
		{
			return ComparisonOperator.Number.GT;
		}

		@Override
		public Integer getValueAbstract()
		{
			return gt;
		}
	}

	public static class IntegerFilterTypeDeserialiser extends
			Deserialisers.FilterTypeDeserialiser<Integer, ComparisonOperator.Number, IntegerFilter, IntegerComparison, OrIntegerFilter, IntegerFilterTypeDeserialiser>
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Called by TypeResolverBuilder when Jackson builds the type deserialiser for
		 * IntegerFilter.
		 */
		public IntegerFilterTypeDeserialiser(JavaType bt, TypeIdResolver idRes, JavaType defaultImpl,
				DeserializationConfig config, Collection<NamedType> subtypes)
		{
			super(bt, idRes, defaultImpl, config, subtypes, IntegerComparison.class);
		}

		/**
		 * Copies the settings of src and binds the copy to property, for use by createCopy.
		 */
		public IntegerFilterTypeDeserialiser(IntegerFilterTypeDeserialiser src, BeanProperty property)
		{
			super(src, property);
		}

		@Override
		protected IntegerFilterTypeDeserialiser createCopy(BeanProperty prop)
		{
			return new IntegerFilterTypeDeserialiser(this, prop);
		}

		@Override
		protected OrIntegerFilter combineFilters(List<IntegerFilter> filters)
		{
			// The list becomes the or list of a new OrIntegerFilter; it is assigned as is, so
			// later changes to filters also show in the result.
			OrIntegerFilter ret = new OrIntegerFilter();
			ret.or = filters;
			return ret;
		}
	}

	public static class TypeResolverBuilder extends MostCommonTypeResolverBuilder
	{
		/**
		 * Replaces the deducing deserialiser the builder would otherwise create, so that
		 * IntegerFilter is read through IntegerFilterTypeDeserialiser.
		 */
		@Override
		protected TypeDeserializer createDeducingDeserialiser(DeserializationConfig config, JavaType baseType,
				Collection<NamedType> subtypes, TypeIdResolver idRes, JavaType defaultImpl)
		{
			return new IntegerFilterTypeDeserialiser(baseType, idRes, defaultImpl, config, subtypes);
		}
	}

}
