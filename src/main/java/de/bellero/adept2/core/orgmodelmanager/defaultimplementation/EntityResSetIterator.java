package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.util.DataSourceException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Default implementation of the {@link ResultSetRemoteIterator} to access a
 * result set retrieved from the database, containing a virtual table for
 * Entities of a certain type.
 */
public class EntityResSetIterator extends ResultSetRemoteIterator<Entity> {

    /**
     * The explorer converts each row into an Entity.
     */
    private final DefaultModelExplorer modelExplorer;
    private final EntityType entType;
    private final AttributeMetaData attributeMetas;
    private final Map<ResultSet, Collection<String>> rsColNames;
    private final String[] attributes;

    /**
     * Initialize a new EntityResSetIterator.
     * 
     * @param resultSet
     *          The ManagedResultSet from which to read the candidates.
     * @param aliveTime
     *          The maximum alive time before this iterator will be closed.
     * @param modelExplorer
     *          The DefaultModelExplorer to construct Entity objects from the
     *          ResultSet.
     * @param entType
     *          The EntityType of the entities in this ResultSet.
     * @param attributeMetas
     *          The AttributeMetaData wrapping information about the attributes.
     * @param attributes
     *          The relevant attributes by which will be filtered. Filtered by
     *          DefaultModelExplorer#filterAttributes(String[], AttributeMetaData). 
     * @throws DataSourceException
     *          If an unexpected error occurs.
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    public EntityResSetIterator(ManagedResultSet resultSet, long aliveTime, DefaultModelExplorer modelExplorer,
            EntityType entType, AttributeMetaData attributeMetas, String[] attributes) throws DataSourceException {
        
        super(resultSet, aliveTime);

        this.modelExplorer = modelExplorer;
        this.entType = entType;
        this.attributeMetas = attributeMetas;
        // Cloned so the caller changing its array later does not change which attributes are read.
        this.attributes = attributes.clone();

        // Column names are cached per ResultSet, so the metadata is read once and not for every
        // row.
        this.rsColNames = new HashMap<>();
    }

    public EntityResSetIterator(ManagedResultSet resultSet, long aliveTime, long aliveTimeExtension,
            DefaultModelExplorer modelExplorer, EntityType entType, AttributeMetaData attributeMetas, Logger logger,
            String... attributes) throws DataSourceException {

        // This constructor also takes an alive-time extension and a logger, both passed on to the
        // superclass.
        super(resultSet, aliveTime, aliveTimeExtension, logger);

        this.modelExplorer = modelExplorer;
        this.entType = entType;
        this.attributeMetas = attributeMetas;
        this.attributes = attributes.clone();

        this.rsColNames = new HashMap<>();
    }

    @Override
    protected Entity getObject(ResultSet resultSet) throws SQLException, DataSourceException {

        Collection<String> colNames;

        // The lock makes the check and the insert one step, so the column names are read only once
        // per ResultSet.
        synchronized (rsColNames) {
            if (!rsColNames.containsKey(resultSet)) {
                colNames = MetaDataTools.readColNamesContainedIn(resultSet, false);
                rsColNames.put(resultSet, colNames);
            } else {
                colNames = rsColNames.get(resultSet);
            }
        }

        // Only the columns present in the result set are mapped, together with the chosen
        // attributes.
        return modelExplorer.rowToEntity(entType, resultSet, attributeMetas, attributes, colNames);
    }

    @Override
    public void close() throws IOException {

        synchronized (rsColNames) {
            // The cache is cleared before the superclass closes the result set, so no ResultSet
            // stays referenced after close.
            rsColNames.clear();
        }
        super.close();
    }
}
