package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.model.resourcemodel.ResourceInstance;
import de.bellero.ilm.model.worklistmodel.PlainWorklist;
import de.bellero.ilm.model.worklistmodel.WorklistItem;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * REST model class for {@link de.bellero.ilm.model.worklistmodel.ItemAssessmentData}.
 */
public class ItemAssessmentData implements Serializable {

    /**
     * Bump if the object layout changes significantly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * mandatory (simple) deep copy of the processed worklist item
     */
    @NotNull
    @Valid
    public WorklistItem item;

    /**
     * non-optional additional execution preconditions directly associated with the worklist item (empty list if unconstrained)
     * <p>
     * Validators may reference the given {@link WorklistItem} instance and decide themselves how to interpret its various association relations. Note again, that for inspection, for
     * example, this may be only the {@link ProcessStepInstance} or the logical set of {@link SharedItemsPackage}, etc.
     */
    public List<@NotBlank String> preconditions;

    /**
     * (simple) deep copy of the {@link ResourceInstance}s involved (directly or indirectly through a referenced resource relation-list) in the evaluated execution precondition relations and
     * possibly their sub-elements (=further referenced instances)
     * <p>
     * That way a callee may re-evaluate the constraints, making arbitrary modifications to the given resource instances.
     * <p>
     * Note that further context is available from the <code>identity</code> association of each instance.
     */
    public List<@NotNull @Valid ResourceInstance> resInsts;

    /**
     * The {@link PlainWorklist}s currently known to the agent that may be mutually exclusive to the worklist item, e.g., the corresponding {@link ProcessStepInstance}s or all constituting
     * worklist item instances of a given {@link SharedItemsPackage}, respectively.
     * <p>
     * For <em>re-evaluation</em> purposes, e.g., detecting worklist items that actually need to be removed, it is not enough to only pass this single source of knowledge of the local instances to
     * the assessment methods. Thus, you have access to a list of worklists here.
     * <p>
     * <strong>Do not</strong> halt processing with an exception, e.g., including some worklists that are currently not relevant.
     */
    @NotNull
    public List<@NotNull @Valid PlainWorklist> worklists;
}
