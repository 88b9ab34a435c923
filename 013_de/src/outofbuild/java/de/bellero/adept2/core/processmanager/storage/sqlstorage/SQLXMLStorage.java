/*
 * Persists process templates and process instances in a relational database, storing each model as
 * an XML blob and each UUID as two long columns, where Low holds the least significant bits and
 * High the most significant bits. Reads fetch a blob, parse it into a DOM document and pass it to
 * the XML importer. Writes go the other way, through the XML exporter and a byte stream. One
 * ReentrantReadWriteLock guards every table: queries take the read lock and inserts and updates
 * take the write lock, and because the lock is reentrant, writers can call the readers. Change and
 * update locks are kept on each Instance and Template row as a lockCount plus the locking agent's
 * columns. Template lookups made for instances go through a replaceable TemplateStorage, which
 * defaults to this object.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.core.processmanager.storage.ExecutableProcessModelFactory;
import de.bellero.adept2.core.processmanager.storage.InstanceStorage;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorage;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorageTools;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.xml.VersionException;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * Storage for SQL and XML.
 */
public class SQLXMLStorage implements ProcessManagerStorage, InstanceStorage, TemplateStorage {

	/**
	 * Each call gets a fresh connection from here and closes what it opened; a connection passed
	 * in by a caller is left open.
	 */
	private JDBCDataSource dataSource;
	/**
	 * One lock covers all tables of this object. A thread holding the write lock may also take the
	 * read lock, which lets write methods such as updateChangeableInstance and
	 * updateInstanceStatus call getInstance and getInstanceStatus.
	 */
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * The same XML writer serializes every blob this class stores.
	 */
	private ProcessModelXMLExport xmlExport = new ProcessModelXMLExport();
	/**
	 * The importer is built in the constructor once pmFactory is known, because the importer is
	 * created from that factory.
	 */
	private ProcessModelXMLImport xmlImport;
	private ProcessModelFactory pmFactory;
	private final Registry registry;
	private Logger logger = LoggerTools.getLogger(this);
	/**
	 * Every stored template is run through these checks by runChecks; the field is visible to
	 * subclasses.
	 */
	protected ProcessTemplateCheckRunner allChecks;
	/**
	 * createInstance, getInstance, updateChangeableInstance and getTemplateStorage use this field
	 * as their template source. The other template reads in this class always use its own Template
	 * table.
	 */
	private TemplateStorage templateStorage = this;

	/**
	 * Create an SQLXMLStorage using the DataSource and if necessary create tables.
	 * 
	 * @param registry
	 *            the BelleRo infrastructure registry
	 * @param dataSource
	 *            the data source
	 * @param checks
	 *            checks to run on the stored templates
	 * @throws AbortServiceException
	 *             fatal error, see message
	 */
	public SQLXMLStorage(Registry registry, JDBCDataSource dataSource, ProcessTemplateCheck[] checks) throws AbortServiceException {

		this.registry = registry;
		this.dataSource = dataSource;

		ExtendedConnection con = null;
		// The schema is created only when the Instance table is missing. The script is read from a
		// resource next to this class, and the other tables are assumed to exist whenever Instance
		// does.
		try {
			con = dataSource.getConnection();
			if (!con.tableExists("Instance")) {
				SQLTools.runSQLScript(con, SQLXMLStorage.class.getResourceAsStream("sqlscripts/pmxml-create.sql"));
			}
			// The connection is closed on the success path, and the finally block closes it again
			// when an exception leaves the try block early.
			con = JDBCTools.close(con);
		} catch (SQLException e) {
			throw new AbortServiceException("Could not create tables for processmanager storage.", e);
		} catch (IOException e) {
			throw new AbortServiceException("Could not create tables for processmanager storage.", e);
		} finally {
			JDBCTools.closeQuietly(con);
		}

		// The factory must come from the registry before the XML importer can be built from it.
		pmFactory = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
		xmlImport = new ProcessModelXMLImport(pmFactory);

		// The checks are only stored here; nothing runs until runChecks is called.
		allChecks = new ProcessTemplateCheckRunner(checks);
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.ProcessManagerStorage#getInstanceStorage()
	 */
	@Override
	public InstanceStorage getInstanceStorage() {
		return this;
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.ProcessManagerStorage#getTemplateStorage()
	 */
	@Override
	public TemplateStorage getTemplateStorage() {
		return templateStorage;
	}

	/**
	 * Runs the initialization checks on all stored templates.
	 * 
	 * @throws AbortServiceException
	 *             fatal error, see message
	 */
	public void runChecks() throws AbortServiceException {
		// Reads each template ID from the Template table and checks the templates one at a time.
		// The first template that fails aborts the run with AbortServiceException, so any
		// templates after it stay unchecked.
		try {
			Set<UUID> ids = getAllTemplateIDs();
			for (UUID id : ids) {
				performInitChecks(getTemplate(id));
			}
		} catch (DataSourceException e) {
			// A data access failure is logged at SEVERE and rethrown as a fatal
			// AbortServiceException that keeps the original exception as its cause.
			String message = "DataSourceException while running checks.";
			logger.log(Level.SEVERE, message);
			throw new AbortServiceException(message, e);
		}
	}

	/**
	 * Performs a set of initialization checks on the specified template that are required by default.
	 * 
	 * @param template
	 *            the process template.
	 * @throws AbortServiceException
	 *             fatal error, see message
	 */
	protected void performInitChecks(Template template) throws AbortServiceException {
		// Start time for the duration that is logged at FINE level once the checks pass.
		long start = System.nanoTime();

		// The check report is rooted at the template's identifier URI, which is built with the
		// host name localhost.
		URI base = ProcessElementIdentifierTools.getTemplateIdentifier(template, "localhost");
		CheckReport checkReport = new CheckReport(base);
		// The check runner receives the template, a fresh NodeRelations built from that same
		// template, and the report that collects its findings.
		boolean checkSuccess = this.allChecks.performCheck(template, new NodeRelations(template), checkReport);

		// A failed check aborts with the report's simple summary in the message, and the FINE
		// timing line is then never written.
		if (!checkSuccess) {
			String message = String.format("The checks on template '%s' failed with the following result:\n%s.", template.getID().toString(), checkReport.getSimpleReportSummary());
			logger.log(Level.SEVERE, message);
			throw new AbortServiceException(message);
		}

		// The %,d pattern groups digits, so a run of 1234567 nanoseconds prints as 1,234,567 in a
		// locale that uses commas as separators.
		String msg = String.format("Performed initial checks for template '%s' [%s] in %,d nano seconds", template.getName(), template.getID(), System.nanoTime() - start);
		logger.fine(msg);
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.InstanceStorage#createInstance(java.util.UUID,
	 *      java.lang.String, de.bellero.adept2.base.sessionmanagement.QualifiedAgent,
	 *      de.bellero.adept2.base.sessionmanagement.QualifiedAgent, de.bellero.adept2.model.processmodel.EBPInstanceReference, long)
	 */
	@Override
	public ExecutableInstance createInstance(UUID templateID, String instanceName, QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent, EBPInstanceReference parentActivity,
			long creationTime) throws DataSourceException {
		// The template is read before the write lock is taken, and it is read through
		// templateStorage, so a replaced template store is used here.
		Template template = templateStorage.getTemplate(templateID);
		// The factory gets null as its constructor argument and is set to build a plain executable
		// instance rather than a changeable one.
		ExecutableProcessModelFactory epmf = new ExecutableProcessModelFactory(null);
		epmf.setCreateChangeable(false);
		// Each new instance gets a positive UUID as its ID and a separate random UUID as its log
		// ID. getLogicalInstanceID later maps that log ID back to the ID.
		ExecutableInstance instance = epmf.createInstance(UUIDTools.createPositiveUUID(), UUIDTools.createRandomUUID(), instanceName, templateID, template, supervisorAgent, initiatorAgent,
				parentActivity, creationTime);
		// The status starts from the default for the new ID and is stored in the same XML blob as
		// the instance.
		InstanceStatus instanceStatus = ProcessManagerStorageTools.getDefaultInstanceStatus(instance.getID());
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		lock.writeLock().lock();
		try {
			con = dataSource.getConnection();

			// New instance
			stmt = con.prepareStatement("INSERT INTO Instance (idLow, idHigh, logIDLow, logIDHigh, templateIDLow, "
					+ "templateIDHigh, lockingAgentID, lockingOrgPosID, lockingAgentName, lockingOrgPosName, lockCount, xmlBlob)"
					+ " VALUES (?, ?, ?, ?, ?, ?, NULL,NULL, NULL, NULL, 0, ?)");
			// Every UUID goes into a Low/High column pair. For example, an ID with most
			// significant bits 1 and least significant bits 2 is stored as idLow=2 and idHigh=1,
			// and is rebuilt as new UUID(1, 2). The row starts unlocked, with the locking columns
			// NULL and lockCount 0.
			stmt.setLong(1, instance.getID().getLeastSignificantBits());
			stmt.setLong(2, instance.getID().getMostSignificantBits());
			stmt.setLong(3, instance.getLogID().getLeastSignificantBits());
			stmt.setLong(4, instance.getLogID().getMostSignificantBits());
			stmt.setLong(5, templateID.getLeastSignificantBits());
			stmt.setLong(6, templateID.getMostSignificantBits());
			// The exporter is called with false here, whereas updateInstance, updateInstanceStatus
			// and updateChangeableInstance pass true when they rewrite an existing row.
			Document doc = xmlExport.getDocumentForExecutableInstanceAndStatus(instance, instanceStatus, false);
			byte[] bytes = XMLHelperTools.getByteArrayForDocument(doc);
			InputStream stream = new ByteArrayInputStream(bytes);
			// The blob is sent as a stream together with its exact byte length.
			stmt.setBinaryStream(7, stream, bytes.length);
			stmt.executeUpdate();
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
		} catch (SQLException e) {
			throw new DataSourceException("SQL Exception thrown", e);
		} catch (IOException e) {
			throw new DataSourceException("IOException while creating instance", e);
		} finally {
			JDBCTools.closeQuietly(con, stmt);
			// The write lock is released only after the statement and connection have been handed
			// to closeQuietly.
			lock.writeLock().unlock();
		}
		return instance;
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.InstanceStorage#getChangeLocks()
	 */
	@Override
	public Map<UUID, QualifiedAgent> getChangeLocks() throws DataSourceException {
		// Maps each instance with a positive lockCount to the agent recorded as holding its change
		// lock; an empty map means no instance is locked.
		Map<UUID, QualifiedAgent> res = new HashMap<>();
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		lock.readLock().lock();
		try {
			con = dataSource.getConnection();
			stmt = con.prepareStatement("SELECT idLow, idHigh, lockingAgentID, "
					+ "lockingAgentName, lockingOrgPosName, lockingOrgPosID FROM " + "Instance WHERE lockCount > 0");
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The UUID constructor takes the most significant bits first, so High is passed
				// before Low.
				UUID id = new UUID(rs.getLong("idHigh"), rs.getLong("idLow"));
				QualifiedAgent qa = new QualifiedAgent(rs.getLong("lockingAgentID"), rs.getString("lockingAgentName"), rs.getLong("lockingOrgPosID"), rs.getString("lockingOrgPosName"));
				res.put(id, qa);
			}
			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
			return res;
		} catch (SQLException e) {
			throw new DataSourceException("SQLException occured", e);
		} finally {
			JDBCTools.closeQuietly(con, stmt, rs);
			lock.readLock().unlock();
		}
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.InstanceStorage#getInstance(java.util.UUID)
	 */
	@Override
	public ExecutableInstance getInstance(UUID instanceID) throws DataSourceException {
		// Works in two passes. It reads the template ID for the instance and closes everything,
		// then loads the template through templateStorage, then opens a new connection to read the
		// instance blob.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ExtendedConnection con = null;
		lock.readLock().lock();
		try {
			con = dataSource.getConnection();
			stmt = con.prepareStatement("SELECT templateIDLow, templateIDHigh FROM Instance "
					+ "WHERE idLow=? AND idHigh=?");
			stmt.setLong(1, instanceID.getLeastSignificantBits());
			stmt.setLong(2, instanceID.getMostSignificantBits());
			rs = stmt.executeQuery();
			// An unknown instance ID is logged and thrown as IllegalArgumentException, not as
			// DataSourceException.
			if (!rs.next()) {
				String msg = String.format("Instance with id %s not known!", instanceID);
				logger.severe(msg);
				throw new IllegalArgumentException(msg);
			}
			UUID templateID = new UUID(rs.getLong("templateIDHigh"), rs.getLong("templateIDLow"));

			// The connection is closed before templateStorage.getTemplate runs, so no connection
			// is held while a replaced template store opens its own.
			JDBCTools.close(rs);
			JDBCTools.close(stmt);
			JDBCTools.close(con);

			Template template = templateStorage.getTemplate(templateID);
			con = dataSource.getConnection();

			// The row is looked up again by the same key; if it is missing at this point, the same
			// IllegalArgumentException is thrown as in the first pass.
			stmt = con.prepareStatement("SELECT xmlBlob, templateIDLow, templateIDHigh FROM Instance "
					+ "WHERE idLow=? AND idHigh=?");

			stmt.setLong(1, instanceID.getLeastSignificantBits());
			stmt.setLong(2, instanceID.getMostSignificantBits());

			rs = stmt.executeQuery();

			if (!rs.next()) {
				String msg = String.format("Instance with id %s not known!", instanceID);
				logger.severe(msg);
				throw new IllegalArgumentException(msg);
			}

			InputStream stream = rs.getBinaryStream("xmlBlob");
			Document doc = XMLHelperTools.getDocumentFromStream(stream);

			// The execution factory is looked up on every call. If the registry does not know it,
			// the failure is rethrown as InternalServiceException naming the instance.
			ExecutionFactory executionFactory;
			try {
				executionFactory = this.registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
			} catch (ServiceNotKnownException snke) {
				String msg = "Could not retrieve execution model factory for creating "
						+ " the executable instance '%s'. Aborting retrieval of " + " executable instance.";
				throw new InternalServiceException(String.format(msg, instanceID), snke);
			}

			// The importer rebuilds the executable instance from the document against the template
			// already loaded above.
			ExecutableInstance res = this.xmlImport.getExecutableInstanceFromDocument(executionFactory, doc, template);

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
			return res;
		} catch (SQLException e) {
			throw new DataSourceException("SQLException thrown", e);
		} catch (XMLFormatException e) {
			throw new DataSourceException("XMLFormatException!", e);
		} catch (IOException e) {
			throw new DataSourceException("IOException", e);
		} finally {
			JDBCTools.closeQuietly(con, stmt, rs);
			lock.readLock().unlock();
		}

	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.InstanceStorage#getInstanceChangeable(java.util.UUID)
	 */
	@Override
	public ChangeableInstance getInstanceChangeable(UUID instanceID) throws DataSourceException {

		// The read lock is taken here and again inside getInstance, and reentrancy lets the same
		// thread hold it twice. The changeable instance is converted from the executable one just
		// loaded.
		lock.readLock().lock();
		try {
			ExecutableInstance instance = getInstance(instanceID);
			ChangeableInstance res = ProcessManagerStorageTools.executableToChangeableInstance(instance);
			return res;
		} finally {
			lock.readLock().unlock();
		}

	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.InstanceStorage#getInstanceIDsForTemplate(java.util.UUID)
	 */
	@Override
	public Set<UUID> getInstanceIDsForTemplate(UUID templateID) {
		// Collects instances of the template itself and of every template whose BaseTemplateIDs
		// row names it as base. The outer join can return an instance more than once, and the
		// HashSet keeps a single copy.
		Set<UUID> res = new HashSet<>();

		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		lock.readLock().lock();
		try {
			con = dataSource.getConnection();

			// Parameters 1 and 2 select BaseTemplateIDs rows whose base is the given ID, and
			// parameters 3 and 4 match instances created directly from that ID. The OR also
			// accepts instances whose template is one of the joined derived IDs.
			stmt = con.prepareStatement("SELECT inst.idLow,  inst.idHigh FROM Instance inst "
					+ " LEFT OUTER JOIN BaseTemplateIDs base ON base.baseIDLow=? AND "
					+ " base.baseIDHigh=? WHERE (inst.templateIDLow=? AND " + " inst.templateIDHigh=?) OR " + " (base.idLow=inst.templateIDLow AND "
					+ " base.idHigh=inst.templateIDHigh)");
			stmt.setLong(1, templateID.getLeastSignificantBits());
			stmt.setLong(2, templateID.getMostSignificantBits());
			stmt.setLong(3, templateID.getLeastSignificantBits());
			stmt.setLong(4, templateID.getMostSignificantBits());
			rs = stmt.executeQuery();
			// On an empty result, the method checks whether the template exists at all. An unknown
			// template throws IllegalArgumentException, while a known template without instances
			// returns an empty set.
			if (rs.next()) {
				do {
					UUID id = new UUID(rs.getLong("idHigh"), rs.getLong("idLow"));
					res.add(id);
				} while (rs.next());
			} else {
				PreparedStatement stmtCheck = null;
				ResultSet rs2 = null;
				try {
					stmtCheck = con.prepareStatement("SELECT lockCount FROM Template WHERE idLow=? AND idHigh=?");
					stmtCheck.setLong(1, templateID.getLeastSignificantBits());
					stmtCheck.setLong(2, templateID.getMostSignificantBits());
					rs2 = stmtCheck.executeQuery();
					if (!rs2.next()) {
						String msg = String.format("Template with id %s not known!", templateID);
						logger.severe(msg);
						throw new IllegalArgumentException(msg);
					}
					rs2 = JDBCTools.close(rs2);
					stmtCheck = JDBCTools.close(stmtCheck);
				} finally {
					JDBCTools.closeQuietly(stmtCheck, rs2);
				}
			}
			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);

		} catch (SQLException e) {
			// SQL failures leave as an unchecked RuntimeException, because the method declares no
			// checked exception.
			throw new RuntimeException("SQLException thrown.", e);
		} finally {
			JDBCTools.closeQuietly(con, stmt, rs);
			lock.readLock().unlock();
		}
		return res;
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.InstanceStorage#getInstanceReference(java.util.UUID,
	 *      de.bellero.adept2.core.processmanager.TemplateStatusProvider)
	 */
	@Override
	public InstanceReference getInstanceReference(UUID instanceID, TemplateStatusProvider statusProvider) throws DataSourceException {

		// Loads the instance, then reads the template reference and the instance status on one
		// shared connection. The private overloads leave that connection open for the next step,
		// and it is closed here.
		ExtendedConnection con = null;
		lock.readLock().lock();
		InstanceReference res;
		try {
			ExecutableInstance instance = getInstance(instanceID);
			con = dataSource.getConnection();
			// The template reference is built from this object's own Template table and from the
			// status supplied by statusProvider.
			TemplateReference tempRef = getTemplateReference(instance.getTemplate().getID(), statusProvider, con);
			InstanceStatus status = getInstanceStatus(instanceID, con);
			// A top-level instance has no parent EBP reference, so its parent instance ID stays
			// null.
			UUID parentInstanceID = null;
			if (instance.getParentEBPReference() != null) {
				parentInstanceID = instance.getParentEBPReference().getInstanceID();
			}
			res = pmFactory.createInstanceReference(instance.getID(), instance.getLogID(), instance.getName(), instance.isModified(), tempRef, instance.getSupervisorAgent(),
					instance.getInitiatorAgent(), instance.getCreationTime(), parentInstanceID, status.getExecutionStatus(), instance.getSupportedPlugins(), instance.getPluginDatas(),
					instance.getUserAttributes());
			JDBCTools.close(con);
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} finally {
			JDBCTools.closeQuietly(con);
			lock.readLock().unlock();
		}
		return res;
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.InstanceStorage#getInstanceStatus(java.util.UUID)
	 */
	@Override
	public InstanceStatus getInstanceStatus(UUID instanceID) throws DataSourceException {
		// Passing null makes the private overload open and close its own connection.
		return getInstanceStatus(instanceID, null);
	}

	/**
	 * Reads the instance status out of the stored instance blob. When con is null, this call opens
	 * and closes its own connection; a connection passed in stays open and remains the caller's to
	 * close, which lets write methods read the status on their own connection. An unknown ID
	 * raises IllegalArgumentException, and SQL, XML, IO and version errors become
	 * DataSourceException.
	 */
	private InstanceStatus getInstanceStatus(UUID instanceID, ExtendedConnection con) throws DataSourceException {
		boolean ownConnection = con == null;

		PreparedStatement stmt = null;
		ResultSet rs = null;
		lock.readLock().lock();
		InstanceStatus res;
		try {
			if (con == null) {
				con = dataSource.getConnection();
			}

			stmt = con.prepareStatement("SELECT xmlBlob, templateIDLow, templateIDHigh FROM Instance " + "WHERE idLow=? AND idHigh=?");

			stmt.setLong(1, instanceID.getLeastSignificantBits());
			stmt.setLong(2, instanceID.getMostSignificantBits());

			rs = stmt.executeQuery();

			if (!rs.next()) {
				String msg = String.format("Instance with id %s not known!", instanceID);
				logger.severe(msg);
				throw new IllegalArgumentException(msg);
			}

			InputStream stream = rs.getBinaryStream("xmlBlob");
			Document doc = XMLHelperTools.getDocumentFromStream(stream);

			res = xmlImport.getInstanceStatusFromInstanceDocument(doc);

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			if (ownConnection) {
				con = JDBCTools.close(con);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException thrown", e);
		} catch (XMLFormatException e) {
			throw new DataSourceException("XMLFormatException!", e);
		} catch (IOException e) {
			throw new DataSourceException("IOExcepion", e);
		} catch (VersionException e) {
			throw new DataSourceException("VersionException", e);
		} finally {
			// closeQuietly always gets the statement and result set, but it gets the connection
			// only when this call opened it.
			if (ownConnection) {
				JDBCTools.closeQuietly(con, stmt, rs);
			} else {
				JDBCTools.closeQuietly(stmt, rs);
			}
			lock.readLock().unlock();
		}
		return res;
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.InstanceStorage#getLogicalInstanceID(java.util.UUID)
	 */
	@Override
	public UUID getLogicalInstanceID(UUID logID) {
		// Resolves a log ID to the instance ID stored in the same row. An unknown log ID throws
		// IllegalArgumentException, and SQL failures become RuntimeException.
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		lock.readLock().lock();
		UUID res;
		try {
			con = dataSource.getConnection();
			stmt = con.prepareStatement("SELECT idLow, idHigh FROM Instance WHERE logIDLow=? AND logIDHigh=?");
			stmt.setLong(1, logID.getLeastSignificantBits());
			stmt.setLong(2, logID.getMostSignificantBits());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				String msg = String.format("Instance with logID %s not known!", logID);
				logger.severe(msg);
				throw new IllegalArgumentException(msg);
			}
			res = new UUID(rs.getLong("idHigh"), rs.getLong("idLow"));
			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);

		} catch (SQLException e) {
			throw new RuntimeException("SQLException thrown.", e);
		} finally {
			JDBCTools.closeQuietly(con, stmt, rs);
			lock.readLock().unlock();
		}
		return res;

	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.InstanceStorage#lockInstanceForChanging(java.util.UUID,
	 *      de.bellero.adept2.base.sessionmanagement.QualifiedAgent)
	 */
	@Override
	public int lockInstanceForChanging(UUID instanceID, QualifiedAgent lockingAgent) throws DataSourceException {
		// Counts re-entrant change locks per instance. The update matches only when the row is
		// unlocked or already held by the same agent ID and org position ID. For example, agent A
		// locking twice gets counts 1 and 2, while agent B then matches no row and gets a
		// DataSourceException.
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		lock.writeLock().lock();
		int res;
		try {
			con = dataSource.getConnection();
			stmt = con.prepareStatement(
					"UPDATE Instance SET lockCount = lockCount+1,lockingAgentID=?,lockingAgentName=?," + "lockingOrgPosID=?,lockingOrgPosName=? WHERE idLow=? AND idHigh=? AND "
							+ "(lockCount=0 OR (lockingAgentID=? AND lockingOrgPosID=?))");
			// The locking agent's name and org position name are rewritten on every successful
			// lock, including repeated locks by the same holder.
			stmt.setLong(1, lockingAgent.getAgentID());
			stmt.setString(2, lockingAgent.getAgentUserName());
			stmt.setLong(3, lockingAgent.getOrgPositionID());
			stmt.setString(4, lockingAgent.getOrgPositionName());
			stmt.setLong(5, instanceID.getLeastSignificantBits());
			stmt.setLong(6, instanceID.getMostSignificantBits());
			stmt.setLong(7, lockingAgent.getAgentID());
			stmt.setLong(8, lockingAgent.getOrgPositionID());
			stmt.execute();
			// An unknown instance ID also leaves the update count at zero, and it is reported with
			// the same already-locked message.
			if (stmt.getUpdateCount() == 0) {
				String msg = String.format("Instance with id %s already locked by someone else.", instanceID);
				logger.severe(msg);
				throw new DataSourceException(msg);
			}

			stmt = JDBCTools.close(stmt);
			// The new count is read back on the same connection while the write lock is still
			// held, so no other call on this object can change it in between.
			stmt = con.prepareStatement("SELECT lockCount FROM Instance WHERE idLow=? AND idHigh=?");
			stmt.setLong(1, instanceID.getLeastSignificantBits());
			stmt.setLong(2, instanceID.getMostSignificantBits());
			rs = stmt.executeQuery();

			if (!rs.next()) {
				throw new DataSourceException("Could not get new LockCount!");
			}

			res = rs.getInt("lockCount");
			rs = JDBCTools.close(rs);

			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
		} catch (SQLException e) {
			throw new DataSourceException("SQLException occured!", e);
		} finally {
			JDBCTools.closeQuietly(con, stmt, rs);
			lock.writeLock().unlock();
		}
		return res;
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.InstanceStorage#unlockInstanceForChanging(java.util.UUID)
	 */
	@Override
	public int unlockInstanceForChanging(UUID instanceID) throws DataSourceException {
		// Decrements the change-lock count of the given instance by one without comparing agents,
		// and returns the count read back afterwards on the same connection.
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		lock.writeLock().lock();
		int res;
		try {
			con = dataSource.getConnection();
			stmt = con.prepareStatement("UPDATE Instance SET lockCount = lockCount-1 " + "WHERE idLow=? AND idHigh=?");
			stmt.setLong(1, instanceID.getLeastSignificantBits());
			stmt.setLong(2, instanceID.getMostSignificantBits());
			stmt.execute();
			// The update has no lockCount condition, so only an unknown instance ID leaves the
			// update count at zero here.
			if (stmt.getUpdateCount() == 0) {
				String msg = String.format("Could not unlock instance %s.", instanceID.toString());
				logger.severe(msg);
				throw new DataSourceException(msg);
			}
			stmt = JDBCTools.close(stmt);
			stmt = con.prepareStatement("SELECT lockCount FROM Instance WHERE idLow=? AND idHigh" + "=?");
			stmt.setLong(1, instanceID.getLeastSignificantBits());
			stmt.setLong(2, instanceID.getMostSignificantBits());
			rs = stmt.executeQuery();

			if (!rs.next()) {
				throw new DataSourceException("Could not get LockCount!");
			}

			res = rs.getInt("lockCount");
			// When the count reaches zero, the holder's columns are set back to NULL, so
			// getChangeLocks and the next lock call see a free row. The lockCount=0 condition
			// limits this reset to a row that is still free.
			if (res == 0) {
				stmt = JDBCTools.close(stmt);
				stmt = con.prepareStatement("UPDATE Instance SET lockingAgentID=NULL, lockingAgentName" + "=NULL, lockingOrgPosID=NULL, lockingOrgPosName=NULL WHERE idLow=? AND "
						+ "idHigh=? AND lockCount=0");
				stmt.setLong(1, instanceID.getLeastSignificantBits());
				stmt.setLong(2, instanceID.getMostSignificantBits());
				stmt.executeUpdate();
			}

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
		} catch (SQLException e) {
			throw new DataSourceException("SQLException thrown", e);
		} finally {
			JDBCTools.closeQuietly(con, stmt, rs);
			lock.writeLock().unlock();
		}
		return res;

	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.InstanceStorage#updateChangeableInstance(de.bellero.adept2.model.processmodel.ChangeableInstance)
	 */
	@Override
	public UUID updateChangeableInstance(ChangeableInstance instance) throws DataSourceException {

		// When the instance is not modified, the method returns its ID unchanged and touches no
		// table.
		UUID res = instance.getID();
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		lock.writeLock().lock();
		try {
			// A modified instance carries its own template, which is saved first so that the
			// instance row can point to it.
			if (instance.isModified()) {
				con = dataSource.getConnection();
				stmt = con.prepareStatement("SELECT xmlBlob FROM Template WHERE idLow=? AND idHigh=?");
				stmt.setLong(1, instance.getTemplate().getID().getLeastSignificantBits());
				stmt.setLong(2, instance.getTemplate().getID().getMostSignificantBits());
				rs = stmt.executeQuery();
				boolean insertTemplate;
				// Whether a Template row already exists for the instance's template ID decides
				// between inserting the template and overwriting it.
				if (!rs.next()) {
					insertTemplate = true;
				} else {
					insertTemplate = false;
				}
				rs = JDBCTools.close(rs);
				stmt = JDBCTools.close(stmt);
				// The connection is closed before delegating to templateStorage.createTemplate,
				// and a new one is opened afterwards.
				if (insertTemplate) {
					JDBCTools.close(con);
					templateStorage.createTemplate(instance.getTemplate(), null);
					con = dataSource.getConnection();
					// createTemplate records a new template as its own base. This update then
					// points the base at the instance's base template, so
					// getInstanceIDsForTemplate called with that base ID also finds this instance.
					stmt = con.prepareStatement("UPDATE BaseTemplateIDs SET baseIDLow=?, baseIDHigh=?" + " WHERE idLow=? AND idHigh=?");
					stmt.setLong(1, instance.getBaseTemplateID().getLeastSignificantBits());
					stmt.setLong(2, instance.getBaseTemplateID().getMostSignificantBits());
					stmt.setLong(3, instance.getTemplate().getID().getLeastSignificantBits());
					stmt.setLong(4, instance.getTemplate().getID().getMostSignificantBits());
					stmt.execute();
				} else {
					// An existing template row is overwritten with the instance's template, and
					// null is passed to the exporter as the status.
					stmt = con.prepareStatement("UPDATE Template SET xmlBlob=? WHERE idLow=? AND " + "idHigh=?");
					Document doc = xmlExport.getDocumentForTemplateAndStatus(instance.getTemplate(), null);
					byte[] bytes = XMLHelperTools.getByteArrayForDocument(doc);
					InputStream stream = new ByteArrayInputStream(bytes);
					stmt.setBinaryStream(1, stream, bytes.length);
					stmt.setLong(2, instance.getTemplate().getID().getLeastSignificantBits());
					stmt.setLong(3, instance.getTemplate().getID().getMostSignificantBits());
					stmt.execute();
				}
				JDBCTools.close(stmt);
				UUID oldID = instance.getID();
				// The stored status is read on the current connection and the old executable
				// instance is loaded, both before the row is rewritten, so the new blob keeps the
				// previous status.
				InstanceStatus status = getInstanceStatus(oldID, con);

				ExecutableInstance oldInstance = getInstance(oldID);
				// The ID is kept, so changeInstanceValues and changeInstanceStatusValues receive
				// the same ID. The row keeps its key, and only its template ID columns and blob
				// change.
				res = oldID;
				instance = ProcessManagerStorageTools.changeInstanceValues(instance, res, instance.getTemplate());
				status = ProcessManagerStorageTools.changeInstanceStatusValues(status, instance.getID());
				// The changeable instance is converted back into an executable one, with the
				// previously stored instance passed alongside it.
				ExecutableInstance executableInstance = ProcessManagerStorageTools.changeableToExecutableInstance(instance, oldInstance);

				stmt = con.prepareStatement("UPDATE Instance SET idLow=?, idHigh=?, "
						+ "templateIDLow=?, templateIDHigh=?, xmlBlob=?  WHERE idLow=? AND idHigh=?");

				stmt.setLong(1, instance.getID().getLeastSignificantBits());
				stmt.setLong(2, instance.getID().getMostSignificantBits());
				stmt.setLong(3, instance.getTemplate().getID().getLeastSignificantBits());
				stmt.setLong(4, instance.getTemplate().getID().getMostSignificantBits());
				Document doc = xmlExport.getDocumentForExecutableInstanceAndStatus(executableInstance, status, true);
				byte[] bytes = XMLHelperTools.getByteArrayForDocument(doc);
				InputStream stream = new ByteArrayInputStream(bytes);
				stmt.setBinaryStream(5, stream, bytes.length);
				stmt.setLong(6, oldID.getLeastSignificantBits());
				stmt.setLong(7, oldID.getMostSignificantBits());
				stmt.execute();

				// A zero update count means no row has the old ID, and it is thrown as
				// IllegalArgumentException.
				if (stmt.getUpdateCount() == 0) {
					String msg = String.format("Instance with id %s not known!", instance.getID());
					logger.severe(msg);
					throw new IllegalArgumentException(msg);
				}

				stmt = JDBCTools.close(stmt);
				con = JDBCTools.close(con);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} catch (IOException e) {
			throw new DataSourceException("IOException", e);
		} catch (XMLFormatException e) {
			throw new DataSourceException("XMLFormatException", e);
		} finally {
			JDBCTools.closeQuietly(con, stmt, rs);
			lock.writeLock().unlock();
		}
		return res;
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.InstanceStorage#updateInstance(de.bellero.adept2.model.execution.ExecutableInstance)
	 */
	@Override
	public void updateInstance(ExecutableInstance instance) throws DataSourceException {
		// Replaces the stored instance model but keeps its stored status. The status is read from
		// the current blob on the same connection and written back together with the given
		// instance.
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		lock.writeLock().lock();
		try {
			con = dataSource.getConnection();
			InstanceStatus status = getInstanceStatus(instance.getID(), con);
			// The ID columns are rewritten with the instance's own ID, so only the template ID
			// columns and the blob can change.
			stmt = con.prepareStatement("UPDATE Instance SET idLow=?, idHigh=?, "
					+ "templateIDLow=?, templateIDHigh=?, xmlBlob=?  WHERE idLow=? AND idHigh=?");

			stmt.setLong(1, instance.getID().getLeastSignificantBits());
			stmt.setLong(2, instance.getID().getMostSignificantBits());
			stmt.setLong(3, instance.getTemplate().getID().getLeastSignificantBits());
			stmt.setLong(4, instance.getTemplate().getID().getMostSignificantBits());
			Document doc = xmlExport.getDocumentForExecutableInstanceAndStatus(instance, status, true);
			byte[] bytes = XMLHelperTools.getByteArrayForDocument(doc);
			InputStream stream = new ByteArrayInputStream(bytes);
			stmt.setBinaryStream(5, stream, bytes.length);
			stmt.setLong(6, instance.getID().getLeastSignificantBits());
			stmt.setLong(7, instance.getID().getMostSignificantBits());
			stmt.executeUpdate();
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);

		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} catch (IOException e) {
			throw new DataSourceException("IOException", e);
		} finally {
			JDBCTools.closeQuietly(con, stmt);
			lock.writeLock().unlock();
		}
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.InstanceStorage#updateInstanceStatus(de.bellero.adept2.model.processmodel.InstanceStatus)
	 */
	@Override
	public void updateInstanceStatus(InstanceStatus instanceStatus) throws DataSourceException {
		// Mirrors updateInstance. The stored instance is loaded through getInstance and written
		// back with the given status, so only the status part of the blob changes.
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		lock.writeLock().lock();
		try {
			// getInstance runs while this thread already holds the write lock, and the read lock
			// it requests is granted because the same thread owns the write lock.
			ExecutableInstance instance = getInstance(instanceStatus.getInstanceID());
			con = dataSource.getConnection();
			stmt = con.prepareStatement("UPDATE Instance SET idLow=?, idHigh=?, "
					+ "templateIDLow=?, templateIDHigh=?, xmlBlob=?  WHERE idLow=? AND idHigh=?");

			stmt.setLong(1, instance.getID().getLeastSignificantBits());
			stmt.setLong(2, instance.getID().getMostSignificantBits());
			stmt.setLong(3, instance.getTemplate().getID().getLeastSignificantBits());
			stmt.setLong(4, instance.getTemplate().getID().getMostSignificantBits());
			Document doc = xmlExport.getDocumentForExecutableInstanceAndStatus(instance, instanceStatus, true);
			byte[] bytes = XMLHelperTools.getByteArrayForDocument(doc);
			InputStream stream = new ByteArrayInputStream(bytes);
			stmt.setBinaryStream(5, stream, bytes.length);
			stmt.setLong(6, instance.getID().getLeastSignificantBits());
			stmt.setLong(7, instance.getID().getMostSignificantBits());
			stmt.executeUpdate();
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} catch (IOException e) {
			throw new DataSourceException("IOException", e);
		} finally {
			JDBCTools.closeQuietly(con, stmt);
			lock.writeLock().unlock();
		}
	}

	// ************************************************************************
	// TemplateStorage
	// ************************************************************************

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.TemplateStorage#createTemplate(de.bellero.adept2.model.processmodel.Template, de.bellero.adept2.model.processmodel.TemplateStatus)
	 */
	@Override
	public void createTemplate(Template template, TemplateStatus templateStatus) throws DataSourceException {
		// Stores a new template and its status together in one blob, starting unlocked, and adds a
		// BaseTemplateIDs row that names the template as its own base. Both inserts run on one
		// connection, and a row the database rejects surfaces as DataSourceException.
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		lock.writeLock().lock();
		try {
			con = dataSource.getConnection();
			stmt = con.prepareStatement("INSERT INTO Template (idLow,idHigh,lockingAgentID,"
					+ "lockingAgentName,lockingOrgPosID,lockingOrgPosName,lockCount,xmlBlob)"
					+ " VALUES (?, ?, NULL, NULL, NULL, NULL, 0, ?)");
			stmt.setLong(1, template.getID().getLeastSignificantBits());
			stmt.setLong(2, template.getID().getMostSignificantBits());
			// templateStatus can be null, as it is when updateChangeableInstance inserts a
			// template.
			Document doc = xmlExport.getDocumentForTemplateAndStatus(template, templateStatus);
			byte[] bytes = XMLHelperTools.getByteArrayForDocument(doc);
			InputStream stream = new ByteArrayInputStream(bytes);
			stmt.setBinaryStream(3, stream, bytes.length);
			stmt.executeUpdate();
			JDBCTools.close(stmt);
			stmt = con.prepareStatement("INSERT INTO BaseTemplateIDs (idLow,idHigh,baseIDLow,"
					+ "baseIDHigh) VALUES (?, ?, ?, ?)");
			// Parameters 1 and 2 and parameters 3 and 4 get the same ID, so a fresh template is
			// its own base until updateChangeableInstance points it elsewhere.
			stmt.setLong(1, template.getID().getLeastSignificantBits());
			stmt.setLong(2, template.getID().getMostSignificantBits());
			stmt.setLong(3, template.getID().getLeastSignificantBits());
			stmt.setLong(4, template.getID().getMostSignificantBits());
			stmt.execute();
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} catch (XMLFormatException e) {
			throw new DataSourceException("XMLFormatException thrown", e);
		} catch (IOException e) {
			throw new DataSourceException("IOException", e);
		} finally {
			JDBCTools.closeQuietly(con, stmt);
			lock.writeLock().unlock();
		}
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.TemplateStorage#getAllTemplateIDs()
	 */
	@Override
	public Set<UUID> getAllTemplateIDs() throws DataSourceException {
		// Lists the ID of every row in the Template table; an empty table gives an empty set.
		Set<UUID> res = new HashSet<>();
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		lock.readLock().lock();
		try {
			con = dataSource.getConnection();
			stmt = con.prepareStatement("SELECT idLow, idHigh FROM Template");
			rs = stmt.executeQuery();
			while (rs.next()) {
				UUID id = new UUID(rs.getLong("idHigh"), rs.getLong("idLow"));
				res.add(id);
			}

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
			return res;
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} finally {
			JDBCTools.closeQuietly(con, stmt, rs);
			lock.readLock().unlock();
		}
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.TemplateStorage#getParentTemplateID(java.util.UUID)
	 */
	@Override
	public UUID getParentTemplateID(UUID embeddedID) throws DataSourceException {
		// Passing null lets the private overload open and close its own connection.
		return getParentTemplateID(embeddedID, null);

	}

	/**
	 * Looks up the top-level parent recorded for an embedded template and returns null when there
	 * is no EmbeddedTemplate row. updateEmbeddedTemplateIDs relies on that null to choose between
	 * insert and update. A connection passed in is left open for the caller.
	 */
	private UUID getParentTemplateID(UUID embeddedID, ExtendedConnection con) throws DataSourceException {
		boolean ownConnection = con == null;
		UUID res = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		lock.readLock().lock();
		try {
			if (con == null) {
				con = dataSource.getConnection();
			}
			stmt = con.prepareStatement("SELECT parentTemplateIDLow, parentTemplateIDHigh " + "FROM EmbeddedTemplate WHERE idLow=? AND idHigh=?");
			stmt.setLong(1, embeddedID.getLeastSignificantBits());
			stmt.setLong(2, embeddedID.getMostSignificantBits());
			rs = stmt.executeQuery();
			if (rs.next()) {
				res = new UUID(rs.getLong("parentTemplateIDHigh"), rs.getLong("parentTemplateIDLow"));
			}
			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			if (ownConnection) {
				con = JDBCTools.close(con);
			}

			return res;
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} finally {
			if (ownConnection) {
				JDBCTools.closeQuietly(con, stmt, rs);
			} else {
				JDBCTools.closeQuietly(stmt, rs);
			}
			lock.readLock().unlock();
		}

	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.TemplateStorage#getTemplate(java.util.UUID)
	 */
	@Override
	public Template getTemplate(UUID templateID) throws DataSourceException {
		// The timing is logged in the finally block, so the duration is written at FINE level even
		// when the lookup fails.
		long start = System.nanoTime();
		try {
			return getTemplate(templateID, null);
		} finally {
			String msg = String.format("SQLXMLStorage.getTemplate(%s) needed %,d nano seconds.", templateID, (System.nanoTime() - start));
			logger.fine(msg);
		}
	}

	/**
	 * Reads the template blob and parses the template out of it; the status stored in the same
	 * blob is not returned. With a null connection this call opens and closes its own; a
	 * connection passed in stays open. An unknown ID throws IllegalArgumentException.
	 */
	private Template getTemplate(UUID templateID, ExtendedConnection con) throws DataSourceException {
		boolean ownConnection = con == null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		lock.readLock().lock();
		Template res;
		try {
			if (con == null) {
				con = dataSource.getConnection();
			}
			stmt = con.prepareStatement("SELECT xmlBlob FROM Template WHERE idLow=? AND idHigh=?");
			stmt.setLong(1, templateID.getLeastSignificantBits());
			stmt.setLong(2, templateID.getMostSignificantBits());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				String msg = String.format("Template with id %s not known!", templateID);
				logger.severe(msg);
				throw new IllegalArgumentException(msg);
			}
			InputStream stream = rs.getBinaryStream("xmlBlob");
			Document doc = XMLHelperTools.getDocumentFromStream(stream);
			res = xmlImport.getTemplateFromDocument(doc);
			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			if (ownConnection) {
				con = JDBCTools.close(con);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} catch (XMLFormatException e) {
			throw new DataSourceException("XMLFormatException", e);
		} catch (IOException e) {
			throw new DataSourceException("IOException", e);
		} finally {
			if (ownConnection) {
				JDBCTools.closeQuietly(con, stmt, rs);
			} else {
				JDBCTools.closeQuietly(stmt, rs);
			}
			lock.readLock().unlock();
		}
		return res;
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.TemplateStorage#getTemplateReference(java.util.UUID,
	 *      de.bellero.adept2.core.processmanager.TemplateStatusProvider)
	 */
	@Override
	public TemplateReference getTemplateReference(UUID templateID, TemplateStatusProvider statusProvider) throws DataSourceException {
		// Passing null makes the private overload open its own connection.
		return getTemplateReference(templateID, statusProvider, null);
	}

	/**
	 * Builds a template reference from the template in this object's Template table and from the
	 * status returned by statusProvider, not the status stored in the blob. Parameters with READ
	 * access become the input set and those with WRITE access the output set, each copied into a
	 * new HashSet. A connection passed in is used for the template read and left open.
	 */
	private TemplateReference getTemplateReference(UUID templateID, TemplateStatusProvider statusProvider, ExtendedConnection con) throws DataSourceException {
		boolean ownConnection = con == null;
		lock.readLock().lock();
		TemplateReference res;
		try {

			if (con == null) {
				con = dataSource.getConnection();
			}
			Template template = getTemplate(templateID, con);
			TemplateStatus status = statusProvider.getTemplateStatus(templateID);

			Set<ProcessModelParameter> inputParameters = new HashSet<>(template.getParameters(ActivityConstants.AccessType.READ));
			Set<ProcessModelParameter> outputParameters = new HashSet<>(template.getParameters(ActivityConstants.AccessType.WRITE));

			// Each paired status query is called once with true and once with false, and both
			// results go into the reference.
			res = pmFactory.createTemplateReference(templateID, template.getProcessType(), template.getVersion(), template.getName(), template.getDescription(), template.getSupervisorAgent(),
					inputParameters, outputParameters, template.getSupportedPlugins(), template.getPluginDatas(), template.getUserAttributes(), status.isTopLevelUsable(),
					status.getUsageAsSubprocess(), status.getBuildtimeState(), status.isDerivable(), status.isOutdated(true), status.isOutdated(false), status.isInstantiable(true),
					status.isInstantiable(false), status.areInstancesMigratableTo(true), status.areInstancesMigratableTo(false), status.areInstancesChangeable(true),
					status.areInstancesChangeable(false));
			if (ownConnection) {
				JDBCTools.close(con);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} finally {
			if (ownConnection) {
				JDBCTools.closeQuietly(con);
			}
			lock.readLock().unlock();
		}
		return res;
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.TemplateStorage#getTemplateStatus(java.util.UUID)
	 */
	@Override
	public TemplateStatus getTemplateStatus(UUID templateID) throws DataSourceException {
		// Passing null makes the private overload open and close its own connection.
		return getTemplateStatus(templateID, null);
	}

	/**
	 * Parses only the status part of the template blob; the status shares the Template row with
	 * the template, so there is no separate status table. An unknown ID throws
	 * IllegalArgumentException.
	 */
	private TemplateStatus getTemplateStatus(UUID templateID, ExtendedConnection con) throws DataSourceException {
		boolean ownConnection = con == null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		lock.readLock().lock();
		TemplateStatus res;
		try {
			if (con == null) {
				con = dataSource.getConnection();
			}
			stmt = con.prepareStatement("SELECT xmlBlob FROM Template " + "WHERE idLow=? AND idHigh=?");
			stmt.setLong(1, templateID.getLeastSignificantBits());
			stmt.setLong(2, templateID.getMostSignificantBits());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				String msg = String.format("TemplateStatus for template with id %s not known!", templateID);
				logger.severe(msg);
				throw new IllegalArgumentException(msg);
			}
			InputStream stream = rs.getBinaryStream("xmlBlob");
			Document doc = XMLHelperTools.getDocumentFromStream(stream);

			res = xmlImport.getTemplateStatusFromDocument(doc);

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			if (ownConnection) {
				con = JDBCTools.close(con);
			}

		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} catch (XMLFormatException e) {
			throw new DataSourceException("XMLFormatException", e);
		} catch (IOException e) {
			throw new DataSourceException("IOException", e);
		} finally {
			if (ownConnection) {
				JDBCTools.closeQuietly(con, stmt, rs);
			} else {
				JDBCTools.closeQuietly(stmt, rs);
			}
			lock.readLock().unlock();
		}
		return res;
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.TemplateStorage#getUpdateLocks()
	 */
	@Override
	public Map<UUID, QualifiedAgent> getUpdateLocks() throws DataSourceException {
		// Works like getChangeLocks, but on the Template table: each template with a positive
		// lockCount maps to the agent holding its update lock.
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<UUID, QualifiedAgent> res = new HashMap<>();
		lock.readLock().lock();
		try {
			con = dataSource.getConnection();
			stmt = con.prepareStatement("SELECT idLow, idHigh, lockingAgentID, lockingAgentName,"
					+ " lockingOrgPosName, lockingOrgPosID FROM Template WHERE lockCount > 0");
			rs = stmt.executeQuery();
			while (rs.next()) {
				UUID id = new UUID(rs.getLong("idHigh"), rs.getLong("idLow"));
				QualifiedAgent qa = new QualifiedAgent(rs.getLong("lockingAgentID"), rs.getString("lockingAgentName"), rs.getLong("lockingOrgPosID"), rs.getString("lockingOrgPosName"));
				res.put(id, qa);
			}

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
			return res;
		} catch (SQLException e) {
			throw new DataSourceException("SQLException occured", e);
		} finally {
			JDBCTools.closeQuietly(con, stmt, rs);
			lock.readLock().unlock();
		}
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.TemplateStorage#lockTemplateForUpdates(java.util.UUID,
	 *      de.bellero.adept2.base.sessionmanagement.QualifiedAgent)
	 */
	@Override
	public int lockTemplateForUpdates(UUID templateID, QualifiedAgent lockingAgent) throws DataSourceException {
		// Applies the same re-entrant rule to templates as lockInstanceForChanging does to
		// instances. The count rises only when the row is free or held by the same agent ID and
		// org position ID, and the new count is read back while the write lock is held.
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		lock.writeLock().lock();
		int res;
		try {
			con = dataSource.getConnection();
			stmt = con.prepareStatement(
					"UPDATE Template SET lockCount = lockCount+1,lockingAgentID=?,lockingAgentName=?,"
							+ "lockingOrgPosID=?,lockingOrgPosName=? WHERE idLow=? AND idHigh=? AND "
							+ "(lockCount=0 OR (lockingAgentID=? AND lockingOrgPosID=?))");
			stmt.setLong(1, lockingAgent.getAgentID());
			stmt.setString(2, lockingAgent.getAgentUserName());
			stmt.setLong(3, lockingAgent.getOrgPositionID());
			stmt.setString(4, lockingAgent.getOrgPositionName());
			stmt.setLong(5, templateID.getLeastSignificantBits());
			stmt.setLong(6, templateID.getMostSignificantBits());
			stmt.setLong(7, lockingAgent.getAgentID());
			stmt.setLong(8, lockingAgent.getOrgPositionID());
			stmt.executeUpdate();

			// When no row matches, whether the template is locked by another agent or unknown,
			// this is reported as already locked, and unlike the instance variant it is not
			// logged.
			if (stmt.getUpdateCount() == 0) {
				throw new DataSourceException("Template already locked by someone else.");
			}

			stmt = JDBCTools.close(stmt);
			stmt = con.prepareStatement("SELECT lockCount FROM Template WHERE idLow=? AND idHigh=?");
			stmt.setLong(1, templateID.getLeastSignificantBits());
			stmt.setLong(2, templateID.getMostSignificantBits());
			rs = stmt.executeQuery();

			if (!rs.next()) {
				throw new DataSourceException("Could not get new LockCount!");
			}

			res = rs.getInt("lockCount");
			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
		} catch (SQLException e) {
			throw new DataSourceException("SQLException occured!", e);
		} finally {
			JDBCTools.closeQuietly(con, stmt, rs);
			lock.writeLock().unlock();
		}
		return res;
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.TemplateStorage#unlockTemplateForUpdates(java.util.UUID)
	 */
	@Override
	public int unlockTemplateForUpdates(UUID templateID) throws DataSourceException {
		// Decrements the template's update-lock count without comparing agents and returns the
		// count read back on the same connection.
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		lock.writeLock().lock();
		int res;
		try {
			con = dataSource.getConnection();
			stmt = con.prepareStatement("UPDATE Template SET lockCount = lockCount-1 WHERE idLow=? AND idHigh=?");
			stmt.setLong(1, templateID.getLeastSignificantBits());
			stmt.setLong(2, templateID.getMostSignificantBits());
			stmt.execute();
			if (stmt.getUpdateCount() == 0) {
				String msg = String.format("Could not unlock template %s.", templateID);
				logger.severe(msg);
				throw new DataSourceException(msg);
			}

			JDBCTools.close(stmt);
			stmt = con.prepareStatement("SELECT lockCount FROM Template WHERE idLow=? " + "AND idHigh=?");
			stmt.setLong(1, templateID.getLeastSignificantBits());
			stmt.setLong(2, templateID.getMostSignificantBits());
			rs = stmt.executeQuery();

			if (!rs.next()) {
				throw new DataSourceException("Could not get LockCount!");
			}

			res = rs.getInt("lockCount");
			// At zero, the holder columns go back to NULL, so getUpdateLocks no longer lists the
			// template.
			if (res == 0) {
				stmt = JDBCTools.close(stmt);
				stmt = con.prepareStatement("UPDATE Template SET lockingAgentID=NULL, lockingAgentName" + "=NULL, lockingOrgPosID=NULL, lockingOrgPosName=NULL WHERE idLow="
						+ "? AND idHigh=? AND lockCount=0");
				stmt.setLong(1, templateID.getLeastSignificantBits());
				stmt.setLong(2, templateID.getMostSignificantBits());
				stmt.execute();
			}

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
		} catch (SQLException e) {
			throw new DataSourceException("SQLException thrown", e);
		} finally {
			JDBCTools.closeQuietly(con, stmt, rs);
			lock.writeLock().unlock();
		}
		return res;
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.TemplateStorage#updateEmbeddedTemplateIDs(java.util.UUID,
	 *      java.util.UUID)
	 */
	@Override
	public void updateEmbeddedTemplateIDs(UUID embeddedID, UUID topLevelParentID) throws DataSourceException {
		// Records which top-level template an embedded template belongs to, updating an existing
		// EmbeddedTemplate row or inserting a new one. The existence check runs on the same
		// connection under the write lock, so no other call on this object can change the row in
		// between.
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		lock.writeLock().lock();
		try {
			con = dataSource.getConnection();
			boolean isInDatabase = getParentTemplateID(embeddedID, con) != null;
			if (isInDatabase) {
				stmt = con.prepareStatement("UPDATE EmbeddedTemplate SET parentTemplateIDLow=?," + " parentTemplateIDHigh=? WHERE idLow=? AND idHigh=?");
				stmt.setLong(1, topLevelParentID.getLeastSignificantBits());
				stmt.setLong(2, topLevelParentID.getMostSignificantBits());
				stmt.setLong(3, embeddedID.getLeastSignificantBits());
				stmt.setLong(4, embeddedID.getMostSignificantBits());
			} else {
				stmt = con.prepareStatement("INSERT INTO EmbeddedTemplate (idLow,idHigh,"
						+ "parentTemplateIDLow,parentTemplateIDHigh) VALUES (?, ?, ?, ?)");
				stmt.setLong(1, embeddedID.getLeastSignificantBits());
				stmt.setLong(2, embeddedID.getMostSignificantBits());
				stmt.setLong(3, topLevelParentID.getLeastSignificantBits());
				stmt.setLong(4, topLevelParentID.getMostSignificantBits());
			}

			// One executeUpdate serves both branches, because each branch prepared its own
			// statement with four parameters.
			stmt.executeUpdate();
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} finally {
			JDBCTools.closeQuietly(con, stmt);
			lock.writeLock().unlock();
		}
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.TemplateStorage#updateTemplateStatus(de.bellero.adept2.model.processmodel.TemplateStatus)
	 */
	@Override
	public void updateTemplateStatus(TemplateStatus templateStatus) throws DataSourceException {
		// The template and its status share one blob, so changing the status means reading the
		// stored template on the same connection and writing both back together.
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		lock.writeLock().lock();
		try {
			con = dataSource.getConnection();
			UUID id = templateStatus.getTemplateID();
			// An unknown template ID fails here with IllegalArgumentException, before anything is
			// written.
			Template template = getTemplate(id, con);
			stmt = con.prepareStatement("UPDATE Template SET xmlBlob=? WHERE idLow=? AND idHigh" + "=?");
			Document doc = xmlExport.getDocumentForTemplateAndStatus(template, templateStatus);
			byte[] bytes = XMLHelperTools.getByteArrayForDocument(doc);
			InputStream stream = new ByteArrayInputStream(bytes);
			stmt.setBinaryStream(1, stream, bytes.length);
			stmt.setLong(2, id.getLeastSignificantBits());
			stmt.setLong(3, id.getMostSignificantBits());
			stmt.executeUpdate();
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} catch (XMLFormatException e) {
			throw new DataSourceException("XMLFormatException", e);
		} catch (IOException e) {
			throw new DataSourceException("IOException", e);
		} finally {
			JDBCTools.closeQuietly(con, stmt);
			lock.writeLock().unlock();
		}
	}

	/**
	 * @see de.bellero.adept2.core.processmanager.storage.TemplateStorage#getBaseTemplateID(java.util.UUID)
	 */
	@Override
	public UUID getBaseTemplateID(UUID templateID) throws DataSourceException {
		// Returns the base recorded in BaseTemplateIDs, which is the template itself right after
		// createTemplate, or null when the ID has no row.
		ExtendedConnection con = null;
		UUID res = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		lock.readLock().lock();
		try {
			con = dataSource.getConnection();
			stmt = con.prepareStatement("SELECT baseIDLow, baseIDHigh FROM BaseTemplateIDs WHERE "
					+ "idLow=? AND idHigh=?");
			stmt.setLong(1, templateID.getLeastSignificantBits());
			stmt.setLong(2, templateID.getMostSignificantBits());
			rs = stmt.executeQuery();
			if (rs.next()) {
				res = new UUID(rs.getLong("baseIDHigh"), rs.getLong("baseIDLow"));
			}

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
			return res;
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} finally {
			JDBCTools.closeQuietly(con, stmt, rs);
			lock.readLock().unlock();
		}
	}

	/**
	 * Redirects the template reads made for instances and the result of getTemplateStorage.
	 * runChecks, getTemplateReference, the template lookup in getInstanceReference, and the public
	 * template methods still use this object's own tables. updateChangeableInstance inserts
	 * templates through the replacement store but checks the Template table and updates
	 * BaseTemplateIDs here.
	 */
	public void setTemplateStorage(TemplateStorage templateStorage) {
		this.templateStorage = templateStorage;
	}

}
