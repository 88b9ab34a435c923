/*
 * Checks that worklists written through the database worklist storage can be read back through a
 * second storage object over the same session, registry and worklist manager. Each test writes
 * through the worklist storage of db.storage, then reads through reopened(), so the answers come
 * from the stored data and not from state held by the first instance. The fixture is borrowed from
 * DBWorklistItemUpdateTest, and its setUp must run before every test to provide the session and
 * the storage.
 */
package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The worklists of the agents in the database worklist storage: a worklist, its attributes, configuration and client
 * worklist IDs survive a restart, and a removed worklist is gone.
 */
class DBWorklistStorageTest
{
	/**
	 * Another test class serves as the fixture. Its session, registry, wlm and storage fields hold
	 * usable values only after its setUp has run.
	 */
	private final DBWorklistItemUpdateTest db = new DBWorklistItemUpdateTest();
	private final QualifiedAgent agent = QualifiedAgent.create(7, "jane", 3, "Clerk");

	@BeforeEach
	void setUp() throws Exception
	{
		db.setUp();
	}

	private WorklistStorage reopened() throws Exception
	{
		// Each call builds a new DBWorklistManagerStorage over the same database objects, so
		// nothing cached by db.storage can answer the reads.
		return new DBWorklistManagerStorage(db.session, db.registry, db.wlm, 1000).getWorklistStorage();
	}

	@Test
	void worklistIsReadBack() throws Exception
	{
		WorklistStorage ws = db.storage.getWorklistStorage();
		InternalWorklist<InternalWorklistItem> wl = ws.createInternalWorklist(agent, 1, Map.of("team", "north"));
		// The configuration is set after creation and is stored apart from the user attributes
		// given to createInternalWorklist.
		ws.setWorklistConfiguration(wl.getID(), Map.of("columns", "title,due"));
		WorklistStorage again = reopened();
		assertEquals(wl.getID(), again.getWorklistID(agent));
		assertTrue(again.getQualifiedAgents().contains(agent));
		assertEquals(Map.of("columns", "title,due"), again.getWorklistConfiguration(wl.getID()));
		InternalWorklist<InternalWorklistItem> read = again.getInternalWorklistReadonly(wl.getID());
		assertEquals(agent, read.getAgent());
		assertEquals("north", read.getUserAttributes().get("team"));
	}

	@Test
	void clientWorklistIdsGoOnAfterRestart() throws Exception
	{
		WorklistStorage ws = db.storage.getWorklistStorage();
		UUID id = ws.createInternalWorklist(agent, 1, Map.of()).getID();
		// The update is made between a lock and an unlock taken with the same session, the order
		// in which the storage is driven here.
		InternalWorklist<InternalWorklistItem> locked = ws.getAndLockInternalWorklist(db.session, id);
		long handedOut = locked.getNextClientWorklistId();
		locked.setUserAttributeValue("team", "south");
		ws.updateInternalWorklist(db.session, locked);
		ws.unlockInternalWorklist(db.session, id);
		InternalWorklist<InternalWorklistItem> read = reopened().getInternalWorklistReadonly(id);
		assertEquals("south", read.getUserAttributes().get("team"));
		// The counter read back must lie above the value handed out before the restart, so that
		// value cannot be handed out a second time.
		assertTrue(read.getNextClientWorklistId() > handedOut);
	}

	@Test
	void removedWorklistIsGone() throws Exception
	{
		WorklistStorage ws = db.storage.getWorklistStorage();
		UUID id = ws.createInternalWorklist(agent, 1, Map.of()).getID();
		ws.removeInternalWorklist(id);
		// Removal is checked on the live storage and again on a fresh one, so it has to reach the
		// database and not only the in-memory state.
		assertNull(ws.getWorklistID(agent));
		assertNull(reopened().getWorklistID(agent));
	}
}
