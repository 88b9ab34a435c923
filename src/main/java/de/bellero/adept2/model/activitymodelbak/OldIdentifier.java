package de.bellero.adept2.model.activitymodelbak;

import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.filter.UseInFilter;

import java.io.Serializable;
import java.util.UUID;

/**
 * An identifier, which is abstractly required to execute an activity on build time,
 * can be assigned to a concrete identifier of the data model on runtime.
 * The mapping between process model and data model is therefore done via activity template and
 * data model parameter.
 *
 */
public interface OldIdentifier extends UserAttributeContainer, Serializable
{
    /**
     * The UUID is what parameters return from getIdentifierID and what
     * ActivityTemplate.getIdentifiers uses as its key.
     */
    UUID getID();

    void setID( UUID identifierID );


    @UseInFilter
    String getName();

    void setName( String name );


    @UseInFilter
    String getDescription();

    void setDescription( String description );


    /**
     * The form-enabled and stream-replaceable flags are plain booleans that are set independently.
     */
    boolean isFormEnabled();

    void setFormEnabled( boolean formEnabled );


    boolean isStreamReplaceable();

    void setStreamReplaceable( boolean streamReplaceable );




    static enum Property
    {
        ID,
        NAME,
        DESCRIPTION,
        IS_FORM_ENABLED,
        IS_STREAM_REPLACEABLE,
        USER_ATTRIBUTES
    }
}
