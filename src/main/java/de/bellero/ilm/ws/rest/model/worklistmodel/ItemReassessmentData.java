package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.model.worklistmodel.PlainWorklist;
import de.bellero.ilm.model.worklistmodel.WorklistItem;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * REST model class for the reassessment of a worklist item rejected by an agent, see
 * {@link ItemAssessmentData} for the assessment of a new item.
 */
public class ItemReassessmentData implements Serializable {

    /**
     * Bump if the object layout changes significantly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * mandatory (simple) deep copy of the rejected worklist item
     */
    @NotNull
    @Valid
    public WorklistItem rejItem;

    /**
     * mandatory worklist the item was rejected from
     */
    @NotNull
    @Valid
    public PlainWorklist rejWorklist;

    /**
     * The {@link PlainWorklist}s currently known that may be affected by the reassessment, see
     * {@link ItemAssessmentData#worklists}.
     */
    @NotNull
    public List<@NotNull @Valid PlainWorklist> worklists;
}
