/*
 * Adds a required worklist UUID to the agent fields inherited from QualifiedAgent, so one JSON
 * object names both the agent and the worklist holding the activity. Type ID handling is switched
 * off for this class.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.util.UUID;

import javax.validation.constraints.NotNull;

/**
 * REST-model class naming an agent and the ID of its worklist containing a given activity.
 * <p>
 * The {@link JsonTypeInfo.Id#NONE} ensures that we always get {@link WorklistsContaining} as object type when
 * deserializing it.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class WorklistsContaining extends QualifiedAgent {

    private static final long serialVersionUID = 1L;

    /**
     * The ID of the worklist of the agent.
     */
    @NotNull
    public UUID worklistId;
}
