/*
 * Defines the filters applied to an EbpInstanceReference: and and or combinations of nested
 * filters, an attribute selection, and comparisons for equality or inequality with null. Jackson
 * deduces the concrete type from the property names, such as and, or, eq or ne.
 * NullPreDeserialiser turns a JSON null into an EbpInstanceReferenceNullEq, whether the null is
 * the whole filter or an element of an and or or list. The and and or classes hand their lists to
 * the MultipleFilter base through getFiltersAbstract.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.Deserialisers;
import de.bellero.ilm.model.filter.IntegerFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.globals.EbpTypeFilter;
import de.bellero.ilm.util.CollectionUriFilter;
import de.bellero.ilm.util.UuidFilter;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EbpInstanceReferenceFilter")
@XmlSeeAlso(
{ EbpInstanceReferenceFilter.AndEirFilter.class, EbpInstanceReferenceFilter.OrEirFilter.class,
		EbpInstanceReferenceFilter.EbpInstanceReferenceSelection.class,
		EbpInstanceReferenceFilter.EbpInstanceReferenceNullEq.class,
		EbpInstanceReferenceFilter.EbpInstanceReferenceNullNe.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(
{ @JsonSubTypes.Type(EbpInstanceReferenceFilter.AndEirFilter.class), @JsonSubTypes.Type(EbpInstanceReferenceFilter.OrEirFilter.class),
		@JsonSubTypes.Type(EbpInstanceReferenceFilter.EbpInstanceReferenceSelection.class),
		@JsonSubTypes.Type(EbpInstanceReferenceFilter.EbpInstanceReferenceNullEq.class),
		@JsonSubTypes.Type(EbpInstanceReferenceFilter.EbpInstanceReferenceNullNe.class) })
@JsonDeserialize(using = EbpInstanceReferenceFilter.NullPreDeserialiser.class)
public interface EbpInstanceReferenceFilter extends AtomicAttributeFilter<EbpInstanceReference>
{
	// Jackson calls getNullValue for a null token, and each call returns a new
	// EbpInstanceReferenceNullEq, so a null filter reads as an equals-null comparison.
	public static class NullPreDeserialiser extends
			Deserialisers.PlainNullPreDeserialiser<EbpInstanceReference, EbpInstanceReferenceNullEq>
	{
		@Override
		public EbpInstanceReferenceNullEq getNullValue( DeserializationContext ctxt )
		{
			return new EbpInstanceReferenceNullEq();
		}
	}

	// The bare JsonDeserialize keeps this concrete class on default bean deserialisation instead
	// of the interface's NullPreDeserialiser; the other nested filter classes do the same.
	@XmlType(name = "AndEirFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	public static class AndEirFilter extends MultipleFilter<EbpInstanceReference, @Valid EbpInstanceReferenceFilter>
			implements EbpInstanceReferenceFilter
	{
		private static final long serialVersionUID = 1L;

		// Needs at least one entry. contentUsing applies the null pre-deserialiser to each
		// element, so [null, {"nodeId": {...}}] gives an EbpInstanceReferenceNullEq followed by a
		// selection, which also meets the @NotNull element rule.
		@NotEmpty
		@XmlElement(required = true)
		@JsonDeserialize(
						contentUsing = EbpInstanceReferenceFilter.NullPreDeserialiser.class )
		public List<@NotNull @Valid EbpInstanceReferenceFilter> and;

		// Passes true to the MultipleFilter base; OrEirFilter is the same except that it passes
		// false and names its list or.
		public AndEirFilter()
		{
			super( true );
		}

		// Hands the and list to the MultipleFilter base as is, so this returns null if the list
		// was never set.
		@Override
		public List<EbpInstanceReferenceFilter> getFiltersAbstract()
		{
			return and;
		}
	}

	@XmlType(name = "OrEirFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	public static class OrEirFilter extends MultipleFilter<EbpInstanceReference, @Valid EbpInstanceReferenceFilter>
			implements EbpInstanceReferenceFilter
	{
		private static final long serialVersionUID = 1L;

		@NotEmpty
		@XmlElement(required = true)
		@JsonDeserialize(
						contentUsing = EbpInstanceReferenceFilter.NullPreDeserialiser.class )
		public List<@NotNull @Valid EbpInstanceReferenceFilter> or;

		public OrEirFilter()
		{
			super( false );
		}

		@Override
		public List<EbpInstanceReferenceFilter> getFiltersAbstract()
		{
			return or;
		}
	}

	// Each field filters the EbpInstanceReference property of the same name; the two URI lists use
	// CollectionUriFilter.
	@XmlType(name = "EbpInstanceReferenceSelection")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	public static class EbpInstanceReferenceSelection implements EbpInstanceReferenceFilter, Serializable
	{
		private static final long serialVersionUID = 1L;
		public EbpTypeFilter type;
		public UuidFilter instanceId;
		public UuidFilter instanceLogId;
		public UuidFilter baseTemplateId;
		public IntegerFilter nodeId;
		public IntegerFilter nodeIteration;
		public CollectionUriFilter executionManagerUris;
		public CollectionUriFilter runtimeManagerUris;
	}

	@XmlType(name = "EbpInstanceReferenceNullEq")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	public static class EbpInstanceReferenceNullEq extends NullComparison<EbpInstanceReference>
			implements EbpInstanceReferenceFilter
	{
		private static final long serialVersionUID = 1L;

		// Marker key for deduction: {"eq": null} maps to this class, and @Null rejects any other
		// value. EbpInstanceReferenceNullNe does the same with ne and passes false.
		@Null
		public String eq;

		public EbpInstanceReferenceNullEq()
		{
			super( true );
		}
	}

	@XmlType(name = "EbpInstanceReferenceNullNe")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	public static class EbpInstanceReferenceNullNe extends NullComparison<EbpInstanceReference>
			implements EbpInstanceReferenceFilter
	{
		private static final long serialVersionUID = 1L;

		@Null
		public String ne;

		public EbpInstanceReferenceNullNe()
		{
			super( false );
		}
	}
}
