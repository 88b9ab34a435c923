/*
 * Persists the in-memory maps of TransientStorage as XML files in one directory: init loads every
 * .template file and then every .instance file under the write lock, and each overridden write
 * lets the superclass change the maps, then rewrites or deletes the affected file while still
 * holding the write lock. A file is first written to a .tmp sibling and then renamed over the
 * target by replace. A leftover .tmp file stops init, because the object it belongs to may be only
 * partly saved. Templates of unchanged instances are fetched through templateStorage, which is
 * this object unless setTemplateStorage installs another.
 */
package de.bellero.adept2.core.processmanager.storage.simplexmlstorage;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.processmanager.abstractimplementation.AbstractProcessManager;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorageTools;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.core.processmanager.storage.transientstorage.TransientStorage;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.FileSuffixFilter;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.File;
import java.util.HashSet;
import java.util.UUID;

import org.apache.commons.configuration2.Configuration;
import org.w3c.dom.Document;

/**
 * The storage of a ProcessManager in XML files in a directory (configuration property
 * {@value #CONFIGURATION_DATA_DIR}): each template is stored with its status in a file
 * <code>&lt;ID&gt;.template</code>, each instance with its status in a file <code>&lt;ID&gt;.instance</code>.
 * All templates and instances are held in memory as well and read from the files on initialisation; each
 * change is written to the file of the changed object (via a temporary file, so a file is never left half
 * written). The locks are held in memory only.
 */
public class SimpleXMLStorage extends TransientStorage {

	public static final String CONFIGURATION_DATA_DIR = "StorageDataDir";

	public static final String FILE_SUFFIX_TEMPLATE = ".template";

	public static final String FILE_SUFFIX_INSTANCE = ".instance";

	public static final String FILE_SUFFIX_TEMP = ".tmp";

	/**
	 * Directory of all files; its path comes from the StorageDataDir configuration value and is
	 * fixed at construction.
	 */
	private final File dataDir;

	private final ProcessModelXMLImport xmlImport;

	private final ProcessModelXMLExport xmlExport;

	/**
	 * The storage the templates are read through (e.g. a cache of this storage).
	 */
	private TemplateStorage templateStorage;

	/**
	 * @param logService The log service of the process manager.
	 * @param configuration The configuration of the process manager.
	 * @param remItInitAliveTime The initial alive time of remote iterators.
	 * @param remItAliveTimeExtension The extension of the alive time of remote iterators.
	 * @param registry The registry of the process manager.
	 * @throws ServiceNotKnownException If the model factories are not known.
	 */
	public SimpleXMLStorage(LogService logService, Configuration configuration, long remItInitAliveTime, long remItAliveTimeExtension,
			Registry registry) throws ServiceNotKnownException {
		super(registry, remItInitAliveTime, remItAliveTimeExtension, logService);
		this.dataDir = new File(configuration.getString(CONFIGURATION_DATA_DIR));
		this.xmlImport = new ProcessModelXMLImport(this.pmf);
		this.xmlExport = new ProcessModelXMLExport();
		// Until setTemplateStorage is called, instance loading reads templates from this storage
		// itself.
		this.templateStorage = this;
	}

	/**
	 * @param templateStorage The storage the templates are read through (e.g. a cache of this storage).
	 */
	public void setTemplateStorage(TemplateStorage templateStorage) {
		// Only readInstance uses this field, so it has to be set before init to take effect there.
		this.templateStorage = templateStorage;
	}

	/**
	 * Reads the templates and instances from the files and checks the templates.
	 * 
	 * @param session The session of the process manager.
	 * @param checks The checks the templates have to pass.
	 * @param skipChecks Whether the checks are skipped.
	 * @param executionHistory The execution history of the instances.
	 */
	public void init(SessionToken session, ProcessTemplateCheck[] checks, boolean skipChecks, ExecutionHistory executionHistory) {
		// mkdirs runs only if the path is not already a directory; if it cannot be created,
		// initialisation stops.
		if (!this.dataDir.isDirectory() && !this.dataDir.mkdirs()) {
			throw new InternalServiceException(String.format("The data directory '%s' cannot be created.", this.dataDir));
		}
		// a temporary file is left by an interrupted write: the state of its object is unknown
		File[] tempFiles = this.dataDir.listFiles(new FileSuffixFilter(FILE_SUFFIX_TEMP));
		// A null result from listFiles, which File returns when the directory cannot be listed,
		// passes this check; otherwise the first temporary file found is named in the error.
		if (null != tempFiles && tempFiles.length > 0) {
			throw new InternalServiceException(String.format("The data directory '%s' contains the temporary file '%s' of an interrupted write.",
					this.dataDir, tempFiles[0]));
		}
		// The write lock is held while the maps are filled so no other call sees a partial load.
		this.lock.writeLock().lock();
		try {
			// Templates are loaded before instances because an unchanged instance looks up its
			// template by ID.
			for (File file : this.dataDir.listFiles(new FileSuffixFilter(FILE_SUFFIX_TEMPLATE))) {
				readTemplate(file);
			}
			// the templates embedded in the templates belong to them
			for (Template template : this.templates.values().toArray(new Template[0])) {
				// Only templates whose ID is not negative are recorded as parents: every ID
				// returned by getTransitiveEmbeddedChildTemplates maps to that template in
				// parentTemplates.
				if (!UUIDTools.isNegative(template.getID())) {
					for (UUID embeddedID : AbstractProcessManager.getTransitiveEmbeddedChildTemplates(template)) {
						this.parentTemplates.put(embeddedID, template.getID());
					}
				}
			}
			for (File file : this.dataDir.listFiles(new FileSuffixFilter(FILE_SUFFIX_INSTANCE))) {
				readInstance(file);
			}
		} finally {
			this.lock.writeLock().unlock();
		}
		// Checks run after the lock is released and stop at the first template that fails, naming
		// it with its report summary.
		if (!skipChecks) {
			ProcessTemplateCheckRunner runner = new ProcessTemplateCheckRunner(checks);
			for (Template template : this.templates.values()) {
				// The identifier used in the report is built with the host name localhost.
				CheckReport report = new CheckReport(ProcessElementIdentifierTools.getTemplateIdentifier(template, "localhost"));
				if (!runner.performCheck(template, new NodeRelations(template), report)) {
					throw new InternalServiceException(String.format("The checks on template '%s' failed with the following result:\n%s.",
							template.getID(), report.getSimpleReportSummary()));
				}
			}
		}
	}

	private void readTemplate(File file) {
		try {
			Template template = this.xmlImport.getTemplateFromFile(file);
			// Every template, including those with a negative ID, goes into the templates map.
			this.templates.put(template.getID(), template);
			// embedded templates have the status of the template they belong to
			if (!UUIDTools.isNegative(template.getID())) {
				this.allTemplateStatus.put(template.getID(), this.xmlImport.getTemplateStatusFromTemplateFile(file));
			}
		} catch (Exception e) {
			throw new InternalServiceException(String.format("The template file '%s' cannot be read.", file), e);
		}
	}

	private void readInstance(File file) {
		try {
			// The document is parsed once here to decide how the instance is read.
			Document document = XMLHelperTools.getDocumentFromFile(file, null, null);
			Instance instance;
			if (this.xmlImport.getIsModifiedFromInstanceDocument(document)) {
				// a changed instance holds its own template
				instance = this.xmlImport.getInstanceFromFile(file);
				this.templates.put(instance.getTemplate().getID(), instance.getTemplate());
				// Maps the changed instance's own template ID to the base template ID the instance
				// reports.
				this.baseTemplateIDs.put(instance.getTemplate().getID(), instance.getBaseTemplateID());
			} else {
				// Goes through templateStorage, so a cache installed by setTemplateStorage is
				// filled while loading.
				Template template = this.templateStorage.getTemplate(this.xmlImport.getTemplateIDFromInstanceDocument(document));
				instance = this.xmlImport.getInstanceFromDocument(document, template);
			}
			// An instance that is not yet an ExecutableInstance is converted with the registry
			// before it is stored.
			ExecutableInstance executable = (instance instanceof ExecutableInstance) ? (ExecutableInstance) instance
					: ProcessManagerStorageTools.changeInstanceValues(instance, instance.getTemplate(), this.registry);
			UUID id = executable.getID();
			this.instances.put(id, executable);
			this.allInstanceStatus.put(id, this.xmlImport.getInstanceStatusFromInstanceFile(file));
			// Groups instance IDs by base template ID; the set for a base template is created with
			// its first instance.
			this.instancesOf.computeIfAbsent(executable.getBaseTemplateID(), k -> new HashSet<>()).add(id);
			// Lets an instance be found by its log ID.
			this.logicalInstanceIDs.put(executable.getLogID(), id);
		} catch (Exception e) {
			// Any failure, checked or not, becomes an InternalServiceException naming the file, so
			// one unreadable file stops init.
			throw new InternalServiceException(String.format("The instance file '%s' cannot be read.", file), e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// writing through to the files
	// ---------------------------------------------------------------------------------------------

	private File getFile(UUID id, String suffix) {
		// Example: an ID with the suffix .template.tmp gives <ID>.template.tmp, which ends in .tmp
		// and so is caught by the temporary-file check in init, not by the .template filter.
		return new File(this.dataDir, id.toString() + suffix);
	}

	/**
	 * Replaces the file by the temporary file once that is written completely.
	 */
	private void replace(File temp, File file) throws DataSourceException {
		// The old file is deleted before the rename, so if the process stops between the two only
		// the .tmp file remains and the next init refuses to start instead of loading an unknown
		// state. Either step failing raises DataSourceException.
		if ((file.exists() && !file.delete()) || !temp.renameTo(file)) {
			throw new DataSourceException(String.format("The file '%s' cannot be replaced by '%s'.", file, temp));
		}
	}

	private void writeTemplate(UUID templateID) throws DataSourceException {
		// Reads the current map entries, so it has to run after the superclass applied the change
		// and while the write lock is held.
		Template template = this.templates.get(templateID);
		TemplateStatus status = this.allTemplateStatus.get(templateID);
		File file = getFile(templateID, FILE_SUFFIX_TEMPLATE);
		File temp = getFile(templateID, FILE_SUFFIX_TEMPLATE + FILE_SUFFIX_TEMP);
		try {
			// A template without a status entry, such as one with a negative ID, is written
			// without status.
			if (null == status) {
				this.xmlExport.writeTemplateToFile(template, temp, true);
			} else {
				this.xmlExport.writeTemplateAndStatusToFile(template, status, temp, true);
			}
		} catch (Exception e) {
			// Only the temporary file was touched, so the target file keeps its old content; a
			// partly written temporary file may remain and is reported by init at the next start.
			throw new DataSourceException(String.format("The template '%s' cannot be written to '%s'.", templateID, temp), e);
		}
		replace(temp, file);
	}

	private void writeInstance(UUID instanceID) throws DataSourceException {
		ExecutableInstance instance = this.instances.get(instanceID);
		InstanceStatus status = this.allInstanceStatus.get(instanceID);
		File file = getFile(instanceID, FILE_SUFFIX_INSTANCE);
		File temp = getFile(instanceID, FILE_SUFFIX_INSTANCE + FILE_SUFFIX_TEMP);
		try {
			// An instance file always carries the instance's status along with it.
			this.xmlExport.writeExecutableInstanceAndStatusToFile(instance, status, temp, true);
		} catch (Exception e) {
			throw new DataSourceException(String.format("The instance '%s' cannot be written to '%s'.", instanceID, temp), e);
		}
		replace(temp, file);
	}

	private void deleteFile(UUID id, String suffix) throws DataSourceException {
		File file = getFile(id, suffix);
		// A missing file counts as deleted; only a failed delete of an existing file raises
		// DataSourceException.
		if (file.exists() && !file.delete()) {
			throw new DataSourceException(String.format("The file '%s' cannot be deleted.", file));
		}
	}

	@Override
	public void createTemplate(Template template, TemplateStatus templateStatus) throws DataSourceException {
		// The write lock spans the map change and the file write, so the file matches the maps at
		// the moment it is written; the same holds for every overridden write below.
		this.lock.writeLock().lock();
		try {
			super.createTemplate(template, templateStatus);
			writeTemplate(template.getID());
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public void updateTemplateStatus(TemplateStatus templateStatus) throws DataSourceException {
		this.lock.writeLock().lock();
		try {
			super.updateTemplateStatus(templateStatus);
			// Template and status share one file, so a status change rewrites the whole template
			// file.
			writeTemplate(templateStatus.getTemplateID());
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public void removeTemplateData(Template template, QualifiedAgent agent, boolean instanceSpecific)
			throws DataSourceException, DataConsistencyException {
		this.lock.writeLock().lock();
		try {
			super.removeTemplateData(template, agent, instanceSpecific);
			// The file is deleted only after the superclass removal returned without an exception.
			deleteFile(template.getID(), FILE_SUFFIX_TEMPLATE);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public ExecutableInstance createInstance(UUID templateID, String instanceName, QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent,
			EBPInstanceReference parentActivity, long creationTime) throws DataSourceException {
		this.lock.writeLock().lock();
		try {
			ExecutableInstance ret = super.createInstance(templateID, instanceName, supervisorAgent, initiatorAgent, parentActivity,
					creationTime);
			// The file is named after the ID the superclass assigned to the new instance.
			writeInstance(ret.getID());
			return ret;
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public void updateInstance(ExecutableInstance instance) throws DataSourceException {
		this.lock.writeLock().lock();
		try {
			super.updateInstance(instance);
			writeInstance(instance.getID());
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public UUID updateChangeableInstance(ChangeableInstance origInstance, Template embdReplacedTemplate) throws DataSourceException {
		this.lock.writeLock().lock();
		try {
			UUID oldID = origInstance.getID();
			UUID ret = super.updateChangeableInstance(origInstance, embdReplacedTemplate);
			// When the superclass gives the changed instance a new ID, the file under the old ID
			// is deleted before the new one is written; with an unchanged ID the file is simply
			// replaced.
			if (!ret.equals(oldID)) {
				deleteFile(oldID, FILE_SUFFIX_INSTANCE);
			}
			writeInstance(ret);
			return ret;
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public void updateInstanceStatus(InstanceStatus instanceStatus) throws DataSourceException {
		this.lock.writeLock().lock();
		try {
			super.updateInstanceStatus(instanceStatus);
			// The status lives in the instance file, so the whole instance is rewritten.
			writeInstance(instanceStatus.getInstanceID());
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public void removeInstanceData(Instance instance, QualifiedAgent agent) throws DataSourceException, DataConsistencyException {
		this.lock.writeLock().lock();
		try {
			super.removeInstanceData(instance, agent);
			// Deleted only after the superclass removal succeeded; an exception there leaves the
			// file in place.
			deleteFile(instance.getID(), FILE_SUFFIX_INSTANCE);
		} finally {
			this.lock.writeLock().unlock();
		}
	}
}
