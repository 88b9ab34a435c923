package de.bellero.ilm.model.globals;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.bellero.adept2.model.globals.EBPType;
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
 * This attribute filter can be used to filter over {@link EBPType}s.
 * Use the operators {@link ComparisonOperator.Collection#IN IN} or
 * {@link ComparisonOperator.Collection#NOT_IN NOT_IN} to filter for EBP types
 * within or not within a given list of EBP types.
 *
 */
@XmlType(name="EbpTypeFilter")
@XmlSeeAlso({EbpTypeFilter.EbpTypeComparison.class, EbpTypeFilter.EbpTypeIn.class, EbpTypeFilter.EbpTypeNotIn.class})

@JsonTypeInfo(use = Id.DEDUCTION)
@JsonSubTypes(value = {
		@Type(EbpTypeFilter.EbpTypeComparison.class),
		@Type(EbpTypeFilter.EbpTypeIn.class),
		@Type(EbpTypeFilter.EbpTypeNotIn.class) })

@JsonDeserialize(using = EbpTypeFilter.Deserialiser.class)

public interface EbpTypeFilter extends AtomicAttributeFilter<EBPType> {

	// Deserialiser selected through @JsonDeserialize on EbpTypeFilter. Both factory methods build
	// an EbpTypeIn, so they never yield a NOT_IN filter.
	public static class Deserialiser extends EnumComparisonDeserialiser<EBPType, EbpTypeComparison> {
		public Deserialiser() {
			// Arguments are the comparison base class followed by the EBPType enum class.
			super(EbpTypeComparison.class, EBPType.class);
		}

		@Override
		protected EbpTypeComparison createSingletonComparison(EBPType singletonValue) {
			EbpTypeIn ret = new EbpTypeIn();
			// Needed because List.of throws on a null element. A null value gives an EbpTypeIn
			// whose in is null.
			if (singletonValue != null) {
				ret.in = List.of(singletonValue);
			}
			return ret;
		}

		@Override
		protected EbpTypeComparison createInCompFromEnumValues(List<EBPType> enumValues) {
			EbpTypeIn in = new EbpTypeIn();
			if (enumValues != null) {
				// Wrapping a fresh ArrayList detaches the filter from the caller's list and makes
				// the stored list read-only. Duplicates are not removed, and empty input yields an
				// empty list.
				enumValues = Collections.unmodifiableList(new ArrayList<>(enumValues));
			}
			// Null enumValues leaves in null.
			in.in = enumValues;
			return in;
		}
	}
	
	/**
	 * Filter for {@link EBPType}s.
	 *
	 */
	@XmlType(name="EbpTypeComparison")
	@XmlSeeAlso({EbpTypeIn.class, EbpTypeNotIn.class})

	@JsonTypeInfo(use = Id.DEDUCTION)
	@JsonSubTypes(value = {
			@Type(EbpTypeIn.class),
			@Type(EbpTypeNotIn.class) })

	@JsonDeserialize
	
	abstract class EbpTypeComparison implements EbpTypeFilter, Serializable, EnumComparison<EBPType> {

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
	 * Filter for {@link EBPType}s contained within a given list.
	 *
	 */
	@XmlType(name="EbpTypeIn")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {
	})
	
	public static class EbpTypeIn extends EbpTypeComparison {
		
		/**
		 * Generated version ID for serialisation.
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * The list of values to use this filter over.
		 */
		@XmlElement(required = true)
		@Size(min = 1)
		public @NotNull List<@NotNull @Valid EBPType> in;

		// IN is implied by the class; nothing stores the operator. For JSON, the property name in
		// is what separates this from EbpTypeNotIn.
		@Override
		public Collection getOperatorAbstract() {
			return Collection.IN;
		}

		// A view rather than a copy, so edits to the underlying list are visible. Null if in is
		// unset.
		@Override
		public List<EBPType> getValuesAbstract() {
			List<EBPType> ret = null;
			if (in != null) {
				ret = Collections.unmodifiableList(in);
			}
			return ret;
		}
	}

	/**
	 * Filter for {@link EBPType}s not contained within a given list.
	 *
	 */
	@XmlType(name="EbpTypeNotIn")
	@XmlSeeAlso({})
	@JsonSubTypes(value = {
	})
	
	public static class EbpTypeNotIn extends EbpTypeComparison {
		
		/**
		 * Generated version ID for serialisation.
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * The list of values to use this filter over.
		 */
		@XmlElement(required = true)
		@Size(min = 1)
		public @NotNull List<@NotNull @Valid EBPType> notIn;

		@Override
		public Collection getOperatorAbstract() {
			return Collection.NOT_IN;
		}

		@Override
		public List<EBPType> getValuesAbstract() {
			List<EBPType> ret = null;
			if (notIn != null) {
				ret = Collections.unmodifiableList(notIn);
			}
			return ret;
		}
	}

}
