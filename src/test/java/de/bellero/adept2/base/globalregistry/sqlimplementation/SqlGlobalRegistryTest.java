/*
 * Starts an SqlGlobalRegistry three times on the same named in-memory H2 database, each time with
 * a new set of collaborators built as dynamic proxies. The data source, session, session factory,
 * security manager, published service and registry answer only the calls they need to answer, and
 * every other call goes to plain. State therefore passes from one start to the next only through
 * the database. The first start stores a service, the second reads it and removes it, and the
 * third checks that it is gone.
 */
package de.bellero.adept2.base.globalregistry.sqlimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.providers.H2AccessProvider;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;
import de.bellero.adept2.base.globalregistry.abstractimplementation.AbstractGlobalRegistry;
import de.bellero.adept2.base.globalregistry.abstractimplementation.PublishedServiceInformation;
import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.Test;

/**
 * The SQL global registry on an embedded H2 database: a service entry it has stored is found again by a registry
 * started later on the same database, and removing it removes its URIs with it.
 */
class SqlGlobalRegistryTest
{
	/**
	 * Component, local and global URI lists of the one published service; LOC is also the key by
	 * which the registry proxy hands out that service.
	 */
	static final List<URI> COMP = List.of(URI.create("local://node1/worklist"));
	static final List<URI> LOC = List.of(URI.create("local://node1/Worklist/wl1"), URI.create("rmi://node1/Worklist/wl1"));
	static final List<URI> GLOB = List.of(URI.create("global://cl/Worklist/wl1"));

	/**
	 * Creates a JDK dynamic proxy for one interface with the test's class loader.
	 */
	static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		return type.cast(Proxy.newProxyInstance(SqlGlobalRegistryTest.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	/**
	 * Default answer for proxied calls: hashCode and equals work by identity, boolean methods
	 * return false and everything else returns null; a method with another primitive return type
	 * would fail on that null.
	 */
	static Object plain(Object p, java.lang.reflect.Method m, Object[] a)
	{
		return m.getName().equals("hashCode") ? System.identityHashCode(p) : m.getName().equals("equals") ? p == a[0]
				: m.getReturnType() == boolean.class ? false : null;
	}

	static SqlGlobalRegistry start(String url) throws Exception
	{
		// Any method whose name ends in "Connection" opens a new H2 connection to the given URL,
		// wrapped like the one in the other database tests.
		JDBCDataSource dataSource = proxy(JDBCDataSource.class, (p, m, a) -> m.getName().endsWith("Connection")
				? new DefaultExtendedConnection(DriverManager.getConnection(url), new H2AccessProvider(), 100000, 1000, 1000, Logger.getLogger("test"))
				: plain(p, m, a));
		UUID sessionID = UUID.randomUUID();
		// The session id is fixed for each start; the session factory hands out this token and the
		// security manager hands out the factory.
		SessionToken session = proxy(SessionToken.class, (p, m, a) -> m.getName().equals("getSessionID") ? sessionID : plain(p, m, a));
		SessionFactory sessions = proxy(SessionFactory.class, (p, m, a) -> m.getReturnType() == SessionToken.class ? session : plain(p, m, a));
		SecurityManager security = proxy(SecurityManager.class, (p, m, a) -> m.getReturnType() == SessionFactory.class ? sessions : plain(p, m, a));
		// the published service itself, as the registry reaches it by its local URIs for validation
		ADEPT2Service worklist = proxy(ADEPT2Service.class, (p, m, a) -> m.getName().equals("getLocalUris") ? LOC.toArray(new URI[0])
				: m.getName().equals("getURIs") ? GLOB.toArray(new URI[0]) : plain(p, m, a));
		Registry registry = proxy(Registry.class, (p, m, a) -> {
			switch (m.getName())
			{
				case "getServiceOfType":
					// The second argument is the type name; only JDBCDataSource is served.
					return a[1].equals("JDBCDataSource") ? dataSource : null;
				case "getService":
					// List.equals compares in order, so the service is returned only for the local
					// URIs in exactly LOC's order.
					return a[1] instanceof URI[] && List.of((URI[]) a[1]).equals(LOC) ? worklist : null;
				case "getSecurityManager":
					return security;
				case "getInstanceName":
					return "/GlobalRegistry/gr";
				case "getSimpleInstanceName":
					return "gr";
				case "getHierarchicalInstanceName":
					// Joins the first two arguments as "/first/second".
					return "/" + a[0] + "/" + a[1];
				default:
					return plain(p, m, a);
			}
		});
		BaseConfiguration conf = new BaseConfiguration();
		// "cl" is the cluster name the lookups pass later.
		conf.addProperty(AbstractGlobalRegistry.CONF_CLUSTER_NAME, "cl");
		conf.addProperty(SqlGlobalRegistry.CONF_REVALIDATION_DELAY, 180000L);
		SqlGlobalRegistry gr = new SqlGlobalRegistry(conf, registry);
		// The registry gets its own local URI, then start and signalStart are called in this order
		// before it is returned.
		gr.init(new URI[] { URI.create("local://node1/GlobalRegistry/gr") }, null);
		gr.start();
		gr.signalStart();
		return gr;
	}

	@Test
	void storedServiceIsFoundAfterRestartAndRemovedWithItsUris() throws Exception
	{
		// A random name keeps the database apart from other tests, and DB_CLOSE_DELAY=-1 keeps an
		// in-memory H2 database alive after its last connection closes, so it survives the
		// shutdowns.
		String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
		try (Connection con = DriverManager.getConnection(url))
		{
			// the data source's start creates this table
			con.createStatement().executeUpdate("CREATE TABLE SchemaVersions (serviceName VARCHAR(50) NOT NULL, version INTEGER NOT NULL, "
					+ "PRIMARY KEY (serviceName))");
		}

		// the first start creates the tables, then the registry stores a published service
		SqlGlobalRegistry first = start(url);
		first.writeService("Worklist", "wl1", new PublishedServiceInformation(QualifiedAgent.create(7, "meier", 8, "clerk"), COMP, LOC, GLOB));
		// The first registry is shut down before the second starts, so the second can only know
		// the service through the tables.
		first.shutdown(false);

		// a registry started later on the same database knows the service with all its URIs
		SqlGlobalRegistry second = start(url);
		assertEquals(GLOB, second.getGlobalServiceUris("cl", "Worklist", "wl1"));
		assertEquals(LOC, second.getLocalServiceUris("cl", "Worklist", "wl1"));
		second.removeService("Worklist", "wl1");
		second.shutdown(false);

		SqlGlobalRegistry third = start(url);
		// After removeService and a restart the lookup throws instead of returning an empty list.
		assertThrows(ServiceNotKnownException.class, () -> third.getGlobalServiceUris("cl", "Worklist", "wl1"));
		third.shutdown(false);
		// The sum of the rows of the three tables must be 0, so removal deleted the service's rows
		// in each of them.
		try (Connection con = DriverManager.getConnection(url);
				ResultSet rs = con.createStatement().executeQuery("SELECT (SELECT COUNT(*) FROM GR_PublishComp) + (SELECT COUNT(*) FROM GR_LocURIList) "
						+ "+ (SELECT COUNT(*) FROM GR_GlobURIList)"))
		{
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}
}
