package de.bellero.ilm.ws.rest.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.worklistmodel.ClientWorklistItem;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Response-type for incremental client worklists.
 *
 * @see de.bellero.ilm.model.worklistmodel.InitialIncClientWorklistData
 */
@JsonSubTypes({})
public class InitialIncClientWorklistData extends InitialIncWorklistData<ClientWorklistItem> {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the worklist
     *
     * @see de.bellero.ilm.model.worklistmodel.InitialClientWorklistData#clientWorklistId
     */
    @NotNull
    public Long clientWorklistId;

    /**
     * Configuration concerning the reception of worklist update events.
     *
     * @see de.bellero.ilm.model.worklistmodel.InitialClientWorklistData#wuConf
     */
    @NotNull
    @Valid
    public WorklistUpdateConfiguration wuConf;

    /**
     * Items (atomic worklist items only) that were found for the agent and satisfy the filter criteria (restricting the items in general only contained for {@link SharedItemsPackage}s)
     *
     * @see de.bellero.ilm.model.worklistmodel.InitialClientWorklistData#cwItems
     */
    public List<@NotNull @Valid ClientWorklistItem> cwItems;

    // The abstract accessors read and write cwItems directly, which is the property JSON carries.
    // No copy is made, so the caller and this object share one list.
    @Override
    public List<ClientWorklistItem> getItemsFlatAbstract() {
        return cwItems;
    }

    @Override
    public void setItemsFlatAbstract(List<ClientWorklistItem> itemsFlat) {
        // A null list is stored as is, which is allowed because cwItems has no @NotNull.
        this.cwItems = itemsFlat;
    }
}
