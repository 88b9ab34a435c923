/*
 * Defines the JSON- and XML-mappable filter tree for Instant attribute values: AND/OR nodes with
 * lists of child InstantFilters, and six single-value comparisons, each pairing one
 * ComparisonOperator.Number constant with one operand field. The interface, the comparison base
 * class and both child lists are all routed through Deserialiser, which reads plain values with
 * the JSR-310 Instant deserialiser and can wrap a single instant as an InstantEq.
 * TypeResolverBuilder installs InstantFilterTypeDeserialiser, which picks subtypes from property
 * names and can merge several filters into an OrInstantFilter. Unlike the Double variant, the
 * AND/OR nodes declare their own list fields instead of inheriting them.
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
import com.fasterxml.jackson.datatype.jsr310.deser.InstantDeserializer;

import de.bellero.ilm.model.filter.ComparisonOperator.Number;
import de.bellero.ilm.model.orgmodel.FlatAttributeSelection;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.IOException;
import java.io.Serializable;
import java.time.Instant;
import java.util.Collection;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Two mechanisms are declared here: DEDUCTION with a custom resolver for choosing subtypes, and
 * Deserialiser as the deserialiser for the interface itself. A value typed only as InstantFilter
 * therefore goes through both.
 */
@XmlType(name = "InstantFilter")
@XmlSeeAlso(
{
	InstantFilter.AndInstantFilter.class, InstantFilter.OrInstantFilter.class, InstantFilter.InstantComparison.class
})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(InstantFilter.TypeResolverBuilder.class)
@JsonSubTypes(
{
	@JsonSubTypes.Type(InstantFilter.AndInstantFilter.class),
	@JsonSubTypes.Type(InstantFilter.OrInstantFilter.class),
	@JsonSubTypes.Type(InstantFilter.InstantComparison.class)
})
@JsonDeserialize(using = InstantFilter.Deserialiser.class)
public interface InstantFilter
		extends AtomicAttributeFilter<Instant>
{
	// The empty @JsonDeserialize switches back to default bean deserialisation for this class,
	// which would otherwise pick up the interface-level Deserialiser.
	@XmlType(name = "AndInstantFilter")
	@XmlSeeAlso(
	{})
	@JsonSubTypes(
	{})
	@JsonDeserialize
	class AndInstantFilter
			extends MultipleFilter<Instant, InstantFilter>
			implements InstantFilter
	{
		private static final long serialVersionUID = 1L;
		
		public AndInstantFilter()
		{
			// Passes true to MultipleFilter; OrInstantFilter passes false, and that flag is the
			// only constructor-level difference between the two nodes.
			super(true);
		}
		
		// The list must be present and non-empty, with each element non-null and validated in
		// turn. Every element is read with Deserialiser, so a bare instant inside the list is also
		// accepted wherever that deserialiser allows it.
		@NotEmpty
		@XmlElement(required = true)
		@JsonDeserialize(contentUsing = InstantFilter.Deserialiser.class)
		public List<@NotNull @Valid InstantFilter> and;
		
		// Returns the and field itself, not a copy, so MultipleFilter's generic code sees the
		// deserialised list directly.
		@Override
		public List<InstantFilter> getFiltersAbstract()
		{
			return and;
		}
	}

	@XmlType(name = "OrInstantFilter")
	@XmlSeeAlso(
	{})
	@JsonSubTypes(
	{})
	@JsonDeserialize
	class OrInstantFilter
			extends MultipleFilter<Instant, InstantFilter>
			implements InstantFilter
	{
		private static final long serialVersionUID = 1L;
		
		public OrInstantFilter()
		{
			super(false);
		}
		
		// Same rules as the and list of AndInstantFilter. combineFilters assigns a caller's list
		// straight to this field.
		@NotEmpty
		@XmlElement(required = true)
		@JsonDeserialize(contentUsing = InstantFilter.Deserialiser.class)
		public List<@NotNull @Valid InstantFilter> or;
		
		@Override
		public List<InstantFilter> getFiltersAbstract()
		{
			return or;
		}
	}

	// Each concrete subclass adds exactly one operand field, named after its operator. Deduction
	// separates the six by that property name, so a new comparison needs a unique field name and
	// entries in both subtype lists.
	@XmlType(name = "InstantComparison")
	@XmlSeeAlso(
	{
		InstantEq.class, InstantNe.class, InstantLt.class, InstantLe.class, InstantGe.class, InstantGt.class
	})
	@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
	@JsonSubTypes(
	{
		@JsonSubTypes.Type(InstantEq.class),
		@JsonSubTypes.Type(InstantNe.class),
		@JsonSubTypes.Type(InstantLt.class),
		@JsonSubTypes.Type(InstantLe.class),
		@JsonSubTypes.Type(InstantGe.class),
		@JsonSubTypes.Type(InstantGt.class)
	})
	@JsonDeserialize(using = Deserialiser.class)
	abstract class InstantComparison
			implements InstantFilter, Serializable, FlatAttributeSelection<Number, Instant>
	{
		private static final long serialVersionUID = 1L;
		
		// Set from the runtime class at construction, so an InstantGe carries "InstantGe". The
		// size constraint rejects an empty value.
		@Size(min = 1)
		public String subClass = getClass().getSimpleName();
	}

	class Deserialiser
			extends Deserialisers.AbstractDeserialiser<Instant, InstantComparison>
	{
		public Deserialiser()
		{
			super(InstantComparison.class);
		}
		
		@Override
		protected InstantComparison createSingletonComparison(Instant t)
		{
			InstantEq ret = new InstantEq();
			if (null != t)
				ret.eq = t;
			return ret;
		}
		
		/**
		 * InstantDeserializer.INSTANT accepts an ISO-8601 text value or a numeric epoch timestamp.
		 * How a number is scaled depends on the ObjectMapper's timestamp settings carried by ctxt.
		 */
		@Override
		protected Instant parsePlainValue(JsonParser p, DeserializationContext ctxt)
				throws IOException
		{
			return InstantDeserializer.INSTANT.deserialize(p, ctxt);
		}
	}

	@XmlType(name = "InstantEq")
	@XmlSeeAlso(
	{})
	@JsonSubTypes(
	{})
	@JsonDeserialize
	class InstantEq
			extends InstantComparison
	{
		private static final long serialVersionUID = 1L;
		
		// Unlike lt, le, ge and gt, this operand has no @NotNull or required marker, so a null
		// value passes validation. The same holds for InstantNe.ne.
		public Instant eq;
		
		// EQ pairs with eq. Keep each operator constant matched to its own operand field.
		@Override
		public Number getOperatorAbstract()
		{
			return Number.EQ;
		}
		
		@Override
		public Instant getValueAbstract()
		{
			return eq;
		}
	}

	@XmlType(name = "InstantNe")
	@XmlSeeAlso(
	{})
	@JsonSubTypes(
	{})
	@JsonDeserialize
	class InstantNe
			extends InstantComparison
	{
		private static final long serialVersionUID = 1L;
		
		public Instant ne;
		
		@Override
		public Number getOperatorAbstract()
		{
			return Number.NE;
		}
		
		@Override
		public Instant getValueAbstract()
		{
			return ne;
		}
	}

	@XmlType(name = "InstantLt")
	@XmlSeeAlso(
	{})
	@JsonSubTypes(
	{})
	@JsonDeserialize
	class InstantLt
			extends InstantComparison
	{
		private static final long serialVersionUID = 1L;
		
		// Required in XML and non-null under bean validation, as are the other ordering operands.
		@NotNull
		@XmlElement(required = true)
		public Instant lt;
		
		@Override
		public Number getOperatorAbstract()
		{
			return Number.LT;
		}
		
		@Override
		public Instant getValueAbstract()
		{
			return lt;
		}
	}

	@XmlType(name = "InstantLe")
	@XmlSeeAlso(
	{})
	@JsonSubTypes(
	{})
	@JsonDeserialize
	class InstantLe
			extends InstantComparison
	{
		private static final long serialVersionUID = 1L;
		
		@NotNull
		@XmlElement(required = true)
		public Instant le;
		
		@Override
		public Number getOperatorAbstract()
		{
			return Number.LE;
		}
		
		@Override
		public Instant getValueAbstract()
		{
			return le;
		}
	}

	@XmlType(name = "InstantGe")
	@XmlSeeAlso(
	{})
	@JsonSubTypes(
	{})
	@JsonDeserialize
	class InstantGe
			extends InstantComparison
	{
		private static final long serialVersionUID = 1L;
		
		@NotNull
		@XmlElement(required = true)
		public Instant ge;
		
		@Override
		public Number getOperatorAbstract()
		{
			return Number.GE;
		}
		
		@Override
		public Instant getValueAbstract()
		{
			return ge;
		}
	}

	@XmlType(name = "InstantGt")
	@XmlSeeAlso(
	{})
	@JsonSubTypes(
	{})
	@JsonDeserialize
	class InstantGt
			extends InstantComparison
	{
		private static final long serialVersionUID = 1L;
		
		@NotNull
		@XmlElement(required = true)
		public Instant gt;
		
		@Override
		public Number getOperatorAbstract()
		{
			return Number.GT;
		}
		
		@Override
		public Instant getValueAbstract()
		{
			return gt;
		}
	}

	// Binds the generic filter type deserialiser to the Instant types. The last type argument is
	// the class itself, so copies keep their concrete type.
	class InstantFilterTypeDeserialiser
			extends Deserialisers.FilterTypeDeserialiser<Instant, Number, InstantFilter, InstantComparison,
					OrInstantFilter, InstantFilterTypeDeserialiser>
	{
		private static final long serialVersionUID = 1L;
		
		public InstantFilterTypeDeserialiser(JavaType bt, TypeIdResolver idRes, JavaType defaultImpl,
				DeserializationConfig config, Collection<NamedType> subtypes)
		{
			// InstantComparison.class marks which subtree holds the single comparisons, as opposed
			// to the AND/OR nodes.
			super(bt, idRes, defaultImpl, config, subtypes, InstantComparison.class);
		}
		
		public InstantFilterTypeDeserialiser(InstantFilterTypeDeserialiser src, BeanProperty property)
		{
			super(src, property);
		}
		
		/**
		 * Must construct this subclass, so copies bound to a property keep the Instant-specific
		 * combineFilters.
		 */
		@Override
		protected InstantFilterTypeDeserialiser createCopy(BeanProperty prop)
		{
			return new InstantFilterTypeDeserialiser(this, prop);
		}
		
		/**
		 * Builds an OrInstantFilter, whose constructor passes false to MultipleFilter, and stores
		 * the given list itself as or without copying. Two comparisons, InstantLt and InstantGt,
		 * become one OR node holding both.
		 */
		@Override
		protected OrInstantFilter combineFilters(List<InstantFilter> filters)
		{
			OrInstantFilter ret = new OrInstantFilter();
			ret.or = filters;
			return ret;
		}
	}

	// Named by @JsonTypeResolver on InstantFilter. It only swaps in InstantFilterTypeDeserialiser
	// where the builder creates a deducing type deserialiser.
	class TypeResolverBuilder
			extends MostCommonTypeResolverBuilder
	{
		@Override
		protected TypeDeserializer createDeducingDeserialiser(DeserializationConfig config, JavaType baseType,
				Collection<NamedType> subtypes, TypeIdResolver idRes, JavaType defaultImpl)
		{
			return new InstantFilterTypeDeserialiser(baseType, idRes, defaultImpl, config, subtypes);
		}
	}
}
