package de.bellero.adept2.extensions.exesupport.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.configuration2.Configuration;

/**
 * Check for activities of type <code>de.bellero.exe.EXE</code>, checking the GUI context, the
 * command URI, the command line arguments and the parameters of the activity.
 */
public class ExeCheck extends AbstractExecutableComponentCheck {

    /**
     * the ID of this check.
     */
    private static final String CHECK_ID = "EXE Activity Check";
    
    /**
     * The bundle containing all localised message keys.
     */
    private static final String BUNDLE = "de.bellero.adept2.extensions.exesupport.checks.ESBundle";


    /**
     * Constructor for creating a new check of type <code>{@value #CHECK_ID}</code>.
     * 
     * @param configuration the configuration extracted from the properties file
     * @param checkProvider the check provider containing this check and associated with the
     *        official checking mechanism
     */
    public ExeCheck(Configuration configuration, AllExecutableComponentChecks checkProvider) {
        // The configuration is not used; only the type ID and check ID reach the superclass.
        super("de.bellero.exe.EXE", CHECK_ID, checkProvider);
    }


    /**
     * Delegate constructor for creating a new check of type <code>{@value #CHECK_ID}</code>. (See
     * constructor {@link #ExeCheck(Configuration, AllExecutableComponentChecks)}).
     * 
     * @param configuration the configuration extracted from the properties file
     * @param checkProvider the check provider containing this check and associated with the
     *        official checking mechanism
     * @param registry ignored
     */
    public ExeCheck(Configuration configuration, AllExecutableComponentChecks checkProvider, Registry registry) {
        this(configuration, checkProvider);
    }

    /**
     * Delegate constructor for creating a new check of any activity type other than
     * <code>de.bellero.exe.EXE</code>.
     * 
     * @param configuration the configuration extracted from the properties file (ignored)
     * @param checkProvider the check provider containing this check
     * @param typeID the activity type checked by this check
     * @param checkID the ID of this check
     */
    protected ExeCheck(Configuration configuration, AllExecutableComponentChecks checkProvider, String typeID, String checkID){
        // The configuration is ignored here as well, so subclasses must pass their own type and
        // check IDs.
        super(typeID, checkID, checkProvider);
    }


    /**
     * Performs the check on the provided activity.
     * <p>
     * In short, this check
     * <ol>
     * <li>checks the GUI context of the activity (see {@link #checkGUIContext(AbstractActivity)})</li>
     * <li>Command URI is set, is a valid URI and is actually a file URI.</li>
     * <li>Command Line Arguments contain the positions of the input parameters.</li>
     * <li>No User-Defined Type input parameters exist (except STDIN).</li>
     * <li>At most one output parameter exists (except STDOUT and STDERR).</li>
     * <li>Output parameter's position configuration is <code>0</code>.</li>
     * <li>Output parameter's data type is {@link ProcessConstants.AdeptDataType#INTEGER}.</li>
     * <li>Input parameter positions are valid, unique and numbered consecutively from 1.</li>
     * </ol>
     * </p>
     * 
     * @param activity the activity to check
     */
    public void performCheckSpi(AbstractActivity activity) {

        // 1. check GUI context
        checkGUIContext(activity);

        // 2. determine Command URI and check it
        ActivityConfiguration conf = activity.getConfiguration();
        String commandURI = conf.getString("CommandURI");
        // A missing or empty URI gives one failure and skips URI parsing entirely.
        if (commandURI == null || commandURI.equals("")) {
            addReportEntry(CheckReport.ResultType.FAILURE, "ActivityRequiresCommandUri", BUNDLE);
        } else {
            try {
                URI uri = new URI(commandURI);
                // The scheme must be exactly lowercase "file". For example, "/usr/bin/tool" has no
                // scheme and "FILE:/x" does not match, so both fail.
                if (uri.getScheme() == null
                        || !uri.getScheme().equals("file")) {
                    addReportEntry(CheckReport.ResultType.FAILURE, "IsNotAFileUri", BUNDLE, NonLocalisedString.nonLoc(uri));
                }
            } catch (URISyntaxException e) {
                // The raw string is reported here, because it could not be parsed into a URI.
                addReportEntry(CheckReport.ResultType.FAILURE, "FileUriNotValid", BUNDLE, NonLocalisedString.nonLoc(commandURI));
            }
        }

        // 3. determine Command Line Arguments and check it
        String arguments = conf.getString("CommandLineArguments");

        // see what input parameters there are.
        Set<Parameter> nonVirtualInputParams = new HashSet<Parameter>();
        for (Parameter parameter : activity.getParameters(ActivityConstants.AccessType.READ)) {
            if (!parameter.isVirtual()) {
                nonVirtualInputParams.add(parameter);
            }
        }

        // Without configured arguments, no position is required to appear in the command line.
        if (null != arguments) {
            for (Parameter p : nonVirtualInputParams) {
                String pos = p.getConfiguration().getString("position");
                // This is a plain substring test, so position "1" is also satisfied by "%12".
                // Parameters without a position are skipped here; getAndCheckParameterPositions
                // reports them later.
                if (pos != null && !arguments.contains("%" + pos)) {
                    addReportEntry(CheckReport.ResultType.FAILURE, "ParameterNotAppearInCLA", BUNDLE, NonLocalisedString.nonLoc(pos));
                }
            }
        }

        // 4. don't allow any user-defined type parameters (except STDIN)
        for (Parameter parameter : nonVirtualInputParams) {
            // One identical failure is added per offending parameter, without naming the
            // parameter.
            if (parameter.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
                if (!parameter.getName().equals("STDIN")) {
                    addReportEntry(CheckReport.ResultType.FAILURE, "UDTParametersForbidden", BUNDLE);
                }
            }
        }

        // 5. determine output parameters
        Set<Parameter> nonVirtualOutParams = new HashSet<Parameter>();
        for (Parameter parameter : activity.getParameters(ActivityConstants.AccessType.WRITE)) {
            if (!parameter.isVirtual()) {
                nonVirtualOutParams.add(parameter);
            }
        }

        // 6. at most one output parameter (except STDOUT and STDERR)
        boolean foundReturnParameter = false;
        // HashSet order is unspecified. With several candidates, which one is treated as the
        // return parameter, and so gets the position and type checks, is arbitrary.
        for (Parameter parameter : nonVirtualOutParams) {
            // ignore STDOUT and STDERR here ...
            if (parameter.getName().equals("STDERR") || parameter.getName().equals("STDOUT")) {
                continue;
            }
            // else...
            if (foundReturnParameter) {
                // Extra return parameters only get this failure; their position and type are not
                // checked.
                addReportEntry(CheckReport.ResultType.FAILURE, "OnlyOneReturnParameter", BUNDLE);
                continue;
            }
            foundReturnParameter = true;

            // 7. parameter position is set to 0
            String positionS = parameter.getConfiguration().getString("position");
            // Only the exact string "0" passes; "00" or " 0" fail.
            if (positionS == null || !positionS.equals("0")) {
                addReportEntry(CheckReport.ResultType.FAILURE, "PositionMustBeNull", BUNDLE);
            }

            // 8. parameter's data type is integer
            if (parameter.getDataType() != ProcessConstants.AdeptDataType.INTEGER) {
                addReportEntry(CheckReport.ResultType.FAILURE, "DataTypeMustBeInteger", BUNDLE);
            }
        }

        // 9. determine input parameter positions
        Map<Integer, Parameter> readByPosition = new TreeMap<Integer, Parameter>();
        // Only input parameters are indexed. Output parameters are checked for position "0" above,
        // and STDIN is skipped inside.
        getAndCheckParameterPositions(ActivityConstants.AccessType.READ, nonVirtualInputParams, readByPosition);

        // 10. input parameter positions are numbered consecutively from 1 to n
        int pos = 1;
        // TreeMap yields positions in ascending order. For example, with {1, 2, 4} the loop
        // expects 3, finds 4, and reports (parameter at 4, 3, 4). With {0, 1} it fails at once. An
        // empty map passes.
        for (int paramPos : readByPosition.keySet()) {
            if (paramPos != pos) {
                addReportEntry(CheckReport.ResultType.FAILURE, "ParameterPositionsNotConnected", BUNDLE,
                        readByPosition.get(paramPos), NonLocalisedString.nonLoc(pos), NonLocalisedString.nonLoc(paramPos));
                // Only the first gap is reported.
                break;
            }
            pos += 1;
        }
    }

    /**
     * Checks the GUI context of the given activity; this implementation requires
     * <code>"NullContext"</code>. Subclasses may override this to check for other GUI contexts.
     * <p>
     * If the GUI context's ID is not matching as expected, a failure report entry is added.
     * </p>
     * 
     * @param activity the activity to check
     */
    protected void checkGUIContext(AbstractActivity activity) {
        // Only the exact, case-sensitive ID "NullContext" is accepted.
        if (!activity.getGUIContextID().equals("NullContext")) {
            // not the null context -> create appropriate failure report
            addReportEntry(CheckReport.ResultType.FAILURE, "ActivityRequiresNullGUIContext", BUNDLE);
        }

    }

    /**
     * Analyses the positions configuration of parameters in a given set of parameters.
     * 
     * @param accessType The access type of the given parameter - only used for correct error messages.
     * @param parameters The set of parameters to check.
     * @param byPosition A map filled while checking with the parameters by their valid position.
     */
    protected void getAndCheckParameterPositions(ActivityConstants.AccessType accessType,
                                                 Set<Parameter> parameters, Map<Integer, Parameter> byPosition) {
        for (Parameter parameter : parameters) {

            // ignore virtual parameters
            if (parameter.isVirtual()){
                // performCheckSpi already passes only non-virtual parameters, but other callers
                // may not.
                continue;
            }

            // STDERR, STDIN and STDOUT do not require a position
            String name = parameter.getName();
            if (name.equals("STDERR") || name.equals("STDIN") || name.equals("STDOUT")){
                continue;
            }
            
            String positionString = parameter.getConfiguration().getString("position");

            // An empty position is treated the same as a missing one.
            boolean posNotSet = positionString == null || positionString.equals("");
            if (posNotSet) {
                String msg =
                        ActivityConstants.AccessType.READ == accessType ? "InputParameterMissingPosition" : "OutputParameterMissingPosition";

                addReportEntry(CheckReport.ResultType.FAILURE, msg, BUNDLE, parameter);
                continue;
            }

            int position;
            try {
                // parseInt accepts a sign ("+3", "-1") but rejects whitespace, decimals and values
                // outside the int range. Those cases are reported as invalid rather than thrown.
                position = Integer.parseInt(positionString);
            } catch (NumberFormatException ex) {
                String msg =
                        (ActivityConstants.AccessType.READ == accessType ? "InputParameterHasInvalidPositionValue"
                                : "OutputParameterHasInvalidPositionValue");

                addReportEntry(CheckReport.ResultType.FAILURE, msg, BUNDLE, parameter);
                continue;
            }

            // The first parameter iterated keeps the position, and later ones are reported. With a
            // HashSet, which parameter is reported is arbitrary.
            if (byPosition.containsKey(position)) {
                String msg = (ActivityConstants.AccessType.READ == accessType ? "InputParameterPositionAlreadyUsed"
                        : "OutputParameterPositionAlreadyUsed");

                addReportEntry(CheckReport.ResultType.FAILURE, msg, BUNDLE, parameter);
                continue;
            }

            // Only present, numeric and unique positions enter the map. The consecutive-numbering
            // check therefore sees no rejected parameters.
            byPosition.put(position, parameter);

        }
    }
}
