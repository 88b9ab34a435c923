/*
 * Describes the shapes of a filter on a single Delegation. These are nested and/or lists of
 * DelegationFilter, a selection over delegator, recipients and comment, or eq/ne tests with null.
 * CollectionDelFilter applies it in its all and exists shapes.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.worklistmodel.Delegation;
import de.bellero.ilm.ws.rest.base.sessionmanagement.CollectionQaFilter;
import de.bellero.ilm.ws.rest.base.sessionmanagement.QualifiedAgentFilter;
import de.bellero.ilm.ws.rest.model.filter.StringFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.Null;

/**
 * Compare with a number of criteria for a single {@link Delegation}
 *
 */
@Schema(oneOf = { DelegationFilter.AndDelFilter.class, DelegationFilter.OrDelFilter.class,
		DelegationFilter.DelegationSelection.class, DelegationFilter.DelegationNullEq.class,
		DelegationFilter.DelegationNullNe.class })
public interface DelegationFilter extends AtomicAttributeFilter<Delegation> {

	public static class AndDelFilter {
		@NotEmpty
		@ArraySchema(minItems = 1, items = @Schema(ref = "DelegationFilter"), schema = @Schema(ref = "DelegationFilter"))
		public Object and;
	}

	public static class OrDelFilter {
		@NotEmpty
		@ArraySchema(minItems = 1, items = @Schema(ref = "DelegationFilter"), schema = @Schema(ref = "DelegationFilter"))
		public Object or;
	}

	// Each field has its own filter type; recipients takes a collection filter because it is
	// compared against a collection of agents.
	public static class DelegationSelection {

		public QualifiedAgentFilter delegator;

		public CollectionQaFilter recipients;

		public StringFilter comment;

	}

	public static class DelegationNullEq {
		@Null
		public String eq;
	}

	public static class DelegationNullNe {
		@Null
		public String ne;
	}
}
