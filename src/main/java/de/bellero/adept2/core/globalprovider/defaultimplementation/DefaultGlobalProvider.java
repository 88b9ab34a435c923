/*
 * Creates a single DefaultGlobalConfiguration during init and returns it for both the EC view and
 * the user view, so both interfaces share one object and its state. The constructor only resolves
 * the iterator alive times from the Commons configuration. The configuration object is created in
 * init, after super.init, with a session from createSession, so both getters return null until
 * init has run.
 */
package de.bellero.adept2.core.globalprovider.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.globalprovider.GlobalEcConfiguration;
import de.bellero.adept2.core.globalprovider.GlobalProvider;
import de.bellero.adept2.core.globalprovider.GlobalUserConfiguration;

import java.net.URI;

import org.apache.commons.configuration2.Configuration;

/**
 * The default global provider: stores the EC and user configurations in the database of its
 * JDBC data source, see {@link DefaultGlobalConfiguration}.
 */
@ConfigurationDescription(properties = {
		@Property(name = DefaultGlobalProvider.CONF_INITIAL_ITERATOR_ALIVE_TIME, type = Property.Type.LONG, defaultValue = "80000",
				description = "The time in milliseconds to keep iterators of the global provider alive after creating it and without accessing it."),
		@Property(name = DefaultGlobalProvider.CONF_ITERATOR_ALIVE_TIME_EXTENSION, type = Property.Type.LONG, defaultNull = true,
				description = "The time in milliseconds to extend the time an iterator will be kept alive after each access. If this is not configured, the initial alive time will be used for extension.") })
public class DefaultGlobalProvider extends AbstractAuthenticatedService implements GlobalProvider {

	public static final String CONF_INITIAL_ITERATOR_ALIVE_TIME = "InitialIteratorAliveTime";

	public static final String CONF_ITERATOR_ALIVE_TIME_EXTENSION = "IteratorAliveTimeExtension";

	/** The time in milliseconds an iterator is kept alive after its creation. */
	public final long INITIAL_ITERATOR_ALIVE_TIME;

	/** The time in milliseconds by which each access extends the alive time of an iterator. */
	public final long ITERATOR_ALIVE_TIME_EXTENSION;

	protected DefaultGlobalConfiguration globalConfiguration;

	@SuppressWarnings("deprecation")
	public DefaultGlobalProvider(Configuration configuration, Registry registry) throws ConfigurationException {
		// Passes the base service the names JDBCDataSource, GlobalTransactionManager and
		// OrgModelManager, an empty second array, and GlobalProvider as the service interface.
		super(configuration, registry, new String[] { "JDBCDataSource", "GlobalTransactionManager", "OrgModelManager" }, new String[0],
				GlobalProvider.class);
		// The deprecated key overrides the initial alive time when it is set.
		Long aliveTime = configuration.getLong(DefaultGlobalConfiguration.CONF_ITERATOR_ALIVE_TIME, null);
		// Worked example: if the deprecated key holds 60000, that value wins; otherwise
		// CONF_INITIAL_ITERATOR_ALIVE_TIME is read, and the annotation gives 80000 as its default.
		INITIAL_ITERATOR_ALIVE_TIME = aliveTime != null ? aliveTime : configuration.getLong(CONF_INITIAL_ITERATOR_ALIVE_TIME);
		// With no extension configured, each access extends the iterator by the initial time, e.g.
		// 80000 ms.
		ITERATOR_ALIVE_TIME_EXTENSION = configuration.getLong(CONF_ITERATOR_ALIVE_TIME_EXTENSION, INITIAL_ITERATOR_ALIVE_TIME);
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);
		// Runs only after super.init, and passes this provider in with the configuration, registry
		// and a newly created session.
		globalConfiguration = new DefaultGlobalConfiguration(configuration, registry, createSession(), this);
	}

	@Override
	public GlobalEcConfiguration getGlobalConfiguration() {
		// The same object is returned by getGlobalUserConfiguration, typed as the other interface.
		return globalConfiguration;
	}

	@Override
	public GlobalUserConfiguration getGlobalUserConfiguration() {
		return globalConfiguration;
	}
}
