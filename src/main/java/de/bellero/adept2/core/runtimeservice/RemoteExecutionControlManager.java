/*
 * Adds suspend, finish, reset and signal calls for one activity to ExecutionControlManager. Each
 * call takes a timeout and can end with InterruptedException. The results are boxed Boolean, so
 * callers must allow for null as well as true and false.
 */
package de.bellero.adept2.core.runtimeservice;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

/**
 * Schnittstelle.
 */
@ProxyAllow
public interface RemoteExecutionControlManager extends ExecutionControlManager {

  Boolean suspendActivity(SessionToken session, EBPInstanceReference activity, long timeout) throws InterruptedException;

  Boolean finishActivity(SessionToken session, EBPInstanceReference activity, long timeout) throws InterruptedException;

  Boolean resetActivity(SessionToken session, EBPInstanceReference activity, long timeout) throws InterruptedException;

  Boolean sendSignalToActivity(SessionToken session, EBPInstanceReference activity, int signal, long timeout) throws InterruptedException;
}
