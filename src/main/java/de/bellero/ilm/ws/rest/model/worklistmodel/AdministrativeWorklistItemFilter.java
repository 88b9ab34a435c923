package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.ilm.ws.rest.model.execution.InputDataContextFilter;
import de.bellero.ilm.ws.rest.model.filter.StringFilter;
import de.bellero.ilm.ws.rest.util.CollectionUuidFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;

/**
 * Compare with a number of criteria ONLY AVAILABLE FOR the {@link AdministrativeWorklistItem}s.
 *
 */
@Schema(oneOf = { AdministrativeWorklistItemFilter.AndAwiFilter.class,
		AdministrativeWorklistItemFilter.OrAwiFilter.class,
		AdministrativeWorklistItemFilter.AdministrativeWorklistItemSelection.class,
		de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItemFilter.PredefinedAdministrativeWorklistItemSelection.class })
public interface AdministrativeWorklistItemFilter extends AtomicAttributeFilter<AdministrativeWorklistItem> {

	// Conjunction of one or more nested AdministrativeWorklistItemFilters. Elements may again be
	// And or Or, so nesting is unbounded. The field is typed Object, so the schema refs define the
	// element type.
	public static class AndAwiFilter {
		@NotEmpty
		@ArraySchema(minItems = 1, items = @Schema(ref = "AdministrativeWorklistItemFilter"), schema = @Schema(ref = "AdministrativeWorklistItemFilter"))
		public Object and;
	}

	// Disjunction counterpart of AndAwiFilter, with the same non-empty array rule.
	public static class OrAwiFilter {
		@NotEmpty
		@ArraySchema(minItems = 1, items = @Schema(ref = "AdministrativeWorklistItemFilter"), schema = @Schema(ref = "AdministrativeWorklistItemFilter"))
		public Object or;
	}

	// Inherits every criterion of WorklistItemSelection and adds only those that administrative
	// items carry. These are worklist IDs, the staff assignment rule, the escalation, distribution
	// and delegation handling procedures, the delegation history and the attached data context.
	// Handling procedure IDs accept only string operators. The delegation history is matched
	// element-wise through CollectionDelFilter.
	public static class AdministrativeWorklistItemSelection extends WorklistItemFilter.WorklistItemSelection {

		/**
		 * Compare with the IDs of the worklists.
		 */
		public CollectionUuidFilter worklistIds;

		/**
		 * Compare with the value of derived from
		 * {@link AdministrativeWorklistItem#getAssignmentInfo().getStaffAssignmentRule()}.
		 *
		 * @see {@link AdministrativeWorklistItem#getAssignmentInfo()}
		 * @see {@link AssignmentInfo#getStaffAssignmentRule()}
		 */
		public StringFilter staffAssignmentRule;

		/**
		 * Compare with the value derived from the
		 * {@link AdministrativeWorklistItem#getEscalation()}{@link EscalationSettings#getHandlingProcedureId()}. Only
		 * {@link String} operators can be used.
		 *
		 * @see {@link AdministrativeWorklistItem#getEscalation()}
		 * @see {@link AdministrativeWorklistItem#getEscalation()}{@link EscalationSettings#getHandlingProcedureId()}
		 */
		public StringFilter escalationHandlingProcedureId;

		/**
		 * Compare with the
		 * {@link AdministrativeWorklistItem#getDistribution()}{@link DistributionSettings#getHandlingProcedureId()}.
		 * Only {@link String} operators can be used.
		 *
		 * @see {@link AdministrativeWorklistItem#getDistribution()}
		 * @see {@link AdministrativeWorklistItem#getDistribution()}{@link DistributionSettings#getHandlingProcedureId()}
		 */
		public StringFilter distributionHandlingProcedureId;

		/**
		 * Compare with the value of
		 * {@link AdministrativeWorklistItem#getAssignmentInfo()}{@link AssignmentInfo#getDelegationResolution()}
		 * {@link DelegationResolution#getDelegationHandlingProcedureId()}. Only {@link String} operators can be used.
		 *
		 * @see {@link AdministrativeWorklistItem#getAssignmentInfo()}
		 * @see {@link AssignmentInfo#getDelegationResolution()}
		 * @see {@link DelegationResolution#getDelegationHandlingProcedureId()}
		 */
		public StringFilter delegationHandlingProcedureId;

		/**
		 * Compare with the delegation history (whether all/exists Delegation elements match the filter).
		 *
		 * @see {@link AdministrativeWorklistItem#getAssignmentInfo()}
		 * @see {@link AssignmentInfo#getDelegationHistory()}
		 */
		public CollectionDelFilter delegationHistory;

		/**
		 * Compare with the attached data context.
		 *
		 * @see {@link AdministrativeWorklistItem#getDataContext()}
		 */
		public InputDataContextFilter attachedDataContext;

	}
}
