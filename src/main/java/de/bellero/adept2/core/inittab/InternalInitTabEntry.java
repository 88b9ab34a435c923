/*
 * Extends the read-only entry with runtime state that can be changed: input data, an instance ID,
 * and whether a user suspended the entry. Each has a getter and a setter.
 */
package de.bellero.adept2.core.inittab;

import de.bellero.adept2.model.datamanagement.DataContainer;

import java.util.UUID;

public interface InternalInitTabEntry extends InitTabEntry {
    public DataContainer getInputData();

    public void setInputData(DataContainer inputData);

    public UUID getInstanceID();

    public void setInstanceID(UUID instanceID);

    public boolean isSuspendedByUser();

    public void setSuspendedByUser(boolean suspendedByUser);
}
