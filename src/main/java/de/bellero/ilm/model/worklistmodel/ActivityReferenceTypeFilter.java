/*
 * Filter on a single ActivityReferenceType value, in one of four shapes: equal to null, not equal
 * to null, in a value list, and not in a value list. The field names eq, ne, in and notIn tell the
 * shapes apart. When JSON is read as the interface, the custom Deserialiser applies, built on
 * NullableEnumComparisonDeserialiser. It maps a JSON null to NullEq through getNullValue, and a
 * bare value or an array of values to an In through the two factory overrides. The concrete
 * classes carry a bare JsonDeserialize. This replaces the custom deserialiser for those types with
 * default bean reading, so objects such as {"notIn":[...]} or {"ne":null} are read through
 * property deduction among the listed subtypes.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.ComparisonOperator;
import de.bellero.ilm.model.filter.Deserialisers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Object representation of an {@link de.bellero.adept2.model.worklistmodel.ActivityReferenceTypeFilter
 * ActivityReferenceTypeFilter}.
 */
// @formatter:off
@XmlType(name = "ActivityReferenceTypeFilter")
// if there is any subclass of this interface, it must be referenced here
@XmlSeeAlso({
	// All four concrete shapes must be listed here and in JsonSubTypes; the abstract comparison
	// class is not needed here.
	ActivityReferenceTypeFilter.ActivityReferenceTypeNullEq.class,
	ActivityReferenceTypeFilter.ActivityReferenceTypeNullNe.class,
	ActivityReferenceTypeFilter.ActivityReferenceTypeIn.class,
	ActivityReferenceTypeFilter.ActivityReferenceTypeNotIn.class
	})
@JsonTypeInfo(
	use = JsonTypeInfo.Id.DEDUCTION
	)
@JsonSubTypes({
	// Deduction works because each shape has a distinct field name: eq, ne, in or notIn.
	@JsonSubTypes.Type(value = ActivityReferenceTypeFilter.ActivityReferenceTypeNullEq.class),
	@JsonSubTypes.Type(value = ActivityReferenceTypeFilter.ActivityReferenceTypeNullNe.class),
	@JsonSubTypes.Type(value = ActivityReferenceTypeFilter.ActivityReferenceTypeIn.class),
	@JsonSubTypes.Type(value = ActivityReferenceTypeFilter.ActivityReferenceTypeNotIn.class)
	})
@JsonDeserialize(using = ActivityReferenceTypeFilter.Deserialiser.class)
// @formatter:on
public interface ActivityReferenceTypeFilter extends
		AtomicAttributeFilter<de.bellero.ilm.model.worklistmodel.ActivityReferenceType> {

	/**
	 * Jackson deserialiser for {@link ActivityReferenceTypeFilter ActivityReferenceTypeFilters}:
	 * <ul>
	 * <li><code>null</code> is deserialised to an {@link ActivityReferenceTypeNullEq ActivityReferenceTypeNullEq}</li>
	 * <li>a single {@link ActivityReferenceType} value is deserialised to an
	 * {@link ActivityReferenceTypeIn ActivityReferenceTypeIn} containing only this value</li>
	 * <li>several {@link ActivityReferenceType} values are deserialised to an
	 * {@link ActivityReferenceTypeIn ActivityReferenceTypeIn} containing these values</li>
	 * </ul>
	 */
	class Deserialiser extends
			Deserialisers.NullableEnumComparisonDeserialiser<de.bellero.ilm.model.worklistmodel.ActivityReferenceType, ActivityReferenceTypeComparison, AtomicAttributeFilter.NullComparison<ActivityReferenceType>> {

		/**
		 * Constructor
		 */
		public Deserialiser() {
			// The class objects give the base deserialiser at runtime the types that its erased
			// type arguments cannot provide.
			super(ActivityReferenceTypeComparison.class, de.bellero.ilm.model.worklistmodel.ActivityReferenceType.class);
		}

		@Override
		protected ActivityReferenceTypeComparison createSingletonComparison(
				de.bellero.ilm.model.worklistmodel.ActivityReferenceType v) {
			// A null v leaves in null, and the NotNull constraint on in then rejects it at
			// validation. The guard is needed because List.of throws on null.
			ActivityReferenceTypeIn ret = new ActivityReferenceTypeIn();
			if (v != null) {
				// With v = TLP, in becomes an immutable one-element list [TLP].
				ret.in = List.of(v);
			}

			return ret;
		}

		@Override
		protected ActivityReferenceTypeComparison createInCompFromEnumValues(
				List<de.bellero.ilm.model.worklistmodel.ActivityReferenceType> enumValues) {
			ActivityReferenceTypeIn in = new ActivityReferenceTypeIn();
			// The list is copied before wrapping, so later changes to the caller's list do not
			// affect the filter. A null list stays null, and an empty list gives an empty in that
			// fails Size(min = 1) at validation. For example, [ACTIVITY, GROUP] becomes an
			// unmodifiable [ACTIVITY, GROUP].
			if (enumValues != null) {
				enumValues = Collections.unmodifiableList(new ArrayList<>(enumValues));
			}
			in.in = enumValues;

			return in;
		}

		/**
		 * Always returns a new {@link ActivityReferenceTypeNullEq ActivityReferenceTypeNullEq} instance.
		 */
		@Override
		public ActivityReferenceTypeNullEq getNullValue(DeserializationContext ctxt) {
			// A new instance is returned each time, so no two results share the public eq field. A
			// JSON null filter therefore means that the type equals null.
			return new ActivityReferenceTypeNullEq();
		}
	}

	/**
	 * ILM implementation of an
	 * {@link de.bellero.adept2.model.worklistmodel.ActivityReferenceTypeFilter.ActivityReferenceTypeComparison
	 * ActivityReferenceTypeComparison}.
	 */
	// @formatter:off
	@XmlType(name = "ActivityReferenceTypeComparison")
	// if there is any subclass of this class, it must be referenced here
	@XmlSeeAlso({
		// Only In and NotIn extend the comparison; both must be listed here and in JsonSubTypes
		// below.
		ActivityReferenceTypeIn.class,
		ActivityReferenceTypeNotIn.class
		})
	@JsonTypeInfo(
		use = JsonTypeInfo.Id.DEDUCTION
		)
	@JsonSubTypes({
		// Deduction picks In or NotIn from whether the object has an in or a notIn property.
		@JsonSubTypes.Type(value = ActivityReferenceTypeIn.class),
		@JsonSubTypes.Type(value = ActivityReferenceTypeNotIn.class)
		})
	// @formatter:on
	@JsonDeserialize
	// default deserialisation instead of the interface's custom Deserialiser
	public abstract static class ActivityReferenceTypeComparison implements ActivityReferenceTypeFilter, Serializable,
	AtomicAttributeFilter.EnumComparison<de.bellero.ilm.model.worklistmodel.ActivityReferenceType> {

		// There is no state here. The operator and the value list come from each subclass through
		// getOperatorAbstract and getValuesAbstract. The bare JsonDeserialize above is also
		// inherited by In and NotIn.
		private static final long serialVersionUID = 1L;
	}

	/**
	 * ILM implementation of an
	 * {@link de.bellero.adept2.model.worklistmodel.ActivityReferenceTypeFilter.ActivityReferenceTypeIn
	 * ActivityReferenceTypeIn}.
	 */
	// @formatter:off
	@XmlType(name = "ActivityReferenceTypeIn")
	// if there is any subclass of this class, it must be referenced here
	@XmlSeeAlso({ })
	// in case of inheritance, any subclasses need to be referenced here to work properly with this ObjectMapper
	@JsonSubTypes({ })
	// @formatter:on
	public static class ActivityReferenceTypeIn extends ActivityReferenceTypeComparison {

		private static final long serialVersionUID = 1L;

		/**
		 * @see de.bellero.adept2.model.worklistmodel.ActivityReferenceTypeFilter.ActivityReferenceTypeComparison#getOperator()
		 */
		@Override
		public ComparisonOperator.Collection getOperatorAbstract() {
			// The operator is fixed by the class, so the only way to switch to exclusion is to use
			// ActivityReferenceTypeNotIn.
			return ComparisonOperator.Collection.IN;
		}

		/**
		 * @see de.bellero.adept2.model.worklistmodel.ActivityReferenceTypeFilter.ActivityReferenceTypeComparison#getValues()
		 */
		@NotNull
		@XmlElement(required = true)
		@Size(min = 1)
		public List<de.bellero.ilm.model.worklistmodel.@NotNull @Valid ActivityReferenceType> in;

		/**
		 * @see de.bellero.adept2.model.worklistmodel.ActivityReferenceTypeFilter.ActivityReferenceTypeComparison#getValues()
		 */
		@Override
		public List<de.bellero.ilm.model.worklistmodel.ActivityReferenceType> getValuesAbstract() {
			// A null in gives null, not an empty list.
			List<de.bellero.ilm.model.worklistmodel.ActivityReferenceType> ret = null;
			if (this.in != null) {
				// This is a read-only view and not a copy. Callers of the getter cannot modify the
				// list, but changes made through the public in field still show through.
				ret = Collections.unmodifiableList(this.in);
			}

			return ret;
		}
	}

	/**
	 * ILM implementation of an
	 * {@link de.bellero.adept2.model.worklistmodel.ActivityReferenceTypeFilter.ActivityReferenceTypeNotIn
	 * ActivityReferenceTypeNotIn}.
	 */
	// @formatter:off
	@XmlType(name = "ActivityReferenceTypeNotIn")
	// if there is any subclass of this class, it must be referenced here
	@XmlSeeAlso({ })
	// in case of inheritance, any subclasses need to be referenced here to work properly with this ObjectMapper
	@JsonSubTypes({ })
	// @formatter:on
	public static class ActivityReferenceTypeNotIn extends ActivityReferenceTypeComparison {

		private static final long serialVersionUID = 1L;

		/**
		 * @see de.bellero.adept2.model.worklistmodel.ActivityReferenceTypeFilter.ActivityReferenceTypeComparison#getOperator()
		 */
		@Override
		public ComparisonOperator.Collection getOperatorAbstract() {
			// The operator is fixed to NOT_IN, the only thing besides the field name that
			// distinguishes this class from ActivityReferenceTypeIn.
			return ComparisonOperator.Collection.NOT_IN;
		}

		/**
		 * @see de.bellero.adept2.model.worklistmodel.ActivityReferenceTypeFilter.ActivityReferenceTypeComparison#getValues()
		 */
		@NotNull
		@XmlElement(required = true)
		@Size(min = 1)
		public List<de.bellero.ilm.model.worklistmodel.@NotNull @Valid ActivityReferenceType> notIn;

		/**
		 * @see de.bellero.adept2.model.worklistmodel.ActivityReferenceTypeFilter.ActivityReferenceTypeComparison#getValues()
		 */
		@Override
		public List<de.bellero.ilm.model.worklistmodel.ActivityReferenceType> getValuesAbstract() {
			// A null notIn gives null; otherwise the result is a read-only view of the field, not
			// a copy.
			List<de.bellero.ilm.model.worklistmodel.ActivityReferenceType> ret = null;
			if (this.notIn != null) {
				ret = Collections.unmodifiableList(this.notIn);
			}

			return ret;
		}
	}

	/**
	 * ILM implementation of an
	 * {@link de.bellero.adept2.model.worklistmodel.ActivityReferenceTypeFilter.ActivityReferenceTypeNullEq
	 * ActivityReferenceTypeNullEq}.
	 */
	// @formatter:off
	@XmlType(name = "ActivityReferenceTypeNullEq")
	// if there is any subclass of this class, it must be referenced here
	@XmlSeeAlso({ })
	// in case of inheritance, any subclasses need to be referenced here to work properly with this ObjectMapper
	@JsonSubTypes({ })
	// @formatter:on
	@JsonDeserialize
	// default deserialisation instead of the interface's custom Deserialiser
	public static class ActivityReferenceTypeNullEq extends AtomicAttributeFilter.NullComparison<de.bellero.ilm.model.worklistmodel.ActivityReferenceType>
			implements ActivityReferenceTypeFilter {

		/**
		 * Constructor
		 */
		public ActivityReferenceTypeNullEq() {
			// The flag passed to NullComparison is true here and false in
			// ActivityReferenceTypeNullNe. Together with the field name eq, it marks the equality
			// form.
			super(true);
		}

		private static final long serialVersionUID = 1L;

		/**
		 * Always <code>null</code>; the field name marks this as an equality comparison with <code>null</code>
		 */
		@Null
		public String eq;
	}

	/**
	 * ILM implementation of an
	 * {@link de.bellero.adept2.model.worklistmodel.ActivityReferenceTypeFilter.ActivityReferenceTypeNullNe
	 * ActivityReferenceTypeNullNe}.
	 */
	// @formatter:off
	@XmlType(name = "ActivityReferenceTypeNullNe")
	// if there is any subclass of this class, it must be referenced here
	@XmlSeeAlso({ })
	// in case of inheritance, any subclasses need to be referenced here to work properly with this ObjectMapper
	@JsonSubTypes({ })
	// @formatter:on
	@JsonDeserialize
	// default deserialisation instead of the interface's custom Deserialiser
	public static class ActivityReferenceTypeNullNe extends AtomicAttributeFilter.NullComparison<de.bellero.ilm.model.worklistmodel.ActivityReferenceType>
			implements ActivityReferenceTypeFilter {

		/**
		 * Constructor
		 */
		public ActivityReferenceTypeNullNe() {
			// Passing false, as opposed to true in ActivityReferenceTypeNullEq, marks the
			// inequality form together with the field name ne.
			super(false);
		}

		private static final long serialVersionUID = 1L;

		/**
		 * Always <code>null</code>; the field name marks this as an inequality comparison with <code>null</code>
		 */
		@Null
		public String ne;
	}
}
