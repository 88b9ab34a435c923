package de.bellero.adept2.core.datamanager.dbimplementation;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.DataMonitor;
import de.bellero.adept2.core.datamanager.UDTManager;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbArchiveDataElement;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbDataManagerArchive;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbDataManagerArchiveBm;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.util.io.IoTools;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Data manager storing the data elements and data container of process instances in a database,
 * keyed by the instance log ID. On archiving, the data is either moved to the archive database or
 * only deleted, depending on DELETE_DATA.
 */
@ConfigurationDescription(properties = { @Property(name = "DeleteData", type = Property.Type.BOOLEAN, defaultValue = "true", description = "Whether data should be deleted instead of archived, that is data is removed completely from the database and will not get moved to the archive database."),
		@Property(name = "CacheSize", type = Property.Type.LONG, defaultValue = "100000", description = "Specifies the size for the cache for the instanceID -> instanceLogID mapping. If this value is 0 or less, no caching will be used. Whether caching applies and how the size is used(for instance the size specifies the whole cache or the size per cached object type) depends on the used storage implementation."),
		@Property(name = "InitialServerStreamAliveTime", type = Property.Type.LONG, defaultValue = "80000", description = "The time in milliseconds to keep server streams of the data manager alive after creating it and without accessing it. The server stream holds a wrapped input stream open."),
		@Property(name = "ServerStreamAliveTimeExtension", type = Property.Type.LONG, defaultNull = true, restrictions = "range: 0 to x", description = "The time in milliseconds to extend the time a server stream will be kept alive after each access. If this is not configured, the initial alive time will be used for extension."),
		@Property(name = "RetrieveDataValuesSar", defaultValue = "Role(name='Supervisor')", description = "The SAR specifying the users that may retrieve the data values of all instances."),
		@Property(name = "UseBlobDataWithoutPool", defaultValue = "${arflow:confVar.UseBlobDataWithoutPool}", description = "The configuration value enforcing the usage of old BLOB values, that continue using the BLOB values within the tables even after the BLOB pool has been created and filled. Do not use this unless you know what you are doing!"),
		@Property(name = "MigrateBlobInMemory", defaultValue = "${arflow:confVar.MigrateBlobInMemory}", description = "The configuration value enforcing the BLOB migration within memory. Do not use this unless you know what you are doing!"),
		@Property(name = "DeleteBlobDataWhileMigrating", defaultValue = "${arflow:confVar.DeleteBlobDataWhileMigrating}", description = "The configuration value enforcing the deletion of BLOB while migrating to the BLOB pool, that is, right after a BLOB value has been moved to the pool, it will be removed from the originating table. Do not use this unless you know what you are doing!"),
		@Property(name = "ConcurrentBlobDataMigrations", defaultValue = "${arflow:confVar.ConcurrentBlobDataMigrations}", description = "The amount of concurrent BLOB value table migrations. The default is 1. Do not use this unless you know what you are doing!"),
		@Property(name = "MaxCleanupPoolSize", type = Property.Type.INT, defaultValue = "10", description = "The maximum number of executor threads for cleaning up the BLOB pool. At least 2 will be used."),
		@Property(name = "GeneralCleanupPoolPeriod", type = Property.Type.INT, defaultValue = "3600", description = "The time in seconds between two runs of the general BLOB pool cleanup. A cleanup for a specific BLOB will be unaffected and run immediately. General cleanups are triggered in case one or several BLOB values are potentially no longer required but the concrete value cannot be determined. Setting this value too low will fire a lot of complex SQL updates, setting it too high may lead to the updates running very long due to deleting many rows.")})
public class DbDataManager extends AbstractAuthenticatedService implements DataManager {

	// When true, archiveInstance deletes the instance data without copying it to the archive
	// first.
	protected final boolean DELETE_DATA;

	protected UDTManager udfManager;
	protected DataMonitor dataMonitor;

	// Only checked for null, to choose the archive implementation in archiveInstance.
	protected AtomicBoolean terminateMigration;

	@Override
	public UDTManager getUDTManagement() {
		return udfManager;
	}

	@Override
	public DataMonitor getDataMonitor() {
		return dataMonitor;
	}

	// Stores the template's data elements and an optional initial data container for a new
	// instance. Everything is committed together or not at all.
	@Override
	public void instanceStarted(SessionToken session, ExecutableInstance instance, DataContainer dataContainer) {

		super.sessionActive(session);

		try (IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, getDataSource().getConnection(false))) {

			ExtendedConnection con = qCon.getWrapped();

			// The instance ID to log ID mapping is written in the same transaction as the data
			// elements.
			updateLogIDForInstanceID(con, instance.getID(), instance.getLogID());

			Set<DataElement> dataElems = instance.getTemplate().getDataElements();

			Collection<Integer> existingDataElements = this.getDataElements(instance.getLogID(), con);

			// Precondition: a freshly started instance has no data element rows under its log ID.
			// The exception is not caught below, so nothing of this call is committed.
			if (!existingDataElements.isEmpty()) {
				throw new IllegalStateException("When starting a process instance,"
						+ "there shouldn't be any already existing data elements for it!");
			}

			try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con
					.prepareStatement("INSERT INTO dataElements(instanceID_hi, instanceID_lo, dataElementID, dataType, udtName) VALUES(?, ?, ?, ?, ?)"))) {

				PreparedStatement pstmt = qps.getWrapped();

				for (DataElement elem : dataElems) {
					insertDataElement(instance.getLogID(), elem, pstmt);
				}

				// A null container stores only the data elements.
				if (dataContainer != null) {

					storeInstanceDataContainer(instance.getLogID(), dataContainer, con);

				}

				// The queued data element inserts are sent here, after the container has been
				// stored on the same connection. Both become visible together with the commit.
				pstmt.executeBatch();
			}

			con.commit();

		} catch (SQLException sqle) {

			String msg = "The data container of started instance '%s' with ID '%s' / log ID '%s' could not be stored properly.";

			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());

			throw new InternalServiceException(msg, sqle);

		} catch (IOException ioe) {

			String msg = "The data container of started instance '%s' with ID '%s' / log ID '%s' could not be stored properly due to serialisation problems of BLOBs.";

			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());

			throw new InternalServiceException(msg, ioe);

		} finally {

			// Pairs with sessionActive on every path, including exceptions.
			super.sessionFinished(session);

		}

	}

	@Override
	public DataContainer retrieveInstanceDataContainer(SessionToken session, Instance instance) {

		super.sessionActive(session);

		try (IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, getDataSource().getConnection(true))) {

			ExtendedConnection con = qCon.getWrapped();

			DataContainer cont = loadInstanceDataContainer(instance.getLogID(), con);

			// Ends the transaction opened for the read.
			con.commit();

			return cont;

		} catch (SQLException e) {

			String msg = "The data container of instance '%s' with ID '%s' / log ID '%s' could not be retrieved properly.";

			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());

			throw new InternalServiceException(msg, e);

		} finally {

			super.sessionFinished(session);

		}

	}

	// Brings the stored data elements in line with the current template. Elements that still exist
	// are rewritten, new ones are added and the rest are deleted.
	@Override
	public void instanceChanged(SessionToken session, Instance instance) {

		super.sessionActive(session);

		try (IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, getDataSource().getConnection(false))) {

			ExtendedConnection con = qCon.getWrapped();

			// Refreshes the instance ID to log ID mapping before the elements are compared under
			// the log ID.
			updateLogIDForInstanceID(con, instance.getID(), instance.getLogID());

			Set<DataElement> dataElements = instance.getTemplate().getDataElements();

			Collection<Integer> existingDataElements = this.getDataElements(instance.getLogID(), con);

			try (IoTools.Quiet<PreparedStatement> qdde = IoTools.quiet(logger, con.prepareStatement("DELETE FROM dataElements  WHERE instanceID_hi = ? AND instanceID_lo = ? AND dataElementID = ?"));
					IoTools.Quiet<PreparedStatement> qide = IoTools.quiet(logger, con.prepareStatement("INSERT INTO dataElements(instanceID_hi, instanceID_lo, dataElementID, dataType, udtName) VALUES(?, ?, ?, ?, ?)"))) {

				PreparedStatement deleteStmt = qdde.getWrapped();
				PreparedStatement insertStmt = qide.getWrapped();

				// existing data elements are replaced, new ones inserted
				for (DataElement elem : dataElements) {
					// The collection is typed as Collection, so remove works by value and reports
					// whether the ID was present. Whatever is still left after this loop no longer
					// belongs to the template.
					boolean exists = existingDataElements.remove(elem.getID());

					if (exists) {
						deleteDataElement(instance.getLogID(), elem.getID(), deleteStmt);
						insertDataElement(instance.getLogID(), elem, insertStmt);
					} else {
						insertDataElement(instance.getLogID(), elem, insertStmt);
					}
				}

				// Remove remaining elements
				for (int dataElementID : existingDataElements) {
					deleteDataElement(instance.getLogID(), dataElementID, deleteStmt);
				}

				// Deletes run before inserts. A replaced element's old row has the same instance
				// and element ID as its new row, so it must be gone before the new row is
				// inserted.
				deleteStmt.executeBatch();
				insertStmt.executeBatch();
			}
			con.commit();
		} catch (SQLException sqle) {
			String msg = "The data elements of instance '%s' with ID '%s' / log ID '%s' could not be changed accordingly.";

			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());

			throw new InternalServiceException(msg, sqle);
		} finally {

			super.sessionFinished(session);
		}
	}

	// Updates the data elements first, then replaces the whole data container.
	@Override
	public void instanceChanged(SessionToken session, Instance instance, DataContainer changedDataContainer) {

		super.sessionActive(session);

		// The data elements are replaced and committed on a separate connection before the
		// container is touched. If the container part below fails, the new data elements stay in
		// place.
		instanceChanged(session, instance);

		try (IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, getDataSource().getConnection(false))) {

			ExtendedConnection con = qCon.getWrapped();

			deleteInstanceDataContainer(instance.getLogID(), con);

			if (changedDataContainer != null) {

				// This commit makes the deletion final before the new container is stored. If
				// storing then fails, the instance is left with no data container at all. With a
				// null container, only the deletion is committed.
				con.commit();

				storeInstanceDataContainer(instance.getLogID(), changedDataContainer, con);

			}

			con.commit();

		} catch (SQLException sqle) {

			String msg = "The data container of changed instance '%s' with ID '%s' / log ID '%s' could not be deleted and stored again properly.";

			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());

			throw new InternalServiceException(msg, sqle);

		} catch (IOException ioe) {

			String msg = "The data container of changed instance '%s' with ID '%s' / log ID '%s' could not be stored again properly due to serialisation problems of BLOBs.";

			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());

			throw new InternalServiceException(msg, ioe);

		} finally {

			super.sessionFinished(session);

		}

	}

	@Override
	public void instanceTerminated(SessionToken session, ExecutableInstance instance, DataContainer dataContainer) {

		super.sessionActive(session);

		try (IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, getDataSource().getConnection(false))) {

			ExtendedConnection con = qCon.getWrapped();

			deleteInstanceDataContainer(instance.getLogID(), con);

			if (dataContainer != null) {

				// As in instanceChanged, the deletion is committed first. A failure while storing
				// leaves the terminated instance without a data container.
				con.commit();

				storeInstanceDataContainer(instance.getLogID(), dataContainer, con);

			}

			con.commit();

		} catch (SQLException sqle) {

			String msg = "The data container of terminated instance '%s' with ID '%s' / log ID '%s' could not be stored properly.";

			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());

			throw new InternalServiceException(msg, sqle);

		} catch (IOException ioe) {

			String msg = "The data container of terminated instance '%s' with ID '%s' / log ID '%s' could not be stored properly due to serialisation problems of BLOBs.";

			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());

			throw new InternalServiceException(msg, ioe);

		} finally {

			super.sessionFinished(session);

		}

	}

	// Removes all data of an instance: container, data elements, ID mapping and savepoints. Unless
	// DELETE_DATA is set, the data elements are archived first.
	@Override
	public void archiveInstance(SessionToken session, UUID instanceID) {
		super.sessionActive(session);

		try (IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, getDataSource().getConnection(false))) {

			ExtendedConnection con = qCon.getWrapped();

			// Every following read and delete uses the log ID, not the instance ID passed in.
			UUID instanceLogID = getLogIDForInstanceID(con, instanceID);

			// Archiving happens only when DELETE_DATA is false. The archive copies the elements
			// before the rows are deleted below, and the deletion runs in either case.
			if (!DELETE_DATA) {

				List<DbArchiveDataElement> dataElements = readDataElements(instanceLogID, con);

				DbDataManagerArchive archive = null;

				// A non-null terminateMigration selects DbDataManagerArchiveBm instead of the
				// plain archive.
				if (terminateMigration != null) {
					archive = new DbDataManagerArchiveBm(getDataSource(), this);
				} else {
					archive = new DbDataManagerArchive(getDataSource(), this);
				}

				archive.archiveDataElements(dataElements);

				String msg = "Data elements for instance with ID %s has been archived and will now be deleted.";
				logger.log(Level.INFO, String.format(msg, instanceID));
			}

			deleteInstanceDataContainer(instanceLogID, con);

			try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement("DELETE FROM dataElements  WHERE instanceID_hi = ? AND instanceID_lo = ?"))) {
				PreparedStatement deleteElementStmt = qps.getWrapped();
				// Rows are keyed by the log ID split into two longs: most significant bits go to
				// _hi, least significant to _lo. For example, 00000000-0000-0001-0000-000000000002
				// gives hi 1 and lo 2.
				deleteElementStmt.setLong(1, instanceLogID.getMostSignificantBits());
				deleteElementStmt.setLong(2, instanceLogID.getLeastSignificantBits());
				deleteElementStmt.executeUpdate();
			}

			// Passing null as the instance ID clears the mapping stored for this log ID.
			updateLogIDForInstanceID(con, null, instanceLogID);

			try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement("DELETE FROM DM_Savepoint WHERE instanceID_hi = ? AND instanceID_lo = ?"))) {
				PreparedStatement deleteSavepointsStmt = qps.getWrapped();
				deleteSavepointsStmt.setLong(1, instanceLogID.getMostSignificantBits());
				deleteSavepointsStmt.setLong(2, instanceLogID.getLeastSignificantBits());
				deleteSavepointsStmt.executeUpdate();
			}

			String msg = "Data elements for instance with ID %s has been deleted because they were archived.";
			logger.info(String.format(msg, instanceLogID));

			// Container, data elements, mapping and savepoints are removed in this single commit.
			con.commit();

		} catch (SQLException sqle) {

			throw new InternalServiceException("Could not connect to database.", sqle);

		} finally {

			super.sessionFinished(session);

		}
	}

}
