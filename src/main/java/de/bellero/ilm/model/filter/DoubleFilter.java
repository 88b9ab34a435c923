/*
 * Defines the JSON- and XML-mappable filter tree for Double attribute values: AND/OR nodes that
 * hold child DoubleFilters, and six single-value comparisons, each pairing one
 * ComparisonOperator.Number constant with one operand field. Jackson reads the tree without an
 * explicit type id. TypeResolverBuilder plugs in DoubleFilterTypeDeserialiser, which chooses among
 * the subtypes and can merge several filters into an OrDoubleFilter. Comparisons go through
 * Deserialiser, which can also turn a bare number into a DoubleEq.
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

import de.bellero.ilm.model.filter.ComparisonOperator.Number;
import de.bellero.ilm.model.orgmodel.FlatAttributeSelection;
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
 * With DEDUCTION, Jackson picks the subtype from the property names present in the JSON object.
 * The custom resolver builder replaces Jackson's default deducing deserialiser with
 * DoubleFilterTypeDeserialiser.
 */
@XmlType(name = "DoubleFilter")
@XmlSeeAlso(
{
	DoubleFilter.AndDoubleFilter.class, DoubleFilter.OrDoubleFilter.class, DoubleFilter.DoubleComparison.class
})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(DoubleFilter.TypeResolverBuilder.class)
@JsonSubTypes(
{
	@JsonSubTypes.Type(DoubleFilter.AndDoubleFilter.class),
	@JsonSubTypes.Type(DoubleFilter.OrDoubleFilter.class),
	@JsonSubTypes.Type(DoubleFilter.DoubleComparison.class)
})
public interface DoubleFilter
		extends AtomicAttributeFilter<Double>
{
	// Its child list and the AND combining logic come from MultipleFilter.AndFilter. This class
	// only fixes the value type to Double and the child type to DoubleFilter.
	@XmlType(name = "AndDoubleFilter")
	@XmlSeeAlso(
	{})
	@JsonSubTypes(
	{})
	class AndDoubleFilter
			extends MultipleFilter.AndFilter<Double, DoubleFilter>
			implements DoubleFilter
	{
		private static final long serialVersionUID = 1L;
	}

	// Mirrors AndDoubleFilter with MultipleFilter.OrFilter.
	// DoubleFilterTypeDeserialiser.combineFilters also builds this type.
	@XmlType(name = "OrDoubleFilter")
	@XmlSeeAlso(
	{})
	@JsonSubTypes(
	{})
	class OrDoubleFilter
			extends MultipleFilter.OrFilter<Double, DoubleFilter>
			implements DoubleFilter
	{
		private static final long serialVersionUID = 1L;
	}

	// Each concrete subclass adds exactly one operand field, named after its operator (eq, ne, lt,
	// le, ge, gt). Deduction tells the six apart by that property name, so a new subclass needs
	// its own unique field name and an entry in both subtype lists.
	@XmlType(name = "DoubleComparison")
	@XmlSeeAlso(
	{
		DoubleEq.class, DoubleNe.class, DoubleLt.class, DoubleLe.class, DoubleGe.class, DoubleGt.class
	})
	@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
	@JsonSubTypes(
	{
		@JsonSubTypes.Type(DoubleEq.class),
		@JsonSubTypes.Type(DoubleNe.class),
		@JsonSubTypes.Type(DoubleLt.class),
		@JsonSubTypes.Type(DoubleLe.class),
		@JsonSubTypes.Type(DoubleGe.class),
		@JsonSubTypes.Type(DoubleGt.class)
	})
	@JsonDeserialize(using = Deserialiser.class)
	abstract class DoubleComparison
			implements DoubleFilter, Serializable, FlatAttributeSelection<Number, Double>
	{
		private static final long serialVersionUID = 1L;
		
		// Filled at construction from the runtime class, so a DoubleLt instance carries
		// "DoubleLt". The size constraint rejects an empty value, for example one set to "" after
		// deserialisation.
		@Size(min = 1)
		public String subClass = getClass().getSimpleName();
	}

	// The generic base is told the target type is DoubleComparison. This subclass supplies the two
	// Double-specific hooks: how to wrap a single value, and how to read a plain JSON value.
	class Deserialiser
			extends Deserialisers.AbstractDeserialiser<Double, DoubleComparison>
	{
		public Deserialiser()
		{
			super(DoubleComparison.class);
		}
		
		/**
		 * A single value becomes an equality test, so 2.5 yields a DoubleEq with eq = 2.5. A null
		 * argument leaves eq null.
		 */
		@Override
		protected DoubleComparison createSingletonComparison(Double t)
		{
			DoubleEq ret = new DoubleEq();
			if (null != t)
				ret.eq = t;
			return ret;
		}
		
		/**
		 * getDoubleValue accepts both integer and floating JSON number tokens, so 3 is read as
		 * 3.0. A non-numeric token makes the parser throw.
		 */
		@Override
		protected Double parsePlainValue(JsonParser p, DeserializationContext ctxt)
				throws IOException
		{
			return p.getDoubleValue();
		}
	}

	@XmlType(name = "DoubleEq")
	@XmlSeeAlso(
	{})
	@JsonSubTypes(
	{})
	@JsonDeserialize
	class DoubleEq
			extends DoubleComparison
	{
		private static final long serialVersionUID = 1L;
		
		// Required in XML and non-null under bean validation. The same rule applies to the operand
		// of every sibling comparison.
		@NotNull
		@XmlElement(required = true)
		public Double eq;
		
		// The operator constant and the operand field must stay matched, here EQ with eq. Code
		// that reads getOperatorAbstract and getValueAbstract together depends on that pairing.
		@Override
		public Number getOperatorAbstract()
		{
			return Number.EQ;
		}
		
		@Override
		public Double getValueAbstract()
		{
			return eq;
		}
	}

	@XmlType(name = "DoubleNe")
	@XmlSeeAlso(
	{})
	@JsonSubTypes(
	{})
	@JsonDeserialize
	class DoubleNe
			extends DoubleComparison
	{
		private static final long serialVersionUID = 1L;
		
		@NotNull
		@XmlElement(required = true)
		public Double ne;
		
		@Override
		public Number getOperatorAbstract()
		{
			return Number.NE;
		}
		
		@Override
		public Double getValueAbstract()
		{
			return ne;
		}
	}

	@XmlType(name = "DoubleLt")
	@XmlSeeAlso(
	{})
	@JsonSubTypes(
	{})
	@JsonDeserialize
	class DoubleLt
			extends DoubleComparison
	{
		private static final long serialVersionUID = 1L;
		
		@NotNull
		@XmlElement(required = true)
		public Double lt;
		
		@Override
		public Number getOperatorAbstract()
		{
			return Number.LT;
		}
		
		@Override
		public Double getValueAbstract()
		{
			return lt;
		}
	}

	@XmlType(name = "DoubleLe")
	@XmlSeeAlso(
	{})
	@JsonSubTypes(
	{})
	@JsonDeserialize
	class DoubleLe
			extends DoubleComparison
	{
		private static final long serialVersionUID = 1L;
		
		@NotNull
		@XmlElement(required = true)
		public Double le;
		
		@Override
		public Number getOperatorAbstract()
		{
			return Number.LE;
		}
		
		@Override
		public Double getValueAbstract()
		{
			return le;
		}
	}

	@XmlType(name = "DoubleGe")
	@XmlSeeAlso(
	{})
	@JsonSubTypes(
	{})
	@JsonDeserialize
	class DoubleGe
			extends DoubleComparison
	{
		private static final long serialVersionUID = 1L;
		
		@NotNull
		@XmlElement(required = true)
		public Double ge;
		
		@Override
		public Number getOperatorAbstract()
		{
			return Number.GE;
		}
		
		@Override
		public Double getValueAbstract()
		{
			return ge;
		}
	}

	@XmlType(name = "DoubleGt")
	@XmlSeeAlso(
	{})
	@JsonSubTypes(
	{})
	@JsonDeserialize
	class DoubleGt
			extends DoubleComparison
	{
		private static final long serialVersionUID = 1L;
		
		@NotNull
		@XmlElement(required = true)
		public Double gt;
		
		@Override
		public Number getOperatorAbstract()
		{
			return Number.GT;
		}
		
		@Override
		public Double getValueAbstract()
		{
			return gt;
		}
	}

	// Binds the generic filter type deserialiser to the Double types. The last type argument is
	// this class itself, so createCopy can return the concrete type.
	class DoubleFilterTypeDeserialiser
			extends Deserialisers.FilterTypeDeserialiser<Double, Number, DoubleFilter, DoubleComparison,
					OrDoubleFilter, DoubleFilterTypeDeserialiser>
	{
		private static final long serialVersionUID = 1L;
		
		public DoubleFilterTypeDeserialiser(JavaType bt, TypeIdResolver idRes, JavaType defaultImpl,
				DeserializationConfig config, Collection<NamedType> subtypes)
		{
			// DoubleComparison.class tells the base class which subtree holds the single
			// comparisons, as opposed to the AND/OR nodes.
			super(bt, idRes, defaultImpl, config, subtypes, DoubleComparison.class);
		}
		
		public DoubleFilterTypeDeserialiser(DoubleFilterTypeDeserialiser src, BeanProperty property)
		{
			super(src, property);
		}
		
		/**
		 * Builds a copy carrying the given property, keeping the rest of src's configuration. It
		 * must construct this subclass, or the Double-specific combineFilters would be lost.
		 */
		@Override
		protected DoubleFilterTypeDeserialiser createCopy(BeanProperty prop)
		{
			return new DoubleFilterTypeDeserialiser(this, prop);
		}
		
		/**
		 * The given list is stored as the or list itself, without copying. For example, a DoubleLt
		 * of 5 and a DoubleGt of 10 become one OrDoubleFilter whose or list holds both.
		 */
		@Override
		protected OrDoubleFilter combineFilters(List<DoubleFilter> filters)
		{
			OrDoubleFilter ret = new OrDoubleFilter();
			ret.or = filters;
			return ret;
		}
	}

	// Referenced from the @JsonTypeResolver on DoubleFilter. Its only change is to return
	// DoubleFilterTypeDeserialiser wherever the builder would create a deducing type deserialiser.
	class TypeResolverBuilder
			extends MostCommonTypeResolverBuilder
	{
		@Override
		protected TypeDeserializer createDeducingDeserialiser(DeserializationConfig config, JavaType baseType,
				Collection<NamedType> subtypes, TypeIdResolver idRes, JavaType defaultImpl)
		{
			return new DoubleFilterTypeDeserialiser(baseType, idRes, defaultImpl, config, subtypes);
		}
	}
}
