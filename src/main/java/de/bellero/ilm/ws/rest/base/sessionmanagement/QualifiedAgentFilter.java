/*
 * Describes, for the OpenAPI schema only, the JSON shapes accepted as a filter on a single
 * QualifiedAgent. The interface's oneOf offers and/or combinations, which refer back to this
 * schema and so can nest, a selection on agent attributes, and two null checks. The nested classes
 * only document these shapes and are not filter implementations.
 */
package de.bellero.ilm.ws.rest.base.sessionmanagement;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.ws.rest.model.filter.LongFilter;
import de.bellero.ilm.ws.rest.model.filter.StringFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.Null;

@Schema(oneOf = { QualifiedAgentFilter.AndQaFilter.class, QualifiedAgentFilter.OrQaFilter.class,
		QualifiedAgentFilter.QualifiedAgentSelection.class, QualifiedAgentFilter.QualifiedAgentNullEq.class,
		QualifiedAgentFilter.QualifiedAgentNullNe.class })
public interface QualifiedAgentFilter extends AtomicAttributeFilter<QualifiedAgent> {

	// The Object type lets the array items be defined by a reference to QualifiedAgentFilter,
	// giving recursion; minItems 1 rejects an empty list.
	public static class AndQaFilter {
		@NotEmpty
		@ArraySchema(schema = @Schema(ref = "QualifiedAgentFilter"), items = @Schema(ref = "QualifiedAgentFilter"), minItems = 1)
		public Object and;
	}

	public static class OrQaFilter {
		@NotEmpty
		@ArraySchema(schema = @Schema(ref = "QualifiedAgentFilter"), items = @Schema(ref = "QualifiedAgentFilter"), minItems = 1)
		public Object or;
	}

	// Each field carries its own typed filter on agent, org position or user session id; none is
	// required, so a selection with no field set has no constraint to violate.
	public static class QualifiedAgentSelection {
		public LongFilter agentId;
		public StringFilter agentName;
		public LongFilter orgPosId;
		public StringFilter orgPosName;
		public StringFilter userSessionId;
	}

	public static class QualifiedAgentNullEq {

		@Null
		public String eq;

	}

	public static class QualifiedAgentNullNe {

		@Null
		public String ne;

	}

}
