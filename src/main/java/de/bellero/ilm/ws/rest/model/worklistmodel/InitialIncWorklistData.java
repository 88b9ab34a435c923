package de.bellero.ilm.ws.rest.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.worklistmodel.AbstractIncWorklistData;
import de.bellero.ilm.model.worklistmodel.WorklistItem;
import de.bellero.ilm.model.worklistmodel.WorklistRevision;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * Response-type for incremental worklists.
 *
 * @param <T>
 *     {@link WorklistItem} implementation to use.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(value = MostCommonTypeResolverBuilder.class)
@JsonSubTypes(value = { @JsonSubTypes.Type(value = InitialIncAdminWorklistData.class),
        @JsonSubTypes.Type(value = InitialIncClientWorklistData.class) })
public abstract class InitialIncWorklistData<T extends WorklistItem> extends AbstractIncWorklistData<T> {

    // No type id is written. Jackson deduces the subtype from the properties present: awItems for
    // admin data, and cwItems, clientWorklistId and wuConf for client data. Subtypes must keep
    // distinguishing properties, or deduction cannot pick one.
    private static final long serialVersionUID = 1L;

    /**
     * Id of the worklist.
     *
     * @see de.bellero.ilm.model.worklistmodel.IncWorklistData#worklistId
     */
    @NotNull
    @SuppressWarnings("hiding")
    public UUID worklistId;

    /**
     * For which agent is this worklist?
     *
     * @see de.bellero.ilm.model.worklistmodel.IncWorklistData#agent
     */
    @NotNull
    @SuppressWarnings("hiding")
    @Valid
    public QualifiedAgent agent;

    /**
     * Revision information.
     *
     * @see de.bellero.ilm.model.worklistmodel.IncWorklistData#revision
     */
    @NotNull
    @Valid
    public WorklistRevision revision;

    /**
     * Arbitrary attributes (keys/values) for connected users, e.g. useful to carry information about user-interface configurations
     *
     * @see de.bellero.ilm.model.worklistmodel.IncWorklistData#userAttributes
     */
    public Map<@NotBlank String, String> userAttributes;
}
