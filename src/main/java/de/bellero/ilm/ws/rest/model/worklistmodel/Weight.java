package de.bellero.ilm.ws.rest.model.worklistmodel;

import java.io.Serializable;
import java.util.UUID;

import javax.validation.constraints.NotNull;

/**
 * REST model class for the weight an assessment gives to one worklist.
 */
public class Weight implements Serializable {

    /**
     * Bump if the object layout changes significantly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The ID of the worklist the weight applies to.
     */
    @NotNull
    public UUID id;

    /**
     * The weight.
     */
    @NotNull
    public Integer weight;
}
