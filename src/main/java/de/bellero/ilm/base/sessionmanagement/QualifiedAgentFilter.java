/*
 * Defines filters that test a single qualified agent: and/or groups of nested agent filters, a
 * selection matching individual attributes, and checks on whether the agent itself is null.
 * Jackson deduces the subclass from the properties present, and XML binding lists the same five
 * classes. The interface-level NullPreDeserialiser turns a null input into an equals-null
 * comparison. The and/or lists apply it to each element too, so a null entry becomes a null test
 * rather than a null list element. Subclasses use a plain @JsonDeserialize to fall back to default
 * bean deserialization.
 */
package de.bellero.ilm.base.sessionmanagement;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.Deserialisers;
import de.bellero.ilm.model.filter.LongFilter;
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

@XmlType(
		name = "QualifiedAgentFilter")
@XmlSeeAlso({ QualifiedAgentFilter.AndQaFilter.class, QualifiedAgentFilter.OrQaFilter.class,
		QualifiedAgentFilter.QualifiedAgentSelection.class, QualifiedAgentFilter.QualifiedAgentNullEq.class,
		QualifiedAgentFilter.QualifiedAgentNullNe.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({ @JsonSubTypes.Type(QualifiedAgentFilter.AndQaFilter.class),
		@JsonSubTypes.Type(QualifiedAgentFilter.OrQaFilter.class),
		@JsonSubTypes.Type(QualifiedAgentFilter.QualifiedAgentSelection.class),
		@JsonSubTypes.Type(QualifiedAgentFilter.QualifiedAgentNullEq.class),
		@JsonSubTypes.Type(QualifiedAgentFilter.QualifiedAgentNullNe.class) })
@JsonDeserialize(
		using = QualifiedAgentFilter.NullPreDeserialiser.class)
public interface QualifiedAgentFilter extends AtomicAttributeFilter<QualifiedAgent> {

	// Returns a new QualifiedAgentNullEq each time the null value is requested, so no instance is
	// shared between results.
	static class NullPreDeserialiser extends Deserialisers.PlainNullPreDeserialiser<QualifiedAgent, QualifiedAgentNullEq> {

		@Override
		public QualifiedAgentNullEq getNullValue(DeserializationContext ctxt) {
			return new QualifiedAgentNullEq();
		}
	}

	@XmlType(
			name = "AndQaFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	static class AndQaFilter extends MultipleFilter<QualifiedAgent, @Valid QualifiedAgentFilter> implements QualifiedAgentFilter {

		private static final long serialVersionUID = 1L;

		// Must hold at least one filter; an empty and list fails validation.
		@NotEmpty
		@XmlElement(required = true)
		@JsonDeserialize(
				contentUsing = QualifiedAgentFilter.NullPreDeserialiser.class)
		public List<@NotNull @Valid QualifiedAgentFilter> and;


		public AndQaFilter() {
			// Passes true to MultipleFilter, where OrQaFilter passes false; the flag and the
			// and/or property name are the only differences, and deduction keys on the property
			// name.
			super(true);
		}


		@Override
		public List<QualifiedAgentFilter> getFiltersAbstract() {
			return and;
		}
	}

	@XmlType(
			name = "OrQaFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	static class OrQaFilter extends MultipleFilter<QualifiedAgent, @Valid QualifiedAgentFilter> implements QualifiedAgentFilter {

		private static final long serialVersionUID = 1L;

		@NotEmpty
		@XmlElement(required = true)
		@JsonDeserialize(
				contentUsing = QualifiedAgentFilter.NullPreDeserialiser.class)
		public List<@NotNull @Valid QualifiedAgentFilter> or;


		public OrQaFilter() {
			super(false);
		}


		@Override
		public List<QualifiedAgentFilter> getFiltersAbstract() {
			return or;
		}
	}

	@XmlType(
			name = "QualifiedAgentSelection")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	static class QualifiedAgentSelection implements QualifiedAgentFilter, Serializable {

		private static final long serialVersionUID = 1L;

		public LongFilter agentId;

		public StringFilter agentName;

		public LongFilter orgPosId;

		public StringFilter orgPosName;

		public StringFilter userSessionId;

	}

	@XmlType(
			name = "QualifiedAgentNullEq")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	static class QualifiedAgentNullEq extends AtomicAttributeFilter.NullComparison<QualifiedAgent>
			implements QualifiedAgentFilter {

		private static final long serialVersionUID = 1L;

		// Must stay null; its presence only lets deduction pick this class over
		// QualifiedAgentNullNe, which carries ne instead.
		@Null
		public String eq;


		public QualifiedAgentNullEq() {
			super(true);
		}
	}

	@XmlType(
			name = "QualifiedAgentNullNe")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	@JsonDeserialize
	static class QualifiedAgentNullNe extends AtomicAttributeFilter.NullComparison<QualifiedAgent>
			implements QualifiedAgentFilter {

		private static final long serialVersionUID = 1L;

		@Null
		public String ne;


		public QualifiedAgentNullNe() {
			super(false);
		}
	}

}
