/*
 * Process repository service that keeps templates through an XMLFileProcessTemplateStorage in a
 * configured directory. The constructor only reads the directory name. init first runs the
 * superclass initialisation, then opens the storage with the registry's process model factory,
 * then checks the templates. The checkTemplates override does nothing while the storage is unset,
 * which covers calls made during the superclass initialisation. The template, type and repository
 * storage getters all return the same storage object.
 */
package de.bellero.adept2.core.processrepository.xmlfilerepository;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processrepository.abstractimplementation.AbstractProcessRepository;
import de.bellero.adept2.core.processrepository.storage.DataTypeStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessRepositoryStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTemplateStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTypeStorage;
import de.bellero.adept2.core.processrepository.storage.simplexmlstorage.XMLFileProcessTemplateStorage;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.DataSourceException;

import java.io.File;
import java.net.URI;

import org.apache.commons.configuration2.Configuration;

/**
 * Implementation of the process repository service that keeps its templates in XML files in a
 * directory (see {@link XMLFileProcessTemplateStorage}).
 */
@ConfigurationDescription(properties = { @Property(name = XMLFileProcessRepository.CONF_STORAGE_DATA_DIR, isRequired = true, description = "The directory of the XML files of the repository.") })
public class XMLFileProcessRepository extends AbstractProcessRepository {

	/**
	 * Property for the directory of the XML files.
	 */
	public static final String CONF_STORAGE_DATA_DIR = "StorageDataDir";

	/** The directory of the XML files. */
	protected final File dataDir;

	// Null until init opens it; the storage getters return null before then.
	protected XMLFileProcessTemplateStorage storage;

	public XMLFileProcessRepository(Configuration conf, Registry registry) throws ConfigurationException {
		super(conf, registry, false);
		// Only the name is read here; the directory is created or loaded in init.
		this.dataDir = new File(conf.getString(CONF_STORAGE_DATA_DIR));
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);
		try {
			// Opening loads all template files, so a damaged file aborts the service start.
			this.storage = new XMLFileProcessTemplateStorage(this.dataDir, registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class));
		} catch (DataSourceException e) {
			throw new AbortServiceException(String.format("The process repository in '%s' cannot be opened.", this.dataDir), e);
		}
		// Only now is the storage set, so this call reaches the superclass check.
		checkTemplates(createSession());
	}

	/**
	 * @return the storage of the repository
	 */
	public ProcessRepositoryStorage getStorage() {
		return this.storage;
	}

	@Override
	public DataTypeStorage getDataTypeStorage() {
		// Always throws: this repository stores no data types.
		throw new UnsupportedOperationException("Not yet implemented!");
	}

	@Override
	public ProcessTemplateStorage getTemplateStorage() {
		return this.storage;
	}

	@Override
	public ProcessTypeStorage getTypeStorage() {
		return this.storage;
	}

	@Override
	protected void checkTemplates(SessionToken session) throws AbortServiceException {
		// The storage is opened after the superclass initialisation, which checks the templates
		// already; init checks them once the storage is there.
		if (null != this.storage) {
			super.checkTemplates(session);
		}
	}
}
