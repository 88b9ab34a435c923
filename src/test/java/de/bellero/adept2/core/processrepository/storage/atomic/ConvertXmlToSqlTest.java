/*
 * Tests ConvertXmlToSql. The first test builds an XML repository holding one template in the
 * process type "orders" and loads the shipped conversion bundle's properties as platform settings,
 * pointing the XML storage at that repository. It then converts through a started platform and
 * starts a second platform on the same folder and settings, which must return the template and
 * process type through the SQL ProcessRepository service. The second test calls only
 * setTimestamps, against an H2 database seeded with two proxy rows and using stub TemplateProxy
 * objects.
 */
package de.bellero.adept2.core.processrepository.storage.atomic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.providers.H2AccessProvider;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.core.processrepository.storage.simplexmlstorage.XMLFileProcessTemplateStorage;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.testsupport.TestPlatform;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The conversion of an XML process repository to SQL: behind the licence check, with the shipped conversion bundle
 * (conf/pr-xml2sql) added to the server configuration, a template of an XML repository is found in the SQL repository;
 * the last step, the creation and modification times of the XML templates replace those of the stored proxies, each
 * in the row of its own template.
 */
class ConvertXmlToSqlTest
{
	@TempDir
	Path dir;

	@Test
	void templateOfTheXmlRepositoryIsFoundInTheSqlRepository() throws Exception
	{
		Path xmlDir = dir.resolve("xml");
		ChangeableTemplate template = ChangeableTemplateTest.nullTemplate();
		template.setName("root");
		// Supervised by the same agent, "system" with -2, that later logs in to read the SQL
		// repository.
		template.setSupervisorAgent(QualifiedAgent.create(-2, "system", -2, "system"));
		// Stores the template with a default status under the process type "orders", the name
		// checked after conversion.
		new XMLFileProcessTemplateStorage(xmlDir.toFile(), ChangeableTemplateTest.PMF).createTemplate(template,
				ChangeableTemplateTest.PMF.createDefaultTemplateStatus(template.getID()), null, "orders", "1.0");

		Properties bundle = new Properties();
		try (InputStream is = ConvertXmlToSql.class.getClassLoader().getResourceAsStream("conf/pr-xml2sql/ADEPT2.properties"))
		{
			bundle.load(is);
		}
		Map<String, String> settings = new HashMap<>();
		// The loaded Properties are copied entry by entry into a String map, so the one storage
		// folder setting can be overridden before the platform starts.
		bundle.forEach((key, value) -> settings.put((String) key, (String) value));
		settings.put("XmlProcessRepository.StorageDataDir", xmlDir.toString());
		// Conversion runs on its own started platform, with the repository service names and the
		// XML folder as arguments.
		ConvertXmlToSql.convert(TestPlatform.start(dir, settings), "ProcessRepository", "XmlProcessRepository", xmlDir.toString());

		// The second platform uses the same folder and settings, so it reads the SQL data the
		// conversion wrote.
		try (TestPlatform platform = TestPlatform.start(dir, settings))
		{
			ClientSessionFactory csf = platform.getRegistry().getSecurityManager().authenticate("system", -2, "password", null);
			// The session gets a local client URI before its token is taken.
			csf.setClientURIs(new URI[] { new URI("local:/ProcessRepository/ConvertXmlToSqlTest") });
			SessionToken session = csf.getSessionToken();
			ProcessRepository sql = platform.getRegistry().getService(session, "/ProcessRepository/ProcessRepository", ProcessRepository.class);
			assertEquals("root", sql.getTemplateManager().getTemplate(session, template.getID()).getName());
			// Only one process type was created, so the first one returned must be "orders".
			assertEquals("orders", sql.getAllProcessTypes(session).iterator().next().getName());
		}
	}

	/**
	 * Answers only getID, getCreationTime and getLastModificationTime; any other call throws
	 * UnsupportedOperationException. This makes the test fail if setTimestamps needs anything else
	 * from a proxy.
	 */
	static TemplateProxy proxy(UUID id, long created, long modified)
	{
		return (TemplateProxy) Proxy.newProxyInstance(ConvertXmlToSqlTest.class.getClassLoader(), new Class<?>[] { TemplateProxy.class },
				(p, method, args) -> {
					switch (method.getName())
					{
						case "getID":
							return id;
						case "getCreationTime":
							return created;
						case "getLastModificationTime":
							return modified;
						default:
							throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	@Test
	void timestampsOfTheXmlTemplatesAreStored() throws Exception
	{
		String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
		// Any method whose name ends in "Connection" opens a new connection to the same named
		// in-memory database, which DB_CLOSE_DELAY=-1 keeps alive between connections.
		JDBCDataSource dataSource = (JDBCDataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { JDBCDataSource.class },
				(p, method, args) -> method.getName().endsWith("Connection") ? new DefaultExtendedConnection(DriverManager.getConnection(url),
						new H2AccessProvider(), 100000, 1000, 1000, Logger.getLogger("test")) : null);
		UUID a = UUID.randomUUID();
		UUID b = UUID.randomUUID();
		try (ExtendedConnection con = dataSource.getConnection())
		{
			SQLTools.runSQLScript(con, SqlStorage.class.getResourceAsStream("sqlscripts/pr-create.sql"));
			// Both rows start with times of 1, so any value read later must have been written by
			// setTimestamps. Each UUID is stored split into its high and low 64 bits.
			for (UUID id : new UUID[] { a, b })
			{
				try (PreparedStatement ps = con.prepareStatement(
						"INSERT INTO PR_Proxy (TemplateIDHigh, TemplateIDLow, CreationTime, ModificationTime) VALUES (?, ?, ?, ?)"))
				{
					ps.setLong(1, id.getMostSignificantBits());
					ps.setLong(2, id.getLeastSignificantBits());
					ps.setLong(3, 1L);
					ps.setLong(4, 1L);
					ps.executeUpdate();
				}
			}
		}

		// The times differ per proxy (a gets 100/200, b gets 300/400), so a write to the wrong
		// row, or to all rows, would be caught.
		ConvertXmlToSql.setTimestamps(Arrays.asList(proxy(a, 100L, 200L), proxy(b, 300L, 400L)),
				new ThreadTxManager(dataSource, Logger.getLogger("test")));

		try (ExtendedConnection con = dataSource.getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT CreationTime, ModificationTime FROM PR_Proxy WHERE TemplateIDHigh = ? AND TemplateIDLow = ?"))
		{
			long[][] expected = { { 100L, 200L }, { 300L, 400L } };
			UUID[] ids = { a, b };
			// Each row is looked up by its split ID and compared with the times of its own proxy.
			for (int i = 0; i < ids.length; i++)
			{
				ps.setLong(1, ids[i].getMostSignificantBits());
				ps.setLong(2, ids[i].getLeastSignificantBits());
				try (ResultSet rs = ps.executeQuery())
				{
					rs.next();
					assertEquals(expected[i][0], rs.getLong(1));
					assertEquals(expected[i][1], rs.getLong(2));
				}
			}
		}
	}
}
