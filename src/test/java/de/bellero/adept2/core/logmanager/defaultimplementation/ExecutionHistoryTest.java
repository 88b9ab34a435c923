/*
 * Starts a DefaultLogManager against a fresh in-memory H2 database for every test. The registry,
 * security manager, session factory, session token and data source are dynamic proxies that answer
 * only the calls they are given and null otherwise. The tests write through the history's write
 * access and read back with readInstanceHistory or readHistory using the same session. Because the
 * session factory always yields AGENT, agent 7 at position 8 appears as the performer of every
 * entry.
 */
package de.bellero.adept2.core.logmanager.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.providers.H2AccessProvider;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;
import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The execution history of the log manager on an embedded H2 database: the state changes of an instance and its
 * nodes are written and read back in order with who did them and the names in the reader's language; an error text
 * longer than its column is cut with "...".
 */
class ExecutionHistoryTest
{
	/**
	 * Returned by the session factory proxy for every QualifiedAgent call, and also used as
	 * creator and performer of the instance.
	 */
	static final QualifiedAgent AGENT = QualifiedAgent.create(7, "meier", 8, "clerk");

	/**
	 * Creates a proxy of one interface whose handler decides every method, including hashCode and
	 * equals.
	 */
	static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		return type.cast(Proxy.newProxyInstance(ExecutionHistoryTest.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	SessionToken session;
	ExecutionHistory history;
	Instance instance;

	@BeforeEach
	void startLogManager() throws Exception
	{
		// The random name gives each test its own database. DB_CLOSE_DELAY=-1 keeps it alive while
		// no connection is open, so the table created below survives for the log manager's own
		// connections.
		String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
		// Every method whose name ends in "Connection" returns a new wrapped H2 connection to the
		// same URL. hashCode and equals get real answers because a proxy returning null for a
		// primitive return type throws NullPointerException.
		JDBCDataSource dataSource = proxy(JDBCDataSource.class, (p, m, a) -> m.getName().endsWith("Connection")
				? new DefaultExtendedConnection(DriverManager.getConnection(url), new H2AccessProvider(), 100000, 1000, 1000, Logger.getLogger("test"))
				: m.getName().equals("hashCode") ? 1 : m.getName().equals("equals") ? p == a[0] : null);
		try (java.sql.Connection con = DriverManager.getConnection(url))
		{
			// the data source's start creates this table
			con.createStatement().executeUpdate("CREATE TABLE SchemaVersions (serviceName VARCHAR(50) NOT NULL, version INTEGER NOT NULL, "
					+ "PRIMARY KEY (serviceName))");
		}
		UUID sessionID = UUID.randomUUID();
		// The token answers only getSessionID; every write and read below passes this same token.
		session = proxy(SessionToken.class, (p, m, a) -> m.getName().equals("getSessionID") ? sessionID
				: m.getName().equals("hashCode") ? 2 : m.getName().equals("equals") ? p == a[0] : null);
		// Answers by return type: any method returning a SessionToken gives the test session, any
		// returning a QualifiedAgent gives AGENT.
		SessionFactory sessions = proxy(SessionFactory.class, (p, m, a) -> m.getReturnType() == SessionToken.class ? session
				: m.getReturnType() == QualifiedAgent.class ? AGENT : null);
		SecurityManager security = proxy(SecurityManager.class, (p, m, a) -> m.getReturnType() == SessionFactory.class ? sessions : null);
		// Any getServiceOfType call returns the data source, whatever type it asks for.
		Registry registry = proxy(Registry.class, (p, m, a) -> m.getName().equals("getServiceOfType") ? dataSource
				: m.getName().equals("getSecurityManager") ? security : m.getName().equals("getInstanceName") ? "test" : null);
		BaseConfiguration conf = new BaseConfiguration();
		conf.addProperty(DefaultLogManager.CONF_ENABLE_MX_BEAN, false);
		// Sets the default maximum number of execution log entries to 100.
		conf.addProperty(DefaultLogManager.CONF_EXEC_LOG_MAX_ENTRIES_DEFAULT, 100);
		DefaultLogManager logManager = new DefaultLogManager(conf, registry);
		// init comes before start, and the history is taken from the manager only after start.
		logManager.init(new URI[] { URI.create("log://test/logmanager") }, null);
		logManager.start();
		history = logManager.getExecutionHistory();

		Template t = ChangeableTemplateTest.nullTemplate();
		Map<Integer, QualifiedAgent> performers = new HashMap<>();
		performers.put(0, AGENT);
		// The instance is named "Order 42" and node 0 is running with AGENT as its performer. The
		// node-state map is wrapped in a HashMap so that it can be changed.
		instance = ChangeableTemplateTest.PMF.createInstance(UUID.randomUUID(), UUID.randomUUID(), "Order 42", false, t.getID(), t, AGENT, AGENT,
				null, 42, new HashMap<>(Map.of(0, NodeState.NS_RUNNING)), null, null, null, performers, null, null, null);
	}

	@Test
	void instanceAndNodeStateChangesAreReadBackInOrder() throws Exception
	{
		ExecutionHistoryWriteAccess write = history.getWriteAccess();
		Map<String, String> nodeName = new HashMap<>();
		nodeName.put(null, "Check");
		nodeName.put("de", "Prüfen");
		write.logInstanceStarted(session, 1000L, instance);
		write.logNodeStarted(session, 2000L, instance, 0, nodeName, 1);
		write.logNodeFinished(session, 3000L, 5L, instance, 0, nodeName, 1, new URI[0]);

		// Reads the instance's history by its log ID in German; the three entries come back in the
		// order they were written.
		List<ExecutionHistoryEntry> read = history.readInstanceHistory(session, instance.getLogID(), 0L, true, 10, true, Locale.GERMAN);
		assertEquals(List.of(StateChange.INSTANCE_STARTED, StateChange.NODE_STARTED, StateChange.NODE_FINISHED),
				read.stream().map(ExecutionHistoryEntry::getStateChange).toList());
		ExecutionHistoryEntry finished = read.get(2);
		assertEquals(0, finished.getNodeID());
		assertEquals(1, finished.getNodeIteration());
		assertEquals(7L, finished.getAgentID());
		assertEquals(8L, finished.getAgentOrgPosID());
		assertEquals("Prüfen", finished.getNodeName());
		assertEquals("Order 42", finished.getInstanceName());
		assertEquals(3000L, finished.getTimestamp());
		// Both node entries carry "Check", so the filter on NODE_STARTED must count exactly one.
		assertEquals(1L, history.readInstanceHistory(session, instance.getLogID(), 0L, true, 10, true).stream()
				.filter(e -> "Check".equals(e.getNodeName()) && e.getStateChange() == StateChange.NODE_STARTED).count());
	}

	@Test
	void conditionValueWithADollarSignIsMatchedAsIs() throws Exception
	{
		Map<String, String> nodeName = new HashMap<>();
		nodeName.put(null, "Pay $5 fee");
		history.getWriteAccess().logNodeStarted(session, 2000L, instance, 0, nodeName, 1);

		// formatCondition fills "{c:nodeName}" with the value; the "$5" in it must arrive
		// unchanged for the one entry written above to match.
		String condition = history.formatCondition(session, "{c:nodeName}", "Pay $5 fee");
		assertEquals(1, history.readHistory(session, condition, 0L, true, 10, true).size());
	}

	@Test
	void errorTextLongerThanItsColumnIsCut() throws Exception
	{
		// The size hint of the "state" field inside the "error" column is the length a stored
		// error state is cut to.
		int size = history.getSchema().getColumn("error").getSubSchema().getColumn("state").getSizeHint();
		// The error state is five characters longer than its column, with error code 17 and
		// message "boom".
		history.getWriteAccess().logNodeFailed(session, 1000L, null, instance, 0, 1, 17L, "x".repeat(size + 5), "boom");

		ExecutionHistoryEntry failed = history.readInstanceHistory(session, instance.getLogID(), 0L, true, 10, true).get(0);
		assertEquals(StateChange.NODE_FAILED, failed.getStateChange());
		assertEquals(17L, failed.getErrorCode());
		String state = failed.getErrorState();
		assertEquals(size, state.length());
		// For example, with a size of 20 the 25 x's become 17 x's plus "...", exactly 20
		// characters, so the last six are "xxx...".
		assertEquals("xxx...", state.substring(size - 6));
		assertEquals("boom", failed.getErrorMessage());
	}
}
