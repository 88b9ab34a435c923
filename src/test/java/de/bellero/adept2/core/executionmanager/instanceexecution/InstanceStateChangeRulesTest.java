/*
 * Calls the suspend, resume and abort checks of InstanceExecutionTools with an instance ID, an
 * execution status and an InstanceManager. It records which combinations return true, which return
 * false and which throw InvalidInstanceStateException. The manager is a dynamic proxy that answers
 * only by comparing the first argument with CHANGED, so the UUID alone decides whether an instance
 * counts as locked. The status decides everything else.
 */
package de.bellero.adept2.core.executionmanager.instanceexecution;

import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_ABORTED;
import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_FINISHED;
import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_RUNNING;
import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED;
import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_SUSPENDED;
import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_SUSPENDED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceMigrationStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;

import java.lang.reflect.Proxy;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The states in which the execution manager suspends, resumes and aborts an instance: a running instance is
 * suspended and a suspended one resumed, a repeated suspension or abortion is passed over, a finished instance is
 * left alone, and an instance that is being changed is touched by none of them.
 */
class InstanceStateChangeRulesTest
{
	/**
	 * Two random IDs; nothing depends on their values, only on whether a call passes CHANGED.
	 */
	static final UUID FREE = UUID.randomUUID(), CHANGED = UUID.randomUUID();

	/** Only the instance CHANGED is locked for a change. */
	static final InstanceManager INSTANCES = (InstanceManager) Proxy.newProxyInstance(InstanceManager.class.getClassLoader(),
			new Class<?>[] { InstanceManager.class },
			(p, m, a) -> CHANGED.equals(a[0]) ? QualifiedAgent.create(1, "editor", 2, "Modeller") : null);

	@Test
	void instanceGoesFromRunningToSuspendedAndBackAndIsAborted() throws Exception
	{
		assertTrue(InstanceExecutionTools.checkIsInstanceSuspendable(FREE, IE_RUNNING, INSTANCES));
		// The resume check returns nothing, so success means no exception for both the hard and
		// the soft suspension.
		InstanceExecutionTools.checkIsInstanceResumeable(FREE, IE_SUSPENDED, INSTANCES);
		InstanceExecutionTools.checkIsInstanceResumeable(FREE, IE_SOFTLY_SUSPENDED, INSTANCES);
		assertTrue(InstanceExecutionTools.checkIsInstanceAbortable(FREE, IE_SUSPENDED, INSTANCES));

		// done already: nothing to do again
		assertFalse(InstanceExecutionTools.checkIsInstanceSuspendable(FREE, IE_SOFTLY_SUSPENDED, INSTANCES));
		assertFalse(InstanceExecutionTools.checkIsInstanceAbortable(FREE, IE_SOFTLY_ABORTED, INSTANCES));

		// The exception carries the execution status it was refused for, here IE_RUNNING.
		assertEquals(IE_RUNNING, assertThrows(InvalidInstanceStateException.class,
				() -> InstanceExecutionTools.checkIsInstanceResumeable(FREE, IE_RUNNING, INSTANCES)).getInstanceExecutionStatus());
		assertThrows(InvalidInstanceStateException.class, () -> InstanceExecutionTools.checkIsInstanceSuspendable(FREE, IE_ABORTED, INSTANCES));
		assertThrows(InvalidInstanceStateException.class, () -> InstanceExecutionTools.checkIsInstanceAbortable(FREE, IE_FINISHED, INSTANCES));
	}

	@Test
	void instanceBeingChangedIsNeitherSuspendedResumedNorAborted()
	{
		assertEquals(InstanceMigrationStatus.IM_MIGRATING, assertThrows(InvalidInstanceStateException.class,
				() -> InstanceExecutionTools.checkIsInstanceSuspendable(CHANGED, IE_RUNNING, INSTANCES)).getInstanceMigrationStatus());
		assertThrows(InvalidInstanceStateException.class, () -> InstanceExecutionTools.checkIsInstanceResumeable(CHANGED, IE_SUSPENDED, INSTANCES));
		assertThrows(InvalidInstanceStateException.class, () -> InstanceExecutionTools.checkIsInstanceAbortable(CHANGED, IE_ABORTED, INSTANCES));
	}
}
