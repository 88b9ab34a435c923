/*
 * Models the filters that can be applied to a collection of URIs and binds them to JSON and XML.
 * The interface registers seven concrete variants: all and exists checks that apply a UriFilter to
 * the elements, and/or combinations that nest further CollectionUriFilter instances, a size check,
 * and two null comparisons. Jackson chooses a variant by deduction, that is, from the set of
 * properties the incoming object carries. NullPreDeserialiser turns a bare JSON null into a
 * CollectionUriNullEq. Each nested class fixes its generic base class to URI and adds the type
 * names JAXB needs.
 */
package de.bellero.ilm.util;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.bellero.ilm.model.filter.CollectionAttributeFilter;
import de.bellero.ilm.model.filter.CollectionFilter;
import de.bellero.ilm.model.filter.ContainsFilter;
import de.bellero.ilm.model.filter.Deserialisers;
import de.bellero.ilm.model.filter.MultipleCollFilter;

import java.net.URI;

import javax.validation.Valid;
import javax.validation.constraints.Null;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CollectionUriFilter")
@XmlSeeAlso({
	               CollectionUriFilter.AllUriFilter.class,
	               CollectionUriFilter.ExistsUriFilter.class,
	               CollectionUriFilter.AndCollUriFilter.class,
	               CollectionUriFilter.OrCollUriFilter.class,
	               CollectionUriFilter.CollectionUriSizeFilter.class,
	               CollectionUriFilter.CollectionUriNullEq.class,
	               CollectionUriFilter.CollectionUriNullNe.class
               })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(value = {
	               @JsonSubTypes.Type(CollectionUriFilter.AllUriFilter.class),
	               @JsonSubTypes.Type(CollectionUriFilter.ExistsUriFilter.class),
	               @JsonSubTypes.Type(CollectionUriFilter.AndCollUriFilter.class),
	               @JsonSubTypes.Type(CollectionUriFilter.OrCollUriFilter.class),
	               @JsonSubTypes.Type(CollectionUriFilter.CollectionUriSizeFilter.class),
	               @JsonSubTypes.Type(CollectionUriFilter.CollectionUriNullEq.class),
	               @JsonSubTypes.Type(CollectionUriFilter.CollectionUriNullNe.class)
               })
@JsonDeserialize(using = CollectionUriFilter.NullPreDeserialiser.class)
public interface CollectionUriFilter extends CollectionFilter<URI>
{
	/**
	 * Deserialises instances of {@link CollectionUriNullEq} if null is provided instead of a JSON object
	 */
	static class NullPreDeserialiser extends Deserialisers.PlainNullCollectionPreDeserialiser<URI, CollectionUriNullEq>
	{
		/**
		 * Jackson calls this when the token is JSON null, so a null filter arrives as a fresh
		 * CollectionUriNullEq, built with true, instead of as a Java null.
		 */
		@Override
		public CollectionUriNullEq getNullValue(DeserializationContext ctxt)
		{
			return new CollectionUriNullEq();
		}
	}

	// The bare @JsonDeserialize and the empty @JsonSubTypes override the interface's annotations
	// for this class. Jackson therefore reads it with its default bean deserialiser rather than
	// passing through NullPreDeserialiser and the deduction list again, and every variant below
	// repeats this pattern. @Valid on the type argument asks Bean Validation to check the
	// UriFilter values held through it.
	@XmlType(name = "AllUriFilter")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize
	static class AllUriFilter extends ContainsFilter.AllFilter<URI, @Valid UriFilter> implements CollectionUriFilter
	{
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name = "ExistsUriFilter")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize
	static class ExistsUriFilter extends ContainsFilter.ExistsFilter<URI, @Valid UriFilter> implements CollectionUriFilter
	{
		private static final long serialVersionUID = 1L;
	}

	// The element type is CollectionUriFilter itself, so and-combinations can hold or-combinations
	// or any other variant, nested as deep as the input goes.
	@XmlType(name = "AndCollUriFilter")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize
	static class AndCollUriFilter extends MultipleCollFilter.AndCollFilter<URI, CollectionUriFilter> implements CollectionUriFilter
	{
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name = "OrCollUriFilter")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize
	static class OrCollUriFilter extends MultipleCollFilter.OrCollFilter<URI, CollectionUriFilter> implements CollectionUriFilter
	{
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name = "CollectionUriSizeFilter")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize
	static class CollectionUriSizeFilter extends CollectionAttributeFilter.CollectionSizeFilter<URI> implements CollectionUriFilter
	{
		private static final long serialVersionUID = 1L;
	}

	// Passes true where CollectionUriNullNe passes false. The field eq, which @Null allows only as
	// null, gives deduction a property name that tells the two apart, so an object like {"eq":
	// null} selects this class.
	@XmlType(name = "CollectionUriNullEq")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize
	static class CollectionUriNullEq extends CollectionFilter.NullCollectionComparison<URI> implements CollectionUriFilter
	{
		private static final long serialVersionUID = 1L;

		public @Null String eq;

		public CollectionUriNullEq()
		{
			super(true);
		}
	}

	@XmlType(name = "CollectionUriNullNe")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize
	static class CollectionUriNullNe extends CollectionFilter.NullCollectionComparison<URI> implements CollectionUriFilter
	{
		private static final long serialVersionUID = 1L;

		public @Null String ne;

		public CollectionUriNullNe()
		{
			super(false);
		}
	}
}
