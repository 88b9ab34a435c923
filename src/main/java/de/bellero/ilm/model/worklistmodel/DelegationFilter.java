package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.bellero.ilm.base.sessionmanagement.CollectionQaFilter;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgentFilter;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.Deserialisers;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.filter.StringFilter;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A filter for {@link Delegation delegations}.
 */
@XmlType(name = "DelegationFilter")
@XmlSeeAlso(value = { DelegationFilter.AndDelFilter.class, DelegationFilter.OrDelFilter.class,
		DelegationFilter.DelegationSelection.class,
		DelegationFilter.DelegationNullEq.class, DelegationFilter.DelegationNullNe.class, })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(value = { @JsonSubTypes.Type(DelegationFilter.AndDelFilter.class),
		@JsonSubTypes.Type(DelegationFilter.OrDelFilter.class),
		@JsonSubTypes.Type(DelegationFilter.DelegationSelection.class),
		@JsonSubTypes.Type(DelegationFilter.DelegationNullEq.class),
		@JsonSubTypes.Type(DelegationFilter.DelegationNullNe.class) })
@JsonDeserialize(using = DelegationFilter.NullPreDeserialiser.class)
public interface DelegationFilter extends AtomicAttributeFilter<Delegation> {

	// A JSON null for a delegation filter becomes a DelegationNullEq. The same deserialiser is
	// applied to each element of the and/or lists, so null entries there also become null checks.
	static class NullPreDeserialiser extends Deserialisers.PlainNullPreDeserialiser<Delegation, DelegationNullEq> {

		@Override
		public DelegationNullEq getNullValue(DeserializationContext ctxt) {
			return new DelegationNullEq();
		}

	}

	/**
	 * Combines several {@link DelegationFilter filters} with the {@link FilterType} 'AND'.
	 */
	@XmlType(name = "AndDelFilter")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize()
	public static class AndDelFilter extends MultipleFilter<Delegation, @Valid DelegationFilter>
		implements DelegationFilter {

		// The property name "and" is what deduction uses to tell this class from OrDelFilter.
		// @NotEmpty requires at least one sub-filter.
		private static final long serialVersionUID = 1L;

		/** Sub-filters */
		@NotEmpty
		@XmlElement(required = true)
		@JsonDeserialize(contentUsing = NullPreDeserialiser.class)
		public List<@NotNull @Valid DelegationFilter> and;

		public AndDelFilter() {
			// true selects AND; OrDelFilter passes false.
			super(true);
		}

		@Override
		public List<DelegationFilter> getFiltersAbstract() {
			// Returns the field itself, which is null when no sub-filters were set.
			return and;
		}

	}

	/**
	 * Combines several {@link DelegationFilter filters} with the {@link FilterType} 'OR'.
	 */
	@XmlType(name = "OrDelFilter")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize()
	public static class OrDelFilter extends MultipleFilter<Delegation, @Valid DelegationFilter>
		implements DelegationFilter {

		private static final long serialVersionUID = 1L;

		/** Sub-filters */
		@NotEmpty
		@XmlElement(required = true)
		@JsonDeserialize(contentUsing = NullPreDeserialiser.class)
		public List<@NotNull @Valid DelegationFilter> or;

		public OrDelFilter() {
			// false selects OR. The property "or" is what deduction uses to pick this class.
			super(false);
		}

		@Override
		public List<DelegationFilter> getFiltersAbstract() {
			return or;
		}

	}

	/**
	 * A filter for {@link Delegation delegations}.
	 */
	@XmlType(name = "DelegationSelection")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize()
	public static class DelegationSelection implements DelegationFilter, Serializable {

		// All three filters may be null. Deduction picks this class by the properties delegator,
		// recipients and comment.
		private static final long serialVersionUID = 1L;

		/** Filter for the delegating agent */
		public QualifiedAgentFilter delegator;

		/** Filters for the recipients */
		public CollectionQaFilter recipients;

		/** Filter for the comment */
		public StringFilter comment;

	}

	/**
	 * A filter to check whether the delegation is {@code null} or not
	 */
	@XmlType(name = "DelegationNullEq")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize()
	public static class DelegationNullEq extends AtomicAttributeFilter.NullComparison<Delegation> implements DelegationFilter {

		// The property "eq" is all that tells this class apart from DelegationNullNe under
		// deduction. @Null allows only {"eq": null}.
		private static final long serialVersionUID = 1L;

		/** Must be {@code null}; makes the intention of the filter clear to users */
		public @Null String eq;

		/** Sets {@link #eq} to be checked to make the intention of the filter clear to users */
		public DelegationNullEq() {
			// true marks the "is null" check; DelegationNullNe passes false.
			super(true);
		}

	}

	/**
	 * A filter to check whether the delegation is not {@code null} or not
	 */
	@XmlType(name = "DelegationNullNe")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {})
	@JsonDeserialize()
	public static class DelegationNullNe extends AtomicAttributeFilter.NullComparison<Delegation> implements DelegationFilter {

		private static final long serialVersionUID = 1L;

		/** Must be {@code null}; makes the intention of the filter clear to users */
		public @Null String ne;

		/** Sets {@link #ne} to be checked to make the intention of the filter clear to users */
		public DelegationNullNe() {
			// false marks the "is not null" check.
			super(false);
		}

	}

}
