/*
 * REST form of the administrative incremental worklist initial data: it carries the inherited
 * fields plus a flat list of AdministrativeWorklistItem entries. The abstract accessors read and
 * replace that list directly.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * REST-version of {@link de.bellero.ilm.model.worklistmodel.InitialIncAdminWorklistData}.
 */
@JsonSubTypes({})
public class InitialIncAdminWorklistData extends InitialIncWorklistData<AdministrativeWorklistItem> {

    private static final long serialVersionUID = 1L;

    // A null list is allowed, but each element present must be non-null and valid.
    public List<@NotNull @Valid AdministrativeWorklistItem> awItems;

    /**
     * @see InitialIncWorklistData#getItemsFlatAbstract()
     */
    @Override
    public List<AdministrativeWorklistItem> getItemsFlatAbstract() {
        return awItems;
    }

    /**
     * @see InitialIncWorklistData#setItemsFlatAbstract(List)
     */
    @Override
    public void setItemsFlatAbstract(List<AdministrativeWorklistItem> itemsFlat) {
        // Stores the given list reference itself, so later changes to it show through awItems.
        this.awItems = itemsFlat;
    }
}
