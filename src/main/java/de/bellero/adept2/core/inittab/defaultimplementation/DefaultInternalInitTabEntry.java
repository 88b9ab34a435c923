/*
 * Adds runtime state to the fixed init table entry. The instance ID and the suspended flag are set
 * in the constructor and can be replaced later. The input data starts as null and is filled only
 * through setInputData. toString writes the six inherited values and the two state values,
 * separated by colons and ending in a newline.
 */
package de.bellero.adept2.core.inittab.defaultimplementation;

import de.bellero.adept2.model.inittab.InitType;
import de.bellero.adept2.core.inittab.InternalInitTabEntry;
import de.bellero.adept2.model.datamanagement.DataContainer;

import java.util.UUID;

public class DefaultInternalInitTabEntry extends DefaultInitTabEntry implements InternalInitTabEntry {
    private static final long serialVersionUID = -8572662389259117611L;

    /**
     * Not a constructor parameter, so it stays null until setInputData is called, and toString
     * never includes it.
     */
    private DataContainer inputData;

    private UUID instanceID;

    private boolean suspendedByUser;

    public DefaultInternalInitTabEntry(InitType type, int level, UUID templateID, boolean forking, String comment,
            boolean enabled, UUID instanceID, boolean suspendedByUser) {
        super(type, level, templateID, forking, comment, enabled);

        this.instanceID = instanceID;
        this.suspendedByUser = suspendedByUser;
    }

    @Override
    public DataContainer getInputData() {
        return inputData;
    }

    @Override
    public UUID getInstanceID() {
        return instanceID;
    }

    @Override
    public void setInputData(DataContainer inputData) {
        this.inputData = inputData;
    }

    @Override
    public void setInstanceID(UUID instanceID) {
        this.instanceID = instanceID;
    }

    @Override
    public boolean isSuspendedByUser() {
        return suspendedByUser;
    }

    @Override
    public void setSuspendedByUser(boolean suspendedByUser) {
        this.suspendedByUser = suspendedByUser;
    }

    @Override
    public String toString() {
        // Calls name() on the type, so an entry built with a null type throws NullPointerException
        // here; other nulls print as "null". For example, level 2, not forking, comment "c",
        // enabled, no instance ID and not suspended gives
        // TYPE:2:templateID:false:c:true:null:false.
        return String.format("%s:%s:%s:%s:%s:%s:%s:%s\n", getInitType().name(), getLevel(), getTemplateID(),
                isForking(), getComment(), isEnabled(), getInstanceID(), isSuspendedByUser());
    }
}
