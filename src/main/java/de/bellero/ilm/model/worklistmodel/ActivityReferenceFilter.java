/*
 * Filter tree over ActivityReference values. AndActRefFilter and OrActRefFilter are inner nodes
 * whose operands are again ActivityReferenceFilters, so conjunctions and disjunctions nest to any
 * depth. The @Valid on the operand type makes validation walk the whole tree.
 * ActivityReferenceSelection is the leaf, constraining the reference type and the user attributes.
 * Jackson chooses among the three by deducing the type from the JSON properties through
 * MostCommonTypeResolverBuilder. The selection is in turn extended by instance and group
 * selections, so deduction runs again at that level.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.model.common.UserAttributesFilter;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Object representation of an {@link de.bellero.adept2.model.worklistmodel.ActivityReferenceFilter
 * ActivityReferenceFilter}.
 */
// @formatter:off
@XmlType(name = "ActivityReferenceFilter")
// if there is any subclass of this interface, it must be referenced here
@XmlSeeAlso({
	// These are the three concrete shapes of the filter; a new one must also be added to
	// JsonSubTypes below, or neither binder will know it.
	ActivityReferenceFilter.AndActRefFilter.class,
	ActivityReferenceFilter.OrActRefFilter.class,
	ActivityReferenceFilter.ActivityReferenceSelection.class
	})
@JsonTypeInfo(
	use = JsonTypeInfo.Id.DEDUCTION
	)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({
	// Deduction can only choose among the types listed here.
	@JsonSubTypes.Type(value = ActivityReferenceFilter.AndActRefFilter.class),
	@JsonSubTypes.Type(value = ActivityReferenceFilter.OrActRefFilter.class),
	@JsonSubTypes.Type(value = ActivityReferenceFilter.ActivityReferenceSelection.class)
	})
// @formatter:on
public interface ActivityReferenceFilter extends AtomicAttributeFilter<de.bellero.ilm.model.worklistmodel.ActivityReference> {

	/**
	 * ILM implementation of an {@link de.bellero.adept2.model.worklistmodel.ActivityReferenceFilter.AndActivityReferenceFilter
	 * AndActivityReferenceFilter}.
	 */
	// @formatter:off
	@XmlType(name = "AndActRefFilter")
	// if there is any subclass of this class, it must be referenced here
	@XmlSeeAlso({ })
	// in case of inheritance, any subclasses need to be referenced here to work properly with this ObjectMapper
	@JsonSubTypes({ })
	// @formatter:on
	public static class AndActRefFilter extends
			MultipleFilter.AndFilter<de.bellero.ilm.model.worklistmodel.ActivityReference, @Valid ActivityReferenceFilter>
			implements ActivityReferenceFilter {

		// The body adds nothing, so all state and behaviour are inherited from
		// MultipleFilter.AndFilter. The type arguments only fix the operand type to
		// ActivityReferenceFilter.
		private static final long serialVersionUID = 1L;
	}

	/**
	 * ILM implementation of an {@link de.bellero.adept2.model.worklistmodel.ActivityReferenceFilter.OrActivityReferenceFilter
	 * OrActivityReferenceFilter}.
	 */
	// @formatter:off
	@XmlType(name = "OrActRefFilter")
	// if there is any subclass of this class, it must be referenced here
	@XmlSeeAlso({ })
	// in case of inheritance, any subclasses need to be referenced here to work properly with this ObjectMapper
	@JsonSubTypes({ })
	// @formatter:on
	public static class OrActRefFilter extends
			MultipleFilter.OrFilter<de.bellero.ilm.model.worklistmodel.ActivityReference, @Valid ActivityReferenceFilter>
			implements ActivityReferenceFilter {

		// As with AndActRefFilter, everything is inherited, here from MultipleFilter.OrFilter.
		private static final long serialVersionUID = 1L;
	}

	/**
	 * ILM implementation of an
	 * {@link de.bellero.adept2.model.worklistmodel.ActivityReferenceFilter.ActivityReferenceSelection
	 * ActivityReferenceSelection}.
	 */
	// @formatter:off
	@XmlType(name = "ActivityReferenceSelection")
	// if there is any subclass of this class, it must be referenced here
	@XmlSeeAlso({
		// Subclasses of the selection must be listed here and in the JsonSubTypes below.
		AfInstanceReferenceSelection.class,
		GroupReferenceSelection.class
		})
	// if there is any subclass of this class, it must be referenced here to work properly with this ObjectMapper
	@JsonTypeInfo(
		use = JsonTypeInfo.Id.DEDUCTION
		)
	@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
	@JsonSubTypes({
		// Deduction here runs only after the outer interface has resolved to
		// ActivityReferenceSelection or one of these.
		@JsonSubTypes.Type(value = AfInstanceReferenceSelection.class),
		@JsonSubTypes.Type(value = GroupReferenceSelection.class)
		})
	// @formatter:on
	public static class ActivityReferenceSelection implements ActivityReferenceFilter, Serializable {

		// Both criteria fields may be null. refType uses ActivityReferenceTypeFilter, whose custom
		// deserialiser also accepts a bare enum value or an array of values.
		private static final long serialVersionUID = 1L;

		/**
		 * @see de.bellero.adept2.model.worklistmodel.ActivityReferenceFilter.ActivityReferenceSelection#getTypeValue()
		 */
		public ActivityReferenceTypeFilter refType;

		/**
		 * @see de.bellero.adept2.model.worklistmodel.ActivityReferenceFilter.ActivityReferenceSelection#getUserAttributes()
		 */
		public UserAttributesFilter userAttributes;
	}
}
