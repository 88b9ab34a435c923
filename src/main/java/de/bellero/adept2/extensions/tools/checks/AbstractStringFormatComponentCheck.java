/*
 * Validates the format arguments of string-format activities. A READ parameter counts as a format
 * argument only if it has an ArgumentIndex entry; each such parameter must not be USERDEFINED and
 * must have an integer index that no other argument uses. The shared field argumentsCorrect
 * records the outcome for subclasses to read after performCheck. getTestFormatArguments builds one
 * sample value per argument, matched to its data type, so a format string can be tried without
 * real data.
 */
package de.bellero.adept2.extensions.tools.checks;

import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.extensions.tools.environments.AbstractStringFormatComponent;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractStringFormatComponentCheck extends AbstractExecutableComponentCheck
{
	/**
	 * Tri-state: null before any check, FALSE once an argument fault is found, and TRUE when
	 * performCheck ends without one. performCheck never sets it back to null, so a value from an
	 * earlier call on the same instance carries over.
	 */
	protected Boolean argumentsCorrect;


	protected AbstractStringFormatComponentCheck(AllExecutableComponentChecks checkProvider,
			String activityTypeID, String checkID)
	{
		super(activityTypeID, checkID, checkProvider);
	}

	/**
	 * formatStyle may be null; the argument-count limit is then skipped.
	 */
	protected void performCheck(AbstractActivity activity, AbstractStringFormatComponent.FormatStyle formatStyle)
	{
		Set<Long> indices = new HashSet<Long>();
		int argumentCount = 0;

		// check all input parameters for the ArgumentIndex configuration value
		Collection<? extends Parameter> inParams = activity.getParameters(ActivityConstants.AccessType.READ);
		for (Parameter inParam : inParams)
		{
			ActivityConfiguration conf = inParam.getConfiguration();
			// Parameters without ArgumentIndex are ignored completely and do not count toward the
			// limit.
			boolean argIndexSet = isConfEntrySet(conf, "ArgumentIndex");
			if (argIndexSet)
			{
				// The count rises even when the index later proves invalid or duplicate. For
				// example, indices 0, 0 and 1 give argumentCount 3 and one duplicate failure.
				argumentCount++;

				// argument must not be AdeptDataType.USERDEFINED
				if (inParam.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED)
				{
					String msg = "The input parameter '%s' was assigned as a format argument but has the data type %s which is not supported for string formatting!";
					msg = String.format(msg, inParam.getName(), ProcessConstants.AdeptDataType.USERDEFINED);
					addReportEntry(CheckReport.ResultType.FAILURE, msg);
					argumentsCorrect = Boolean.FALSE;
				}

				// remember index for double assignments
				if (checkConfValueAvailable(conf, "ArgumentIndex", ProcessConstants.AdeptDataType.INTEGER,
						ActivityConstants.AccessType.READ, inParam))
				{
					Long argIndex = conf.getInteger("ArgumentIndex");
					// With indices 2, 5 and 2, the third parameter hits this branch and produces
					// one failure naming 2. Since 2 stays in the set, a fourth parameter using 2
					// is reported again.
					if (indices.contains(argIndex))
					{
						String msg = "There are at least two input parameters with the same argument index (ArgumentIndex) %d!";
						msg = String.format(msg, argIndex);
						addReportEntry(CheckReport.ResultType.FAILURE, msg);
						argumentsCorrect = Boolean.FALSE;
					}
					else
					{
						indices.add(argIndex);
					}
				}
				else
				{
					// The index is not remembered, so it cannot trigger a duplicate report; only
					// the flag is cleared.
					argumentsCorrect = Boolean.FALSE;
				}
			}
		}

		// check number of format arguments
		if (formatStyle != null && argumentCount > formatStyle.maxArgumentCount())
		{
			String msg = "The selected format style '%s' only supports up to %d format arguments!";
			msg = String.format(msg, formatStyle.token(), formatStyle.maxArgumentCount());
			addReportEntry(CheckReport.ResultType.FAILURE, msg);
		}

		// no problems
		if (argumentsCorrect == null)
		{
			argumentsCorrect = Boolean.TRUE;
		}
	}

	/**
	 * Retrieves test format arguments from input parameter metadata.
	 * 
	 * @param inParams
	 *        The complete list of input parameters.
	 * @return The test format arguments for the 'String#format' function.
	 */
	public static Object[] getTestFormatArguments(Collection<? extends Parameter> inParams)
	{
		// Array positions follow the order returned by getFormatArgumentParameters, so sample i
		// lines up with argument i.
		Parameter[] formatArgumentParameters = AbstractStringFormatComponent.getFormatArgumentParameters(inParams);
		Object[] testArguments = new Object[formatArgumentParameters.length];

		for (int i = 0; i < testArguments.length; i++)
		{
			// Each type maps to a fixed sample of the Java type a format call would receive: Long,
			// Double, String, Boolean, Date or URI. USERDEFINED yields null, and any other type
			// raises AssertionError.
			switch (formatArgumentParameters[i].getDataType())
			{
				case INTEGER:
					testArguments[i] = 5L;
					break;
				case FLOAT:
					testArguments[i] = 5.6544;
					break;
				case STRING:
					testArguments[i] = "sdfhsgksg";
					break;
				case BOOLEAN:
					testArguments[i] = Boolean.FALSE;
					break;
				case DATE:
					// Uses the current time, so formatted date samples differ from call to call.
					testArguments[i] = new Date();
					break;
				case URI:
					testArguments[i] = URI.create("http://www.google.de/");
					break;
				case USERDEFINED:
					testArguments[i] = null;
					break;
				default:
					throw new AssertionError();
			}
		}

		return testArguments;
	}
}
