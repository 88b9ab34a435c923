/*
 * Mutable status record for one process instance: a fixed instance ID, the current TimeModelState,
 * and an update status with an optional comment. The three-argument constructor delegates with a
 * null comment. The setters replace either the state, or the update status together with its
 * comment.
 */
package de.bellero.adept2.model.timemodel.defaultimplementation;

import de.bellero.adept2.model.timemodel.ChangeableTimeModelStatus;
import de.bellero.adept2.model.timemodel.TimeModelStatus;

import java.util.UUID;

public class DefaultTimeModelStatus implements TimeModelStatus, ChangeableTimeModelStatus {

    private TimeModelStatus.TimeModelUpdateStatus updateStatus;
    private String                                updateStatusComment;
    private final UUID                            instanceID;
    private TimeModelState                        status;

    public DefaultTimeModelStatus(UUID instanceID, TimeModelState status,
            TimeModelStatus.TimeModelUpdateStatus updateStatus) {
        // Leaves the update status comment null.
        this(instanceID, status, updateStatus, null);
    }

    public DefaultTimeModelStatus(UUID instanceID, TimeModelState status,
            TimeModelStatus.TimeModelUpdateStatus updateStatus, String timeModelUpdateStatusComment) {
        super();
        this.instanceID = instanceID;
        this.status = status;
        this.updateStatus = updateStatus;
        this.updateStatusComment = timeModelUpdateStatusComment;
    }

    @Override
    public void setTimeModelUpdateStatus(TimeModelStatus.TimeModelUpdateStatus updateStatus, String comment) {
        // Status and comment are replaced together, so passing a null comment clears any earlier
        // one.
        this.updateStatus = updateStatus;
        this.updateStatusComment = comment;
    }

    @Override
    public TimeModelUpdateStatus getTimeModelUpdateStatus() {
        return updateStatus;
    }

    @Override
    public UUID getInstanceID() {
        return instanceID;
    }

    @Override
    public String getTimeModelUpdateStatusComment() {
        return updateStatusComment;
    }

    @Override
    public void setTimeModelStatus(TimeModelState status) {
        this.status = status;

    }

    @Override
    public TimeModelState getTimeModelStatus() {
        return status;
    }

}
