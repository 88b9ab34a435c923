package de.bellero.ilm.model.common;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.filter.StringFilter;

import java.io.Serializable;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Filter for {@link GlobalUserAttributes User Attributes}
 */
@XmlType(name = "UserAttributesFilter")
@XmlSeeAlso({ UserAttributesFilter.AndUasFilter.class, UserAttributesFilter.OrUasFilter.class,
		UserAttributesFilter.UserAttributesSelection.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({ @JsonSubTypes.Type(UserAttributesFilter.AndUasFilter.class),
		@JsonSubTypes.Type(UserAttributesFilter.OrUasFilter.class),
		@JsonSubTypes.Type(UserAttributesFilter.UserAttributesSelection.class) })
public interface UserAttributesFilter extends AtomicAttributeFilter<Map<String, String>> {

	/**
	 * {@link MultipleFilter.AndFilter AND Filter} for {@link GlobalUserAttributes User Attributes}
	 */
	@XmlType(name = "AndUasFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	public static class AndUasFilter extends MultipleFilter.AndFilter<Map<String, String>, @Valid UserAttributesFilter>
			implements UserAttributesFilter {

		// The class adds no fields of its own. The empty @XmlSeeAlso and @JsonSubTypes give this
		// leaf type its own empty subtype lists instead of the interface's, and JSON deduction
		// tells it apart from its siblings only by the properties it serializes.
		private static final long serialVersionUID = 1L;
	}

	/**
	 * {@link MultipleFilter.OrFilter OR Filter} for {@link GlobalUserAttributes User Attributes}
	 */
	@XmlType(name = "OrUasFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	public static class OrUasFilter extends MultipleFilter.OrFilter<Map<String, String>, @Valid UserAttributesFilter>
			implements UserAttributesFilter {

		// The class adds no fields. Like AndUasFilter, it relies on its serialized properties
		// alone to be deduced as this subtype, and its empty subtype lists keep the interface's
		// list from applying here.
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Selection Filter for {@link GlobalUserAttributes User Attributes}. Only one
	 * selection filter, if at all, is allowed in an overall filter.
	 */
	@XmlType(name = "UserAttributesSelection")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	public static class UserAttributesSelection implements UserAttributesFilter, Serializable {

		// Under JSON deduction, the "sel" property marks this subtype. The map must hold at least
		// one entry, keys must not be blank, and each value is validated as a StringFilter.
		private static final long serialVersionUID = 1L;

		/** A map containing filters for individual user attributes */
		@NotEmpty
		public Map<@NotBlank String, @Valid StringFilter> sel;
	}
}
