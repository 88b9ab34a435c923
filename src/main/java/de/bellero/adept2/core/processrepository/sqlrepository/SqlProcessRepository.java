package de.bellero.adept2.core.processrepository.sqlrepository;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processrepository.abstractimplementation.AbstractProcessRepository;
import de.bellero.adept2.core.processrepository.storage.DataTypeStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessRepositoryStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTemplateStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTypeStorage;
import de.bellero.adept2.core.processrepository.storage.atomic.SqlStorage;
import de.bellero.adept2.core.processrepository.storage.cachingstorage.CachingProcessTemplateStorage;

import java.net.URI;

import org.apache.commons.configuration2.Configuration;

/**
 * Implementation of the process repository service using an underlying relational
 * database. <br/>
 * <br/>
 * In addition to the information provided by the {@link AbstractProcessRepository},
 * the user of this implementation may configure the maximum size of the sql statement.
 * 
 * 
 */
@ConfigurationDescription(properties = { @Property(name = SqlProcessRepository.CONF_MAXIMUM_STATEMENT_LENGTH, type = Property.Type.INT, defaultValue = "30720", description = "The length of a created SQL-statement. A dynamically created SQL-statement string will not exceed this length.") })
public class SqlProcessRepository extends AbstractProcessRepository {

	/**
	 * DEV: Property for configuring the maximum sql statement length.
	 */
	public static final String CONF_MAXIMUM_STATEMENT_LENGTH = "MaximumStatementLength";

	/** The length of a created SQL-statement. */
	protected final int MAXIMUM_STATEMENT_LENGTH;

	protected ProcessTemplateStorage templateStorage;

	protected ProcessTypeStorage typeStorage;

	protected SqlStorage storage;

	/**
	 * Creates a new instance of the repository from the given configuration.
	 * 
	 * @param conf
	 *            The configuration for this service
	 * @param registry
	 *            The registry with references to other services
	 * @throws ConfigurationException
	 *             If the configuration does not match the required properties
	 */
	public SqlProcessRepository(Configuration conf, Registry registry) throws ConfigurationException {
		// The repository is built with these two service names as the first array and an empty
		// second array.
		super(conf, registry, new String[] { "JDBCDataSource", "GlobalTransactionManager" }, new String[0], false);
		// Read once and fixed for the lifetime of this instance; init passes it to every
		// SqlStorage it creates.
		MAXIMUM_STATEMENT_LENGTH = conf.getInt(CONF_MAXIMUM_STATEMENT_LENGTH);
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);

		SessionToken session = createSession();
		final SqlStorage sqlStorage = new SqlStorage(session, registry, this, MAXIMUM_STATEMENT_LENGTH);
		storage = sqlStorage;
		// Do we need to cache?
		if (0 < CACHE_SIZE) {
			// A cache size of zero or less skips the caching layer. Otherwise one caching object
			// serves as both template and type storage, and both are backed by the same
			// SqlStorage.
			CachingProcessTemplateStorage storage = new CachingProcessTemplateStorage(sqlStorage, sqlStorage, CACHE_SIZE);
			templateStorage = storage;
			typeStorage = storage;
		} else {
			templateStorage = sqlStorage;
			typeStorage = sqlStorage;
		}

		// Both storage fields are assigned before the storage is initialised and before
		// checkTemplates reads through templateStorage.
		sqlStorage.init();

		checkTemplates(session);
	}

	/**
	 * @return the SQL storage of the repository (the one below the cache, if there is a cache)
	 */
	public ProcessRepositoryStorage getStorage() {
		return storage;
	}

	@Override
	public DataTypeStorage getDataTypeStorage() {
		throw new UnsupportedOperationException("Not yet implemented!");
	}

	@Override
	public ProcessTemplateStorage getTemplateStorage() {
		return templateStorage;
	}

	@Override
	public ProcessTypeStorage getTypeStorage() {
		return typeStorage;
	}

	@Override
	protected void checkTemplates(SessionToken session) throws ServiceNotKnownException, AbortServiceException {
		// Returns without checking while templateStorage is still null, that is before init has
		// assigned it. init calls this method explicitly once storage is set.
		if (null != templateStorage) {
			super.checkTemplates(session);
		}
	}

}
