/*
 * Models the filters that can be applied to a collection of UUIDs and binds them to JSON and XML,
 * in the same way as its URI counterpart. Seven variants are registered for both JAXB and Jackson:
 * all and exists checks that apply a UuidFilter to elements, and/or combinations of further
 * CollectionUuidFilter instances, a size check, and equality or inequality with null. Jackson
 * deduces the variant from the properties present in the input object. NullPreDeserialiser maps a
 * JSON null to CollectionUuidNullEq, so a null still yields a filter object rather than a Java
 * null.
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

import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.Null;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CollectionUuidFilter")
@XmlSeeAlso({
	               CollectionUuidFilter.AllUuidFilter.class,
	               CollectionUuidFilter.ExistsUuidFilter.class,
	               CollectionUuidFilter.AndCollUuidFilter.class,
	               CollectionUuidFilter.OrCollUuidFilter.class,
	               CollectionUuidFilter.CollectionUuidSizeFilter.class,
	               CollectionUuidFilter.CollectionUuidNullEq.class,
	               CollectionUuidFilter.CollectionUuidNullNe.class
               })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(value = {
	               @JsonSubTypes.Type(CollectionUuidFilter.AllUuidFilter.class),
	               @JsonSubTypes.Type(CollectionUuidFilter.ExistsUuidFilter.class),
	               @JsonSubTypes.Type(CollectionUuidFilter.AndCollUuidFilter.class),
	               @JsonSubTypes.Type(CollectionUuidFilter.OrCollUuidFilter.class),
	               @JsonSubTypes.Type(CollectionUuidFilter.CollectionUuidSizeFilter.class),
	               @JsonSubTypes.Type(CollectionUuidFilter.CollectionUuidNullEq.class),
	               @JsonSubTypes.Type(CollectionUuidFilter.CollectionUuidNullNe.class)
               })
@JsonDeserialize(using = CollectionUuidFilter.NullPreDeserialiser.class)
public interface CollectionUuidFilter extends CollectionFilter<UUID>
{
	/**
	 * Deserialises instances of {@link CollectionUuidNullEq} if null is provided instead of a JSON object
	 */
	static class NullPreDeserialiser extends Deserialisers.PlainNullCollectionPreDeserialiser<UUID, CollectionUuidNullEq>
	{
		/**
		 * Called by Jackson for a null token. Each call builds a new CollectionUuidNullEq, whose
		 * constructor passes true to the null comparison base.
		 */
		@Override
		public CollectionUuidNullEq getNullValue(DeserializationContext ctxt)
		{
			return new CollectionUuidNullEq();
		}
	}

	// The bare @JsonDeserialize and the empty @JsonSubTypes override what the interface declares,
	// so Jackson reads this class with its default bean deserialiser instead of re-entering
	// NullPreDeserialiser and deduction. Every variant below uses the same annotations for that
	// reason, and @Valid on the element type requests validation of the UuidFilter values.
	@XmlType(name = "AllUuidFilter")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize
	static class AllUuidFilter extends ContainsFilter.AllFilter<UUID, @Valid UuidFilter> implements CollectionUuidFilter
	{
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name = "ExistsUuidFilter")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize
	static class ExistsUuidFilter extends ContainsFilter.ExistsFilter<UUID, @Valid UuidFilter> implements CollectionUuidFilter
	{
		private static final long serialVersionUID = 1L;
	}

	// Elements are themselves CollectionUuidFilter instances, so and/or groups can nest each other
	// and any other variant.
	@XmlType(name = "AndCollUuidFilter")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize
	static class AndCollUuidFilter extends MultipleCollFilter.AndCollFilter<UUID, CollectionUuidFilter> implements CollectionUuidFilter
	{
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name = "OrCollUuidFilter")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize
	static class OrCollUuidFilter extends MultipleCollFilter.OrCollFilter<UUID, CollectionUuidFilter> implements CollectionUuidFilter
	{
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name = "CollectionUuidSizeFilter")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize
	static class CollectionUuidSizeFilter extends CollectionAttributeFilter.CollectionSizeFilter<UUID> implements CollectionUuidFilter
	{
		private static final long serialVersionUID = 1L;
	}

	// Differs from CollectionUuidNullNe only in passing true and in the name of its single field.
	// Under deduction, an object holding "eq" selects this class and one holding "ne" selects the
	// other, and @Null rejects any non-null value at validation.
	@XmlType(name = "CollectionUuidNullEq")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize
	static class CollectionUuidNullEq extends CollectionFilter.NullCollectionComparison<UUID> implements CollectionUuidFilter
	{
		private static final long serialVersionUID = 1L;

		public @Null String eq;

		public CollectionUuidNullEq()
		{
			super(true);
		}
	}

	// Passes false to the base. Its ne field must stay null under Bean Validation and gives
	// deduction the property by which it recognises this class.
	@XmlType(name = "CollectionUuidNullNe")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize
	static class CollectionUuidNullNe extends CollectionFilter.NullCollectionComparison<UUID> implements CollectionUuidFilter
	{
		private static final long serialVersionUID = 1L;

		public @Null String ne;

		public CollectionUuidNullNe()
		{
			super(false);
		}
	}
}
