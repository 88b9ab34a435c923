/*
 * Contract for handling escalation messages, linked to an ExecutionControlManager through
 * setRuntimeManager.
 */
package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.base.communication.Message;

public interface EscalationManager
{
    void doEscalation(Message msg);

    void setRuntimeManager(ExecutionControlManager runtimeManager);
}
