/*
 * Base for the execution environments of system components. It holds the activity instance through
 * the superclass and the platform registry the component uses to reach services, both set once in
 * the constructor.
 */
package de.bellero.adept2.core.runtimemanager.executionenvironments;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.execution.ActivityInstance;

/**
 * {@link ExecutionEnvironment} of a system component: it runs inside the server and reaches the
 * platform's services through the {@link Registry} it is created with.
 */
public abstract class SystemExecutionEnvironment extends ExecutionEnvironment {

    /** The registry of the platform that runs the component. */
    protected final Registry registry;

    public SystemExecutionEnvironment(ActivityInstance activityInstance, Registry registry) {
        super(activityInstance);
        this.registry = registry;
    }
}
