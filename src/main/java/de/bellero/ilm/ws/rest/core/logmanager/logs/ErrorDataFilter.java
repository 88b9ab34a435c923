/*
 * Describes, for the API docs, how execution history entries are filtered by error data: as an
 * and-list, an or-list or a selection of attribute filters. The nested classes hold no logic.
 */
package de.bellero.ilm.ws.rest.core.logmanager.logs;

import de.bellero.ilm.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.ws.rest.model.filter.LongFilter;
import de.bellero.ilm.ws.rest.model.filter.StringFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;

@Schema(oneOf = { ErrorDataFilter.AndEdFilter.class, ErrorDataFilter.OrEdFilter.class, ErrorDataFilter.ErrorDataSelection.class })
public interface ErrorDataFilter extends AtomicAttributeFilter<ExecutionHistoryEntry> {

	static class AndEdFilter {

		/**
		 * Typed as Object so the schema comes from the annotation, which points back at
		 * ErrorDataFilter to allow nesting; at least one element is required.
		 */
		@NotEmpty
		@ArraySchema(schema = @Schema(ref = "ErrorDataFilter"), items = @Schema(ref = "ErrorDataFilter"), minItems = 1)
		public Object and;
	}

	static class OrEdFilter {

		@NotEmpty
		@ArraySchema(schema = @Schema(ref = "ErrorDataFilter"), items = @Schema(ref = "ErrorDataFilter"), minItems = 1)
		public Object or;
	}

	static class ErrorDataSelection {

		public LongFilter errorCode;
		public StringFilter errorState;
		public StringFilter errorMessage;
	}
}
