/*
 * Defines the filter types that test a collection of StructuralDataEdge values, and the JSON and
 * XML binding that picks the concrete type. Jackson reads the interface by deduction: it chooses
 * the nested subtype whose property names match the incoming object. A JSON null becomes a
 * CollectionSdeNullEq before deduction is needed. The all and exists variants apply a
 * StructuralDataEdgeFilter to the elements, and the and and or variants combine further
 * CollectionSdeFilter instances. The size variant tests the element count, and the two null
 * variants compare the collection with null.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.bellero.ilm.model.filter.CollectionAttributeFilter;
import de.bellero.ilm.model.filter.CollectionFilter;
import de.bellero.ilm.model.filter.ContainsFilter;
import de.bellero.ilm.model.filter.Deserialisers;
import de.bellero.ilm.model.filter.MultipleCollFilter;

import javax.validation.Valid;
import javax.validation.constraints.Null;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CollectionSdeFilter")
@XmlSeeAlso(
{ CollectionSdeFilter.AllSdeFilter.class, CollectionSdeFilter.ExistsSdeFilter.class, CollectionSdeFilter.AndCollSdeFilter.class,
		CollectionSdeFilter.OrCollSdeFilter.class, CollectionSdeFilter.CollectionSdeSizeFilter.class,
		CollectionSdeFilter.CollectionSdeNullEq.class, CollectionSdeFilter.CollectionSdeNullNe.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(
{ @JsonSubTypes.Type(CollectionSdeFilter.AllSdeFilter.class), @JsonSubTypes.Type(CollectionSdeFilter.ExistsSdeFilter.class),
		@JsonSubTypes.Type(CollectionSdeFilter.AndCollSdeFilter.class), @JsonSubTypes.Type(CollectionSdeFilter.OrCollSdeFilter.class),
		@JsonSubTypes.Type(CollectionSdeFilter.CollectionSdeSizeFilter.class), @JsonSubTypes.Type(CollectionSdeFilter.CollectionSdeNullEq.class),
		@JsonSubTypes.Type(CollectionSdeFilter.CollectionSdeNullNe.class) })
@JsonDeserialize(using = CollectionSdeFilter.NullPreDeserialiser.class)
public interface CollectionSdeFilter extends CollectionFilter<StructuralDataEdge>
{
	// Jackson calls getNullValue when the token for a CollectionSdeFilter is a JSON null, so a
	// null filter arrives as a new CollectionSdeNullEq object rather than as a Java null.
	public static class NullPreDeserialiser
			extends Deserialisers.PlainNullCollectionPreDeserialiser<StructuralDataEdge, CollectionSdeNullEq>
	{
		@Override
		public CollectionSdeNullEq getNullValue( DeserializationContext ctxt )
		{
			return new CollectionSdeNullEq();
		}
	}

	// The bare JsonDeserialize gives this concrete type default bean deserialisation in place of
	// the interface's NullPreDeserialiser, and the empty subtype lists keep it from inheriting the
	// interface's lists. Every other nested filter class repeats this pattern.
	@XmlType(name = "AllSdeFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	public static class AllSdeFilter extends ContainsFilter.AllFilter<StructuralDataEdge, @Valid StructuralDataEdgeFilter>
			implements CollectionSdeFilter
	{
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name = "ExistsSdeFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	public static class ExistsSdeFilter extends ContainsFilter.ExistsFilter<StructuralDataEdge, @Valid StructuralDataEdgeFilter>
			implements CollectionSdeFilter
	{
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name = "AndCollSdeFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	public static class AndCollSdeFilter extends MultipleCollFilter.AndCollFilter<StructuralDataEdge, CollectionSdeFilter>
			implements CollectionSdeFilter
	{
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name = "OrCollSdeFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	public static class OrCollSdeFilter extends MultipleCollFilter.OrCollFilter<StructuralDataEdge, CollectionSdeFilter>
			implements CollectionSdeFilter
	{
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name = "CollectionSdeSizeFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	public static class CollectionSdeSizeFilter extends CollectionAttributeFilter.CollectionSizeFilter<StructuralDataEdge>
			implements CollectionSdeFilter
	{
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name = "CollectionSdeNullEq")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	public static class CollectionSdeNullEq extends NullCollectionComparison<StructuralDataEdge> implements CollectionSdeFilter
	{
		private static final long serialVersionUID = 1L;

		// Only the key matters here. The object {"eq": null} is deduced to this class because eq
		// is its sole property, and @Null rejects any non-null value during validation.
		@Null
		public String eq;

		// Passes true to NullCollectionComparison, while CollectionSdeNullNe passes false; apart
		// from the marker field and type name, that is the only difference between the two
		// classes.
		public CollectionSdeNullEq()
		{
			super( true );
		}
	}

	@XmlType(name = "CollectionSdeNullNe")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	public static class CollectionSdeNullNe extends NullCollectionComparison<StructuralDataEdge> implements CollectionSdeFilter
	{
		private static final long serialVersionUID = 1L;

		// Marker property that lets deduction pick this class for {"ne": null}; like eq, it must
		// stay null.
		@Null
		public String ne;

		public CollectionSdeNullNe()
		{
			super( false );
		}
	}
}
