package de.bellero.adept2.core.resmodelmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.configuration.Property.Type;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.AbstractConfigurableAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.resmodelmanager.ResModelChangeOperations;
import de.bellero.adept2.core.resmodelmanager.ResModelExplorer;
import de.bellero.adept2.core.resmodelmanager.ResModelExpressionEvaluation;
import de.bellero.adept2.core.resmodelmanager.ResModelManager;
import de.bellero.adept2.core.transactionmanager.GlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.TxDbUpdateManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.DefaultGlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.resourcemodel.xml.XmlExport;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.configuration2.Configuration;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Default ResModel implementation.
 */
@ConfigurationDescription(
	properties =
	{
		@Property(
			name = DefaultResModelManager.CONF_CREATE_TEST_DATA,
			type = Type.BOOLEAN,
			defaultValue = "true",
			description = "Whether the test resource model should be created."),
		@Property(
			name = DefaultResModelManager.CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME,
			type = Type.LONG,
			defaultValue = "80000",
			description = "The time in milliseconds to keep a remote iterator alive after creating it and without accessing it."),
		@Property(
			name = DefaultResModelManager.CONF_REM_IT_ALIVE_TIME_EXTENSION,
			type = Type.LONG,
			defaultNull = true,
				restrictions = "range: 0 to x",
			description = "The time in milliseconds to extend the time a remote iterator "
					+ "will be kept alive after each access. If this is not configured, "
					+ "the initial alive time will be used for extension.")
	}
)
public class DefaultResModelManager extends AbstractConfigurableAuthenticatedService implements ResModelManager {
		
	/** Whether the test resource model should be created. */
	public static final String CONF_CREATE_TEST_DATA = "CreateTestData";
	/**  Whether the test resource model should be created. */
	protected final boolean createTestData;
	
	/** The time in milliseconds to keep a remote iterator alive after creating it and without accessing it. */
	public static final String CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME = "RemItInitAliveTime";
	/** The time in milliseconds to keep a remote iterator alive after creating it and without accessing it. */
	protected final long REM_IT_INIT_ALIVE_TIME;
	
	/**
	 * The time in milliseconds to extend the time a remote iterator will be kept alive after each access.
	 * If this is not configured (<code>null</code>), the initial alive time will be used for extension.
	 */
	public static final String CONF_REM_IT_ALIVE_TIME_EXTENSION = "RemItAliveTimeExtension";
	/**  The time in milliseconds to extend the time a remote iterator will be kept alive after each access. */
	protected final long REM_IT_ALIVE_TIME_EXTENSION;

	// table for res model data
	/** The name of the table containing the resource model(s). */
	protected static final String RES_MODEL_TABLE = "RMM_ResourceModel";
	/** The name of the column that identifies the resource model in the table. This value is constant. */
	protected static final String COL_ID = "ID";
	/** The name of the column containing the resource model. */
	protected static final String COL_RES_MODEL = "ResModel";
	
	/** The schema for resource models. */
	protected final Schema schema;
	/** The export class (used for xml handling). */
	protected final XmlExport export;
	/** Factory for model classes related to resource model. */
	protected final ResourceModelFactory rmf;
		
	/** The data source for this resource model manager (holds open connection(s)). */
	protected ThreadTxManager dataSource;

	/** Explorer for the resource model. */
	protected DefaultResModelExplorer rmExplorer;
	/** Change operations for the resource model. */
	protected DefaultResModelChangeOperations rmChangeOperations;
	
	/**
	 * Creates a new instance of <code>DefaultResModelManager</code>.
	 * 
	 * @param conf
	 *            The configuration data.
	 * @param reg
	 *            The registry for other services.
	 * @throws ConfigurationException
	 *             If configuration of this service is erroneous.
	 * @throws ServiceNotKnownException
	 *             If required services are not registered.
	 * @throws SAXException
	 *             If problems occur while reading the schema for the XML representation of the resource model.
	 */
	public DefaultResModelManager(Configuration conf, Registry reg)
			throws ConfigurationException, ServiceNotKnownException, SAXException {
		// The configuration reads below use the inherited configuration field rather than the conf
		// parameter.
		super(conf, reg, ResModelManager.class);
		SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		// Loaded from the classpath next to Resource. This one schema validates both the stored
		// model and the bundled test model. An invalid XSD fails construction with SAXException.
		schema = sf.newSchema(Resource.class.getResource("xml/resource.xsd"));
		export = new XmlExport();
		ResourceModelFactory mf = reg.getModelFactory("ResourceModelFactory", ResourceModelFactory.class);
		rmf = mf;
    	createTestData = configuration.getBoolean(CONF_CREATE_TEST_DATA);
    	REM_IT_INIT_ALIVE_TIME = configuration.getLong(CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME);
    	// Without a configured extension, the initial alive time is reused. For example, with the
    	// default 80000 ms and no extension, every access extends the iterator's life by 80000 ms.
    	REM_IT_ALIVE_TIME_EXTENSION = configuration.getLong(
				CONF_REM_IT_ALIVE_TIME_EXTENSION, REM_IT_INIT_ALIVE_TIME);
	}

	@Override
	public void init(URI[] locUris, URI[] globUris) throws AbortServiceException {
		super.init(locUris, globUris);
		// The registry lookups below need a session token, so a session is created first.
		SessionToken st = createSession();
		JDBCDataSource ds = registry.getServiceOfType(st, "JDBCDataSource", JDBCDataSource.class);
		GlobalTransactionManager gtm = registry.getServiceOfType(st, "GlobalTransactionManager", GlobalTransactionManager.class);		
		// Both casts succeed only when the registered GlobalTransactionManager is a
		// DefaultGlobalTransactionManager and hands out a ThreadTxManager. Any other
		// implementation fails here with ClassCastException. This data source serves all later
		// database access of the service.
		this.dataSource = ((DefaultGlobalTransactionManager) gtm).getThreadTxManager(ds);

		// create or update data structure
		ExtendedConnection con = null;
		try {
			con = dataSource.startTransaction(false);
			try {
				TxDbUpdateManager<Thread> um;
				um = new TxDbUpdateManager<Thread>(ResModelManager.class, dataSource, this);
				// A missing table means a fresh database. The create script builds the structure
				// directly at the newest version, so one update jumps from -1 to at least 1. A
				// reported latest version of 0 still yields 1.
				if (!con.tableExists(RES_MODEL_TABLE)) {
					int latestVersion = Math.max(um.getLatestVersion(), 1);
					um.registerUpdate(new DbUpdateManager.Update(-1, latestVersion) {						
						@Override
						public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException {
							getLogger().warning("Creating and initialising database structure for ResModelManager.");
							SQLTools.runSQLScript(eCon, DefaultResModelManager.class.getResourceAsStream("sqlscripts/rmm-create.sql"));
						}
					});
				} else {
					// With the table present, a no-op step from -1 to 1 lets the update manager
					// treat the existing structure as version 1 without running the create script
					// again.
					um.registerUpdate(new DbUpdateManager.Update(-1, 1) {						
						@Override
						public void performUpdate(ExtendedConnection eCon) {
							// do nothing
						}
					});
				}
				// The transaction is finished only when all updates succeed. closeTransaction in
				// the finally block runs on every path, including failures.
				um.performUpdates(Thread.currentThread(), con);
				dataSource.finishTransaction();
			} finally {
				dataSource.closeTransaction();
			}
		} catch (SQLException e) {
			String msg = "Could not create or update tables for resource model manager.";
			throw new AbortServiceException(msg, e);
		} catch (UpdateException e) {
			String msg = "Could not create or update tables for resource model manager.";
			throw new AbortServiceException(msg, e);
		}

		// load resource model
		try {
			// May insert the initial model row when none exists, so it must run after the tables
			// are ensured above.
			Document resModel = loadXml();
			// todo: pass time fo remote iterators
			rmExplorer = new DefaultResModelExplorer(this, resModel, rmf, export);
			rmChangeOperations = new DefaultResModelChangeOperations(this, resModel, schema, export, rmf);
		} catch (IOException | XMLFormatException | SQLException e) {
			String msg = "Problems loading the resource model from the database. Aborting start.";
			throw new AbortServiceException(msg, e);
		}
		
		// init explorer and change operations
		rmExplorer.init();
		rmChangeOperations.init();
	}

	@Override
	public void start() throws AbortServiceException {
		// Explorer and change operations start before the base service start runs.
		rmExplorer.start();
		rmChangeOperations.start();
		super.start();
	}

	@Override
	public void shutdown(boolean emergency) {
		// Shutdown reverses the start order: change operations first, then the explorer, then the
		// base service.
		rmChangeOperations.shutdown(emergency);
		rmExplorer.shutdown(emergency);
		super.shutdown(emergency);
	}

	/* (non-Javadoc)
	 * @see de.bellero.adept2.core.resmodelmanager.ResModelManager#getResModelExplorer()
	 */
	@Override
	public ResModelExplorer getResModelExplorer() {
		return rmExplorer;
	}

	@Override
	public ResModelExpressionEvaluation getResModelExpressionEvaluation() {
		// The explorer object also serves expression evaluation.
		return rmExplorer;
	}

	/* (non-Javadoc)
	 * @see de.bellero.adept2.core.resmodelmanager.ResModelManager#getResModelChangeOperations()
	 */
	@Override
	public ResModelChangeOperations getResModelChangeOperations() {
		return rmChangeOperations;
	}

	/**
	 * Loads the resource model from the database.
	 * 
	 * @return The loaded XML document representation of the resource model.
	 * 
	 * @throws SQLException If problems occur while reading the document.
	 * @throws XMLFormatException If problems occur while validating the document against the resource.xsd.
	 * @throws IOException If problems occur while reading the XML data from BLOB.
	 */
	protected Document loadXml() throws SQLException, XMLFormatException, IOException {
		PreparedStatement stmt = null;
		Document ret = null;
		// Reading the model and, if needed, inserting the initial one happen in a single
		// transaction.
		ExtendedConnection conn = dataSource.startTransaction(false);
		try {
			// The model is always kept in the single row with ID 1.
			stmt = conn.prepareStatement(
					String.format("SELECT %3$s FROM %1$s WHERE %2$s = 1",
							RES_MODEL_TABLE, COL_ID, COL_RES_MODEL));
			ResultSet rs = stmt.executeQuery();
			try {
				// Reads column 1 and validates it against the schema. A null result means no row
				// exists yet.
				ret = SQLTools.loadXmlFromDb(schema, conn, rs, 1);
				rs = dataSource.close(rs);
			} finally {
				dataSource.closeQuietly(rs);
			}
			if (ret == null) {
				// no res model available
				stmt = dataSource.close(stmt);
				// Test data is used only when enabled and the XML resource exists. Otherwise an
				// empty document is created and stored.
				if (createTestData) {					
					ret = getTestModelXml();
				}
				if (ret == null) {
					ret = export.createDocument(null, null, logger);
				}
				// Inserting row 1 here gives the UPDATE in modelChanged a row to hit later.
				stmt = conn.prepareStatement(String.format("INSERT INTO %1$s VALUES(1, ?)", RES_MODEL_TABLE));
				SQLTools.updateXmlInDb(ret, conn, stmt, 1);
			}
			dataSource.finishTransaction(stmt);
		} finally {
			dataSource.closeTransaction(stmt);
		}
		return ret;
	}
	
	/**
	 * Method called from change operations, if the resource model was changed successfully in the database and in memory.
	 * Updates the resource model in database. Delegates the call to the explorer.
	 * 
	 * @param st Session token identifying the session for which the change happens.
	 * @param resModel The changed resource model.
	 */
	protected void modelChanged(SessionToken st, Document resModel) {
		// The session counts as active for the whole update. sessionFinished in the finally block
		// runs on every path.
		super.sessionActive(st);
		PreparedStatement stmt = null;
		try {
			ExtendedConnection con = dataSource.startTransaction(false);
			try {
				// update res model in DB
				stmt = con.prepareStatement(
						String.format("UPDATE %1$s SET %2$s = ? WHERE %3$s = 1",
								RES_MODEL_TABLE, COL_RES_MODEL, COL_ID));
				// The UPDATE targets row 1, which loadXml creates during init when it is missing.
				SQLTools.updateXmlInDb(resModel, con, stmt, 1);
				// The commit happens before the explorer is told. If writing fails, the explorer
				// is not notified and the failure is rethrown as InternalServiceException.
				dataSource.finishTransaction(stmt);
			} finally {
				dataSource.closeTransaction(stmt);
			}
			// let explorer update temp res model, if necessary
			rmExplorer.modelChanged(st, resModel);	
		} catch (SQLException | IOException e) {
			String msg = "An exception occurred while updating resource model. Aborting update.";
			throw new InternalServiceException(msg, e);
		} finally {
			super.sessionFinished(st);
		}
	}
	
	/**
	 * Returns the resource model test data document, if available.
	 * 
	 * @return The test resource model data document, if available or <code>null</code>.
	 * 
	 * @throws IOException If problems occur while reading the XML document.
	 * @throws XMLFormatException If problems occur while validating the document.
	 */
	protected Document getTestModelXml() throws IOException, XMLFormatException {
		Document ret = null;
		// Returns null when the resource is absent. The stream is closed by try-with-resources and
		// the document is validated against the schema.
		URL url = Resource.class.getResource("xml/resModelTestData.xml");
		if (url != null) {
			try (InputStream is = url.openStream()) {
				ret = XMLHelperTools.getDocumentFromStream(is, schema, null, true);
			}
		}
		return ret;
	}
}
