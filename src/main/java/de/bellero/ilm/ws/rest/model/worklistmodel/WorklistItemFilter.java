/*
 * Describes the OpenAPI schema of a worklist item filter, which may be an and-list, an or-list, an
 * attribute selection or the model's predefined selection. The interface extends
 * AtomicAttributeFilter over WorklistItem and declares no methods of its own; the nested classes
 * give the alternative JSON shapes named in the oneOf list.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.worklistmodel.WorklistItem;
import de.bellero.ilm.ws.rest.base.sessionmanagement.QualifiedAgentFilter;
import de.bellero.ilm.ws.rest.model.common.UserAttributesFilter;
import de.bellero.ilm.ws.rest.model.execution.EnquiryFilter;
import de.bellero.ilm.ws.rest.model.filter.InstantFilter;
import de.bellero.ilm.ws.rest.model.filter.IntegerFilter;
import de.bellero.ilm.ws.rest.model.filter.LongFilter;
import de.bellero.ilm.ws.rest.model.filter.StringFilter;
import de.bellero.ilm.ws.rest.model.globals.WorklistItemStateFilter;
import de.bellero.ilm.ws.rest.util.UuidFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;

@Schema(oneOf = { WorklistItemFilter.AndWiFilter.class, WorklistItemFilter.OrWiFilter.class,
    WorklistItemFilter.WorklistItemSelection.class,
    de.bellero.ilm.model.worklistmodel.WorklistItemFilter.PredefinedWorklistItemSelection.class })
public interface WorklistItemFilter extends AtomicAttributeFilter<WorklistItem> {

  static class AndWiFilter {

    /**
     * Typed as Object so the schema can describe it as an array of nested WorklistItemFilter
     * references, letting filters nest to any depth; at least one element is required.
     */
    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "WorklistItemFilter"),
        items = @Schema(ref = "WorklistItemFilter"), minItems = 1)
    public Object and;

  }

  static class OrWiFilter {

    /**
     * Same nesting rule as and, under the key or.
     */
    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "WorklistItemFilter"),
        items = @Schema(ref = "WorklistItemFilter"), minItems = 1)
    public Object or;

  }

  static class WorklistItemSelection {

    /**
     * Each field is an optional filter on one worklist item attribute, using the filter type that
     * matches that attribute's value type.
     */
    public UuidFilter id;
    public StringFilter title;
    public StringFilter desc;
    public StringFilter processType;
    public StringFilter processTemplateVersion;
    public StringFilter processTemplateName;
    public StringFilter processInstanceName;
    public ActivityReferenceFilter actRef;
    public UuidFilter iconId;
    public UuidFilter groupId;

    public WorklistItemStateFilter state;
    public IntegerFilter priority;
    public LongFilter complexity;

    public InstantFilter activationDate;
    public InstantFilter assignmentDate;
    public InstantFilter escalationDate;
    public InstantFilter dueDate;

    /**
     * Agent, delegation and enquiry fields take composite filters defined in other packages.
     */
    public QualifiedAgentFilter assignedAgent;
    public IntegerFilter currentEscalationLevel;
    public DelegationFilter currentDelegation;
    public EnquiryFilter currentEnquiry;
    public EnquiryFilter repliedEnquiry;
    public IntegerFilter currentDelegationLevel;

    public UserAttributesFilter userAttributes;

  }

}
