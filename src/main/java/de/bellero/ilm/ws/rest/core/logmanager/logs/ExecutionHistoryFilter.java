/*
 * Describes, for the API docs, the JSON filter over execution history entries: an and-list, an
 * or-list, or a selection of per-attribute filters. Nested and/or lists refer back to this schema,
 * so filters can be combined to any depth; the nested classes carry no logic.
 */
package de.bellero.ilm.ws.rest.core.logmanager.logs;

import de.bellero.ilm.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.ws.rest.model.filter.BooleanFilter;
import de.bellero.ilm.ws.rest.model.filter.InstantFilter;
import de.bellero.ilm.ws.rest.model.filter.IntegerFilter;
import de.bellero.ilm.ws.rest.model.filter.LongFilter;
import de.bellero.ilm.ws.rest.model.filter.StringFilter;
import de.bellero.ilm.ws.rest.util.UuidFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;

@Schema(
		oneOf = { ExecutionHistoryFilter.AndEhFilter.class, ExecutionHistoryFilter.OrEhFilter.class, ExecutionHistoryFilter.ExecutionHistorySelection.class })
public interface ExecutionHistoryFilter extends AtomicAttributeFilter<ExecutionHistoryEntry> {

	static class AndEhFilter {

		/**
		 * Typed as Object so the array schema, not the Java type, defines the items; at least one
		 * item is required.
		 */
		@NotEmpty
		@ArraySchema(schema = @Schema(ref = "ExecutionHistoryFilter"), items = @Schema(ref = "ExecutionHistoryFilter"), minItems = 1)
		public Object and;
	}

	static class OrEhFilter {

		@NotEmpty
		@ArraySchema(schema = @Schema(ref = "ExecutionHistoryFilter"), items = @Schema(ref = "ExecutionHistoryFilter"), minItems = 1)
		public Object or;
	}

	static class ExecutionHistorySelection {

		public LongFilter id;
		public InstantFilter timestamp;
		public UuidFilter instLogId;
		public IntegerFilter nodeId;
		public IntegerFilter nodeIteration;
		public StateChangeFilter stateChange;
		public LongFilter agentId;
		public LongFilter agentOrgPosId;
		public LongFilter clientDelay;
		public StringFilter arbitraryString;
		public StringFilter templateName;
		public StringFilter instanceName;
		public StringFilter nodeName;

		public BooleanFilter supportsViewOnly;

		/**
		 * Embeds the error data filter schema, which can itself combine its conditions with and/or
		 * lists.
		 */
		public ErrorDataFilter errorData;

		public StringFilter execMgrUris;
	}
}
