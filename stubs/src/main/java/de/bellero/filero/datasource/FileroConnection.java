// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

import de.bellero.filero.datasource.ext.CacheControl;
import de.bellero.filero.datasource.ws.WebServiceCallListener;
import de.bellero.filero.datasource.ws.WebServiceCallListener.CallDetails;
import de.bellero.filero.datasource.ws.WebServiceOperation;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A connection to a FILERO folder. The folder holds:
 * <ul>
 * <li><code>principals.properties</code>: users (<code>user.&lt;id&gt;.userName</code>, <code>.passwordSha256</code>,
 * <code>.firstName</code>, <code>.lastName</code>, <code>.email</code>, <code>.disabled</code>, <code>.deleted</code>, ...)
 * and groups (<code>group.&lt;id&gt;.name</code>, <code>.description</code>, <code>.members</code>: user names
 * separated by commas); IDs are unique over users and groups,</li>
 * <li><code>archive.properties</code>: archive nodes as <code>&lt;id&gt;=&lt;path&gt;</code>, the names separated and led by
 * dots, e.g. <code>3=.Invoices.2024</code> (node 0 is the root, its path is empty),</li>
 * <li><code>classes/&lt;Class&gt;.properties</code>: the attributes of a record class as <code>&lt;name&gt;=&lt;TYPE&gt;</code>,
 * <code>&lt;TYPE&gt;[]</code> for a multivalued attribute (types of {@link FileroDataType}); see {@link FileroClass} for the
 * further keys, and <code>&lt;name&gt;@pattern</code> (e.g. <code>INV-%06d</code>) formats the record ID into an
 * <code>ID_GENERATOR</code> attribute,</li>
 * <li><code>records/&lt;id&gt;.properties</code>: one record with its class, parent, archive node and values, and
 * <code>records/&lt;id&gt;/&lt;attribute&gt;</code>: the content of a stream attribute,</li>
 * <li><code>sequence</code>: the last ID given out.</li>
 * </ul>
 * Search expressions are conditions joined by <code>and</code>: <code>attribute=value</code> (value may be quoted with ' and
 * may contain * as wildcard), <code>class=Name</code>, <code>id=42</code>, or a bare text that some value of the record
 * must contain; <code>*</code> matches all records.
 */
public class FileroConnection implements AutoCloseable, CacheControl
{
	/** Class of the records created by {@link #addDocument(long, String, InputStream, String, String)}. */
	public static final String DOCUMENT_CLASS = "Document";

	private static final Map<Path, Object> LOCKS = new ConcurrentHashMap<>();
	private static final Map<Path, Properties> PRINCIPALS = new ConcurrentHashMap<>();
	private static final Pattern PRINCIPAL_KEY = Pattern.compile("(user|group)\\.(\\d+)\\.(userName|name)");

	private final Path root;
	private final String endpoint;
	private final String userName;
	private final WebServiceCallListener listener;
	private final Runnable onClose;
	private final Map<String, String> appContext = new LinkedHashMap<>();
	private boolean closed;

	/**
	 * @param root The FILERO folder.
	 * @param endpoint The endpoint as configured, for messages.
	 * @param userName The user the connection acts for.
	 * @param listener Told of every operation, may be <code>null</code>.
	 * @param onClose Run once when the connection is closed, may be <code>null</code>.
	 */
	public FileroConnection(Path root, String endpoint, String userName, WebServiceCallListener listener, Runnable onClose)
	{
		this.root = root;
		this.endpoint = endpoint;
		this.userName = userName;
		this.listener = listener;
		this.onClose = onClose;
	}

	/** Adds a key and value that are handed to the call listener with every following operation. */
	public void setAppContext(String key, String value)
	{
		appContext.put(key, value);
	}

	/** @return This connection for {@link CacheControl}, else <code>null</code>. */
	public <T> T getExtension(Class<T> extensionType)
	{
		return extensionType.isInstance(this) ? extensionType.cast(this) : null;
	}

	@Override
	public void invalidatePrincipals()
	{
		PRINCIPALS.remove(root);
	}

	@Override
	public void close() throws FileroException
	{
		if (!closed) {
			closed = true;
			if (onClose != null)
				onClose.run();
		}
	}

	// ----- principals

	/** @return The user with the given ID, or <code>null</code>. */
	public FileroUser getUser(long id) throws FileroException
	{
		return call(WebServiceOperation.getUser, String.valueOf(id), () -> {
			Properties p = principals(root);
			return p.getProperty("user." + id + ".userName") != null ? new FileroUser(id, p) : null;
		});
	}

	/** @return The users, with or without the deleted ones. */
	public Collection<FileroUser> getUsers(boolean includeDeleted) throws FileroException
	{
		return call(WebServiceOperation.getUsers, String.valueOf(includeDeleted), () -> {
			List<FileroUser> ret = new ArrayList<>();
			Properties p = principals(root);
			for (long id : principalIds(p, "user")) {
				FileroUser u = new FileroUser(id, p);
				if (includeDeleted || !u.isDeleted())
					ret.add(u);
			}
			return ret;
		});
	}

	/** @return The group with the given ID, or <code>null</code>. */
	public FileroUserGroup getUserGroup(long id) throws FileroException
	{
		return call(WebServiceOperation.getUserGroup, String.valueOf(id), () -> {
			Properties p = principals(root);
			return p.getProperty("group." + id + ".name") != null ? new FileroUserGroup(id, p) : null;
		});
	}

	public Collection<FileroUserGroup> getUserGroups() throws FileroException
	{
		return call(WebServiceOperation.getUserGroups, "", () -> {
			List<FileroUserGroup> ret = new ArrayList<>();
			Properties p = principals(root);
			for (long id : principalIds(p, "group"))
				ret.add(new FileroUserGroup(id, p));
			return ret;
		});
	}

	// ----- records

	/**
	 * @throws FileroNotFoundException If there is no such record.
	 */
	public FileroRecord getRecord(long id) throws FileroException
	{
		return call(WebServiceOperation.getRecord, String.valueOf(id), () -> readRecord(id));
	}

	/** @return The records with the given IDs; IDs without a record are left out. */
	public List<FileroRecord> getRecords(Collection<Long> ids) throws FileroException
	{
		return call(WebServiceOperation.getRecords, String.valueOf(ids), () -> {
			List<FileroRecord> ret = new ArrayList<>();
			for (Long id : ids)
				if (id != null && Files.exists(recordFile(id)))
					ret.add(readRecord(id));
			return ret;
		});
	}

	/** @return All records matching the search expression, in ID order. */
	public List<FileroRecord> findAll(String search) throws FileroException
	{
		return call(WebServiceOperation.findAll, search, () -> search(search));
	}

	public FileroSearchResult globalSearch(String search) throws FileroException
	{
		return call(WebServiceOperation.globalSearch, search, () -> {
			List<FileroSearchResult.Item> items = new ArrayList<>();
			for (FileroRecord r : search(search))
				items.add(new FileroSearchResult.Item(r.getId(), r.getFileroClassName()));
			return new FileroSearchResult(items);
		});
	}

	/**
	 * Creates and stores an empty record of the given class.
	 *
	 * @param archiveNodeId The archive node, <code>null</code> or 0 for the root.
	 * @throws FileroNotFoundException If the class or the archive node does not exist.
	 */
	public FileroRecord newRecord(String className, Long archiveNodeId) throws FileroException
	{
		return call(WebServiceOperation.newRecord, className + ", " + archiveNodeId, () -> {
			long node = archiveNodeId == null ? 0L : archiveNodeId;
			archivePath(node);
			FileroRecord r = new FileroRecord(nextId(), className, null, node);
			addClassAttributes(r);
			// generated identifiers: the record ID formatted with the attribute's pattern (default "%d")
			Properties def = load(classFile(className));
			for (FileroRecord.Attribute a : r.getAttributes())
				if (FileroDataType.ID_GENERATOR.equals(a.getType()))
					a.setValue(String.format(def.getProperty(a.getName() + "@pattern", "%d"), r.getId()));
			writeRecord(r);
			return r;
		});
	}

	/**
	 * Stores the record's parent and values.
	 *
	 * @return The record's ID.
	 * @throws FileroNotFoundException If the record was deleted meanwhile.
	 */
	public long setRecord(FileroRecord record) throws FileroException
	{
		return call(WebServiceOperation.setRecord, String.valueOf(record.getId()), () -> {
			FileroRecord stored = readRecord(record.getId());
			stored.setParentId(record.getParentId());
			for (FileroRecord.Attribute a : stored.getAttributes()) {
				FileroRecord.Attribute given = record.getAttribute(a.getName());
				// stream attributes are written through setBinaryStream/setTextStream only
				if (given != null && !FileroDataType.STREAM.equals(a.getType()))
					a.setValue(given.getValue());
			}
			writeRecord(stored);
			return stored.getId();
		});
	}

	/** @throws FileroNotFoundException If there is no such record. */
	public void deleteRecord(long id) throws FileroException
	{
		call(WebServiceOperation.deleteRecord, String.valueOf(id), () -> {
			readRecord(id);
			Path dir = root.resolve("records").resolve(String.valueOf(id));
			if (Files.isDirectory(dir))
				try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
					for (Path p : ds)
						Files.delete(p);
				}
			Files.deleteIfExists(dir);
			Files.delete(recordFile(id));
			return null;
		});
	}

	/**
	 * Moves a record below another record and into another archive node.
	 *
	 * @param parentId The new parent, <code>null</code> or 0 for the root.
	 * @param archiveNodeId The new archive node, <code>null</code> to keep the current one.
	 */
	public void moveRecord(long id, Long parentId, Long archiveNodeId) throws FileroException
	{
		call(WebServiceOperation.MoveRecord, id + ", " + parentId + ", " + archiveNodeId, () -> {
			FileroRecord r = readRecord(id);
			if (parentId != null && parentId != 0L) {
				if (parentId == id)
					throw new FileroException(String.format("Record %d cannot be its own parent.", id));
				readRecord(parentId);
			}
			r.setParentId(parentId);
			if (archiveNodeId != null) {
				archivePath(archiveNodeId);
				r.setArchiveNodeId(archiveNodeId);
			}
			writeRecord(r);
			return null;
		});
	}

	/**
	 * Stores a document as a new record of class {@value #DOCUMENT_CLASS} below the given record, with the attributes
	 * <code>name</code>, <code>creator</code>, <code>modifier</code> and the stream <code>content</code>.
	 *
	 * @return The ID of the new record.
	 */
	public long addDocument(long parentId, String documentName, InputStream document, String creator, String modifier) throws FileroException
	{
		return call(WebServiceOperation.addDocument, parentId + ", " + documentName, () -> {
			FileroRecord parent = readRecord(parentId);
			FileroRecord r = new FileroRecord(nextId(), DOCUMENT_CLASS, parentId, parent.getArchiveNodeId());
			if (Files.exists(classFile(DOCUMENT_CLASS)))
				addClassAttributes(r);
			for (String name : new String[] { "name", "creator", "modifier" })
				if (r.getAttribute(name) == null)
					r.addAttribute(name, FileroDataType.STRING, false);
			if (r.getAttribute("content") == null)
				r.addAttribute("content", FileroDataType.STREAM, false);
			r.getAttribute("name").setValue(documentName);
			r.getAttribute("creator").setValue(creator);
			r.getAttribute("modifier").setValue(modifier);
			writeStream(r, "content", documentName, document);
			return r.getId();
		});
	}

	/** @return The ID of the archive node with the given path, or <code>null</code>. */
	public Long getArchiveNodeId(String path) throws FileroException
	{
		return call(WebServiceOperation.getArchiveNodeId, path, () -> {
			String wanted = normalisePath(path);
			if (wanted.isEmpty())
				return 0L;
			Properties p = load(root.resolve("archive.properties"));
			for (String key : p.stringPropertyNames())
				if (key.indexOf('@') < 0 && normalisePath(p.getProperty(key)).equalsIgnoreCase(wanted))
					return Long.valueOf(key.trim());
			return null;
		});
	}

	/** @throws FileroNotFoundException If there is no such archive node. */
	public String getArchiveNodePath(long archiveNodeId) throws FileroException
	{
		return call(WebServiceOperation.getArchiveNodePath, String.valueOf(archiveNodeId), () -> archivePath(archiveNodeId));
	}

	/** @throws FileroNotFoundException If there is no such class. */
	public FileroClass getFileroClass(String className) throws FileroException
	{
		return call(WebServiceOperation.getFileroClass, className, () -> readClass(className));
	}

	/** @return The record classes and the archive tree. */
	public FileroCatalog getCatalog() throws FileroException
	{
		return call(WebServiceOperation.getCatalog, "", () -> {
			List<FileroClass> classes = new ArrayList<>();
			Path dir = root.resolve("classes");
			if (Files.isDirectory(dir))
				try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.properties")) {
					for (Path p : ds) {
						String n = p.getFileName().toString();
						classes.add(readClass(n.substring(0, n.length() - ".properties".length())));
					}
				}
			classes.sort(Comparator.comparing(FileroClass::getName));
			Properties p = load(root.resolve("archive.properties"));
			Map<String, Long> idsByPath = new LinkedHashMap<>();
			for (String key : p.stringPropertyNames())
				if (key.indexOf('@') < 0)
					idsByPath.put(normalisePath(p.getProperty(key)).toLowerCase(Locale.ROOT), Long.valueOf(key.trim()));
			List<FileroArchiveNode> nodes = new ArrayList<>();
			for (Map.Entry<String, Long> e : idsByPath.entrySet()) {
				String path = normalisePath(p.getProperty(e.getValue().toString()));
				int slash = path.lastIndexOf('.');
				String parentPath = slash <= 0 ? "" : path.substring(0, slash).toLowerCase(Locale.ROOT);
				Long parent = idsByPath.get(parentPath);
				nodes.add(new FileroArchiveNode(e.getValue(), parent == null ? 0L : parent, path.substring(slash + 1),
						captions(p, e.getValue() + "@caption.")));
			}
			nodes.sort(Comparator.comparing(FileroArchiveNode::getName));
			return new FileroCatalog(classes, nodes);
		});
	}

	// ----- streams

	/** @return The stream content, or <code>null</code> if the attribute holds none. */
	public FileroBinaryStream openBinaryStream(long recordId, String attributeName) throws FileroException
	{
		return call(WebServiceOperation.openBinaryStream, recordId + ", " + attributeName, () -> {
			FileroRecord r = readRecord(recordId);
			Path content = streamFile(r, attributeName);
			if (!Files.exists(content))
				return null;
			String fileName = (String) r.getAttribute(attributeName).getValue();
			String mediaType = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
			return new FileroBinaryStream(fileName, mediaType != null ? mediaType : "application/octet-stream", Files.readAllBytes(content));
		});
	}

	/** @return The stream content as text, or <code>null</code> if the attribute holds none. */
	public FileroTextStream openTextStream(long recordId, String attributeName) throws FileroException
	{
		return call(WebServiceOperation.openTextStream, recordId + ", " + attributeName, () -> {
			FileroRecord r = readRecord(recordId);
			Path content = streamFile(r, attributeName);
			if (!Files.exists(content))
				return null;
			return new FileroTextStream((String) r.getAttribute(attributeName).getValue(), Files.readString(content, StandardCharsets.UTF_8));
		});
	}

	public void setBinaryStream(long recordId, String attributeName, String fileName, InputStream in) throws FileroException
	{
		call(WebServiceOperation.setBinaryStream, recordId + ", " + attributeName + ", " + fileName, () -> {
			writeStream(readRecord(recordId), attributeName, fileName, in);
			return null;
		});
	}

	public void setTextStream(long recordId, String attributeName, String fileName, Reader in) throws FileroException
	{
		call(WebServiceOperation.setTextStream, recordId + ", " + attributeName + ", " + fileName, () -> {
			FileroRecord r = readRecord(recordId);
			Path tmp = Files.createTempFile("filero", ".txt");
			try {
				try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
					in.transferTo(w);
				}
				try (InputStream is = Files.newInputStream(tmp)) {
					writeStream(r, attributeName, fileName, is);
				}
			}
			finally {
				Files.deleteIfExists(tmp);
			}
			return null;
		});
	}

	// ----- folder access

	private interface Action<T>
	{
		T run() throws IOException;
	}

	private <T> T call(WebServiceOperation op, String args, Action<T> action) throws FileroException
	{
		if (closed)
			throw new FileroException(String.format("The connection to FILERO at '%s' is closed.", endpoint));
		CallDetails cd = new CallDetails(op, endpoint, userName, appContext, args);
		if (listener != null)
			listener.beforeCall(cd);
		Throwable failure = null;
		try {
			synchronized (lock(root)) {
				return action.run();
			}
		}
		catch (IOException | UncheckedIOException e) {
			FileroException fe = new FileroCommunicationException(String.format("Accessing FILERO at '%s' failed: %s", endpoint, e), e);
			failure = fe;
			throw fe;
		}
		catch (IllegalArgumentException e) {
			FileroException fe = new FileroException(e.getMessage(), e);
			failure = fe;
			throw fe;
		}
		catch (RuntimeException e) {
			failure = e;
			throw e;
		}
		finally {
			cd.finished(failure);
			if (listener != null)
				listener.afterCall(cd);
		}
	}

	private static Object lock(Path root)
	{
		return LOCKS.computeIfAbsent(root.toAbsolutePath().normalize(), p -> new Object());
	}

	/** @return The (cached) principals of the folder. */
	static Properties principals(Path root) throws IOException
	{
		Properties p = PRINCIPALS.get(root);
		if (p == null) {
			p = load(root.resolve("principals.properties"));
			PRINCIPALS.put(root, p);
		}
		return p;
	}

	private static List<Long> principalIds(Properties p, String kind)
	{
		List<Long> ret = new ArrayList<>();
		for (String key : p.stringPropertyNames()) {
			Matcher m = PRINCIPAL_KEY.matcher(key);
			if (m.matches() && m.group(1).equals(kind))
				ret.add(Long.valueOf(m.group(2)));
		}
		ret.sort(Comparator.naturalOrder());
		return ret;
	}

	/**
	 * Checks a user's password against the SHA-256 hash in the folder's principals.
	 *
	 * @throws FileroAuthenticationException If the user is unknown, disabled or deleted, or the password is wrong.
	 */
	public static void checkPassword(Path root, String userName, String password) throws FileroException
	{
		FileroUser user = findUser(root, userName);
		String hash = user == null ? null : user.getPasswordHash();
		if (user == null || user.isDisabled() || user.isDeleted() || hash == null || password == null
				|| !hash.equalsIgnoreCase(sha256(password)))
			throw new FileroAuthenticationException(String.format("Authentication of user '%s' failed.", userName));
	}

	/** @return The (not deleted) user with the given name, or <code>null</code>. */
	static FileroUser findUser(Path root, String userName) throws FileroException
	{
		try {
			Properties p = principals(root);
			for (long id : principalIds(p, "user")) {
				FileroUser u = new FileroUser(id, p);
				if (!u.isDeleted() && u.getUserName().equalsIgnoreCase(userName))
					return u;
			}
			return null;
		}
		catch (IOException e) {
			throw new FileroCommunicationException("Reading the FILERO principals failed: " + e, e);
		}
	}

	private static String sha256(String s)
	{
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Properties load(Path file) throws IOException
	{
		Properties p = new Properties();
		if (Files.exists(file))
			try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				p.load(r);
			}
		return p;
	}

	private static void store(Properties p, Path file) throws IOException
	{
		Files.createDirectories(file.getParent());
		Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
		try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
			p.store(w, null);
		}
		Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private long nextId() throws IOException
	{
		Path seq = root.resolve("sequence");
		long id = Files.exists(seq) ? Long.parseLong(Files.readString(seq).trim()) : 0L;
		id++;
		Files.writeString(seq, Long.toString(id));
		return id;
	}

	/** @return The path led by a dot and without a trailing one, e.g. ".Invoices.2024"; the root is "". */
	private static String normalisePath(String path)
	{
		String p = path.trim();
		while (p.endsWith("."))
			p = p.substring(0, p.length() - 1);
		return p.isEmpty() || p.startsWith(".") ? p : "." + p;
	}

	private String archivePath(long archiveNodeId) throws IOException
	{
		if (archiveNodeId == 0L)
			return "";
		String path = load(root.resolve("archive.properties")).getProperty(String.valueOf(archiveNodeId));
		if (path == null)
			throw new FileroNotFoundException(String.format("Archive node %d does not exist in FILERO at '%s'.", archiveNodeId, endpoint));
		return normalisePath(path);
	}

	private Path classFile(String className)
	{
		return root.resolve("classes").resolve(className + ".properties");
	}

	private Path recordFile(long id)
	{
		return root.resolve("records").resolve(id + ".properties");
	}

	private Path streamFile(FileroRecord r, String attributeName)
	{
		FileroRecord.Attribute a = r.getAttribute(attributeName);
		if (a == null || !FileroDataType.STREAM.equals(a.getType()))
			throw new IllegalArgumentException(String.format("Record %d has no stream attribute '%s'.", r.getId(), attributeName));
		return root.resolve("records").resolve(String.valueOf(r.getId())).resolve(a.getName());
	}

	private void addClassAttributes(FileroRecord r) throws IOException
	{
		for (FileroClass.Attribute a : readClass(r.getFileroClassName()).getAttributes())
			r.addAttribute(a.getName(), a.getType(), a.isMultivalued());
	}

	private FileroClass readClass(String className) throws IOException
	{
		Path file = classFile(className);
		if (!Files.exists(file))
			throw new FileroNotFoundException(String.format("Class '%s' does not exist in FILERO at '%s'.", className, endpoint));
		Properties def = load(file);
		List<FileroClass.Attribute> attributes = new ArrayList<>();
		for (String name : new java.util.TreeSet<>(def.stringPropertyNames())) {
			if (name.indexOf('@') >= 0)
				continue;
			String t = def.getProperty(name).trim();
			boolean multi = t.endsWith("[]");
			FileroDataType<?> type = FileroDataType.valueOf(multi ? t.substring(0, t.length() - 2) : t);
			Map<String, String> captions = captions(def, name + "@caption.");
			if (type == FileroDataType.ID_GENERATOR)
				attributes.add(new FileroClass.IdGeneratorAttribute(name, multi, captions));
			else {
				String dflt = def.getProperty(name + "@default");
				attributes.add(new FileroClass.Attribute(name, type, multi, Boolean.parseBoolean(def.getProperty(name + "@required")),
						dflt == null ? null : type.parse(dflt), captions));
			}
		}
		return new FileroClass(className, captions(def, "@caption."), attributes);
	}

	private static Map<String, String> captions(Properties p, String prefix)
	{
		Map<String, String> ret = new LinkedHashMap<>();
		for (String key : p.stringPropertyNames())
			if (key.startsWith(prefix))
				ret.put(key.substring(prefix.length()), p.getProperty(key));
		return ret;
	}

	private FileroRecord readRecord(long id) throws IOException
	{
		Path file = recordFile(id);
		if (!Files.exists(file))
			throw new FileroNotFoundException(String.format("Record %d does not exist in FILERO at '%s'.", id, endpoint));
		Properties p = load(file);
		String parent = p.getProperty("_parent");
		FileroRecord r = new FileroRecord(id, p.getProperty("_class"), parent == null ? null : Long.valueOf(parent),
				Long.parseLong(p.getProperty("_archiveNode", "0")));
		if (DOCUMENT_CLASS.equals(r.getFileroClassName()) && !Files.exists(classFile(DOCUMENT_CLASS))) {
			for (String name : new String[] { "name", "creator", "modifier" })
				r.addAttribute(name, FileroDataType.STRING, false);
			r.addAttribute("content", FileroDataType.STREAM, false);
		}
		else
			addClassAttributes(r);
		for (FileroRecord.Attribute a : r.getAttributes()) {
			String key = "v." + a.getName();
			if (a.isMultivalued()) {
				String count = p.getProperty(key + ".count");
				if (count != null) {
					List<Object> values = new ArrayList<>();
					for (int i = 0; i < Integer.parseInt(count); i++)
						values.add(a.getType().parse(p.getProperty(key + "." + i)));
					a.setValue(values);
				}
			}
			else if (p.getProperty(key) != null)
				a.setValue(a.getType().parse(p.getProperty(key)));
		}
		return r;
	}

	private void writeRecord(FileroRecord r) throws IOException
	{
		Properties p = new Properties();
		p.setProperty("_class", r.getFileroClassName());
		if (r.getParentId() != null)
			p.setProperty("_parent", r.getParentId().toString());
		p.setProperty("_archiveNode", Long.toString(r.getArchiveNodeId()));
		for (FileroRecord.Attribute a : r.getAttributes()) {
			String key = "v." + a.getName();
			if (!a.hasValue())
				continue;
			if (a.isMultivalued()) {
				List<?> values = (List<?>) a.getValue();
				p.setProperty(key + ".count", Integer.toString(values.size()));
				for (int i = 0; i < values.size(); i++)
					p.setProperty(key + "." + i, a.getType().format(values.get(i)));
			}
			else
				p.setProperty(key, a.getType().format(a.getValue()));
		}
		store(p, recordFile(r.getId()));
	}

	private void writeStream(FileroRecord r, String attributeName, String fileName, InputStream in) throws IOException
	{
		Path content = streamFile(r, attributeName);
		Files.createDirectories(content.getParent());
		Files.copy(in, content, StandardCopyOption.REPLACE_EXISTING);
		r.getAttribute(attributeName).setValue(fileName);
		writeRecord(r);
	}

	private List<FileroRecord> search(String expression) throws IOException
	{
		List<Long> ids = new ArrayList<>();
		Path dir = root.resolve("records");
		if (Files.isDirectory(dir))
			try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.properties")) {
				for (Path p : ds) {
					String n = p.getFileName().toString();
					ids.add(Long.valueOf(n.substring(0, n.length() - ".properties".length())));
				}
			}
		ids.sort(Comparator.naturalOrder());
		List<FileroRecord> ret = new ArrayList<>();
		for (long id : ids) {
			FileroRecord r = readRecord(id);
			if (matches(r, expression))
				ret.add(r);
		}
		return ret;
	}

	private static boolean matches(FileroRecord r, String expression)
	{
		for (String condition : expression.trim().split("(?i)\\s+and\\s+")) {
			String c = condition.trim();
			if (c.isEmpty() || "*".equals(c))
				continue;
			int eq = c.indexOf('=');
			if (eq < 0) {
				if (!containsText(r, unquote(c).toLowerCase(Locale.ROOT)))
					return false;
				continue;
			}
			String name = c.substring(0, eq).trim();
			Pattern value = wildcard(unquote(c.substring(eq + 1).trim()));
			if (name.equalsIgnoreCase("class") || name.equalsIgnoreCase("#class")) {
				if (!value.matcher(r.getFileroClassName()).matches())
					return false;
			}
			else if (name.equalsIgnoreCase("id")) {
				if (!value.matcher(Long.toString(r.getId())).matches())
					return false;
			}
			else {
				FileroRecord.Attribute a = r.getAttribute(name);
				if (a == null || !a.hasValue())
					return false;
				boolean found = false;
				for (Object v : a.isMultivalued() ? (List<?>) a.getValue() : List.of(a.getValue()))
					found |= value.matcher(v.toString()).matches();
				if (!found)
					return false;
			}
		}
		return true;
	}

	private static boolean containsText(FileroRecord r, String text)
	{
		for (FileroRecord.Attribute a : r.getAttributes())
			if (a.hasValue() && a.getValue().toString().toLowerCase(Locale.ROOT).contains(text))
				return true;
		return false;
	}

	private static String unquote(String s)
	{
		return s.length() >= 2 && (s.startsWith("'") && s.endsWith("'") || s.startsWith("\"") && s.endsWith("\"")) ? s.substring(1, s.length() - 1) : s;
	}

	private static Pattern wildcard(String value)
	{
		StringBuilder sb = new StringBuilder();
		String[] parts = value.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				sb.append(".*");
			sb.append(Pattern.quote(parts[i]));
		}
		return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}
}
