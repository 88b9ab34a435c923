/*
 * Each test gets its own in-memory H2 database, a registry proxy that hands out the data source, a
 * global transaction manager and the model factories, a DBWorklistManager, and a storage holding
 * one AVAILABLE item. The tests change that item through the item storage in the order lock,
 * optional startTransaction, update, finishTransaction, unlock, and then read it through a storage
 * started anew on the same database. Only what has reached the database is seen there, which shows
 * when a change is written.
 */
package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import static de.bellero.adept2.core.worklistmanager.storage.dbstorage.DBWorklistManagerStorageTest.plain;
import static de.bellero.adept2.core.worklistmanager.storage.dbstorage.DBWorklistManagerStorageTest.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.providers.H2AccessProvider;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.DefaultGlobalTransactionManager;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.DBWorklistManager;
import de.bellero.adept2.core.worklistmanager.storage.abstractstorage.IllegalLockStateException;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultExecutionFactory;
import de.bellero.adept2.model.filter.defaultimplementation.DefaultFilterFactory;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultWorklistModelFactory;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * State changes of a stored worklist item: an update needs the item lock, is buffered while a (nested) transaction is
 * open and written when the outermost one finishes; a removed item is gone from the database.
 */
class DBWorklistItemUpdateTest
{
	/**
	 * Kept as fields so that fromDb can start a second storage on the same registry and worklist
	 * manager.
	 */
	Registry registry;
	AbstractWorklistManager wlm;
	DBWorklistManagerStorage storage;
	/**
	 * One ID for the session and the child session of the token below, fixed for the whole test.
	 */
	private final UUID sessionID = UUID.randomUUID();
	/** A top-level session token as the item locks count it. */
	final SessionToken session = proxy(SessionToken.class, (p, m, a) -> m.getName().equals("getChildLevel") ? (Object) 0
			: m.getName().equals("getSessionID") || m.getName().equals("getChildSessionID") ? sessionID : plain(p, m, a));
	private ADEPT2ActivityReference ref;
	/**
	 * The item created in setUp; its ID is what every test locks, changes and reads.
	 */
	private InternalWorklistItem item;

	@BeforeEach
	void setUp() throws Exception
	{
		// A random name gives each test its own database; DB_CLOSE_DELAY=-1 keeps it in memory
		// after its connections close, so later storages see the same data.
		String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
		// Every method whose name ends in Connection opens a new H2 connection in a
		// DefaultExtendedConnection; other calls get identity hashCode, reference equals or null.
		JDBCDataSource dataSource = proxy(JDBCDataSource.class, (p, m, a) -> m.getName().endsWith("Connection")
				? new DefaultExtendedConnection(DriverManager.getConnection(url), new H2AccessProvider(), 100000, 1000, 1000, Logger.getLogger("test"))
				: plain(p, m, a));
		try (Connection con = DriverManager.getConnection(url))
		{
			// The storage is started on a database that already has this table.
			con.createStatement().executeUpdate("CREATE TABLE SchemaVersions (serviceName VARCHAR(50) NOT NULL, version INTEGER NOT NULL, "
					+ "PRIMARY KEY (serviceName))");
		}
		BaseConfiguration conf = new BaseConfiguration();
		// Both boolean settings are off and every numeric setting is 1.
		for (String key : new String[] { "UseOrderedMailNotification", "TestMode" })
			conf.addProperty(key, false);
		for (String key : new String[] { "FallbackWorklistOrgPositionID", "GlobalWorklistOrgPositionID", "SupervisorWorklistOrgPositionID",
				"WorklistConnectionRetryCount", "UpdateRequestCoreThreadCount", "UpdateRequestMaxThreadCount", "UpdateThreadStackSize",
				"UpdateRequestQueueLimitPoolStatistics", "InrcementalUpdateThreshold", "InitialIncrementalAliveTime", "LogonTimeout" })
			conf.addProperty(key, 1);
		conf.addProperty("UpdateRequestMinLogLevelPoolStatistics", "INFO");
		// Built without a second argument; the registry hands it out as GlobalTransactionManager.
		DefaultGlobalTransactionManager gtm = new DefaultGlobalTransactionManager(conf, null);
		// Answers by method name: a[1] of getServiceOfType is the service name and a[0] of
		// getModelFactory the factory name; any other factory name gets the execution factory, and
		// any other call null.
		registry = proxy(Registry.class, (p, m, a) -> {
			switch (m.getName())
			{
				case "getServiceOfType":
					return a[1].equals("JDBCDataSource") ? dataSource : a[1].equals("GlobalTransactionManager") ? gtm : null;
				case "getModelFactory":
					return a[0].equals("WorklistModelFactory") ? new DefaultWorklistModelFactory(conf)
							: a[0].equals("FilterFactory") ? new DefaultFilterFactory() : new DefaultExecutionFactory();
				case "getInstanceName":
					return "test";
				default:
					return null;
			}
		});
		wlm = new DBWorklistManager(conf, registry);
		storage = new DBWorklistManagerStorage(session, registry, wlm, 1000);
		ref = new ADEPT2ActivityReference(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), 3, 1, "Check", "check.gui",
				new URI[] { URI.create("em://test/em") }, new ExecutionControlProperties(false, true, true), Map.of(), false);
		// The item starts AVAILABLE with priority 1000 and due date 3000; getFirst takes the
		// created item from the result.
		item = storage.getWorklistItemStorage().createInternalWorklistItem(session, "Check", "", ref, null, null, "Agent(ID=7)",
				WorklistItemState.AVAILABLE, false, 1000, 0, 1000L, 2000L, 3000L, null, null, null, "process", "1", "checking", "checking #1",
				Map.of(), Map.of(), null, Map.of(), ref, false).getFirst();
	}

	/** The item as a storage started anew reads it from the database. */
	private InternalWorklistItem fromDb() throws Exception
	{
		// A new storage reads the item from the database, not from the first storage, so only
		// written changes show.
		return new DBWorklistManagerStorage(session, registry, wlm, 1000).getWorklistItemStorage().getInternalWorklistItemReadonly(item.getID());
	}

	@Test
	void lockedUpdateIsWritten() throws Exception
	{
		// The item getAndLock returns is the one later passed to the update.
		InternalWorklistItem locked = storage.getWorklistItemStorage().getAndLockInternalWorklistItem(session, item.getID());
		locked.setState(WorklistItemState.STARTED);
		locked.setPriority(4000);
		storage.getWorklistItemStorage().updateInternalWorklistItem(session, locked);
		// With no transaction open, the update has reached the database by the time the item is
		// unlocked, so fromDb reads STARTED and 4000.
		storage.getWorklistItemStorage().unlockInternalWorklistItem(session, item.getID());
		InternalWorklistItem read = fromDb();
		assertEquals(WorklistItemState.STARTED, read.getState());
		assertEquals(4000, read.getPriority());
	}

	@Test
	void updateWithoutLockIsRefused() throws Exception
	{
		// A read-only copy without the lock: both the update and startTransaction throw
		// IllegalLockStateException, and the database keeps AVAILABLE.
		InternalWorklistItem copy = storage.getWorklistItemStorage().getInternalWorklistItemReadonly(item.getID());
		copy.setState(WorklistItemState.STARTED);
		assertThrows(IllegalLockStateException.class, () -> storage.getWorklistItemStorage().updateInternalWorklistItem(session, copy));
		assertThrows(IllegalLockStateException.class, () -> storage.getWorklistItemStorage().startTransaction(session, item.getID()));
		assertEquals(WorklistItemState.AVAILABLE, fromDb().getState());
	}

	@Test
	void nestedTransactionWritesOnOutermostFinish() throws Exception
	{
		InternalWorklistItem locked = storage.getWorklistItemStorage().getAndLockInternalWorklistItem(session, item.getID());
		storage.getWorklistItemStorage().startTransaction(session, item.getID());
		// Two nested transactions on the locked item; the update inside them is held back.
		storage.getWorklistItemStorage().startTransaction(session, item.getID());
		locked.setState(WorklistItemState.ASSIGNED);
		storage.getWorklistItemStorage().updateInternalWorklistItem(session, locked);
		// Finishing the inner transaction writes nothing, so the database still reads AVAILABLE.
		storage.getWorklistItemStorage().finishTransaction(session, item.getID());
		assertEquals(WorklistItemState.AVAILABLE, fromDb().getState());
		// Finishing the outermost transaction writes the held update.
		storage.getWorklistItemStorage().finishTransaction(session, item.getID());
		assertEquals(WorklistItemState.ASSIGNED, fromDb().getState());
		storage.getWorklistItemStorage().unlockInternalWorklistItem(session, item.getID());
		// no transaction is left open
		assertThrows(IllegalArgumentException.class, () -> {
			storage.getWorklistItemStorage().lockInternalWorklistItem(session, item.getID());
			try
			{
				storage.getWorklistItemStorage().finishTransaction(session, item.getID());
			}
			finally
			{
				storage.getWorklistItemStorage().unlockInternalWorklistItem(session, item.getID());
			}
		});
	}

	@Test
	void removedItemIsGone() throws Exception
	{
		InternalWorklistItem locked = storage.getWorklistItemStorage().getAndLockInternalWorklistItem(session, item.getID());
		// Removed while locked, then unlocked like an update.
		storage.getWorklistItemStorage().removeInternalWorklistItem(session, locked);
		storage.getWorklistItemStorage().unlockInternalWorklistItem(session, item.getID());
		// A storage started anew finds no item ID for the reference, so the row is gone from the
		// database.
		assertNull(new DBWorklistManagerStorage(session, registry, wlm, 1000).getWorklistItemStorage().getInternalWorklistItemID(ref));
	}
}
