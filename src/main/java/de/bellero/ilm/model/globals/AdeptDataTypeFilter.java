package de.bellero.ilm.model.globals;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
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
 * This attribute filter can be used to filter over {@link AdeptDataType}s.
 * Use the operators {@link ComparisonOperator.Collection#IN IN} or
 * {@link ComparisonOperator.Collection#NOT_IN NOT_IN} to filter for data types
 * within or not within a given list of data types.
 *
 */
@XmlType(name="AdeptDataTypeFilter")
@XmlSeeAlso({AdeptDataTypeFilter.AdeptDataTypeComparison.class, AdeptDataTypeFilter.AdeptDataTypeIn.class,
		AdeptDataTypeFilter.AdeptDataTypeNotIn.class})

@JsonTypeInfo(use = Id.DEDUCTION)
@JsonSubTypes(value = {
		@Type(AdeptDataTypeFilter.AdeptDataTypeComparison.class),
		@Type(AdeptDataTypeFilter.AdeptDataTypeIn.class),
		@Type(AdeptDataTypeFilter.AdeptDataTypeNotIn.class) })

@JsonDeserialize(using = AdeptDataTypeFilter.Deserialiser.class)

public interface AdeptDataTypeFilter extends AtomicAttributeFilter<AdeptDataType> {

	// Deserialiser named by this interface's @JsonDeserialize. Whatever reaches the two factory
	// methods becomes an AdeptDataTypeIn, so these paths only ever produce IN filters.
	public static class Deserialiser extends EnumComparisonDeserialiser<AdeptDataType, AdeptDataTypeComparison> {
		public Deserialiser() {
			// Passes the abstract comparison type and the enum type AdeptDataType, in that order,
			// as the superclass constructor expects.
			super(AdeptDataTypeComparison.class, AdeptDataType.class);
		}

		@Override
		protected AdeptDataTypeComparison createSingletonComparison(AdeptDataType singletonValue) {
			AdeptDataTypeIn ret = new AdeptDataTypeIn();
			// Guards List.of, which rejects null elements with a NullPointerException. For a null
			// value the filter is returned with in left null.
			if (singletonValue != null) {
				ret.in = List.of(singletonValue);
			}
			return ret;
		}

		@Override
		protected AdeptDataTypeComparison createInCompFromEnumValues(List<AdeptDataType> enumValues) {
			AdeptDataTypeIn in = new AdeptDataTypeIn();
			if (enumValues != null) {
				// Copy, then wrap. The filter no longer shares the caller's list, and callers
				// cannot change it through the filter. Duplicates and order are preserved, and an
				// empty input stays empty.
				enumValues = Collections.unmodifiableList(new ArrayList<>(enumValues));
			}
			// When enumValues is null this assigns null.
			in.in = enumValues;
			return in;
		}
	}
	
	/**
	 * Filter for {@link AdeptDataType}s.
	 *
	 */
	@XmlType(name="AdeptDataTypeComparison")
	@XmlSeeAlso({AdeptDataTypeIn.class, AdeptDataTypeNotIn.class})

	@JsonTypeInfo(use = Id.DEDUCTION)
	@JsonSubTypes(value = {
			@Type(AdeptDataTypeIn.class),
			@Type(AdeptDataTypeNotIn.class) })

	@JsonDeserialize
	
	abstract class AdeptDataTypeComparison implements AdeptDataTypeFilter, Serializable, EnumComparison<AdeptDataType> {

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
	 * Filter for {@link AdeptDataType}s contained within a given list.
	 *
	 */
	@XmlType(name="AdeptDataTypeIn")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {
	})
	
	public static class AdeptDataTypeIn extends AdeptDataTypeComparison {
		
		/**
		 * Generated version ID for serialisation.
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * The list of values to use this filter over.
		 */
		@XmlElement(required = true)
		@Size(min = 1)
		public @NotNull List<@NotNull @Valid AdeptDataType> in;

		// No operator field exists. IN follows from the class alone, and JSON deduction
		// distinguishes this class from AdeptDataTypeNotIn only by the in versus notIn property.
		@Override
		public Collection getOperatorAbstract() {
			return Collection.IN;
		}

		// Unmodifiable view over the current list, not a snapshot; changes made to that list
		// remain visible. Null when in is null.
		@Override
		public List<AdeptDataType> getValuesAbstract() {
			List<AdeptDataType> ret = null;
			if (in != null) {
				ret = Collections.unmodifiableList(in);
			}
			return ret;
		}
	}

	/**
	 * Filter for {@link AdeptDataType}s not contained within a given list.
	 *
	 */
	@XmlType(name="AdeptDataTypeNotIn")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {
	})
	public static class AdeptDataTypeNotIn extends AdeptDataTypeComparison {
		
		/**
		 * Generated version ID for serialisation.
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * The list of values to use this filter over.
		 */
		@XmlElement(required = true)
		@Size(min = 1)
		public @NotNull List<@NotNull @Valid AdeptDataType> notIn;

		@Override
		public Collection getOperatorAbstract() {
			return Collection.NOT_IN;
		}

		@Override
		public List<AdeptDataType> getValuesAbstract() {
			List<AdeptDataType> ret = null;
			if (notIn != null) {
				ret = Collections.unmodifiableList(notIn);
			}
			return ret;
		}
	}

}
