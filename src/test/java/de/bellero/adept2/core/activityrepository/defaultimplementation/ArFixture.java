/*
 * Wires a DefaultActivityRepository for tests without a running server. Each collaborator is a
 * dynamic proxy that answers by method name or return type and returns null for everything else.
 * The data source opens connections to a new, named in-memory H2 database. The security manager
 * hands out a session factory that always returns one session token and one agent, and the
 * registry serves all of these plus a transaction manager and model factories. Builders supply a
 * sample component "Mail", its operation "send" and its definition "invoice" for the tests.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.providers.H2AccessProvider;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;
import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.DefaultGlobalTransactionManager;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultActivityModelFactory;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultStorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultStorageOperation;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.DefaultLocalisationFactory;
import de.bellero.adept2.model.globals.OrgModelConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.commons.configuration2.BaseConfiguration;

/**
 * Test fixture: the activity repository as the server wires it, on an embedded H2 database; the registry hands out
 * the data source, the transaction manager, the model factories and a security manager whose sessions all belong to
 * one agent.
 */
public final class ArFixture
{
	/**
	 * The agent the proxy session factory returns for every query that has QualifiedAgent as its
	 * return type.
	 */
	public static final QualifiedAgent AGENT = QualifiedAgent.create(7, "dev", 8, "developer");

	/**
	 * Creates a proxy implementing only the given interface, loaded by the fixture's class loader;
	 * the cast gives callers a typed result.
	 */
	static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		return type.cast(Proxy.newProxyInstance(ArFixture.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	/** @return an executable component "Mail" with its implementation class, no own parameters */
	public static StorageExecutableComponentDescription mail()
	{
		return new DefaultStorageExecutableComponentDescription("Mail", "mail component", 0, State.IN_DEVELOPMENT, "app.MailComponent",
				Collections.emptyList(), ClassLoaderUsage.PLATFORM, null, "mail.gui", new ExecutionControlProperties(false, false, true), null,
				"", null, Collections.emptyMap(), null, null);
	}

	/** @return the operation "send" of "Mail" with the mandatory input parameter "recipient" (an agent) and the configuration */
	public static StorageOperation send(ActivityModelFactory amf, StorageActivityConfiguration configuration)
	{
		// Delegates with a null configuration for the "recipient" parameter.
		return send(amf, configuration, null);
	}

	/** @return the operation "send" as above, its parameter "recipient" with the given configuration */
	public static StorageOperation send(ActivityModelFactory amf, StorageActivityConfiguration configuration,
			StorageActivityConfiguration recipientConfiguration)
	{
		// "recipient" is a STRING parameter tagged with the agent identifier ID, which later shows
		// up on the released template.
		StorageActivityModelParameter recipient = amf.createStorageParameter("recipient", "the recipient", "dev", AdeptDataType.STRING, null,
				OrgModelConstants.IDENTIFIER_ID_AGENT, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, null, recipientConfiguration, null, null);
		// The operation has "recipient" as its only input and no outputs, with GENERIC as its
		// parameter change policy.
		return new DefaultStorageOperation("Mail", "send", "sends a mail", null, 0, State.IN_DEVELOPMENT, null, Collections.emptyList(),
				null, null, null, null, false, false, null, null, null, configuration, null, ParameterChangePolicy.GENERIC,
				Collections.singleton(recipient), Collections.emptySet(), Collections.emptyMap(), "", null, null);
	}

	/** @return the definition "invoice" of "Mail" &gt; "send", inheriting all but its name, the given input parameters and configuration */
	public static StorageActivityTemplateDefinition invoice(ActivityModelFactory amf, Map<String, StorageActivityModelParameter> inputs,
			StorageActivityConfiguration configuration)
	{
		// A new random UUID on each call gives every definition its own ID, which
		// BundleRoundTripTest compares after import.
		return amf.createStorageActivityTemplateDefinition("Mail", "send", null, UUID.randomUUID(), "invoice", null, null, 0,
				State.IN_DEVELOPMENT, null, Collections.emptyList(), null, null, null, null, null, null, null, null, null, configuration, null,
				null, inputs, Collections.emptyMap(), null, null, null, null);
	}

	/** @return an initialised repository on a new, empty database */
	public static DefaultActivityRepository repository() throws Exception
	{
		// A random database name keeps repositories apart; DB_CLOSE_DELAY=-1 keeps the in-memory
		// database alive after its last connection closes, so the table created below survives.
		String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
		// Every method whose name ends in "Connection" opens a new driver connection wrapped for
		// H2; hashCode is constant, equals is identity, and any other method returns null.
		JDBCDataSource dataSource = proxy(JDBCDataSource.class, (p, m, a) -> m.getName().endsWith("Connection")
				? new DefaultExtendedConnection(DriverManager.getConnection(url), new H2AccessProvider(), 100000, 1000, 1000,
						Logger.getLogger("test"))
				: m.getName().equals("hashCode") ? 1 : m.getName().equals("equals") ? p == a[0] : null);
		// This connection is closed right after the table exists; the database itself stays
		// because of the close delay.
		try (Connection con = DriverManager.getConnection(url))
		{
			// the data source's start creates this table when it is allowed to update the meta data
			con.createStatement().executeUpdate("CREATE TABLE SchemaVersions (serviceName VARCHAR(50) NOT NULL, version INTEGER NOT NULL, "
					+ "PRIMARY KEY (serviceName))");
		}
		// Every session the fixture creates is this single proxy, compared by identity with a
		// fixed hash code.
		SessionToken session = proxy(SessionToken.class, (p, m, a) -> m.getName().equals("hashCode") ? 2
				: m.getName().equals("equals") ? p == a[0] : null);
		// Answers by return type, so every session request yields the one token and every agent
		// query yields AGENT.
		SessionFactory sessions = proxy(SessionFactory.class, (p, m, a) -> m.getReturnType() == SessionToken.class ? session
				: m.getReturnType() == QualifiedAgent.class ? AGENT : null);
		SecurityManager security = proxy(SecurityManager.class, (p, m, a) -> m.getReturnType() == SessionFactory.class ? sessions : null);
		BaseConfiguration conf = new BaseConfiguration();
		// The initial iterator alive time is set to 80000.
		conf.addProperty(DefaultActivityRepository.CONF_INITIAL_ITERATOR_ALIVE_TIME, 80000L);
		conf.addProperty("CacheSize", 0);
		// Shares the repository's configuration object.
		DefaultGlobalTransactionManager gtm = new DefaultGlobalTransactionManager(conf, null);
		// Dispatches by method name; getServiceOfType returns the data source when its second
		// argument is "JDBCDataSource" and the transaction manager for any other type.
		Registry registry = proxy(Registry.class, (p, m, a) -> {
			switch (m.getName())
			{
				case "getServiceOfType":
					return a[1].equals("JDBCDataSource") ? dataSource : gtm;
				case "getModelFactory":
					// Returns a new activity model factory for "ActivityModelFactory" and a
					// localisation factory for any other name, on every call.
					return a[0].equals("ActivityModelFactory") ? new DefaultActivityModelFactory() : new DefaultLocalisationFactory(conf);
				case "getSecurityManager":
					return security;
				case "getInstanceName":
					return "test";
				default:
					return null;
			}
		});
		DefaultActivityRepository ar = new DefaultActivityRepository(conf, registry);
		// The repository must be initialised with its URI before the tests call it; the second
		// argument is null.
		ar.init(new URI[] { URI.create("arflow://test/ar") }, null);
		return ar;
	}
}
