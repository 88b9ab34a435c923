package de.bellero.adept2.extensions.exesupport.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.configuration2.Configuration;

/**
 * Validates EXE activities. The command URI must use the file scheme. Input positions must be
 * referenced in the command line and run 1..n without gaps. There may be at most one output
 * besides STDOUT and STDERR, and it must be an INTEGER at position 0.
 */
public class ExeCheck
extends AbstractExecutableComponentCheck
{

	private static final String		CHECK_ID	= "EXE Activity Check";

	/**
	 * Creates the check for EXE activities.
	 * 
	 * @param globalConf
	 *            the global configuration
	 * @param checkProvider
	 *            provider of this check
	 */
	public ExeCheck(Configuration globalConf,
					AllExecutableComponentChecks checkProvider)
	{
		super("de.bellero.exe.EXE", CHECK_ID, checkProvider);
	}

	public ExeCheck(Configuration globalConf,
					AllExecutableComponentChecks checkProvider,
					Registry reg)
	{
		this(globalConf, checkProvider);
	}

	protected ExeCheck(Configuration globalConf,
					   AllExecutableComponentChecks checkProvider,
					   String typeID,
					   String checkID)
	{
		super(typeID, checkID, checkProvider);
	}

	/**
	 * Checks if the given activity has correct parameters and configuration settings.
	 * 
	 * @param activity
	 *            Activity
	 */
	public void performCheckSpi(AbstractActivity activity)
	{
		// check the GUI context
		checkGUIContext(activity);

		// check configuration
		ActivityConfiguration conf = activity.getConfiguration();

		// check if the URI of a file is specified
		String commandURI = conf.getString("CommandURI");
		// A missing CommandURI and an empty one are treated the same. The URI is parsed only when
		// a value is present.
		if (commandURI == null || commandURI.equals(""))
			addReportEntry(ResultType.FAILURE, "ActTypeChecks.EXE.ActivityRequiresCommandUri");
		else
			{
				// check if the URI is a proper URI and references a file
				try
				{
					URI uri = new URI(commandURI);
					// A relative URI has no scheme and fails here, as does any scheme other than
					// file.
					if (uri.getScheme() == null || !uri.getScheme().equals("file"))
						addReportEntry(ResultType.FAILURE, "ActTypeChecks.EXE.IsNotAFileUri", NonLocalisedString.nonLoc(uri));
				}
				catch (URISyntaxException e)
				{
					addReportEntry(ResultType.FAILURE, "ActTypeChecks.EXE.FileUriNotValid", NonLocalisedString.nonLoc(commandURI));
				}
			}

		// read input parameters and check if parameter with certain position is referenced
		// in command-line arguments
		String arguments = conf.getString("CommandLineArguments");
		Set<Parameter> nonVirtualInputParams = new HashSet<Parameter>();
		for (Parameter parameter : activity.getParameters(AccessType.READ))
			if (!parameter.isVirtual())
				nonVirtualInputParams.add(parameter);
		// Without CommandLineArguments this reference check is skipped. Parameters without a
		// position are skipped here and are reported later by getAndCheckParameterPositions.
		if (arguments != null)
			{
				for (Parameter p : nonVirtualInputParams)
					{
						String pos = p.getConfiguration().getString("position");
						// This is a plain substring test, so position 1 is also satisfied by "%12"
						// appearing in the arguments.
						if (pos != null && !arguments.contains("%" + pos))
							addReportEntry(ResultType.FAILURE, "ActTypeChecks.EXE.ParameterNotAppearInCLA", NonLocalisedString.nonLoc(pos));
					}
			}

		// STDIN is the only input allowed to be user-defined. Each other user-defined input adds
		// its own failure entry.
		for (Parameter parameter : nonVirtualInputParams)
			if (parameter.getDataType() == AdeptDataType.USERDEFINED
					&& !parameter.getName().equals("STDIN"))
				addReportEntry(ResultType.FAILURE, "ActTypeChecks.EXE.UDTParametersForbidden");

		// check output parameters
		Set<Parameter> nonVirtualOutParams = new HashSet<Parameter>();
		for (Parameter parameter : activity.getParameters(AccessType.WRITE))
			if (!parameter.isVirtual())
				nonVirtualOutParams.add(parameter);
		boolean foundReturnParameter = false;
		// STDERR and STDOUT are exempt, and any other output counts as the return parameter. Each
		// one after the first adds OnlyOneReturnParameter, and only the first has its position and
		// type checked. HashSet iteration order decides which one is first.
		for (Parameter parameter : nonVirtualOutParams)
			if (!parameter.getName().equals("STDERR")
					&& !parameter.getName().equals("STDOUT"))
				{
					if (foundReturnParameter)
						addReportEntry(ResultType.FAILURE, "ActTypeChecks.EXE.OnlyOneReturnParameter");
					else
						{
							foundReturnParameter = true;

							String positionS = parameter.getConfiguration().getString("position");
							if (positionS == null
									|| !positionS.equals("0"))
								addReportEntry(ResultType.FAILURE, "ActTypeChecks.EXE.PositionMustBeNull");
							if (parameter.getDataType() != AdeptDataType.INTEGER)
								addReportEntry(ResultType.FAILURE, "ActTypeChecks.EXE.DataTypeMustBeInteger");
						}
				}

		// check or identify the ordering of parameters
		Map<Integer, Parameter> readByPosition = new TreeMap<Integer, Parameter>();
		getAndCheckParameterPositions(AccessType.READ, nonVirtualInputParams, readByPosition);
		int pos = 1;
		// Positions must run 1, 2, 3 and so on. For example, {1, 2, 4} reports 4 where 3 was
		// expected. Only the first gap is reported. A key of 0 or below fails at the first step.
		for (int paramPos : readByPosition.keySet())
			{
				if (paramPos != pos)
					{
						addReportEntry(ResultType.FAILURE,
								"ActTypeChecks.EXE.ParameterPositionsNotConnected",
								readByPosition.get(paramPos), NonLocalisedString.nonLoc(pos),
								NonLocalisedString.nonLoc(paramPos));
						break; // no more reports
					}
				++pos;
			}
	}

	/**
	 * Checks if the given activity has a valid GUI context ID.
	 * 
	 * @param activity
	 *            Activity
	 */
	protected void checkGUIContext(AbstractActivity activity)
	{
		if (!activity.getGUIContextID().equals("NullContext"))
			addReportEntry(ResultType.FAILURE, "ActTypeChecks.EXE.ActivityRequiresNullGUIContext");
	}

	/**
	 * Gets the positions of the parameters and checks if they represent valid positions. If a problem
	 * has been found, a report entry will be added to the check result and the parameter will not be
	 * added to the map.
	 * 
	 * @param accessType
	 *            The access type (i.e. READ for input parameters and WRITE for output parameters).
	 * @param parameters
	 *            The parameters that are checked.
	 * @param byPosition
	 *            The map in which the parameters will be stored by position.
	 */
	protected void getAndCheckParameterPositions(AccessType accessType,
												 Set<Parameter> parameters,
												 Map<Integer, Parameter> byPosition)
	{
		for (Parameter parameter : parameters)
			{
				// Virtual parameters are skipped here as well, so the method also accepts
				// unfiltered sets.
				if (parameter.isVirtual())
					continue;
				String name = parameter.getName();
				// Standard stream parameters carry no position and never enter the map.
				if (name.equals("STDERR") || name.equals("STDIN") || name.equals("STDOUT"))
					continue;

				String positionString = parameter.getConfiguration().getString("position");
				// An empty string counts as unset.
				boolean posNotSet = positionString == null || positionString.equals("");
				if (posNotSet)
					{
						String msg =
								AccessType.READ == accessType ? "ActTypeChecks.EXE.InputParameterMissingPosition"
										: "ActTypeChecks.EXE.OutputParameterMissingPosition";
						addReportEntry(ResultType.FAILURE, msg, parameter);
						continue;
					}
				int position;
				try
				{
					position = Integer.parseInt(positionString);
				}
				catch (NumberFormatException e)
				{
					String msg =
							AccessType.READ == accessType ? "ActTypeChecks.EXE.InputParameterHasInvalidPositionValue"
									: "ActTypeChecks.EXE.OutputParameterHasInvalidPositionValue";
					addReportEntry(ResultType.FAILURE, msg, parameter);
					continue;
				}
				// The first parameter seen at a position keeps it. Later ones are reported and
				// left out, so the map holds one parameter per position.
				if (byPosition.containsKey(position))
					{
						String msg =
								AccessType.READ == accessType ? "ActTypeChecks.EXE.InputParameterPositionAlreadyUsed"
										: "ActTypeChecks.EXE.OutputParameterPositionAlreadyUsed";
						addReportEntry(ResultType.FAILURE, msg, parameter);
						continue;
					}
				byPosition.put(position, parameter);
			}
	}

}
