/*
 * Exercises SQLTemplateStorage, SQLHelpRead and SQLHelpWrite on a new in-memory H2 database for
 * each test. createTables builds the schema from pm-create.sql and wires all three objects over
 * one ThreadTxManager and one SQLConstants. The tests store a template through templates, then
 * read it, or an instance built on it, back through read. Lookups of IDs that were never stored
 * must throw IllegalArgumentException.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.providers.H2AccessProvider;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultExecutionFactory;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;

import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The SQL process manager storage on an embedded H2 database: a template and an instance of it stored and read
 * back, and the refusal to read what is not stored.
 */
class SQLStorageRoundTripTest
{
	/**
	 * All three fields are replaced before each test, so no test depends on another's data.
	 */
	SQLHelpRead read;
	SQLHelpWrite write;
	SQLTemplateStorage templates;

	@BeforeEach
	void createTables() throws Exception
	{
		// A random database name gives each test its own database. DB_CLOSE_DELAY=-1 keeps the
		// in-memory database alive after its last connection closes; without it, the schema built
		// on the closed script connection would be lost.
		String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
		// Any data source method whose name ends in "Connection" opens a new connection to the
		// same database; every other method returns null.
		JDBCDataSource dataSource = (JDBCDataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { JDBCDataSource.class },
				(proxy, method, args) -> method.getName().endsWith("Connection") ? connection(url) : null);
		// Gives the "test" logger to any method that returns a Logger, and null to everything
		// else.
		LogService log = (LogService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { LogService.class },
				(proxy, method, args) -> method.getReturnType() == Logger.class ? Logger.getLogger("test") : null);
		// The schema is created on its own connection and committed before any storage object runs
		// against it.
		try (ExtendedConnection con = connection(url))
		{
			SQLTools.runSQLScript(con, SQLHelpRead.class.getResourceAsStream("sqlscripts/pm-create.sql"));
		}
		SQLConstants constants = new SQLConstants("PM");
		ThreadTxManager txMgr = new ThreadTxManager(dataSource, Logger.getLogger("test"));
		read = new SQLHelpRead(constants, new SQLReadConstants(constants), txMgr, log, 10000);
		write = new SQLHelpWrite(constants, new SQLWriteConstants(constants), txMgr, log);
		// templates is given the same read and write helpers the tests call directly, so both
		// paths work on the same tables.
		templates = new SQLTemplateStorage(constants, txMgr, ChangeableTemplateTest.PMF, read, write, 1000, 1000, log);
	}

	static ExtendedConnection connection(String url) throws SQLException
	{
		return new DefaultExtendedConnection(DriverManager.getConnection(url), new H2AccessProvider(), 100000, 1000, 1000, Logger.getLogger("test"));
	}

	/** An AND block stored through the template storage. */
	ChangeableTemplate storedTemplate() throws Exception
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		t.setName("block");
		t.setSupervisorAgent(QualifiedAgent.create(7, "owner", 8, "position"));
		// Adds the AND block, so the round trip compares a template with several nodes and control
		// edges, not just an empty one.
		ChangeableTemplateTest.andBlock(t);
		templates.createTemplate(t, null);
		return t;
	}

	@Test
	void templateReadsBack() throws Exception
	{
		ChangeableTemplate t = storedTemplate();

		Template back = templates.getTemplate(t.getID());
		assertEquals("block", back.getName());
		// Besides the name, the edge structure and the node type of every node ID must survive the
		// round trip.
		assertEquals(t.getEdgeStructure(), back.getEdgeStructure());
		for (Node node : t.getNodes())
		{
			assertEquals(t.getNodeType(node.getID()), back.getNodeType(node.getID()));
		}
		assertTrue(read.templateExists(t.getID()));
	}

	@Test
	void instanceReadsBack() throws Exception
	{
		// The instance is built on the template as read back from the database, not on the
		// in-memory one.
		Template t = templates.getTemplate(storedTemplate().getID());
		// The first control successor of the start node is marked NS_RUNNING, so a state that is
		// not the default can be checked after reading back.
		int running = t.getSuccByEdgeType(t.getStartNode().getID(), EdgeType.ET_CONTROL)[0];
		Map<Integer, NodeState> states = new HashMap<>();
		states.put(running, NodeState.NS_RUNNING);
		QualifiedAgent agent = QualifiedAgent.create(7, "owner", 8, "position");
		ExecutableInstance instance = new DefaultExecutionFactory().createExecutableInstance(ChangeableTemplateTest.PMF.createInstance(
				UUID.randomUUID(), UUID.randomUUID(), "inst", false, t.getID(), t, agent, agent, null, 42, states, null, null, null, null,
				null, null, null));
		write.insertOrUpdateInstance(instance, templates, false);

		// Rebuilding the instance needs templates to resolve its template, plus the model factory
		// and an execution factory.
		ExecutableInstance stored = read.getInstance(instance.getID(), templates, ChangeableTemplateTest.PMF, new DefaultExecutionFactory());
		assertEquals("inst", stored.getName());
		assertEquals(instance.getLogID(), stored.getLogID());
		assertEquals(NodeState.NS_RUNNING, stored.getNodeState(running));
		assertEquals(t.getID(), stored.getTemplate().getID());
	}

	@Test
	void nothingStoredIsRefused()
	{
		// as the transient storage refuses it: the programs report an IllegalArgumentException as not existing
		UUID unknown = UUID.randomUUID();
		// Each lookup uses a random ID that was never stored; every storage method must refuse it
		// with the same exception.
		assertThrows(IllegalArgumentException.class, () -> templates.getTemplate(unknown));
		assertThrows(IllegalArgumentException.class, () -> templates.getTemplateStatus(unknown, false));
		assertThrows(IllegalArgumentException.class, () -> read.getInstance(unknown, templates, ChangeableTemplateTest.PMF, new DefaultExecutionFactory()));
		assertThrows(IllegalArgumentException.class, () -> read.getInstanceStatus(unknown, ChangeableTemplateTest.PMF));
	}
}
