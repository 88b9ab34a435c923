/*
 * Starts a DBWorklistManagerStorage on a fresh in-memory H2 database, with reflection proxies
 * standing in for the interfaces of the data source, the session and the registry; proxy and plain
 * are also used by DBWorklistItemUpdateTest. Once the storage has started, every query constant of
 * SQLConstants is prepared against the tables. Two items are then stored, one with user
 * attributes, supported plug-ins and plug-in data and one bare, and a storage started anew reads
 * both back field by field.
 */
package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.providers.H2AccessProvider;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.DefaultGlobalTransactionManager;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.DBWorklistManager;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultExecutionFactory;
import de.bellero.adept2.model.filter.defaultimplementation.DefaultFilterFactory;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultWorklistModelFactory;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.Test;

/**
 * The database worklist storage on an embedded H2 database: wm-create.sql gives the tables for all SQL of
 * {@link SQLConstants}, and a worklist item stored through the storage is read back by a storage started anew on the
 * same database.
 */
class DBWorklistManagerStorageTest
{
	/**
	 * Creates a JDK dynamic proxy for one interface with this class's loader; the handler receives
	 * every call, including hashCode, equals and toString.
	 */
	static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		return type.cast(Proxy.newProxyInstance(DBWorklistManagerStorageTest.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	/**
	 * The answer for calls a handler does not treat itself: identity hashCode, equals by reference
	 * and null for all else; a handler must answer methods returning primitives itself, since a
	 * proxy returning null for them throws NullPointerException.
	 */
	static Object plain(Object p, java.lang.reflect.Method m, Object[] a)
	{
		return m.getName().equals("hashCode") ? System.identityHashCode(p) : m.getName().equals("equals") ? p == a[0] : null;
	}

	@Test
	void storedItemIsReadBack() throws Exception
	{
		// A random name per run; DB_CLOSE_DELAY=-1 keeps the database between connections, so the
		// checks and both storages see the same data.
		String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
		// Every method whose name ends in Connection opens a new H2 connection in a
		// DefaultExtendedConnection; the rest go to plain.
		JDBCDataSource dataSource = proxy(JDBCDataSource.class, (p, m, a) -> m.getName().endsWith("Connection")
				? new DefaultExtendedConnection(DriverManager.getConnection(url), new H2AccessProvider(), 100000, 1000, 1000, Logger.getLogger("test"))
				: plain(p, m, a));
		try (Connection con = DriverManager.getConnection(url))
		{
			// the data source's start creates this table
			con.createStatement().executeUpdate("CREATE TABLE SchemaVersions (serviceName VARCHAR(50) NOT NULL, version INTEGER NOT NULL, "
					+ "PRIMARY KEY (serviceName))");
		}
		// Every session call goes to plain, so the token answers only hashCode and equals.
		SessionToken session = proxy(SessionToken.class, DBWorklistManagerStorageTest::plain);
		BaseConfiguration conf = new BaseConfiguration();
		// Both boolean settings are off and every numeric setting is 1.
		for (String key : new String[] { "UseOrderedMailNotification", "TestMode" })
			conf.addProperty(key, false);
		for (String key : new String[] { "FallbackWorklistOrgPositionID", "GlobalWorklistOrgPositionID", "SupervisorWorklistOrgPositionID",
				"WorklistConnectionRetryCount", "UpdateRequestCoreThreadCount", "UpdateRequestMaxThreadCount", "UpdateThreadStackSize",
				"UpdateRequestQueueLimitPoolStatistics", "InrcementalUpdateThreshold", "InitialIncrementalAliveTime", "LogonTimeout" })
			conf.addProperty(key, 1);
		conf.addProperty("UpdateRequestMinLogLevelPoolStatistics", "INFO");
		DefaultGlobalTransactionManager gtm = new DefaultGlobalTransactionManager(conf, null);
		// Answers by method name: a[1] of getServiceOfType is the service name and a[0] of
		// getModelFactory the factory name; unknown factory names get the execution factory, and
		// any other call null.
		Registry registry = proxy(Registry.class, (p, m, a) -> {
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
		AbstractWorklistManager wlm = new DBWorklistManager(conf, registry);
		// The tables exist once the storage has been created, which the prepared statements below
		// depend on.
		DBWorklistManagerStorage storage = new DBWorklistManagerStorage(session, registry, wlm, 1000);

		// every statement of SQLConstants fits the created tables
		try (Connection con = DriverManager.getConnection(url))
		{
			// Public fields named QUERY_ but not QUERY_CREATE_ are format strings; %s gets the
			// condition 1 = 1 and each statement is only prepared, which fails when a table or
			// column it names is missing.
			for (Field f : SQLConstants.class.getFields())
				if (f.getName().startsWith("QUERY_") && !f.getName().startsWith("QUERY_CREATE_"))
					con.prepareStatement(String.format((String) f.get(null), "1 = 1")).close();
		}

		DefaultWorklistModelFactory wmf = new DefaultWorklistModelFactory(conf);
		// Plug-in data named "mail" with one entry, read back below under the same key.
		Map<String, PluginData> pluginDatas = Map.of("mail", wmf.createPluginData("mail", Map.of("priority", "high")));
		ADEPT2ActivityReference ref = new ADEPT2ActivityReference(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), 3, 1, "Mail",
				"mail.gui", new URI[] { URI.create("em://test/em") }, new ExecutionControlProperties(false, true, true),
				Map.of("colour", "red"), true);
		// Stored with priority 2000, due date 3000, supported plug-ins and user attributes; the
		// same reference is passed twice.
		InternalWorklistItem item = storage.getWorklistItemStorage().createInternalWorklistItem(session, "Send invoice", "to the customer",
				ref, null, null, "Agent(ID=7)", WorklistItemState.AVAILABLE, false, 2000, 5, 1000L, 2000L, 3000L, null, null, null, "process",
				"1", "invoicing", "invoicing #1", Map.of("ext.point", Set.of("mail")), pluginDatas, null, Map.of("customer", "ACME"), ref, false)
				.getFirst();
		// an item without user attributes and plug-ins is stored with NULL columns and read back as well
		ADEPT2ActivityReference bareRef = new ADEPT2ActivityReference(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), 4, 1, "Wait",
				"wait.gui", new URI[] { URI.create("em://test/em") }, new ExecutionControlProperties(false, true, true), Map.of(), false);
		InternalWorklistItem bare = storage.getWorklistItemStorage().createInternalWorklistItem(session, "Wait", "", bareRef, null, null,
				"Agent(ID=7)", WorklistItemState.AVAILABLE, false, 1000, 0, 1000L, 2000L, 3000L, null, null, null, "process", "1", "invoicing",
				"invoicing #1", Map.of(), Map.of(), null, Map.of(), bareRef, false).getFirst();

		// a storage started anew fills its cache from the database
		DBWorklistManagerStorage reopened = new DBWorklistManagerStorage(session, registry, wlm, 1000);
		// The item ID is found again from the activity reference alone.
		assertEquals(item.getID(), reopened.getWorklistItemStorage().getInternalWorklistItemID(ref));
		InternalWorklistItem read = reopened.getWorklistItemStorage().getInternalWorklistItemReadonly(item.getID());
		assertEquals("Send invoice", read.getTitle());
		assertEquals("to the customer", read.getDescription());
		assertEquals(WorklistItemState.AVAILABLE, read.getState());
		assertEquals(2000, read.getPriority());
		assertEquals(3000L, read.getDueDate());
		assertEquals("invoicing #1", read.getProcessInstanceName());
		assertEquals("ACME", read.getUserAttributes().get("customer"));
		assertEquals(Map.of("ext.point", Set.of("mail")), read.getSupportedPlugins());
		assertEquals("high", read.getPluginDatas().get("mail").getPluginData().get("priority"));
		// The reference read back keeps its instance ID, node ID 3, GUI context and view-only
		// flag, and it is also an ADEPT2EBPReference whose user attributes keep colour.
		ADEPT2ActivityReference readRef = (ADEPT2ActivityReference) read.getActivityReference();
		assertEquals(ref.getInstanceID(), readRef.getInstanceID());
		assertEquals(3, readRef.getNodeID());
		assertEquals("mail.gui", readRef.getGUIContextID());
		assertTrue(readRef.supportsViewOnly());
		assertEquals("red", ((ADEPT2EBPReference) readRef).getUserAttributes().get("colour"));
		// The bare item, stored with empty maps and no plug-in data, is read back too.
		assertEquals("Wait", reopened.getWorklistItemStorage().getInternalWorklistItemReadonly(bare.getID()).getTitle());
	}
}
