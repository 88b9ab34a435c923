/*
 * Converts template and instance statuses made by the default process model factory into the ILM
 * transfer objects and back, comparing every field. The template status has a top-level and a
 * subprocess flag and comment for each of four properties. The test gives each slot a different
 * value, so a mix-up between the two would fail an assert. The instance status checks how
 * millisecond dates map to Instant, and how an id pair maps.
 */
package de.bellero.ilm.model.processmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceMigrationStatus;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelFactory;
import de.bellero.adept2.util.types.Pair;

import java.time.Instant;
import java.util.UUID;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Template and instance states as the process repository and process manager hand them to clients, and back.
 */
class StatusTransferTest
{
	/**
	 * A factory on an empty configuration is enough to create status objects.
	 */
	static final ProcessModelFactory PMF = new DefaultProcessModelFactory(new BaseConfiguration());

	@Test
	void templateStatusKeepsTopLevelAndSubprocessValuesApart()
	{
		UUID id = UUID.randomUUID();
		// After "der", each property takes a top-level flag and comment, then a subprocess flag
		// and comment. The properties come in the order outdated, instantiable, migratable and
		// changeable, and the starter rule is last. The asserts below bear this order out.
		de.bellero.adept2.model.processmodel.TemplateStatus s = PMF.createTemplateStatus(id, TemplateBuildtimeState.VALID,
			TemplateUsage.AS_COPY, true, true, "der", true, "tlOut", false, "spOut", false, "tlInst", true, "spInst",
			true, "tlMig", false, "spMig", false, "tlChg", true, "spChg", "rule");

		TemplateStatus t = Transformation.toIlm(s);
		assertEquals(id, t.templId);
		assertEquals("rule", t.starterRule);
		assertTrue(t.tlOutdated);
		assertFalse(t.spOutdated);
		assertEquals("spOut", t.spOutdatedComment);
		assertFalse(t.tlInstantiable);
		assertTrue(t.spInstantiable);
		assertEquals("tlInst", t.tlInstantiableComment);
		assertTrue(t.tlMigratableTo);
		assertEquals("spMig", t.spMigratableToComment);
		assertTrue(t.spInstanceChangeable);
		assertEquals("tlChg", t.tlInstanceChangeableComment);

		de.bellero.adept2.model.processmodel.TemplateStatus back = Transformation.fromIlm(PMF, t);
		assertEquals(TemplateUsage.AS_COPY, back.getUsageAsSubprocess());
		assertEquals(TemplateBuildtimeState.VALID, back.getBuildtimeState());
		// Runs every getter for both values of the subprocess flag, so both variants of each field
		// are compared with the original.
		for (boolean sp : new boolean[] { false, true })
		{
			assertEquals(s.isOutdated(sp), back.isOutdated(sp));
			assertEquals(s.getOutdatedComment(sp), back.getOutdatedComment(sp));
			assertEquals(s.isInstantiable(sp), back.isInstantiable(sp));
			assertEquals(s.getInstantiableComment(sp), back.getInstantiableComment(sp));
			assertEquals(s.areInstancesMigratableTo(sp), back.areInstancesMigratableTo(sp));
			assertEquals(s.getInstancesMigratableToComment(sp), back.getInstancesMigratableToComment(sp));
			assertEquals(s.areInstancesChangeable(sp), back.areInstancesChangeable(sp));
			assertEquals(s.getInstancesChangeableComment(sp), back.getInstancesChangeableComment(sp));
		}
		assertEquals("der", back.getDerivableComment());
		assertEquals("rule", back.getStarterRule());
	}

	@Test
	void instanceStatusDatesAndIdPairs()
	{
		UUID id = UUID.randomUUID();
		de.bellero.adept2.model.processmodel.InstanceStatus s = PMF.createInstanceStatus(id, InstanceMigrationStatus.IM_MIGRATABLE,
			0L, "m", InstanceExecutionStatus.IE_RUNNING, 1_600_000_000_000L, "e");
		InstanceStatus t = Transformation.toIlm(s);
		assertEquals(Instant.EPOCH, t.migrationStatusDate);
		assertEquals(Instant.ofEpochMilli(1_600_000_000_000L), t.executionStatusDate);
		de.bellero.adept2.model.processmodel.InstanceStatus back = Transformation.fromIlm(PMF, t);
		assertEquals(id, back.getInstanceID());
		assertEquals(InstanceMigrationStatus.IM_MIGRATABLE, back.getMigrationStatus());
		// The 0 comes back as 0, so the epoch is not lost on the way back.
		assertEquals(0L, back.getMigrationStatusDate());
		assertEquals(1_600_000_000_000L, back.getExecutionStatusDate());
		assertEquals("m", back.getMigrationStatusComment());
		assertEquals("e", back.getExecutionStatusComment());

		UUID log = UUID.randomUUID();
		// The first element of the pair becomes instId and the second becomes logId.
		InstIdPair p = Transformation.toIlm(new Pair<>(id, log));
		assertEquals(id, p.instId);
		assertEquals(log, p.logId);
		// The cast picks the Pair overload of toIlm for a null argument, and null comes back as
		// null.
		assertNull(Transformation.toIlm((Pair<UUID, UUID>) null));
	}
}
