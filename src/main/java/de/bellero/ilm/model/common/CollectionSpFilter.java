/*
 * Defines the filter tree for collections of SimpleParameter values exchanged via XML and JSON.
 * Each nested class binds a generic collection filter from the filter package to SimpleParameter
 * and to this interface: all/exists element matching, and/or combination, size, and null
 * comparison. The JAXB XmlSeeAlso list and the Jackson subtype list name the same seven concrete
 * types. Jackson picks among them by deduction from the property names present. The custom
 * pre-deserialiser takes a CollectionSpNullEq as its null value.
 */
package de.bellero.ilm.model.common;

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

@XmlType(name="CollectionSpFilter")
@XmlSeeAlso({CollectionSpFilter.AllSpFilter.class, CollectionSpFilter.ExistsSpFilter.class, CollectionSpFilter.AndCollSpFilter.class, CollectionSpFilter.OrCollSpFilter.class, CollectionSpFilter.CollectionSpSizeFilter.class, CollectionSpFilter.CollectionSpNullEq.class, CollectionSpFilter.CollectionSpNullNe.class})
@JsonSubTypes({@JsonSubTypes.Type(CollectionSpFilter.AllSpFilter.class), @JsonSubTypes.Type(CollectionSpFilter.ExistsSpFilter.class), @JsonSubTypes.Type(CollectionSpFilter.AndCollSpFilter.class), @JsonSubTypes.Type(CollectionSpFilter.OrCollSpFilter.class), @JsonSubTypes.Type(CollectionSpFilter.CollectionSpSizeFilter.class), @JsonSubTypes.Type(CollectionSpFilter.CollectionSpNullEq.class), @JsonSubTypes.Type(CollectionSpFilter.CollectionSpNullNe.class)})
@JsonTypeInfo(use=JsonTypeInfo.Id.DEDUCTION)
@JsonDeserialize(using=CollectionSpFilter.NullPreDeserialiser.class)
public interface CollectionSpFilter extends CollectionFilter<SimpleParameter>
{
	// Supplies the concrete null-comparison object that the inherited pre-deserialiser requests
	// through getNullValue. Each call creates a fresh instance, so no two deserialised trees share
	// one.
	static class NullPreDeserialiser extends Deserialisers.PlainNullCollectionPreDeserialiser<SimpleParameter, CollectionSpNullEq> {
		@Override
		public CollectionSpNullEq getNullValue(DeserializationContext ctxt) {
			return new CollectionSpNullEq();
		}
	}
	
	// Matches the collection's parameters against a nested SimpleParameterFilter, which @Valid
	// cascades into for bean validation. The bare @JsonDeserialize replaces the interface's custom
	// deserialiser with Jackson's default one for this concrete class, as it does on every sibling
	// below.
	@XmlType(name="AllSpFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	public static class AllSpFilter extends ContainsFilter.AllFilter<SimpleParameter, @Valid SimpleParameterFilter> implements CollectionSpFilter
	{
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name="ExistsSpFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	public static class ExistsSpFilter extends ContainsFilter.ExistsFilter<SimpleParameter, @Valid SimpleParameterFilter> implements CollectionSpFilter
	{
		private static final long serialVersionUID = 1L;
	}

	// Combines nested collection filters of this same interface, so and/or nodes can be nested to
	// any depth.
	@XmlType(name="AndCollSpFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	public static class AndCollSpFilter extends MultipleCollFilter.AndCollFilter<SimpleParameter, CollectionSpFilter> implements CollectionSpFilter
	{
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name="OrCollSpFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	public static class OrCollSpFilter extends MultipleCollFilter.OrCollFilter<SimpleParameter, CollectionSpFilter> implements CollectionSpFilter
	{
		private static final long serialVersionUID = 1L;
	}

	// Filters on the size of the SimpleParameter collection.
	@XmlType(name="CollectionSpSizeFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	public static class CollectionSpSizeFilter extends CollectionAttributeFilter.CollectionSizeFilter<SimpleParameter> implements CollectionSpFilter
	{
		private static final long serialVersionUID = 1L;
	}

	// Passes true to the base null comparison, whereas CollectionSpNullNe passes false; the two
	// differ only in that flag and in their marker field.
	@XmlType(name="CollectionSpNullEq")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	public static class CollectionSpNullEq extends CollectionFilter.NullCollectionComparison<SimpleParameter> implements CollectionSpFilter
	{
		private static final long serialVersionUID = 1L;
		// @Null lets eq validate only when it is absent or null. Its presence as a JSON key is
		// what lets deduction tell this type apart from CollectionSpNullNe.
		@Null
		public String eq;
		public CollectionSpNullEq() { super(true); }
	}

	@XmlType(name="CollectionSpNullNe")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	public static class CollectionSpNullNe extends CollectionFilter.NullCollectionComparison<SimpleParameter> implements CollectionSpFilter
	{
		private static final long serialVersionUID = 1L;
		// The ne key is the marker property that deduction uses to select this type; @Null rejects
		// any non-null value.
		@Null
		public String ne;
		public CollectionSpNullNe() { super(false); }
	}
}
