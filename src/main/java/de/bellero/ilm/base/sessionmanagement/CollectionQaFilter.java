/*
 * Defines the filter language for collections of qualified agents: quantified filters that test
 * every or some element against a QualifiedAgentFilter, and/or groups of nested collection
 * filters, a size filter, and checks on whether the collection itself is null. Jackson picks the
 * subclass by deduction from the properties present, and XML binding registers the same seven
 * classes. Deserialization first passes through NullPreDeserialiser, which turns a null input into
 * an equals-null comparison. Each subclass carries a bare @JsonDeserialize, so it is read by
 * Jackson's default bean deserialization rather than by the interface's pre-deserialiser.
 */
package de.bellero.ilm.base.sessionmanagement;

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

@XmlType(
		name = "CollectionQaFilter")
@XmlSeeAlso({ CollectionQaFilter.AllQaFilter.class, CollectionQaFilter.ExistsQaFilter.class,
		CollectionQaFilter.AndCollQaFilter.class, CollectionQaFilter.OrCollQaFilter.class,
		CollectionQaFilter.CollectionQaSizeFilter.class, CollectionQaFilter.CollectionQaNullEq.class,
		CollectionQaFilter.CollectionQaNullNe.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({ @JsonSubTypes.Type(CollectionQaFilter.AllQaFilter.class),
		@JsonSubTypes.Type(CollectionQaFilter.ExistsQaFilter.class),
		@JsonSubTypes.Type(CollectionQaFilter.AndCollQaFilter.class),
		@JsonSubTypes.Type(CollectionQaFilter.OrCollQaFilter.class),
		@JsonSubTypes.Type(CollectionQaFilter.CollectionQaSizeFilter.class),
		@JsonSubTypes.Type(CollectionQaFilter.CollectionQaNullEq.class),
		@JsonSubTypes.Type(CollectionQaFilter.CollectionQaNullNe.class) })
@JsonDeserialize(
		using = CollectionQaFilter.NullPreDeserialiser.class)
public interface CollectionQaFilter extends CollectionFilter<QualifiedAgent> {

	// Supplies the value used when the filter input is null: a fresh CollectionQaNullEq, so a
	// missing filter becomes a null-comparison filter.
	static class NullPreDeserialiser
			extends Deserialisers.PlainNullCollectionPreDeserialiser<QualifiedAgent, CollectionQaNullEq> {

		@Override
		public CollectionQaNullEq getNullValue(DeserializationContext ctxt) {
			return new CollectionQaNullEq();
		}
	}

	@XmlType(
			name = "AllQaFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	static class AllQaFilter extends ContainsFilter.AllFilter<QualifiedAgent, @Valid QualifiedAgentFilter>
			implements CollectionQaFilter {

		private static final long serialVersionUID = 1L;
	}

	@XmlType(
			name = "ExistsQaFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	static class ExistsQaFilter extends ContainsFilter.ExistsFilter<QualifiedAgent, @Valid QualifiedAgentFilter>
			implements CollectionQaFilter {

		private static final long serialVersionUID = 1L;
	}

	@XmlType(
			name = "AndCollQaFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	static class AndCollQaFilter extends MultipleCollFilter.AndCollFilter<QualifiedAgent, CollectionQaFilter>
			implements CollectionQaFilter {

		private static final long serialVersionUID = 1L;
	}

	@XmlType(
			name = "OrCollQaFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	static class OrCollQaFilter extends MultipleCollFilter.OrCollFilter<QualifiedAgent, CollectionQaFilter>
			implements CollectionQaFilter {

		private static final long serialVersionUID = 1L;
	}

	@XmlType(
			name = "CollectionQaSizeFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	static class CollectionQaSizeFilter extends CollectionAttributeFilter.CollectionSizeFilter<QualifiedAgent>
			implements CollectionQaFilter {

		private static final long serialVersionUID = 1L;
	}

	@XmlType(
			name = "CollectionQaNullEq")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	static class CollectionQaNullEq extends CollectionFilter.NullCollectionComparison<QualifiedAgent>
			implements CollectionQaFilter {

		private static final long serialVersionUID = 1L;

		// Carries no value and must stay null; its presence alone lets deduction tell this class
		// from CollectionQaNullNe.
		@Null
		public String eq;


		public CollectionQaNullEq() {
			// Passes true to the base comparison, where CollectionQaNullNe passes false; the two
			// classes differ only in this flag and in their marker property.
			super(true);
		}
	}

	@XmlType(
			name = "CollectionQaNullNe")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	static class CollectionQaNullNe extends CollectionFilter.NullCollectionComparison<QualifiedAgent>
			implements CollectionQaFilter {

		private static final long serialVersionUID = 1L;

		@Null
		public String ne;


		public CollectionQaNullNe() {
			super(false);
		}
	}

}
