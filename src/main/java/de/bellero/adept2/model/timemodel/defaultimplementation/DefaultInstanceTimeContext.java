/*
 * Records timestamps for one process instance, identified by a UUID: when the instance was
 * created, started and finished, and when each activity run started and finished. Activity times
 * sit in a two-level map from node ID to ActivityInformation, then from iteration number to
 * ActivityInstanceInformation. Setters create both levels on demand through createActivityInfo and
 * createActivityInstance. Getters use the non-creating lookups and report Long.MIN_VALUE when
 * either level is absent, so reading never adds entries.
 */
package de.bellero.adept2.model.timemodel.defaultimplementation;

import de.bellero.adept2.model.eventmodel.EventDescription;
import de.bellero.adept2.model.eventmodel.EventReference;
import de.bellero.adept2.model.timemodel.InstanceTimeContext;
import de.bellero.adept2.model.timemodel.UpdateableInstanceTimeContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DefaultInstanceTimeContext implements InstanceTimeContext, UpdateableInstanceTimeContext {

    /**
     * Mutable holder for one run of one activity. Its public fields are written directly by the
     * setters of the enclosing context.
     */
    public static class ActivityInstanceInformation implements Serializable {
        private static final long serialVersionUID = -8691130061127491365L;

        /**
         * A field that is never set stays 0. After only setActivityStarted, the finished time
         * therefore reads 0, not Long.MIN_VALUE.
         */
        public long activityStarted;
        public long activityFinished;
        public int iteration;
    }

    public static class ActivityInformation implements Serializable {

        private static final long serialVersionUID = -3968100593483352153L;
        /**
         * Keyed by iteration, and each value's iteration field holds the same number as its key.
         */
        protected Map<Integer, ActivityInstanceInformation> activityInfo = new HashMap<Integer, ActivityInstanceInformation>();

        /**
         * Get-or-create: a repeated call for iteration 2 returns the same object, so a start and a
         * finish written separately end up in one record.
         */
        public ActivityInstanceInformation createActivityInstance(int iteration) {
            ActivityInstanceInformation info;
            Integer nodeInteger = iteration;
            if (activityInfo.containsKey(nodeInteger)) {
                info = activityInfo.get(nodeInteger);
            } else {
                info = new ActivityInstanceInformation();
                info.iteration = iteration;
                activityInfo.put(nodeInteger, info);
            }
            return info;
        }

        /**
         * Returns null rather than creating a record when the iteration is unknown.
         */
        public ActivityInstanceInformation getActivityInstanceInformation(int iteration) {
            ActivityInstanceInformation info = null;
            Integer nodeInteger = iteration;
            if (activityInfo.containsKey(nodeInteger)) {
                info = activityInfo.get(nodeInteger);
            }
            return info;

        }
    }

    /**
     * Instance timestamps default to 0 until their setters run.
     */
    private long instanceStarted;
    private long instanceFinished;
    private long instanceCreated;

    private final UUID instanceID;

    /**
     * Keyed by node ID and filled only through createActivityInfo.
     */
    protected Map<Integer, ActivityInformation> activityInfo = new HashMap<Integer, ActivityInformation>();

    public DefaultInstanceTimeContext(UUID instanceID) {
        this.instanceID = instanceID;
    }

    @Override
    public UUID getInstanceID() {
        return instanceID;
    }

    @Override
    public long getActivityFinished(int nodeID, int iteration) {
        // Long.MIN_VALUE marks "no record", both for an unknown node and for an unknown iteration
        // of a known node.
        ActivityInformation activityInfo1 = getActivityInfo(nodeID);
        if (activityInfo1 != null) {
            ActivityInstanceInformation activityInstanceInformation = activityInfo1.getActivityInstanceInformation(iteration);
            if (activityInstanceInformation != null) {
                return activityInstanceInformation.activityFinished;
            }
        }
        return Long.MIN_VALUE;
    }

    @Override
    public long getActivityStarted(int nodeID, int iteration) {
        ActivityInformation activityInfo1 = getActivityInfo(nodeID);
        if (activityInfo1 != null) {
            ActivityInstanceInformation activityInstanceInformation = activityInfo1.getActivityInstanceInformation(iteration);
            if (activityInstanceInformation != null) {
                return activityInstanceInformation.activityStarted;
            }
        }
        return Long.MIN_VALUE;
    }

    @Override
    public long getEventOccurrence(EventDescription event) {
        return -1;
    }

    @Override
    public EventReference[] getEventOccurrences() {
        return null;
    }

    @Override
    public void addEventOccurrence(EventReference event) {

    }

    @Override
    public long getInstanceCreated() {
        return instanceCreated;
    }

    @Override
    public long getInstanceFinished() {
        return instanceFinished;
    }

    @Override
    public long getInstanceStarted() {
        return instanceStarted;
    }

    @Override
    public void setActivityFinished(int nodeID, int iteration, long timestamp) {
        ActivityInformation activityInfo1 = createActivityInfo(nodeID);
        // Creates the node and iteration records if needed, then overwrites only the finished time
        // and leaves any start time in place.
        activityInfo1.createActivityInstance(iteration).activityFinished = timestamp;
    }

    @Override
    public void setActivityStarted(int nodeID, int iteration, long timestamp) {
        ActivityInformation activityInfo1 = createActivityInfo(nodeID);
        activityInfo1.createActivityInstance(iteration).activityStarted = timestamp;

    }

    /**
     * Get-or-create counterpart of getActivityInfo. It is protected, so subclasses can also call
     * it.
     */
    protected ActivityInformation createActivityInfo(int nodeID) {
        ActivityInformation info;
        Integer nodeInteger = nodeID;
        if (activityInfo.containsKey(nodeInteger)) {
            info = activityInfo.get(nodeInteger);
        } else {
            info = new ActivityInformation();
            activityInfo.put(nodeInteger, info);
        }
        return info;
    }

    private ActivityInformation getActivityInfo(int nodeID) {
        ActivityInformation info = null;
        Integer nodeInteger = nodeID;
        if (activityInfo.containsKey(nodeInteger)) {
            info = activityInfo.get(nodeInteger);
        }
        return info;
    }

    @Override
    public void setInstanceCreated(long timestamp) {
        instanceCreated = timestamp;
    }

    @Override
    public void setInstanceFinished(long timestamp) {
        instanceFinished = timestamp;

    }

    @Override
    public void setInstanceStarted(long timestamp) {
        instanceStarted = timestamp;

    }

}
