/*
 * Holds the session context that was handed to a remote runtime environment, so that the runtime
 * service can fetch it back through getSessionContext; close does nothing, and the final field
 * means the context never changes for the life of this object.
 */
package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;

/**
 * The GUI context the runtime service registers for an activity that is executed by a remote runtime environment:
 * it holds the {@link SimpleSessionContext} handed to that environment. The user interface itself is shown by the
 * remote environment, so there is nothing to close locally.
 */
public class SimpleSessionGUIContext implements GUIContext
{
    /** The session context of the remote execution. */
    protected final SimpleSessionContext sessionContext;

    /**
     * @param sessionContext the session context of the remote execution
     */
    public SimpleSessionGUIContext(SimpleSessionContext sessionContext)
    {
        // Stored as given with no null check, so getSessionContext returns exactly the object
        // passed here, null included.
        this.sessionContext = sessionContext;
    }

    /**
     * @return the session context of the remote execution
     */
    public SimpleSessionContext getSessionContext()
    {
        // Returns the same reference on every call; the context is not copied.
        return this.sessionContext;
    }

    /**
     * The user interface belongs to the remote runtime environment, which closes it when the execution ends.
     */
    @Override
    public void close()
    {
    }
}
