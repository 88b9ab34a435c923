package de.bellero.ilm.model.globals;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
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
 * This attribute filter can be used to filter over {@link AccessType}s.
 * Use the operators {@link ComparisonOperator.Collection#IN IN} or
 * {@link ComparisonOperator.Collection#NOT_IN NOT_IN} to filter for access types
 * within or not within a given list of access types.
 *
 */
@XmlType(name="AccessTypeFilter")
@XmlSeeAlso({AccessTypeFilter.AccessTypeComparison.class, AccessTypeFilter.AccessTypeIn.class,
		AccessTypeFilter.AccessTypeNotIn.class})

@JsonTypeInfo(use = Id.DEDUCTION)
@JsonSubTypes(value = {
		@Type(AccessTypeFilter.AccessTypeComparison.class),
		@Type(AccessTypeFilter.AccessTypeIn.class),
		@Type(AccessTypeFilter.AccessTypeNotIn.class) })

@JsonDeserialize(using = AccessTypeFilter.Deserialiser.class)

public interface AccessTypeFilter extends AtomicAttributeFilter<AccessType> {

	// Deserialiser named by this interface's @JsonDeserialize. Both factory methods below return
	// an AccessTypeIn, so any input they handle becomes an IN filter and never a NOT_IN filter.
	public static class Deserialiser extends EnumComparisonDeserialiser<AccessType, AccessTypeComparison> {
		public Deserialiser() {
			// The comparison base type comes first, then the enum type whose constants the values
			// are read as.
			super(AccessTypeComparison.class, AccessType.class);
		}

		@Override
		protected AccessTypeComparison createSingletonComparison(AccessType singletonValue) {
			AccessTypeIn ret = new AccessTypeIn();
			// List.of throws NullPointerException for a null element. The check therefore leaves
			// in as null instead of failing here.
			if (singletonValue != null) {
				ret.in = List.of(singletonValue);
			}
			return ret;
		}

		@Override
		protected AccessTypeComparison createInCompFromEnumValues(List<AccessType> enumValues) {
			AccessTypeIn in = new AccessTypeIn();
			if (enumValues != null) {
				// Copy before wrapping. Later changes to the caller's list do not reach the
				// filter, and the stored list cannot be modified. Order and duplicates are kept,
				// and an empty list stays empty.
				enumValues = Collections.unmodifiableList(new ArrayList<>(enumValues));
			}
			// A null argument passes through unchanged, so in stays null.
			in.in = enumValues;
			return in;
		}
	}
	
	/**
	 * Filter for {@link AccessType}s.
	 *
	 */
	@XmlType(name="AccessTypeComparison")
	@XmlSeeAlso({AccessTypeIn.class, AccessTypeNotIn.class})

	@JsonTypeInfo(use = Id.DEDUCTION)
	@JsonSubTypes(value = {
			@Type(AccessTypeIn.class),
			@Type(AccessTypeNotIn.class) })

	@JsonDeserialize
	
	abstract class AccessTypeComparison implements AccessTypeFilter, Serializable, EnumComparison<AccessType> {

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
	 * Filter for {@link AccessType}s contained within a given list.
	 *
	 */
	@XmlType(name="AccessTypeIn")
	@XmlSeeAlso({})
	
	@JsonSubTypes(value = {
	})
	
	public static class AccessTypeIn extends AccessTypeComparison {
		
		/**
		 * Generated version ID for serialisation.
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * The list of values to use this filter over.
		 */
		@XmlElement(required = true)
		@Size(min = 1)
		public @NotNull List<@NotNull @Valid AccessType> in;

		// The operator is fixed by the class rather than stored. In JSON only the property name,
		// in or notIn, tells this subclass apart from AccessTypeNotIn.
		@Override
		public Collection getOperatorAbstract() {
			return Collection.IN;
		}

		// Returns a read-only view, not a copy, so later changes to the list held in in show
		// through. Returns null while in is unset.
		@Override
		public List<AccessType> getValuesAbstract() {
			List<AccessType> ret = null;
			if (in != null) {
				ret = Collections.unmodifiableList(in);
			}
			return ret;
		}
	}

	/**
	 * Filter for {@link AccessType}s not contained within a given list.
	 *
	 */
	@XmlType(name="AccessTypeNotIn")
	@XmlSeeAlso({})
	
	@JsonSubTypes(value = {
	})
	
	public static class AccessTypeNotIn extends AccessTypeComparison {
		
		/**
		 * Generated version ID for serialisation.
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * The list of values to use this filter over.
		 */
		@XmlElement(required = true)
		@Size(min = 1)
		public @NotNull List<@NotNull @Valid AccessType> notIn;

		@Override
		public Collection getOperatorAbstract() {
			return Collection.NOT_IN;
		}

		@Override
		public List<AccessType> getValuesAbstract() {
			List<AccessType> ret = null;
			if (notIn != null) {
				ret = Collections.unmodifiableList(notIn);
			}
			return ret;
		}
	}

}
