/*
 * Holds an immutable reference to an activity group: a required UUID, a required group name and an
 * optional execution context, with user attributes passed to the superclass. Only the three group
 * fields drive equals, hashCode and toString, so user attributes play no part in comparison.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.defaultimplementation.SerialisableUserAttributeContainer;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.StringTools;

import java.util.Map;
import java.util.UUID;

public class ActivityGroupReference extends SerialisableUserAttributeContainer
            implements GroupActivityReference
{
    /**
     * The serial version UID
     */
    public static final long            serialVersionUID = 1L;
    protected final UUID                groupId;
    protected final String              groupName;
    protected final String              groupExecutionContext;

    public ActivityGroupReference(UUID groupId, String groupName, String groupExecutionContext,
                Map<String, String> userAttributes)
    {
        super(userAttributes);
        
        ArgChecks.notNull(groupId, "groupId");
        ArgChecks.notBlank(groupName, "groupName");

        this.groupId = groupId;
        this.groupName = groupName;

        // Values that StringTools.hasValue rejects are stored as null, so such a context and a
        // null one give equal objects and equal hashes.
        if (!StringTools.hasValue(groupExecutionContext))
        {
            this.groupExecutionContext = null;
        }
        else
        {
            this.groupExecutionContext = groupExecutionContext;
        }
    }

    @Override
    public String getActivityReferenceType()
    {
        // Fixed type key returned for every instance, subclasses included unless they override it.
        return "de.bellero.ActivityGroupReference";
    }

    /**
     * @return the group id
     */
    @Override
    public UUID getGroupId()
    {
        return groupId;
    }

    /**
     * @return the name of the group
     */
    public String getGroupName()
    {
        return groupName;
    }

    /**
     * Returns an optional group execution context for the specified group or
     * <code>null</code>.
     */
    public String getGroupExecutionContext()
    {
        return groupExecutionContext;
    }

    @Override
    public boolean equals(Object other)
    {
        boolean ret = false;

        // Using instanceof rather than a class check lets a subclass instance equal this one when
        // the three group fields match.
        if (other instanceof ActivityGroupReference)
        {
            ActivityGroupReference agr
                        = (ActivityGroupReference) other;

            ret = HashCalc.equals(this.getGroupId(), agr.getGroupId())
                        && HashCalc.equals(this.getGroupName(), agr.getGroupName())
                        && HashCalc.equals(this.getGroupExecutionContext(), agr.getGroupExecutionContext());
        }

        return ret;
    }

    @Override
    public int hashCode()
    {
        // Seeding with the fixed class rather than getClass() keeps hashes consistent with the
        // instanceof-based equals across subclasses.
        HashCalc hash = new HashCalc(ActivityGroupReference.class);

        hash.feed(this.getGroupId());
        hash.feed(this.getGroupName());
        hash.feed(this.getGroupExecutionContext());

        return hash.hashCode();
    }

    @Override
    public String toString()
    {
        // A null execution context is printed as the text null by String.format.
        return String.format("%1$s, groupID: %2$s, group name: %3$s, group execution context: %4$s",
                    this.getClass().getSimpleName(), getGroupId(), getGroupName(), getGroupExecutionContext());
    }
}
