/*
 * Encodes deployment targets as single strings of the form "label | cluster | uri", decodes them
 * back into their parts, and splits the preference value that holds a comma-separated list of such
 * entries. createEntry and parseEntry mirror each other, using " | " as the separator. The
 * constants name the deploy command, its two parameters and the preference key.
 */
package de.bellero.adept2.ui.processrepositorybrowser;

import de.bellero.adept2.util.StringTools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeployTools
{
    public final static String COMMAND_ID           = "de.bellero.adept2.ui.processrepositorybrowser.DeployTo";

    public final static String PARAM_TARGET_CLUSTER = "targetCluster";

    public final static String PARAM_TARGET_URI     = "targetUri";

    public final static String PREF_DEPLOYMENT_TARGETS = "deploymentTargets";

    /**
     * Lazy groups make the first " | " split off the label; group 3 is set only when two
     * separators are present, and "." never spans a line break, so such input does not match.
     */
    static final Pattern ENTRY_PATTERN = Pattern.compile( "^(.*?)(?: \\| (.*?)(?: \\| (.*?))?)?$" );

    public static String createEntry( String label, String clusterName, String uri )
    {
        StringBuilder ret = new StringBuilder();
        
        // Empty parts are dropped: ("A","","u") gives "A | u", ("","C","u") gives " | C | u", and
        // ("","","u") gives just "u". None of the arguments may be null.
        if ( label.length() > 0 || clusterName.length() > 0 )
        {
            if ( label.length() > 0 )
                ret.append( label );
            
            ret.append( " | " );
            
            if ( clusterName.length() > 0 )
                ret.append( clusterName ).append( " | " );
        }
        
        ret.append( uri );
        
        return ret.toString();
    }

    /**
     * @return an array of 3 elements {@code { label, clusterName, uri } }.
     */
    public static String[] parseEntry( String entry )
    {
        String[] ret = new String[3];
        
        if ( entry != null )
        {
            Matcher matcher = ENTRY_PATTERN.matcher( entry );
            if ( matcher.matches() )
            {
                // Three parts fill all slots, two parts are read as label and uri with no cluster,
                // and one part is the uri alone; null or unmatched input leaves all three slots
                // null.
                if ( matcher.group( 3 ) != null )
                {
                    ret[0] = matcher.group( 1 );
                    ret[1] = matcher.group( 2 );
                    ret[2] = matcher.group( 3 );
                }
                else if ( matcher.group( 2 ) != null )
                {
                    ret[0] = matcher.group( 1 );
                    ret[2] = matcher.group( 2 );
                }
                else
                {
                    ret[2] = matcher.group( 1 );
                }
            }
        }
        
        return ret;
    }

    /**
     * @param prefString A comma separated list of deployment targets.
     */
    public static String[] parsePrefDeploymentTargets( String prefString )
    {
        String[] ret;
        
        if ( StringTools.hasValue( prefString ) )
        {
            // Whitespace around each comma is discarded, so "a , b" yields { "a", "b" }; when
            // StringTools.hasValue rejects the string, an empty array is returned instead.
            ret = prefString.split( "\\s*,\\s*" );
        }
        else
        {
            ret = new String[0];
        }
        
        return ret;
    }
}
