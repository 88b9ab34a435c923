/*
 * Keeps a process repository in a directory. Templates are held in memory maps and repository data
 * in a Properties object. The constructor loads every template file and the properties file.
 * Afterwards every changing method updates the maps or properties first, then rewrites the
 * affected template file and/or the whole properties file. Properties keys are a template UUID
 * plus a suffix, such as "<uuid>.created", or "processType.<name>", which maps a type to its root
 * template. All methods that touch shared state are synchronized on the instance, so a read and
 * the write-through that follows it happen under one lock.
 */
package de.bellero.adept2.core.processrepository.storage.simplexmlstorage;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processrepository.abstractimplementation.RepositoryTemplateWrapper;
import de.bellero.adept2.core.processrepository.abstractimplementation.TemplateStatusWrapper;
import de.bellero.adept2.core.processrepository.storage.ProcessRepositoryStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTemplateStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTypeStorage;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.w3c.dom.Document;

/**
 * The storage of a process repository in a directory: each template (with its status) in a file
 * <code>&lt;ID&gt;.template</code> as {@link ProcessModelXMLExport} writes it, and the repository data
 * (template proxies, embedded templates, deployments, locks and process types) in the file
 * <code>repository.properties</code>. Everything is read when the storage is opened and written
 * through on every change; the storage has no transactions of its own.
 */
public class XMLFileProcessTemplateStorage implements ProcessRepositoryStorage, ProcessTemplateStorage, ProcessTypeStorage {

	/**
	 * The constructor picks up template files by this suffix, and writeTemplate and the delete
	 * code name them "<uuid>" plus this suffix.
	 */
	public static final String FILE_SUFFIX_TEMPLATE = ".template";

	/**
	 * Name of the single properties file in the data directory; writeData rewrites it whole and
	 * the constructor loads it if present.
	 */
	public static final String FILE_REPOSITORY = "repository.properties";

	/** life time of the remote iterators (and its extension per access) in milliseconds */
	private static final long ITERATOR_ALIVE_TIME = 80000;

	/**
	 * Suffixes appended to a template UUID to form properties keys: "<uuid>.parent" maps a
	 * template to its parent template ID, and "<uuid>.embeddedIn" maps it to its containing
	 * template.
	 */
	private static final String PARENT = ".parent";
	private static final String PROCESS_TYPE = ".processType";
	private static final String INTERNAL_VERSION = ".internalVersion";
	private static final String CREATED = ".created";
	private static final String MODIFIED = ".modified";
	private static final String EMBEDDED_IN = ".embeddedIn";
	/**
	 * Ends with a dot because a position number follows, e.g. "<uuid>.deployed.0";
	 * getDeploymentProcessManagerURIs parses that number.
	 */
	private static final String DEPLOYED = ".deployed.";
	private static final String LOCK = ".lock";
	/**
	 * A prefix, not a suffix: "processType.<name>" maps a process type name to the UUID of its
	 * root template.
	 */
	private static final String TYPE = "processType.";

	private final File dataDir;
	private final ProcessModelFactory pmf;
	private final ProcessModelXMLExport xmlExport = new ProcessModelXMLExport();

	/**
	 * All templates in memory by ID, embedded ones included; getTemplate answers from here without
	 * touching disk.
	 */
	private final Map<UUID, Template> templates = new HashMap<>();
	/**
	 * Holds an entry only for templates that have a status; writeTemplate uses its presence to
	 * decide whether the status is written into the file too.
	 */
	private final Map<UUID, TemplateStatus> status = new HashMap<>();
	/** the repository data, as in the file */
	private final Properties data = new Properties();

	/**
	 * Opens the storage in the directory and reads what it holds; the directory is created if it
	 * does not exist.
	 *
	 * @param pmf
	 *            the factory of the read templates, proxies and process types
	 */
	public XMLFileProcessTemplateStorage(File dataDir, ProcessModelFactory pmf) throws DataSourceException {
		this.dataDir = dataDir;
		this.pmf = pmf;
		// An existing directory passes; otherwise mkdirs must succeed, or construction fails.
		if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
			throw new DataSourceException(String.format("The directory '%s' cannot be created.", dataDir));
		}
		File repository = new File(dataDir, FILE_REPOSITORY);
		try {
			// Without a properties file the data stays empty, so a new directory starts as an
			// empty repository.
			if (repository.exists()) {
				try (InputStream in = new FileInputStream(repository)) {
					this.data.load(in);
				}
			}
			ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(pmf);
			// A template file's key in the maps comes from the ID inside the file, not from the
			// file name.
			File[] files = dataDir.listFiles((dir, name) -> name.endsWith(FILE_SUFFIX_TEMPLATE));
			for (File file : files) {
				Template template = xmlImport.getTemplateFromFile(file);
				this.templates.put(template.getID(), template);
				TemplateStatus templateStatus = xmlImport.getTemplateStatusFromTemplateFile(file);
				if (templateStatus != null) {
					this.status.put(template.getID(), templateStatus);
				}
			}
		} catch (Exception e) {
			// Any failure while loading, including parse errors in a single template file, aborts
			// construction; no partially loaded storage is returned.
			throw new DataSourceException(String.format("The process repository in '%s' cannot be read.", dataDir), e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// writing through to the files
	// ---------------------------------------------------------------------------------------------

	private synchronized void writeTemplate(UUID templateId) throws DataSourceException {
		// Rewrites the template's whole file from the in-memory maps, so callers must update
		// templates and status before calling.
		File file = new File(this.dataDir, templateId + FILE_SUFFIX_TEMPLATE);
		try {
			TemplateStatus templateStatus = this.status.get(templateId);
			if (templateStatus == null) {
				this.xmlExport.writeTemplateToFile(this.templates.get(templateId), file, true);
			} else {
				this.xmlExport.writeTemplateAndStatusToFile(this.templates.get(templateId), templateStatus, file, true);
			}
		} catch (Exception e) {
			throw new DataSourceException(String.format("The template '%s' cannot be written to '%s'.", templateId, file), e);
		}
	}

	/**
	 * Stores every property, not just changed ones, so each change costs a full rewrite of the
	 * repository file.
	 */
	private synchronized void writeData() throws DataSourceException {
		File file = new File(this.dataDir, FILE_REPOSITORY);
		try (OutputStream out = new FileOutputStream(file)) {
			this.data.store(out, "process repository");
		} catch (IOException e) {
			throw new DataSourceException(String.format("The repository data cannot be written to '%s'.", file), e);
		}
	}

	/**
	 * Returns null for a missing or empty value, as for the parent key of a root template.
	 */
	private static UUID uuid(String text) {
		return (text == null || text.isEmpty()) ? null : UUID.fromString(text);
	}

	/**
	 * A missing value reads as 0, e.g. a created time of a template without that key; a
	 * non-numeric value throws NumberFormatException.
	 */
	private static long number(String text) {
		return (text == null) ? 0 : Long.parseLong(text);
	}

	// ---------------------------------------------------------------------------------------------
	// ProcessRepositoryStorage
	// ---------------------------------------------------------------------------------------------

	@Override
	public ProcessTemplateStorage getProcessTemplateStorage() {
		// One object serves as repository, template and type storage, so all three share the same
		// maps and lock.
		return this;
	}

	@Override
	public ProcessTypeStorage getProcessTypeStorage() {
		return this;
	}

	/** Every change is written at once: there is no transaction to start. */
	@Override
	public void startTransaction(boolean readOnly) {
		// no transactions
	}

	/** Every change is written at once: there is no transaction to finish. */
	@Override
	public void finishTransaction() {
		// no transactions
	}

	/** Every change is written at once: there is no transaction to close. */
	@Override
	public void closeTransaction() {
		// no transactions
	}

	// ---------------------------------------------------------------------------------------------
	// ProcessTemplateStorage
	// ---------------------------------------------------------------------------------------------

	@Override
	public synchronized Template getTemplate(UUID templateId) throws DataSourceException {
		// Throws instead of returning null; other methods call it only as an existence check.
		Template ret = this.templates.get(templateId);
		if (ret == null) {
			throw new DataSourceException(String.format("Template with ID %s not found!", templateId));
		}
		return ret;
	}

	/**
	 * @return a changeable copy of the template, read from its file
	 */
	@Override
	public synchronized ChangeableTemplate getChangeableTemplate(UUID templateId, boolean forChanges) throws DataSourceException {
		// Called for its exception alone: an unknown ID fails before any file is opened.
		getTemplate(templateId);
		File file = new File(this.dataDir, templateId + FILE_SUFFIX_TEMPLATE);
		// The factory flag makes the import build changeable objects. The finally block resets it
		// even on failure, so later imports with this factory build plain templates again. The
		// copy is read from the file, so it is independent of the cached template.
		this.pmf.setCreateChangeable(true);
		try {
			return (ChangeableTemplate) new ProcessModelXMLImport(this.pmf).getTemplateFromFile(file);
		} catch (Exception e) {
			throw new DataSourceException(String.format("The template file '%s' cannot be read.", file), e);
		} finally {
			this.pmf.setCreateChangeable(false);
		}
	}

	/**
	 * @return the proxy of the template, <code>null</code> if the repository holds no such template
	 *         (embedded templates have none)
	 */
	@Override
	public synchronized TemplateProxy getTemplateProxy(UUID templateId) throws DataSourceException {
		String id = templateId.toString();
		Template template = this.templates.get(templateId);
		// Only templates created through createTemplate get a created key, so embedded templates
		// and unknown IDs both yield null.
		if (template == null || !this.data.containsKey(id + CREATED)) {
			return null;
		}
		TemplateStatus templateStatus = this.status.get(templateId);
		if (templateStatus == null) {
			// A template without a stored status still gets a proxy, using the factory's default
			// status.
			templateStatus = this.pmf.createDefaultTemplateStatus(templateId);
		}
		Set<ProcessModelParameter> inputParameters = new HashSet<>(template.getParameters(ActivityConstants.AccessType.READ));
		Set<ProcessModelParameter> outputParameters = new HashSet<>(template.getParameters(ActivityConstants.AccessType.WRITE));
		TemplateReference reference = this.pmf.createTemplateReference(template.getID(), template.getProcessType(), template.getVersion(),
				template.getName(), template.getDescription(), template.getSupervisorAgent(), inputParameters, outputParameters,
				template.getSupportedPlugins(), template.getPluginDatas(), template.getUserAttributes(), templateStatus.isTopLevelUsable(),
				templateStatus.getUsageAsSubprocess(), templateStatus.getBuildtimeState(), templateStatus.isDerivable(),
				templateStatus.isOutdated(true), templateStatus.isOutdated(false), templateStatus.isInstantiable(true),
				templateStatus.isInstantiable(false), templateStatus.areInstancesMigratableTo(true),
				templateStatus.areInstancesMigratableTo(false), templateStatus.areInstancesChangeable(true),
				templateStatus.areInstancesChangeable(false));
		// Children are found by scanning every "<x>.parent" key whose value is this ID. For
		// example, "b.parent=a" makes b a child of a. The cost is linear in the number of
		// properties.
		List<UUID> children = new ArrayList<>();
		for (String key : this.data.stringPropertyNames()) {
			if (key.endsWith(PARENT) && id.equals(this.data.getProperty(key))) {
				children.add(UUID.fromString(key.substring(0, key.length() - PARENT.length())));
			}
		}
		Pair<QualifiedAgent, Integer> lock = getLocks().get(templateId);
		// Parent is null for a root template; created and modified read as 0 if absent; the lock
		// holder is null if the template is unlocked.
		return this.pmf.createTemplateProxy(reference, uuid(this.data.getProperty(id + PARENT)), children,
				getDeploymentProcessManagerURIs(templateId), number(this.data.getProperty(id + CREATED)),
				number(this.data.getProperty(id + MODIFIED)), this.data.getProperty(id + INTERNAL_VERSION),
				(lock == null) ? null : lock.getFirst());
	}

	/**
	 * Stores the template with its status; a template without parent is the root template of a new
	 * process type, any other one belongs to the process type of its parent.
	 */
	@Override
	public synchronized void createTemplate(Template template, TemplateStatus templateStatus, UUID parentTemplateId, String processType,
			String internalVersion) throws DataSourceException {
		// A template without parent claims the process type name and fails if the name is taken. A
		// template with a parent needs the type to exist already.
		if (parentTemplateId == null) {
			if (this.data.containsKey(TYPE + processType)) {
				throw new DataSourceException(String.format("The process type '%s' exists already.", processType));
			}
			this.data.setProperty(TYPE + processType, template.getID().toString());
		} else if (!this.data.containsKey(TYPE + processType)) {
			throw new DataSourceException(String.format("The process type '%s' does not exist.", processType));
		}
		UUID id = template.getID();
		// The wrapper carries the internal version and process type alongside the template.
		this.templates.put(id, new RepositoryTemplateWrapper(template, internalVersion, processType));
		if (templateStatus != null) {
			this.status.put(id, templateStatus);
		}
		// Created and modified get the same timestamp, so a new template reads as never modified.
		String now = Long.toString(System.currentTimeMillis());
		if (parentTemplateId != null) {
			this.data.setProperty(id + PARENT, parentTemplateId.toString());
		}
		this.data.setProperty(id + PROCESS_TYPE, processType);
		this.data.setProperty(id + INTERNAL_VERSION, internalVersion);
		this.data.setProperty(id + CREATED, now);
		this.data.setProperty(id + MODIFIED, now);
		// The template file is written before the properties that reference it.
		writeTemplate(id);
		writeData();
	}

	@Override
	public synchronized void createEmbeddedTemplate(Template template, UUID containingTemplateId) throws DataSourceException {
		// Stored unwrapped and without a created key, so getTemplateProxy returns null for it;
		// only its containing template is recorded.
		this.templates.put(template.getID(), template);
		this.data.setProperty(template.getID() + EMBEDDED_IN, containingTemplateId.toString());
		writeTemplate(template.getID());
		writeData();
	}

	/**
	 * Replaces the template and sets its buildtime state and modification time; the history and the
	 * structural changes are not stored.
	 */
	@Override
	public synchronized void updateTemplate(Template newProcessTemplate, Document history, TemplateDeltaLayer structuralChanges,
			ProcessConstants.TemplateBuildtimeState newState) throws DataSourceException {
		UUID id = newProcessTemplate.getID();
		// The old status is read before the template is replaced; the wrapper combines it with the
		// new buildtime state.
		TemplateStatus templateStatus = getTemplateStatus(id, false);
		this.templates.put(id, newProcessTemplate);
		this.status.put(id, new TemplateStatusWrapper(templateStatus, newState));
		// Only the modification time changes; created, parent and process type keep their values.
		this.data.setProperty(id + MODIFIED, Long.toString(System.currentTimeMillis()));
		writeTemplate(id);
		writeData();
	}

	/**
	 * Deletes the templates embedded in the given template except the given ones.
	 *
	 * @return all templates embedded in the given template before
	 */
	@Override
	public synchronized Collection<UUID> deleteEmbeddedTemplatesOfExcept(UUID containingTemplId, Collection<UUID> embeddedTempls)
			throws DataSourceException {
		// Collects every template whose "embeddedIn" value is the container. The returned list
		// includes the kept ones too.
		List<UUID> ret = new ArrayList<>();
		for (String key : this.data.stringPropertyNames()) {
			if (key.endsWith(EMBEDDED_IN) && containingTemplId.toString().equals(this.data.getProperty(key))) {
				ret.add(UUID.fromString(key.substring(0, key.length() - EMBEDDED_IN.length())));
			}
		}
		for (UUID embdId : ret) {
			// Example: embedded {x, y}, keep {y}: x loses its map entry, key and file, y stays,
			// and [x, y] is returned.
			if (!embeddedTempls.contains(embdId)) {
				this.templates.remove(embdId);
				this.data.remove(embdId + EMBEDDED_IN);
				File file = new File(this.dataDir, embdId + FILE_SUFFIX_TEMPLATE);
				// A file already gone is not an error; only a failed delete throws.
				if (file.exists() && !file.delete()) {
					throw new DataSourceException(String.format("The file '%s' cannot be deleted.", file));
				}
			}
		}
		// The properties are rewritten even when nothing was removed.
		writeData();
		return ret;
	}

	/**
	 * @return the status of the template, <code>null</code> if it has none
	 */
	@Override
	public synchronized TemplateStatus getTemplateStatus(UUID templateId, boolean forChanges) throws DataSourceException {
		// No existence check: both unknown templates and templates without status give null;
		// forChanges is not used.
		return this.status.get(templateId);
	}

	@Override
	public synchronized void updateTemplateStatus(TemplateStatus templateStatus) throws DataSourceException {
		// Fails for a status whose template is not stored.
		getTemplate(templateStatus.getTemplateID());
		this.status.put(templateStatus.getTemplateID(), templateStatus);
		// Only the template file is rewritten, since status lives there and not in the properties.
		writeTemplate(templateStatus.getTemplateID());
	}

	@Override
	public synchronized Set<URI[]> getDeploymentProcessManagerURIs(UUID templateId) throws DataSourceException {
		// Positions are sorted numerically by the TreeSet, so "10" comes after "2", not after "1".
		String prefix = templateId + DEPLOYED;
		Set<Integer> positions = new TreeSet<>();
		for (String key : this.data.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				positions.add(Integer.valueOf(key.substring(prefix.length())));
			}
		}
		Set<URI[]> ret = new LinkedHashSet<>();
		try {
			for (int position : positions) {
				// Each entry is one URI array written as space-separated text, e.g. "a b" gives
				// two URIs.
				String[] texts = this.data.getProperty(prefix + position).trim().split("\\s+");
				URI[] uris = new URI[texts.length];
				for (int i = 0; i < texts.length; i++) {
					uris[i] = new URI(texts[i]);
				}
				// The LinkedHashSet keeps position order. Arrays compare by identity, so equal URI
				// lists are never merged.
				ret.add(uris);
			}
		} catch (URISyntaxException e) {
			throw new DataSourceException(String.format("The deployments of template '%s' cannot be read.", templateId), e);
		}
		return ret;
	}

	@Override
	public synchronized void setDeploymentProcessManagerURIs(UUID templateId, Set<URI[]> serviceUris) throws DataSourceException {
		String prefix = templateId + DEPLOYED;
		// Old entries go first. stringPropertyNames returns a set not backed by the properties, so
		// removing during the loop is allowed.
		for (String key : this.data.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				this.data.remove(key);
			}
		}
		// Entries are renumbered from 0 on every write; a null or empty set leaves the template
		// with no deployments.
		int position = 0;
		if (serviceUris != null) {
			for (URI[] uris : serviceUris) {
				StringBuilder sb = new StringBuilder();
				for (URI uri : uris) {
					// Joined with spaces and trimmed, the form getDeploymentProcessManagerURIs
					// splits on whitespace.
					sb.append(uri).append(' ');
				}
				this.data.setProperty(prefix + position++, sb.toString().trim());
			}
		}
		writeData();
	}

	/**
	 * Locks the template for the agent; a template locked by another agent stays locked by it.
	 *
	 * @return the lock count of the agent after the call, 0 if another agent holds the lock
	 */
	@Override
	public synchronized int lockTemplate(UUID templateId, QualifiedAgent requestingAgent) throws DataSourceException {
		// Locks are reentrant per agent, with a count; another agent's lock is left untouched and
		// 0 is returned.
		Pair<QualifiedAgent, Integer> lock = getLocks().get(templateId);
		if (lock != null && !lock.getFirst().equals(requestingAgent)) {
			return 0;
		}
		int count = (lock == null) ? 1 : lock.getSecond() + 1;
		// Stored as tab-separated agent ID, user name, org position ID, org position name and
		// count. Example: the first lock gives count 1; the same agent locking again gives 2.
		this.data.setProperty(templateId + LOCK, String.join("\t", Long.toString(requestingAgent.getAgentID()),
				requestingAgent.getAgentUserName(), Long.toString(requestingAgent.getOrgPositionID()),
				requestingAgent.getOrgPositionName(), Integer.toString(count)));
		writeData();
		return count;
	}

	/**
	 * @return the lock count after the call
	 */
	@Override
	public synchronized int unlockTemplate(UUID templateId) throws DataSourceException {
		// No agent check: any caller decrements the current holder's count; an unlocked template
		// gives 0.
		Pair<QualifiedAgent, Integer> lock = getLocks().get(templateId);
		if (lock == null) {
			return 0;
		}
		int count = lock.getSecond() - 1;
		// Example: count 1 becomes 0 and the key is removed; count 2 becomes 1 and the same agent
		// is written back.
		if (count <= 0) {
			this.data.remove(templateId + LOCK);
		} else {
			QualifiedAgent agent = lock.getFirst();
			this.data.setProperty(templateId + LOCK, String.join("\t", Long.toString(agent.getAgentID()), agent.getAgentUserName(),
					Long.toString(agent.getOrgPositionID()), agent.getOrgPositionName(), Integer.toString(count)));
		}
		writeData();
		// Clamped so a stored count of 0 or less never comes back negative.
		return Math.max(count, 0);
	}

	@Override
	public synchronized Map<UUID, QualifiedAgent> getTemplateLocks() throws DataSourceException {
		Map<UUID, QualifiedAgent> ret = new HashMap<>();
		// Drops the counts and keeps only the holder of each lock.
		for (Map.Entry<UUID, Pair<QualifiedAgent, Integer>> lock : getLocks().entrySet()) {
			ret.put(lock.getKey(), lock.getValue().getFirst());
		}
		return ret;
	}

	/**
	 * @return the locked templates with the locking agent and the lock count
	 */
	public synchronized Map<UUID, Pair<QualifiedAgent, Integer>> getLocks() {
		Map<UUID, Pair<QualifiedAgent, Integer>> ret = new HashMap<>();
		for (String key : this.data.stringPropertyNames()) {
			if (key.endsWith(LOCK)) {
				String[] parts = this.data.getProperty(key).split("\t");
				// Field order matches what lockTemplate and unlockTemplate write: parts[0..3] form
				// the agent, parts[4] is the count.
				QualifiedAgent agent = QualifiedAgent.create(Long.parseLong(parts[0]), parts[1], Long.parseLong(parts[2]), parts[3]);
				ret.put(UUID.fromString(key.substring(0, key.length() - LOCK.length())), new Pair<>(agent, Integer.valueOf(parts[4])));
			}
		}
		return ret;
	}

	// ---------------------------------------------------------------------------------------------
	// ProcessTypeStorage
	// ---------------------------------------------------------------------------------------------

	@Override
	public synchronized Set<ProcessType> getAllProcessTypes() throws DataSourceException {
		Set<ProcessType> ret = new LinkedHashSet<>();
		// The TreeSet sorts the keys, so the types come out in name order.
		for (String key : new TreeSet<>(this.data.stringPropertyNames())) {
			if (key.startsWith(TYPE)) {
				// Each type carries the proxy of its root template, which is null if that template
				// has no created key.
				ret.add(this.pmf.createProcessType(key.substring(TYPE.length()), getTemplateProxy(UUID.fromString(this.data.getProperty(key)))));
			}
		}
		return ret;
	}

	@Override
	public RemoteIterator<List<ProcessType>> getAllProcessTypesIterator() throws DataSourceException {
		// Not synchronized itself, but getAllProcessTypes is, so the iterator is built from a
		// snapshot taken under the lock; both time arguments use the same lifetime.
		return new MemoryBasedCopyingRemoteIterator<>(getAllProcessTypes(), ITERATOR_ALIVE_TIME, ITERATOR_ALIVE_TIME, null);
	}

	/**
	 * Creates the process type with the root template, unless a type of that name exists.
	 *
	 * @return the process type of that name
	 */
	@Override
	public synchronized ProcessType createProcessType(String newProcessType, UUID newTemplateId) throws DataSourceException {
		// An existing type is not overwritten and nothing is written; the returned type then uses
		// its stored root, not newTemplateId.
		if (!this.data.containsKey(TYPE + newProcessType)) {
			this.data.setProperty(TYPE + newProcessType, newTemplateId.toString());
			writeData();
		}
		return this.pmf.createProcessType(newProcessType, getTemplateProxy(UUID.fromString(this.data.getProperty(TYPE + newProcessType))));
	}
}
