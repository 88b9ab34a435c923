/*
 * Boolean filter tree over ExecutionHistoryEntry: the AND and OR nodes nest further
 * ExecutionHistoryFilter instances, and ExecutionHistorySelection carries one typed condition per
 * attribute. Jackson resolves the concrete subtype by DEDUCTION from the properties present, and
 * JAXB learns the subtypes through XmlSeeAlso.
 */
package de.bellero.ilm.core.logmanager.logs;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.BooleanFilter;
import de.bellero.ilm.model.filter.InstantFilter;
import de.bellero.ilm.model.filter.IntegerFilter;
import de.bellero.ilm.model.filter.LongFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.filter.StringFilter;
import de.bellero.ilm.util.UuidFilter;

import java.io.Serializable;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "ExecutionHistoryFilter" )
@XmlSeeAlso( {
		ExecutionHistoryFilter.AndEhFilter.class,
		ExecutionHistoryFilter.OrEhFilter.class,
		ExecutionHistoryFilter.ExecutionHistorySelection.class } )
@JsonTypeInfo( use = JsonTypeInfo.Id.DEDUCTION )
@JsonSubTypes( {
		@JsonSubTypes.Type( ExecutionHistoryFilter.AndEhFilter.class ),
		@JsonSubTypes.Type( ExecutionHistoryFilter.OrEhFilter.class ),
		@JsonSubTypes.Type( ExecutionHistoryFilter.ExecutionHistorySelection.class ) } )
public interface ExecutionHistoryFilter extends AtomicAttributeFilter<ExecutionHistoryEntry> {

	@XmlType( name = "AndEhFilter" )
	@XmlSeeAlso( {} )
	@JsonSubTypes( {} )
	public static class AndEhFilter extends MultipleFilter.AndFilter<ExecutionHistoryEntry, @Valid ExecutionHistoryFilter> implements ExecutionHistoryFilter {
		private static final long serialVersionUID = 1L;
	}

	@XmlType( name = "OrEhFilter" )
	@XmlSeeAlso( {} )
	@JsonSubTypes( {} )
	public static class OrEhFilter extends MultipleFilter.OrFilter<ExecutionHistoryEntry, @Valid ExecutionHistoryFilter> implements ExecutionHistoryFilter {
		private static final long serialVersionUID = 1L;
	}

	@XmlType( name = "ExecutionHistorySelection" )
	@XmlSeeAlso( {} )
	@JsonSubTypes( {} )
	public static class ExecutionHistorySelection implements ExecutionHistoryFilter, Serializable {

		private static final long serialVersionUID = 1L;

		// Each attribute gets a filter type matching its value type, for example LongFilter for
		// Long and InstantFilter for Instant.
		public LongFilter id;
		public InstantFilter timestamp;
		public UuidFilter instLogId;
		public IntegerFilter nodeId;
		public IntegerFilter nodeIteration;
		// StateChangeFilter brings its own deserialiser, which also accepts bare enum values.
		public StateChangeFilter stateChange;
		public LongFilter agentId;
		public LongFilter agentOrgPosId;
		public LongFilter clientDelay;
		public StringFilter arbitraryString;
		public StringFilter templateName;
		public StringFilter instanceName;
		public StringFilter nodeName;
		public BooleanFilter supportsViewOnly;
		// Error conditions form their own nested AND/OR tree rather than a flat set of fields.
		public ErrorDataFilter errorData;
		// The entry holds these as a list of URI, yet the condition is expressed with a
		// StringFilter.
		public StringFilter execMgrUris;
	}
}
