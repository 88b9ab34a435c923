/*
 * Read-only view of one init table entry: type, level, template ID, forking and enabled flags, and
 * a comment, plus the user attributes inherited from UserAttributeContainer.
 */
package de.bellero.adept2.core.inittab;

import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.inittab.InitType;

import java.util.UUID;

public interface InitTabEntry extends UserAttributeContainer {
    public InitType getInitType();

    public int getLevel();

    public UUID getTemplateID();

    public boolean isForking();

    public String getComment();

    public boolean isEnabled();
}
