/*
 * Checks the SQL repository storage helpers against a fresh in-memory H2 database. The schema
 * script runs once over a connection from the proxied data source. The write helper then stores a
 * template, files it as the root of a new process type and raises its lock. The read helper
 * rebuilds the process types and their root template proxies from the tables. Both helpers share
 * one thread transaction manager over the same data source and the same "PR_" table constants, so
 * the reader sees what the writer stored.
 */
package de.bellero.adept2.core.processrepository.storage.atomic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.providers.H2AccessProvider;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLConstants;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLReadConstants;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLWriteConstants;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;

import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The SQL process repository storage on an embedded H2 database: a root template stored in a new process type comes
 * back as the type's root template proxy, with its version and its lock.
 */
class SqlRepositoryStorageTest
{
	@Test
	void processTypeHandsOutItsRootTemplate() throws Exception
	{
		// The random name gives every run its own database. DB_CLOSE_DELAY=-1 keeps an H2
		// in-memory database alive after its last connection closes, so the tables the script
		// creates survive until the helpers open their own connections.
		String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
		// Every method whose name ends in "Connection" opens a new JDBC connection to that URL and
		// wraps it for H2; all other methods of the data source return null.
		JDBCDataSource dataSource = (JDBCDataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { JDBCDataSource.class },
				(proxy, method, args) -> method.getName().endsWith("Connection") ? new DefaultExtendedConnection(DriverManager.getConnection(url),
						new H2AccessProvider(), 100000, 1000, 1000, Logger.getLogger("test")) : null);
		// Only methods that return a Logger get one; every other log service call returns null.
		LogService log = (LogService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { LogService.class },
				(proxy, method, args) -> method.getReturnType() == Logger.class ? Logger.getLogger("test") : null);
		// The try block closes the schema connection as soon as the script has run.
		try (ExtendedConnection con = dataSource.getConnection())
		{
			SQLTools.runSQLScript(con, SqlStorage.class.getResourceAsStream("sqlscripts/pr-create.sql"));
		}
		SQLConstants constants = new SQLConstants("PR_");
		ThreadTxManager txMgr = new ThreadTxManager(dataSource, Logger.getLogger("test"));
		SqlHelpReadPr read = new SqlHelpReadPr(constants, new SQLReadConstants(constants), txMgr, log, 10000);
		SqlHelpWritePr write = new SqlHelpWritePr(constants, new SQLWriteConstants(constants), txMgr, log);

		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		QualifiedAgent owner = QualifiedAgent.create(7, "owner", 8, "position");
		t.setName("root");
		t.setSupervisorAgent(owner);
		UUID id = t.getID();
		write.insertOrUpdateTemplate(t);
		// A null parent makes the template the root of the type "orders", with internal version
		// "1.0".
		write.insertTemplateInType(id, null, "orders", "1.0");
		// One increment leaves the owner as the locking agent that the root proxy reports.
		write.incTemplateLock(id, owner);

		// The database is new, so the one filed type must be the only one.
		Set<ProcessType> types = read.getAllProcessTypes(ChangeableTemplateTest.PMF);
		assertEquals(1, types.size());
		ProcessType type = types.iterator().next();
		assertEquals("orders", type.getName());
		TemplateProxy root = type.getRootTemplate();
		assertEquals(id, root.getID());
		assertEquals("root", root.getName());
		assertEquals("1.0", root.getInternalVersion());
		assertNull(root.getParentTemplateID());
		assertEquals("owner", root.getLockingAgent().getAgentUserName());
		// An ID that no template has yields null, not an exception.
		assertNull(read.getTemplateProxy(UUID.randomUUID(), ChangeableTemplateTest.PMF));
	}
}
