package de.bellero.ilm.ws.rest.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

/**
 * REST-model class for {@link de.bellero.ilm.model.worklistmodel.QaAssessment}.
 * <p>
 * The {@link JsonTypeInfo.Id#NONE} ensures that we always get {@link QaAssessment} as object type when deserializing it (while serializing the subtype).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class QaAssessment extends QualifiedAgent {

    /**
     * Bump if the class layout changes significantly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Return a weight that may be taken into account by the actual implementation when comparing with the results of other methods.
     *
     * @see de.bellero.ilm.model.worklistmodel.QualifiedAgAssessment#weight
     */
    public Integer weight;
}
