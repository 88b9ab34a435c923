/*
 * Validates the configuration of an activity that runs an external executable: its GUI context,
 * its command URI, its command line arguments and its input and output parameters. performCheckSpi
 * drives every rule in a fixed order and, for each rule that fails, adds a FAILURE entry through
 * addReportEntry and carries on, so one activity can collect several entries. checkGUIContext is a
 * hook that AsyncExeCheck overrides to accept SWT contexts instead. getAndCheckParameterPositions
 * fills a map, supplied by the caller, from numeric position to input parameter, and
 * performCheckSpi then requires those positions to run 1, 2, 3 and so on.
 */
package de.bellero.adept2.extensions.exesupport.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.configuration.Configuration;

/**
 * This check ensures the activity configuration of an EXE activity is valid.
 * 
 */
public class ExeCheck extends AbstractExecutableComponentCheck
{
    private static final String CHECK_ID = "EXE Activity Check";


    /**
     * Create a new instance of this extension
     * 
     * @param configuration
     *            extension configuration
     * @param checkProvider
     *            Provides access to other check spis
     */
    public ExeCheck(Configuration configuration, AllExecutableComponentChecks checkProvider)
    {
        // This constructor fixes the type id to "de.bellero.exe.EXE". The configuration and the
        // check provider are not handed to the superclass.
        super("de.bellero.exe.EXE", CHECK_ID);
    }


    /**
     * Create a new instance of this extension; the registry is not used.
     */
    public ExeCheck(Configuration configuration, AllExecutableComponentChecks checkProvider, Registry registryRef)
    {
        // The constructor that takes a registry delegates here, so both public constructors reach
        // the superclass with the same type id and check id.
        this(configuration, checkProvider);
    }


    /**
     * Create a new instance of this extension (for derived classes).
     * 
     * @param configuration
     *            extension configuration
     * @param checkProvider
     *            Provides access to other check spis
     * @param typeID
     *            the type id
     * @param checkID
     *            the check id
     */
    protected ExeCheck(Configuration configuration, @SuppressWarnings("unused") AllExecutableComponentChecks checkProvider,
                       String typeID, String checkID)
    {
        // Derived checks such as AsyncExeCheck come through this constructor to supply their own
        // type id and check id.
        super(typeID, checkID);
    }


    @Override
    public void performCheckSpi(AbstractActivity activity)
    {
        // Virtual dispatch runs a subclass's GUI rule in place of the null-context rule below.
        checkGUIContext(activity);

        ActivityConfiguration conf = activity.getConfiguration();

        // Check the command URI of the activity configuration.
        String commandURI = conf.getString("CommandURI");

        // A null command URI and an empty one are reported alike, and the URI parsing is then
        // skipped.
        if( commandURI == null || commandURI.equals("") )
        {
            String message = "An EXE activity requires a command URI.";
            addReportEntry(CheckReport.ResultType.FAILURE, message);
        }
        else
        {
            // java.net.URI throws URISyntaxException on illegal characters, for example a space in
            // "my tool.exe", which leads to the "not a valid" message.
            try
            {
                // Check if the command URI is a file URI.
                URI uri = new URI(commandURI);

                // A relative URI such as "bin/run.exe" has a null scheme, and "C:/tools/x.exe"
                // parses with scheme "C". Both fail this test, and so does "FILE:/x", because the
                // comparison is case-sensitive.
                if( uri.getScheme() == null || !uri.getScheme().equals("file") )
                {
                    String message = String.format("A file URI is required, but '%s' is not a file URI.", uri);
                    addReportEntry(CheckReport.ResultType.FAILURE, message);
                }
            }
            catch( URISyntaxException e )
            {
                String message = String.format("'%s' is not a valid (file) URI.", commandURI);
                addReportEntry(CheckReport.ResultType.FAILURE, message);
            }
        }

        // Check the command line arguments of the activity configuration.
        String arguments = conf.getString("CommandLineArguments");

        // Virtual inputs are left out of every later parameter rule. This one set is reused by the
        // placeholder, UDT and position checks.
        Set<Parameter> nonVirtualInputParams = new HashSet<Parameter>();
        for( Parameter parameter : activity.getParameters(ActivityConstants.AccessType.READ) )
        {
            if( !parameter.isVirtual() )
            {
                nonVirtualInputParams.add(parameter);
            }
        }

        // When arguments are missing, only that one entry is added and the per-parameter
        // placeholder test is skipped.
        if( arguments == null || arguments.equals("") )
        {
            String message = "The EXE activity requires the command line arguments to be set.";
            addReportEntry(CheckReport.ResultType.FAILURE, message);
        }
        else
        {
            // Check if all parameters appear in the command line arguments.
            for( Parameter p : nonVirtualInputParams )
            {
                String pos = p.getConfiguration().getString("position");
                // The test is a plain substring search, so position "1" is also satisfied by
                // "%12". Parameters without a position are not reported here;
                // getAndCheckParameterPositions reports them, except for the standard stream
                // names.
                if( pos != null && !arguments.contains("%" + pos) )
                {
                    String message = String.format("The parameter with the position %s does not appear in the command "
                            + "line arguments", pos);
                    addReportEntry(CheckReport.ResultType.FAILURE, message);
                }
            }
        }

        // UDT input parameters are only allowed for STDIN.
        for( Parameter p : nonVirtualInputParams )
        {
            // Each user-defined input whose name is not STDIN adds its own entry.
            if( p.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED && !p.getName().equals("STDIN") )
            {
                String message = String.format("An EXE activity may not have UDT parameters (except STDIN).");
                addReportEntry(CheckReport.ResultType.FAILURE, message);
            }
        }

        Set<Parameter> nonVirtualOutParams = new HashSet<Parameter>();
        for( Parameter parameter : activity.getParameters(ActivityConstants.AccessType.WRITE) )
        {
            if( !parameter.isVirtual() )
            {
                nonVirtualOutParams.add(parameter);
            }
        }

        // Outputs other than STDOUT and STDERR are counted. The first one met becomes the return
        // parameter, and each further one only adds the "one return parameter" entry. HashSet
        // iteration order is not defined, so which output counts as first is not fixed.
        boolean foundReturnParameter = false;

        for( Parameter p : nonVirtualOutParams )
        {
            if( p.getName().equals("STDERR") || p.getName().equals("STDOUT") )
            {
                continue;
            }

            if( foundReturnParameter )
            {
                String message = "There must only be one return parameter.";
                addReportEntry(CheckReport.ResultType.FAILURE, message);
                continue;
            }

            foundReturnParameter = true;

            String positionS = p.getConfiguration().getString("position");

            // This is an exact string comparison, so "00" or " 0" fails even though it would parse
            // as zero.
            if( positionS == null || !positionS.equals("0") )
            {
                String message = "The position of the return parameter must be 0.";
                addReportEntry(CheckReport.ResultType.FAILURE, message);
            }

            if( p.getDataType() != ProcessConstants.AdeptDataType.INTEGER )
            {
                String message = "The data type of the return parameter must be INTEGER.";
                addReportEntry(CheckReport.ResultType.FAILURE, message);
            }
        }

        // Ensure all parameter positions are unique and correctly numbered.
        Map<Integer, Parameter> readByPosition = new TreeMap<Integer, Parameter>();
        // Only input parameters are mapped. Outputs are checked separately above, and parameters
        // with standard stream names are skipped inside the method.
        getAndCheckParameterPositions(ActivityConstants.AccessType.READ, nonVirtualInputParams, readByPosition);

        // read by position is ordered
        int pos = 1;
        // TreeMap keys come out in ascending order and are compared with the expected 1, 2, 3 and
        // so on. For keys {1,2,4}, 1 and 2 match, then 4 does not equal 3, so one entry is added
        // and the loop stops. Keys {0,1} fail at once because 0 is not 1. Only the first gap is
        // ever reported.
        for( int paramPos : readByPosition.keySet() )
        {
            if( paramPos != pos )
            {
                String message = String.format("The parameter positions are not connected. Expected position %s "
                        + "for parameter '%s' but found position %s", pos, readByPosition.get(paramPos).getName(),
                                               paramPos);
                addReportEntry(CheckReport.ResultType.FAILURE, message);
                break;
            }
            pos++;
        }

    }


    @SuppressWarnings("javadoc")
    protected void checkGUIContext(AbstractActivity activity)
    {
        // The base rule allows only "NullContext". The comparison throws if the activity returns a
        // null context id.
        if( !activity.getGUIContextID().equals("NullContext") )
        {
            String message = String.format("Activity requires a null GUI context.");
            addReportEntry(CheckReport.ResultType.FAILURE, message);
        }
    }


    @SuppressWarnings("javadoc")
    protected void getAndCheckParameterPositions(ActivityConstants.AccessType accessType, Set<Parameter> parameters,
                                                 Map<Integer, Parameter> byPosition)
    {
        for( Parameter parameter : parameters )
        {
            // Virtual parameters are skipped here as well, so a set that still contains them gives
            // the same result.
            if( parameter.isVirtual() )
            {
                continue;
            }

            String name = parameter.getName();
            // Standard stream parameters carry no position and are neither mapped nor reported.
            if( name.equals("STDERR") || name.equals("STDIN") || name.equals("STDOUT") )
            {
                continue;
            }

            String positionString = parameter.getConfiguration().getString("position");
            boolean posNotSet = positionString == null || positionString.equals("");

            if( posNotSet )
            {
                String message = String.format("%s Parameter '%s' missing the position in the activity type "
                        + "parameter configuration.", accessType, parameter.getName());
                addReportEntry(CheckReport.ResultType.FAILURE, message);
            }
            else
            {
                int position;
                try
                {
                    // Integer.parseInt accepts signed values such as "-3" or "+2". It throws on
                    // surrounding whitespace or on values outside the int range.
                    position = Integer.parseInt(positionString);
                }
                catch( NumberFormatException e )
                {
                    String message = String.format("%s Parameter '%s' has an invalid position value in the activity "
                            + "type parameter configuration.", accessType, parameter.getName());
                    addReportEntry(CheckReport.ResultType.FAILURE, message);
                    // An unparsable position skips the duplicate test, so the parameter never
                    // enters the map.
                    continue;
                }

                // The first parameter seen for a position keeps it, and later ones are reported
                // and left out of the map. Because set iteration order is not defined, which
                // parameter of a clashing pair gets reported can vary.
                if( byPosition.containsKey(position) )
                {
                    String message = String.format("%s Parameter '%s' has position which is used by another "
                            + "parameter.", accessType, parameter.getName());
                    addReportEntry(CheckReport.ResultType.FAILURE, message);
                }
                else
                {
                    byPosition.put(position, parameter);
                }
            }
        }
    }
}
