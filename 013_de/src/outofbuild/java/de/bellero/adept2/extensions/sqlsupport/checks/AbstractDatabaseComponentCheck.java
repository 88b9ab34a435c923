/*
 * Validates the database connection settings in an activity's configuration and reports each
 * missing one as a failure. performCheckSpi picks one of two modes: if a data source name entry is
 * set, only that name is checked; otherwise the driver, connection URL, user name and password
 * entries are checked. Subclasses run it before their own checks and reuse reportMissingConfEntry
 * for their own entries.
 */
package de.bellero.adept2.extensions.sqlsupport.checks;

import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.util.CheckReport.ResultType;

/**
 * Abstract check for SQL related components.
 */
public class AbstractDatabaseComponentCheck extends AbstractExecutableComponentCheck
{

    /**
     * Constructor
     * 
     * @param checkProvider
     * @param activityTypeID
     * @param checkID
     */
    protected AbstractDatabaseComponentCheck( AllExecutableComponentChecks checkProvider, String activityTypeID, String checkID )
    {
        super( activityTypeID, checkID );
    }

    @Override
    protected void performCheckSpi( AbstractActivity activity )
    {
        ActivityConfiguration conf = activity.getConfiguration();

        // local database or database via datasource
        if ( isConfEntrySet( conf, "DB.DataSourceName" ) )
        {
            String dataSourceName = conf.getString( "DB.DataSourceName" );
            // An entry that is set can still fail here: DB.DataSourceName = "" is reported as
            // missing.
            if ( dataSourceName == null || dataSourceName.length() == 0 ) // value does not represent a datasource name
                reportMissingConfEntry( "DB.DataSourceName" );
        }
        else
        {
            // Without a data source, the four direct-connection entries are checked independently,
            // so one activity can receive up to four failure entries.
            if ( conf.getString( "DB.Driver" ) == null || conf.getString( "DB.Driver" ).equals( "" ) ) // value does not represent a driver program name
                reportMissingConfEntry( "DB.Driver" );
            String dbConnectionURL = conf.getString( "DB.ConnectionURL" );
            if ( dbConnectionURL == null || dbConnectionURL.equals( "" ) )
                reportMissingConfEntry( "DB.ConnectionURL" );
            if ( conf.getString( "DB.UserName" ) == null || conf.getString( "DB.UserName" ).equals( "" ) )
                reportMissingConfEntry( "DB.UserName" );
            // The password only has to be present; unlike the other three entries, an empty string
            // is accepted.
            if ( conf.getString( "DB.Password" ) == null )
                reportMissingConfEntry( "DB.Password" );
        }
    }

    /**
     * Adds one FAILURE entry naming the field and does not stop the check; e.g. "DB.Driver" yields
     * "The entry 'DB.Driver' of the activity's configuration is missing or has no value!".
     */
    protected void reportMissingConfEntry( String fieldName )
    {
        String msg = "The entry '%s' of the activity's configuration is missing or has no value!";
        msg = String.format( msg, fieldName );
        addReportEntry( ResultType.FAILURE, msg );
    }

}
