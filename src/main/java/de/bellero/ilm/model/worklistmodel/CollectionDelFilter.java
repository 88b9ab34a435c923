package de.bellero.ilm.model.worklistmodel;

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

/**
 * A filter for {@link java.util.List lists} of {@link Delegation}
 */
@XmlType(name = "CollectionDelFilter")
@XmlSeeAlso(value = { CollectionDelFilter.AllDelFilter.class, CollectionDelFilter.ExistsDelFilter.class,
		CollectionDelFilter.AndCollDelFilter.class, CollectionDelFilter.OrCollDelFilter.class,
		CollectionDelFilter.CollectionDelSizeFilter.class,
		CollectionDelFilter.CollectionDelNullEq.class, CollectionDelFilter.CollectionDelNullNe.class, })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(value = { @JsonSubTypes.Type(CollectionDelFilter.AllDelFilter.class),
		@JsonSubTypes.Type(CollectionDelFilter.ExistsDelFilter.class),
		@JsonSubTypes.Type(CollectionDelFilter.AndCollDelFilter.class),
		@JsonSubTypes.Type(CollectionDelFilter.OrCollDelFilter.class),
		@JsonSubTypes.Type(CollectionDelFilter.CollectionDelSizeFilter.class),
		@JsonSubTypes.Type(CollectionDelFilter.CollectionDelNullEq.class),
		@JsonSubTypes.Type(CollectionDelFilter.CollectionDelNullNe.class) })
@JsonDeserialize(using = CollectionDelFilter.NullPreDeserialiser.class)
public interface CollectionDelFilter extends CollectionFilter<Delegation> {

	// Jackson calls getNullValue when the JSON value is null. A null collection-of-delegations
	// filter is therefore read as a CollectionDelNullEq ("the collection is null") rather than as
	// Java null.
	static class NullPreDeserialiser extends Deserialisers.PlainNullCollectionPreDeserialiser<Delegation, CollectionDelNullEq> {

		@Override
		public CollectionDelNullEq getNullValue(DeserializationContext ctxt) {
			// A new instance on each call, because the filter classes have public mutable fields.
			return new CollectionDelNullEq();
		}

	}

	/**
	 * All {@link Delegation delegations} must match the specified
	 * {@link DelegationFilter filter}.
	 */
	@XmlType(name = "AllDelFilter")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize()
	public static class AllDelFilter extends ContainsFilter.AllFilter<Delegation, @Valid DelegationFilter>
			implements CollectionDelFilter {

		// The empty @JsonDeserialize() and @JsonSubTypes on each subtype override the ones
		// inherited from CollectionDelFilter. The concrete type is then read as a plain bean
		// instead of going through NullPreDeserialiser and deduction again.
		private static final long serialVersionUID = 1L;

		// empty
	}

	/**
	 * At least one of the {@link Delegation delegations} must match the specified
	 * {@link DelegationFilter filter}.
	 */
	@XmlType(name = "ExistsDelFilter")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize()
	public static class ExistsDelFilter extends ContainsFilter.ExistsFilter<Delegation, @Valid DelegationFilter>
			implements CollectionDelFilter {

		private static final long serialVersionUID = 1L;

		// empty
	}

	/**
	 * Combines several {@link CollectionFilter filters} with the {@link FilterType}
	 * {@link FilterType#AND} (i. e. all of the filters must match).
	 */
	@XmlType(name = "AndCollDelFilter")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize()
	public static class AndCollDelFilter extends MultipleCollFilter.AndCollFilter<Delegation, CollectionDelFilter>
			implements CollectionDelFilter {

		private static final long serialVersionUID = 1L;

		// empty
	}

	/**
	 * Combines several {@link CollectionFilter filters} with the {@link FilterType} {@link FilterType#OR}
	 *         (i. e. at least one of the filters must match).
	 */
	@XmlType(name = "OrCollDelFilter")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize()
	public static class OrCollDelFilter extends MultipleCollFilter.OrCollFilter<Delegation, CollectionDelFilter>
			implements CollectionDelFilter {

		private static final long serialVersionUID = 1L;

		// empty
	}

	/** A filter for the size of collections */
	@XmlType(name = "CollectionDelSizeFilter")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize()
	public static class CollectionDelSizeFilter extends CollectionAttributeFilter.CollectionSizeFilter<Delegation>
			implements CollectionDelFilter {

		private static final long serialVersionUID = 1L;

		// empty
	}

	/**
	 * A filter to check whether the collection is {@code null} or not
	 */
	@XmlType(name = "CollectionDelNullEq")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize()
	public static class CollectionDelNullEq extends CollectionFilter.NullCollectionComparison<Delegation>
			implements CollectionDelFilter {

		// Deduction picks the subtype from the property names present. The property "eq" is all
		// that tells this class apart from CollectionDelNullNe, so JSON reads {"eq": null}. @Null
		// rejects any other value.
		private static final long serialVersionUID = 1L;

		/** Must be {@code null}; makes the intention of the filter clear to users */
		public @Null String eq;

		/** Sets {@link #eq} to be checked to make the intention of the filter clear to users */
		public CollectionDelNullEq() {
			// true marks the "is null" check; CollectionDelNullNe passes false.
			super(true);
		}

	}

	/**
	 * A filter to check whether the collection is not {@code null} or not
	 */
	@XmlType(name = "CollectionDelNullNe")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize()
	public static class CollectionDelNullNe extends CollectionFilter.NullCollectionComparison<Delegation>
			implements CollectionDelFilter {

		private static final long serialVersionUID = 1L;

		/** Must be {@code null}; makes the intention of the filter clear to users */
		public @Null String ne;

		/** Sets {@link #ne} to be checked to make the intention of the filter clear to users */
		public CollectionDelNullNe() {
			// false marks the "is not null" check. The property "ne" is what deduction uses to
			// pick this class.
			super(false);
		}

	}

}
