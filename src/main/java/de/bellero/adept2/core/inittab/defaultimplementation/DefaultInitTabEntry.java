/*
 * Serialisable implementation of InitTabEntry whose six values are fixed in the constructor and
 * returned unchanged by the getters. The user attributes come from
 * SerialisableUserAttributeContainer. The fields are final and there are no setters, so an entry's
 * configuration cannot change after construction.
 */
package de.bellero.adept2.core.inittab.defaultimplementation;

import de.bellero.adept2.core.inittab.InitTabEntry;
import de.bellero.adept2.model.inittab.InitType;
import de.bellero.adept2.model.common.defaultimplementation.SerialisableUserAttributeContainer;

import java.util.UUID;

public class DefaultInitTabEntry extends SerialisableUserAttributeContainer implements InitTabEntry {

    private static final long serialVersionUID = 2718567497483832600L;

    private final InitType type;

    private final int level;

    private final UUID templateID;

    private final boolean forking;

    private final String comment;

    private final boolean enabled;

    /**
     * No argument is checked, so a null type, template ID or comment is stored as given and
     * returned later.
     */
    public DefaultInitTabEntry(InitType type, int level, UUID templateID, boolean forking, String comment,
            boolean enabled) {
        this.type = type;
        this.level = level;
        this.templateID = templateID;
        this.forking = forking;
        this.comment = comment;
        this.enabled = enabled;
    }

    @Override
    public InitType getInitType() {
        return type;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public UUID getTemplateID() {
        return templateID;
    }

    @Override
    public boolean isForking() {
        return forking;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
