/*
 * Validates a scripting activity's configuration at modelling time and records each finding as a
 * report entry instead of throwing. performCheckSpi requires a string script-engine entry and a
 * string script entry, warns when the script is blank, then scans the JDBC URL and driver entries
 * for deprecated values. requireConf is the shared gate: entries bound to input parameters or
 * process configuration are only noted as uncheckable, absent entries are failures, and present
 * entries must parse as the requested data type.
 */
package de.bellero.adept2.extensions.scripting.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.extensions.scripting.common.Constants;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport.ResultType;

import org.apache.commons.configuration2.Configuration;

public class ScriptingComponentCheck extends AbstractExecutableComponentCheck {

    public ScriptingComponentCheck(
            final Configuration configuration,
            final AllExecutableComponentChecks checkProvider,
            final Registry registry ) {
        super( Constants.EC_NAME, Constants.CHECK_ID, checkProvider );
    }

    @Override
    protected void performCheckSpi( final AbstractActivity activity ) {
        final ActivityConfiguration conf = activity.getConfiguration();

        // The boolean result is ignored here because requireConf has already reported a missing or
        // unparsable engine entry, and checking goes on with the script entry.
        requireConf( conf, Constants.CONF_SCRIPT_ENGINE, AdeptDataType.STRING );

        // isBlank runs only when requireConf returned true, which means a static string value is
        // present; a runtime-bound script is never read here. A whitespace-only script gives a
        // warning, not a failure.
        if ( requireConf( conf, Constants.CONF_SCRIPT, AdeptDataType.STRING ) && conf.getString( Constants.CONF_SCRIPT ).isBlank() ) {
            addReportEntry( ResultType.WARNING, "ActTypeChecks.Scripting.ScriptIsEmpty", NonLocalisedString.nonLoc( Constants.CONF_SCRIPT ) );
        }

        // Runs whatever the earlier results were, so deprecated-driver warnings appear even when
        // the script entry failed.
        checkForDeprecatedCacheUsage( conf );
    }

    /**
     * Returns true only when the entry has a static value that parses as dataType; each false
     * return has already added exactly one report entry, so callers need not report again.
     */
    protected boolean requireConf( final ActivityConfiguration conf, final String entryName, final AdeptDataType dataType) {
        ArgChecks.notNull( entryName, "entryName" );
        ArgChecks.notNull( dataType, "dataType" );

        // Runtime binding is tested first because such entries may have no static string; e.g. a
        // Script taken from an input parameter yields INFO and false rather than a missing-entry
        // failure.
        if ( conf.fromInputParameter( entryName ) != null || conf.fromProcessConfiguration( entryName ) != null ) {
            // cannot be checked since the value depends on runtime data
            addReportEntry( ResultType.INFO, "ActTypeChecks.Scripting.ValueCannotBeChecked", NonLocalisedString.nonLoc( entryName ) );
            return false;
        }

        // Presence is tested through getString for every type, so the typed parse below only runs
        // on entries that have some raw value.
        if ( conf.getString( entryName ) == null ) {
            addReportEntry( ResultType.FAILURE, "ActTypeChecks.Scripting.ConfigurationEntryIsMissing", NonLocalisedString.nonLoc( entryName ) );
            return false;
        }

        if ( dataType != null ) {
            final Object value;

            // Types not listed here throw at check time instead of producing a report entry.
            switch ( dataType ) {
                case INTEGER:
                    value = conf.getInteger( entryName );
                    break;

                case FLOAT:
                    value = conf.getFloat( entryName );
                    break;

                case STRING:
                    value = conf.getString( entryName );
                    break;

                case BOOLEAN:
                    value = conf.getBoolean( entryName );
                    break;

                case DATE:
                    value = conf.getDate( entryName );
                    break;

                case URI:
                    value = conf.getURI( entryName );
                    break;

                case USERDEFINED:
                    value = conf.getUDT( entryName );
                    break;

                default:
                    throw new RuntimeException( "support not yet implemented for " + dataType );
            }

            // A null from the typed getter is taken as unparsable; e.g. an INTEGER entry holding
            // plain text passes the presence test above but is reported here with both the entry
            // name and the expected type.
            if ( value == null ) {
                addReportEntry( ResultType.FAILURE, "ActTypeChecks.Scripting.ConfigurationEntryCouldNotBeParsed",
                    NonLocalisedString.nonLoc( entryName ), NonLocalisedString.nonLoc( dataType ) );
                return false;
            }
        }

        return true;
    }

    /**
     * Plain substring matches on the raw static values; each of the two entries can add its own
     * warning independently.
     */
    protected void checkForDeprecatedCacheUsage( final ActivityConfiguration conf ) {
        String confString = conf.getString( Constants.CONF_JDBC_URL );

        if ( confString != null && confString.contains( "jdbc:Cache" ) ) {
            addReportEntry( ResultType.WARNING, "ActTypeChecks.Scripting.DeprecatedCacheUsageInURL" );
        }

        confString = conf.getString( Constants.CONF_JDBC_DRIVER );

        if ( confString != null && confString.contains( "com.intersys.jdbc.CacheDriver" ) ) {
            addReportEntry( ResultType.WARNING, "ActTypeChecks.Scripting.DeprecatedCacheUsageAsDriver" );
        }
    }

}
