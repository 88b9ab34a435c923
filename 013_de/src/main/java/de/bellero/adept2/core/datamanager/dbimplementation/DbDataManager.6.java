package de.bellero.adept2.core.datamanager.dbimplementation;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultInstanceDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

@ConfigurationDescription( properties = {
        @Property( name = "DeleteData", type = Property.Type.BOOLEAN, defaultValue = "true", description = "Whether data should be deleted instead of archived, that is data is removed completely from the database and will not get moved to the archive database." ),
        @Property( name = "CacheSize", type = Property.Type.LONG, defaultValue = "100000", description = "Specifies the size for the cache for the instanceID -> instanceLogID mapping. If this value is 0 or less, no caching will be used. Whether caching applies and how the size is used(for instance the size specifies the whole cache or the size per cached object type) depends on the used storage implementation." ),
        @Property( name = "InitialServerStreamAliveTime", type = Property.Type.LONG, defaultValue = "80000", description = "The time in milliseconds to keep server streams of the data manager alive after creating it and without accessing it. The server stream holds a wrapped input stream open." ),
        @Property( name = "ServerStreamAliveTimeExtension", type = Property.Type.LONG, defaultNull = true, restrictions = "range: 0 to x", description = "The time in milliseconds to extend the time a server stream will be kept alive after each access. If this is not configured, the initial alive time will be used for extension." ),
        @Property( name = "RetrieveDataValuesSar", defaultValue = "Role(name='Supervisor')", description = "The SAR specifying the users that may retrieve the data values of all instances." ),
        @Property( name = "UseBlobDataWithoutPool", defaultValue = "${arflow:confVar.UseBlobDataWithoutPool}", description = "The configuration value enforcing the usage of old BLOB values, that continue using the BLOB values within the tables even after the BLOB pool has been created and filled. Do not use this unless you know what you are doing!" ),
        @Property( name = "MigrateBlobInMemory", defaultValue = "${arflow:confVar.MigrateBlobInMemory}", description = "The configuration value enforcing the BLOB migration within memory. Do not use this unless you know what you are doing!" ),
        @Property( name = "DeleteBlobDataWhileMigrating", defaultValue = "${arflow:confVar.DeleteBlobDataWhileMigrating}", description = "The configuration value enforcing the deletion of BLOB while migrating to the BLOB pool, that is, right after a BLOB value has been moved to the pool, it will be removed from the originating table. Do not use this unless you know what you are doing!" ),
        @Property( name = "ConcurrentBlobDataMigrations", defaultValue = "${arflow:confVar.ConcurrentBlobDataMigrations}", description = "The amount of concurrent BLOB value table migrations. The default is 1. Do not use this unless you know what you are doing!" ),
        @Property( name = "MaxCleanupPoolSize", type = Property.Type.INT, defaultValue = "10", description = "The maximum number of executor threads for cleaning up the BLOB pool. At least 2 will be used." ),
        @Property( name = "GeneralCleanupPoolPeriod", type = Property.Type.INT, defaultValue = "3600", description = "The time in seconds between two runs of the general BLOB pool cleanup. A cleanup for a specific BLOB will be unaffected and run immediately. General cleanups are triggered in case one or several BLOB values are potentially no longer required but the concrete value cannot be determined. Setting this value too low will fire a lot of complex SQL updates, setting it too high may lead to the updates running very long due to deleting many rows." )
} )
public class DbDataManager extends AbstractAuthenticatedService implements DataManager
{
    // Used to create the PluginData objects of loaded containers.
    protected CommonModelFactory cmf;

    // Reads typed parameter values from result rows.
    protected DbSessionStateManager sessionStateManager;

    // Loads the data container stored for an instance log ID, or returns null when no container
    // row exists. The isIdc flag of that row decides the result type: an InstanceDataContainer
    // built from parameters, user attributes and plugins only, or a DbDataContainer that also
    // carries the instance ID, node, iteration and unsaved savepoints.
    private DataContainer loadInstanceDataContainer( UUID instanceLogID, ExtendedConnection con ) throws SQLException
    {
        DataContainer ret = null;

        UUID instId = null;
        // Sentinel values; they are only replaced for non-IDC rows, where they are passed on to
        // the DbDataContainer.
        int nodeId = Integer.MIN_VALUE;
        int iteration = Integer.MIN_VALUE;

        boolean isIdc = false;
        try( IoTools.Quiet<PreparedStatement> qps = IoTools.quiet( logger,
                con.prepareStatement( "SELECT ID_, instanceId_hi, instanceId_lo, nodeId, nodeIteration, readOnly, isIdc FROM DM_InstanceDataContainer WHERE instanceLogId_hi = ? AND instanceLogId_lo = ?" ) ) )
        {
            PreparedStatement pstmt = qps.getWrapped();
            // Only the first matching container row is used.
            pstmt.setMaxRows( 1 );
            // The UUID is stored as two signed longs, the high and low halves, matching the _hi
            // and _lo columns.
            pstmt.setLong( 1, instanceLogID.getMostSignificantBits() );
            pstmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
            try( IoTools.Quiet<ResultSet> qrs = IoTools.quiet( logger, pstmt.executeQuery() ) )
            {
                ResultSet rs = qrs.getWrapped();
                if( rs.next() )
                {
                    isIdc = rs.getBoolean( "isIdc" );
                    if( !isIdc )
                    {
                        instId = new UUID( rs.getLong( "instanceId_hi" ), rs.getLong( "instanceId_lo" ) );
                        nodeId = rs.getInt( "nodeId" );
                        iteration = rs.getInt( "nodeIteration" );
                    }
                }
                else
                {
                    // Without a container row nothing else is queried and no values need closing.
                    return null;
                }
            }
        }

        Map<String, ProcessConstants.AdeptDataType> inTypes = new HashMap<>();
        Map<String, Serializable> inValues = new HashMap<>();
        Map<String, ProcessConstants.AdeptDataType> outTypes = new HashMap<>();
        Map<String, Serializable> outValues = new HashMap<>();
        // The nested finally blocks close all loaded parameter values on every exit path,
        // including a normal return, so any closeable values are closed once the container has
        // been built. Output values are closed before input values.
        try
        {
            try
            {
                try( IoTools.Quiet<PreparedStatement> qps = IoTools.quiet( logger,
                        con.prepareStatement( "SELECT p.paramName, p.inputParam, p.dataType, p.udtType AS udtName, p.BooleanValue, p.IntegerValue, p.FloatValue, p.StringValue, p.uriValue, bp.blob FROM "
                                + "DM_IdcParameter p JOIN DM_InstanceDataContainer d ON p.idc_ID = d.ID_ LEFT OUTER JOIN DM_BlobPool bp ON p.blob_ID = bp.ID_ "
                                + "WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ?" ) ) )
                {
                    PreparedStatement pstmt = qps.getWrapped();
                    // Parameter rows are fetched from the database in batches of 50.
                    pstmt.setFetchSize( 50 );
                    pstmt.setLong( 1, instanceLogID.getMostSignificantBits() );
                    pstmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
                    try( IoTools.Quiet<ResultSet> qrs = IoTools.quiet( logger, pstmt.executeQuery() ) )
                    {
                        ResultSet rs = qrs.getWrapped();
                        while( rs.next() )
                        {
                            String paramName = rs.getString( "paramName" );
                            boolean input = rs.getBoolean( "inputParam" );

                            int intType = rs.getInt( "dataType" );
                            Serializable value;
                            ProcessConstants.AdeptDataType type;
                            // A null data type yields a parameter with null type and null value,
                            // which is still recorded under its name.
                            if( rs.wasNull() )
                            {
                                type = null;
                                value = null;
                            }
                            else
                            {
                                type = ProcessConstants.AdeptDataType.valueOf( intType );

                                Pair<Boolean, Serializable> valuePair = sessionStateManager.getValueFrom( rs, type );
                                // When the first element is true the stored value is taken as
                                // null, whatever the second element holds.
                                if( valuePair.getFirst() )
                                {
                                    value = null;
                                }
                                else
                                {
                                    value = valuePair.getSecond();
                                }
                            }

                            // Input and output parameters are kept apart, so one name may occur in
                            // both directions; a repeated name within one direction keeps the last
                            // row.
                            if( input )
                            {
                                inTypes.put( paramName, type );
                                inValues.put( paramName, value );
                            }
                            else
                            {
                                outTypes.put( paramName, type );
                                outValues.put( paramName, value );
                            }
                        }
                    }
                }

                Map<String, String> userAttributes = new HashMap<>();
                Map<String, Set<String>> suppPlugins = new HashMap<>();
                Map<String, Map<String, String>> pluginData = new HashMap<>();

                // the RIGHT join makes sure data is retrieved even when there is only an IDC with no user attributes and no plugins
                try( IoTools.Quiet<PreparedStatement> qps = IoTools.quiet( logger,
                        con.prepareStatement(
                                "SELECT u.uaKey, u.uaValue, p.pluginID, p.pluginExtensionPointID, p.dataKey, p.dataValue FROM DM_IdcUserAttribute u "
                                        + "RIGHT JOIN DM_InstanceDataContainer d ON u.idc_ID = d.ID_ LEFT JOIN DM_IdcPlugin p ON p.idc_ID = d.ID_ "
                                        + "WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ?" ) ) )
                {
                    PreparedStatement pstmt = qps.getWrapped();
                    pstmt.setFetchSize( 50 );
                    pstmt.setLong( 1, instanceLogID.getMostSignificantBits() );
                    pstmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
                    try( IoTools.Quiet<ResultSet> qrs = IoTools.quiet( logger, pstmt.executeQuery() ) )
                    {
                        ResultSet rs = qrs.getWrapped();
                        // Joining user attributes and plugins on the same container yields their
                        // cross product, e.g. 2 attributes and 3 plugin rows give 6 rows. The maps
                        // and sets absorb the repeated entries, so each attribute and plugin value
                        // is kept once.
                        while( rs.next() )
                        {
                            String uaKey = SQLTools.getString( rs, 1 );
                            // wasNull refers to the column read just before, so each check has to
                            // follow its read directly.
                            if( !rs.wasNull() )
                            {
                                userAttributes.put( uaKey, SQLTools.getString( rs, 2 ) );
                            }

                            String pluginId = SQLTools.getString( rs, 3 );
                            if( !rs.wasNull() )
                            {
                                // A plugin is listed for its extension point even if it has no
                                // data rows.
                                String extPointId = SQLTools.getString( rs, 4 );

                                if( !suppPlugins.containsKey( extPointId ) )
                                {
                                    suppPlugins.put( extPointId, new HashSet<>() );
                                }
                                suppPlugins.get( extPointId ).add( pluginId );

                                String dataKey = SQLTools.getString( rs, 5 );
                                // Plugins without data appear in suppPlugins but get no entry in
                                // pluginData.
                                if( !rs.wasNull() )
                                {
                                    if( !pluginData.containsKey( pluginId ) )
                                    {
                                        pluginData.put( pluginId, new HashMap<>() );
                                    }

                                    pluginData.get( pluginId ).put( dataKey, SQLTools.getString( rs, 6 ) );
                                }
                            }
                        }
                    }
                }

                // Turns the raw key-value maps into PluginData objects, one per plugin that has
                // data.
                Map<String, PluginData> realPluginData = new HashMap<>();
                for( Map.Entry<String, Map<String, String>> dat : pluginData.entrySet() )
                {
                    realPluginData.put( dat.getKey(), cmf.createPluginData( dat.getKey(), dat.getValue() ) );
                }

                if( isIdc )
                {
                    Logger lgr = getClassSpecificJulLogger( InstanceDataContainer.class );
                    ret = new DefaultInstanceDataContainer( inTypes, inValues, outTypes, outValues, suppPlugins, realPluginData, userAttributes, lgr );
                }
                else
                {
                    // Savepoints are only loaded for non-IDC containers.
                    Triple<List<String>, Map<String, byte[]>, Map<String, Map<String, Serializable>>> triple = loadUnsavedSavepoints( instanceLogID, con );
                    try
                    {
                        Map<String, byte[]> sessionStates = triple.getSecond();
                        // The current session state is stored under the null key of the session
                        // state map; a missing map gives a null state.
                        byte[] sessionState = sessionStates != null ? sessionStates.get( null ) : null;
                        Logger lgr = getClassSpecificJulLogger( DataContainer.class );
                        ret = new DbDataContainer( instId, nodeId, iteration, inTypes, inValues, outTypes, outValues, sessionState, triple.getFirst(), sessionStates, triple.getThird(), suppPlugins,
                                realPluginData, userAttributes, lgr );
                    }
                    finally
                    {
                        // This runs whether or not the container construction succeeds, closing
                        // every value of every loaded savepoint.
                        if( triple.getThird() != null )
                        {
                            for( Map<String, Serializable> spv : triple.getThird().values() )
                            {
                                IoTools.closeLogged( logger, spv.values() );
                            }
                        }
                    }
                }
            }
            finally
            {
                IoTools.closeLogged( logger, outValues.values() );
            }
        }
        finally
        {
            IoTools.closeLogged( logger, inValues.values() );
        }
        return ret;
    }

}
