package de.bellero.ilm.model.globals;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.ComparisonOperator;
import de.bellero.ilm.model.filter.ComparisonOperator.Collection;
import de.bellero.ilm.model.filter.Deserialisers.EnumComparisonDeserialiser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * This attribute filter can be used to filter over {@link InstanceExecutionStatus}es.
 * Use the operators {@link ComparisonOperator.Collection#IN IN} or
 * {@link ComparisonOperator.Collection#NOT_IN NOT_IN} to filter for execution statuses
 * within or not within a given list of execution statuses.
 *
 */
@XmlType(name="InstanceExecutionStatusFilter")
@XmlSeeAlso({InstanceExecutionStatusFilter.InstanceExecutionStatusComparison.class,
		InstanceExecutionStatusFilter.InstanceExecutionStatusIn.class,
		InstanceExecutionStatusFilter.InstanceExecutionStatusNotIn.class})

@JsonTypeInfo(use = Id.DEDUCTION)
@JsonSubTypes(value = {
		@Type(InstanceExecutionStatusFilter.InstanceExecutionStatusComparison.class),
		@Type(InstanceExecutionStatusFilter.InstanceExecutionStatusIn.class),
		@Type(InstanceExecutionStatusFilter.InstanceExecutionStatusNotIn.class) })

@JsonDeserialize(using = InstanceExecutionStatusFilter.Deserialiser.class)

public interface InstanceExecutionStatusFilter extends AtomicAttributeFilter<InstanceExecutionStatus> {

	// Deserialiser registered via @JsonDeserialize on InstanceExecutionStatusFilter. Both factory
	// methods return an InstanceExecutionStatusIn, so input handled by them always becomes an IN
	// filter, never NOT_IN.
	public static class Deserialiser extends EnumComparisonDeserialiser<InstanceExecutionStatus, InstanceExecutionStatusComparison> {
		public Deserialiser() {
			// Gives the superclass the abstract comparison class and the InstanceExecutionStatus
			// enum class, in that order.
			super(InstanceExecutionStatusComparison.class, InstanceExecutionStatus.class);
		}

		@Override
		protected InstanceExecutionStatusComparison createSingletonComparison(InstanceExecutionStatus singletonValue) {
			InstanceExecutionStatusIn ret = new InstanceExecutionStatusIn();
			// List.of rejects null elements with a NullPointerException. Skipping it for null
			// returns a filter whose in is null rather than throwing.
			if (singletonValue != null) {
				ret.in = List.of(singletonValue);
			}
			return ret;
		}

		@Override
		protected InstanceExecutionStatusComparison createInCompFromEnumValues(List<InstanceExecutionStatus> enumValues) {
			InstanceExecutionStatusIn in = new InstanceExecutionStatusIn();
			if (enumValues != null) {
				// Copying first means later changes to the caller's list cannot alter the filter,
				// and the unmodifiable wrapper blocks changes through the filter itself. The copy
				// keeps order and duplicates, and an empty input stays empty.
				enumValues = Collections.unmodifiableList(new ArrayList<>(enumValues));
			}
			// When enumValues is null, in is set to null.
			in.in = enumValues;
			return in;
		}
	}
	
	/**
	 * Filter for {@link InstanceExecutionStatus}es.
	 *
	 */
	@XmlType(name="InstanceExecutionStatusComparison")
	@XmlSeeAlso({InstanceExecutionStatusIn.class, InstanceExecutionStatusNotIn.class})

	@JsonTypeInfo(use = Id.DEDUCTION)
	@JsonSubTypes(value = {
			@Type(InstanceExecutionStatusIn.class),
			@Type(InstanceExecutionStatusNotIn.class) })

	@JsonDeserialize
	
	abstract class InstanceExecutionStatusComparison implements InstanceExecutionStatusFilter, Serializable, EnumComparison<InstanceExecutionStatus> {

		/**
		 * Generated version ID for serialisation.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Identifies the sub class that should be instantiated if creating from generated JSON.
		 * Assign the result of "getClass().getSimpleName();" here for sub classes that should be
		 * instantiable when generating JSON.
		 */
		@Size(min = 1)
		public String subClass = getClass().getSimpleName();
	}
	
	/**
	 * Filter for {@link InstanceExecutionStatus}es contained within a given list.
	 *
	 */
	@XmlType(name="InstanceExecutionStatusIn")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {
	})
	
	public static class InstanceExecutionStatusIn extends InstanceExecutionStatusComparison {
		
		/**
		 * Generated version ID for serialisation.
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * The list of values to use this filter over.
		 */
		@XmlElement(required = true)
		@Size(min = 1)
		public @NotNull List<@NotNull @Valid InstanceExecutionStatus> in;

		// The operator is not a field. IN is fixed by this class, and in JSON the property in
		// versus notIn is the only difference deduction sees between this and
		// InstanceExecutionStatusNotIn.
		@Override
		public Collection getOperatorAbstract() {
			return Collection.IN;
		}

		// Read-only view of the list in in, not a copy, so changes to that list are seen by
		// callers. Returns null while in is null.
		@Override
		public List<InstanceExecutionStatus> getValuesAbstract() {
			List<InstanceExecutionStatus> ret = null;
			if (in != null) {
				ret = Collections.unmodifiableList(in);
			}
			return ret;
		}
	}

	/**
	 * Filter for {@link InstanceExecutionStatus}es not contained within a given list.
	 *
	 */
	@XmlType(name="InstanceExecutionStatusNotIn")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {
	})
	
	public static class InstanceExecutionStatusNotIn extends InstanceExecutionStatusComparison {
		
		/**
		 * Generated version ID for serialisation.
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * The list of values to use this filter over.
		 */
		@XmlElement(required = true)
		@Size(min = 1)
		public @NotNull List<@NotNull @Valid InstanceExecutionStatus> notIn;

		@Override
		public Collection getOperatorAbstract() {
			return Collection.NOT_IN;
		}

		// Same view semantics as the IN variant: no copy is made, and the result is null while
		// notIn is null.
		@Override
		public List<InstanceExecutionStatus> getValuesAbstract() {
			List<InstanceExecutionStatus> ret = null;
			if (notIn != null) {
				ret = Collections.unmodifiableList(notIn);
			}
			return ret;
		}
	}

}
