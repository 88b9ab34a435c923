package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.worklistmodel.ClientWorklistItem;
import de.bellero.ilm.ws.rest.base.sessionmanagement.CollectionQaFilter;
import de.bellero.ilm.ws.rest.model.common.UserAttributesFilter;
import de.bellero.ilm.ws.rest.model.filter.InstantFilter;
import de.bellero.ilm.ws.rest.model.filter.IntegerFilter;
import de.bellero.ilm.ws.rest.model.filter.StringFilter;
import de.bellero.ilm.ws.rest.util.UuidFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;

/**
 * Compare with a number of criteria ONLY AVAILABLE FOR the {@link ClientWorklistItem}s.
 *
 */
@Schema(oneOf = { ClientWorklistItemFilter.AndCwiFilter.class, ClientWorklistItemFilter.OrCwiFilter.class,
		ClientWorklistItemFilter.ClientWorklistItemSelection.class,
		de.bellero.ilm.model.worklistmodel.ClientWorklistItemFilter.PredefinedClientWorklistItemSelection.class })
public interface ClientWorklistItemFilter extends AtomicAttributeFilter<ClientWorklistItem> {

	// Conjunction of one or more nested ClientWorklistItemFilters. Elements may again be And or
	// Or, so nesting is unbounded. The field is typed Object, so the schema refs define the
	// element type.
	public static class AndCwiFilter {
		@NotEmpty
		@ArraySchema(minItems = 1, items = @Schema(ref = "ClientWorklistItemFilter"), schema = @Schema(ref = "ClientWorklistItemFilter"))
		public Object and;
	}

	// Disjunction counterpart of AndCwiFilter, with the same non-empty array rule.
	public static class OrCwiFilter {
		@NotEmpty
		@ArraySchema(minItems = 1, items = @Schema(ref = "ClientWorklistItemFilter"), schema = @Schema(ref = "ClientWorklistItemFilter"))
		public Object or;
	}

	// Inherits WorklistItemSelection and adds criteria that only client worklist items carry.
	// These are the substitution origin, the owning worklist, and the individual overrides of
	// title, description, priority, due date, escalation procedure and user attributes. Each
	// individual field accepts only the operators of its own type, for example IntegerFilter for
	// indPriority.
	public static class ClientWorklistItemSelection extends WorklistItemFilter.WorklistItemSelection {

		/**
		 * Compare with all {@link ClientWorklistItem}s of a certain {@link QualifiedAgent}. If the
		 * {@link AbsenceSubstitutionAware#getSubstitutedFrom()} operator is used, it is evaluated only with a size
		 * constraint higher than 1 given the imprecise semantics of "one of".
		 *
		 * @see {@link AbsenceSubstitutionAware}
		 */
		public CollectionQaFilter substitutedFrom;

		/**
		 * Compare with the value of {@link ClientWorklistItem#getClientWorklist()}.
		 *
		 * @see {@link ClientWorklistItem#getClientWorklist()}
		 */
		public UuidFilter worklistId;

		/**
		 * Compare with the derived field {@link ClientWorklistItem#getIndividualTitle()}. Only {@link String} operators
		 * can be used.
		 *
		 * @see {@link ClientWorklistItem#getIndividualTitle()}
		 */
		public StringFilter indTitle;

		/**
		 * Compare with the derived field {@link ClientWorklistItem#getIndividualDescription()}. Only {@link String}
		 * operators can be used.
		 *
		 * @see {@link ClientWorklistItem#getIndividualDescription()}
		 */
		public StringFilter indDescription;

		/**
		 * Compare with the derived field {@link ClientWorklistItem#getIndividualPriority()}. Only {@link Integer}
		 * operators can be used.
		 *
		 * @see {@link ClientWorklistItem#getIndividualPriority()}
		 */
		public IntegerFilter indPriority;

		/**
		 * Compare with the derived field {@link ClientWorklistItem#getIndividualDueDate()}. Only {@link Instant}
		 * operators can be used.
		 *
		 * @see {@link ClientWorklistItem#getIndividualDueDate()}
		 */
		public InstantFilter indDueDate;

		/**
		 * Compare with the derived field {@link ClientWorklistItem#getIndividualEscalationHandlingProcedureId()}. Only
		 * {@link String} operators can be used.
		 *
		 * @see {@link ClientWorklistItem#getIndividualEscalationHandlingProcedureId()}
		 */
		public StringFilter indEscalationProcId;

		public InstantFilter resubmissionDate;

		public InstantFilter indEscalationDate;

		/**
		 * Compare with the derived field {@link ClientWorklistItem#getIndividualUserAttributes()}.
		 *
		 * @see {@link ClientWorklistItem#getIndividualUserAttributes()}
		 */
		public UserAttributesFilter indUserAttributes;

	}
}
