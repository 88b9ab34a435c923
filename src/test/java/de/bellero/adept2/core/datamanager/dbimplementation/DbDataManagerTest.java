/*
 * Runs DbDataManager against an in-memory H2 database. Every collaborator is a dynamic proxy that
 * answers only the calls the manager makes and returns null for the rest. The template runs start,
 * write, read, end, with a data element order written by the writer and read by the reader. The
 * instance is created with the writer running and announced through instanceStarted. The test then
 * stores a value and checks what writer and reader see before and after validateWrittenValues.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.providers.H2AccessProvider;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;
import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.dataflow.DataFlowChecksTest;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultExecutionFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.Test;

/**
 * The data manager on an embedded H2 database: a value a node writes into an instance's data element is read back
 * by that node at once, while other nodes see it only after the write has been validated.
 */
class DbDataManagerTest
{
	/**
	 * Serves as the agent returned by the session factory and as both agents of the instance.
	 */
	static final QualifiedAgent AGENT = QualifiedAgent.create(7, "meier", 8, "clerk");

	/**
	 * Builds a proxy of a single interface with the test's class loader.
	 */
	static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		return type.cast(Proxy.newProxyInstance(DbDataManagerTest.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	/**
	 * Gives a proxy identity-based hashCode and equals, so it can serve as a map key or be
	 * compared; equals is true only for the same proxy. Every other method returns null.
	 */
	static Object plain(Object p, java.lang.reflect.Method m, Object[] a)
	{
		return m.getName().equals("hashCode") ? System.identityHashCode(p) : m.getName().equals("equals") ? p == a[0] : null;
	}

	@Test
	void writtenValueIsTheWritersUntilValidated() throws Exception
	{
		// A random database name gives each run its own database. DB_CLOSE_DELAY=-1 keeps it alive
		// with no connection open, so the table created below survives the closing of con.
		String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
		// Every method whose name ends in Connection opens a new wrapped connection to the same
		// database; everything else goes to plain.
		JDBCDataSource dataSource = proxy(JDBCDataSource.class, (p, m, a) -> m.getName().endsWith("Connection")
				? new DefaultExtendedConnection(DriverManager.getConnection(url), new H2AccessProvider(), 100000, 1000, 1000, Logger.getLogger("test"))
				: plain(p, m, a));
		// The proxy data source does nothing on start, so the table is created here in advance.
		try (java.sql.Connection con = DriverManager.getConnection(url))
		{
			// the data source's start creates this table
			con.createStatement().executeUpdate("CREATE TABLE SchemaVersions (serviceName VARCHAR(50) NOT NULL, version INTEGER NOT NULL, "
					+ "PRIMARY KEY (serviceName))");
		}
		UUID sessionID = UUID.randomUUID();
		// The token answers only getSessionID, with the same ID on every call.
		SessionToken session = proxy(SessionToken.class, (p, m, a) -> m.getName().equals("getSessionID") ? sessionID : plain(p, m, a));
		// Answers by return type: every method returning a SessionToken gives the one session, and
		// every method returning a QualifiedAgent gives AGENT.
		SessionFactory sessions = proxy(SessionFactory.class, (p, m, a) -> m.getReturnType() == SessionToken.class ? session
				: m.getReturnType() == QualifiedAgent.class ? AGENT : null);
		SecurityManager security = proxy(SecurityManager.class, (p, m, a) -> m.getReturnType() == SessionFactory.class ? sessions : null);
		PolicyResolution policies = proxy(PolicyResolution.class, DbDataManagerTest::plain);
		OrgModelManager orgModel = proxy(OrgModelManager.class, (p, m, a) -> m.getName().equals("getPolicyResolution") ? policies : plain(p, m, a));
		Registry registry = proxy(Registry.class, (p, m, a) -> {
			switch (m.getName())
			{
				case "getServiceOfType":
					// The second argument is the service type name. Only the data source and the
					// org model manager are served; any other type yields null.
					return a[1].equals("JDBCDataSource") ? dataSource : a[1].equals("OrgModelManager") ? orgModel : null;
				case "getModelFactory":
					// The execution factory is asked for by name; every other model factory
					// request gets the process model factory of ChangeableTemplateTest.
					return a[0].equals("ExecutionFactory") ? new DefaultExecutionFactory() : ChangeableTemplateTest.PMF;
				case "getSecurityManager":
					return security;
				case "getInstanceName":
					return "test";
				default:
					return null;
			}
		});
		// Sets every key the test gives DbDataManager, deleting data enabled.
		BaseConfiguration conf = new BaseConfiguration();
		conf.addProperty(DbDataManager.CONF_DELETE_DATA, true);
		conf.addProperty(DbDataManager.CONF_CACHE_SIZE, 100L);
		conf.addProperty(DbDataManager.CONF_INITIAL_SERVER_STREAM_ALIVE_TIME, 60000L);
		conf.addProperty(DbDataManager.CONF_SERVER_STREAM_ALIVE_TIME_EXTENSION, 60000L);
		conf.addProperty(DbDataManager.CONF_BLOB_CLEANUP_MAX_POOL_SIZE, 2);
		conf.addProperty(DbDataManager.CONF_BLOB_CLEANUP_PERIOD, 3600);
		DbDataManager dm = new DbDataManager(conf, registry);
		// The manager is initialised with one URI and no second argument.
		dm.init(new URI[] { URI.create("dm://test/datamanager") }, null);

		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		t.startTransaction();
		int writer = t.addNode(ChangeableTemplateTest.node("write")).getID();
		int reader = t.addNode(ChangeableTemplateTest.node("read")).getID();
		int first = t.getStartNode().getID();
		int last = t.getEndNode().getID();
		// The direct edge from start to end must go before the chain start, write, read, end
		// replaces it.
		t.removeEdge(first, last, EdgeType.ET_CONTROL);
		int[][] edges = { { first, writer }, { writer, reader }, { reader, last } };
		for (int[] e : edges)
			t.addEdge(e[0], e[1], ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		// Adds the data element order and returns its ID, which the access calls and all reads and
		// writes use.
		int order = DataFlowChecksTest.dataElement(t, "order");
		DataFlowChecksTest.access(t, writer, order, AccessType.WRITE, true);
		DataFlowChecksTest.access(t, reader, order, AccessType.READ, true);
		t.endTransaction();
		// The instance is created with only the writer running, the state in which it writes.
		ExecutableInstance instance = new DefaultExecutionFactory().createExecutableInstance(ChangeableTemplateTest.PMF.createInstance(
				UUID.randomUUID(), UUID.randomUUID(), "inst", false, t.getID(), t, AGENT, AGENT, null, 42,
				new HashMap<>(java.util.Map.of(writer, NodeState.NS_RUNNING)), null, null, null, null, null, null, null));
		// The data manager must learn of the instance before any value is stored for it.
		dm.instanceStarted(session, instance, null);

		ProcessAwareAccess data = dm.getProcessAwareAccess();
		// Stored by the writer in its first iteration.
		data.storeString(session, instance.getID(), writer, 1, order, "4711");
		// The writer reads its own value back at once, before validation.
		assertEquals("4711", data.retrieveString(session, instance.getID(), writer, 1, order));
		// For the reader the same element is still null, because the write is not yet validated.
		assertTrue(data.isNull(session, instance.getID(), reader, 1, order));

		data.validateWrittenValues(session, instance, writer, 1, null);
		// After validating the writer's iteration 1, the reader sees the value.
		assertFalse(data.isNull(session, instance.getID(), reader, 1, order));
		assertEquals("4711", data.retrieveString(session, instance.getID(), reader, 1, order));
	}
}
