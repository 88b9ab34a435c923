package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Methods to transform objects from runtime environment module to ILM model and vice versa.
 */
public class Transformation
{
	/**
	 * Transforms a data context from ILM to an ADEPT2 data context.
	 *
	 * @param ref
	 *          Runtime environment module.
	 * @param dc
	 *          Data context to transform.
	 *
	 * @return The ADEPT2 data context.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static SerialisableDataContext fromIlm(RuntimeEnvironmentFactory ref, DataContext dc)
	{
		// Logs under the DataContext logger, then delegates to the overload that takes a logger.
		Logger lgr = LoggerTools.getLogger(DataContext.class);
		return fromIlm(ref, dc, lgr);
	}

	/**
	 * Transforms a data context from ILM to an ADEPT2 data context.
	 *
	 * @param ref
	 *          Runtime environment module.
	 * @param dc
	 *          Data context to transform.
	 * @param logger
	 *          For logging.
	 *
	 * @return The ADEPT2 data context.
	 */
	public static SerialisableDataContext fromIlm(RuntimeEnvironmentFactory ref, DataContext dc, Logger logger)
	{
		// The value maps may hold closeable values. The nested try blocks close the output values
		// first and the input values last. The input values are still closed if building the
		// output maps throws.
		Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> inParams = de.bellero.ilm.model.common.Transformation.createParamMaps(dc.values);
		try
		{
			Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> outParams = de.bellero.ilm.model.common.Transformation.createParamMaps(dc.outputValues);
			try
			{
				// All values are closed in the finally blocks as soon as this call returns.
				return ref.createSerialisableDataContext(false, inParams.getFirst(), inParams.getSecond(), outParams.getFirst(), outParams.getSecond(), null, null,
					dc.userAttributes, logger);
			}
			finally
			{
				// The value map may be null, so only a present one is closed.
				if (outParams.getSecond() != null)
					IoTools.closeLogged(logger, outParams.getSecond().values());
			}
		}
		finally
		{
			if (inParams.getSecond() != null)
				IoTools.closeLogged(logger, inParams.getSecond().values());
		}
	}

	/**
	 * Transforms a data context from ADEPT2 to ILM.
	 *
	 * @param dc
	 *          Data context to transform.
	 * @param logger
	 *          For logging.
	 *
	 * @return The ILM data context.
	 */
	public static DataContext toIlm(SerialisableDataContext dc, Logger logger)
	{
		// Input values are filled first. The same new DataContext then receives the output values.
		DataContext ret = de.bellero.ilm.model.execution.Transformation.fillInputDataContext(dc, dc.getParameters(), new DataContext(), logger);
		Map<String, ProcessConstants.AdeptDataType> params = dc.getOutputParameters();
		// With no output parameters, outputValues stays null rather than becoming an empty list.
		if (params.isEmpty())
			return ret;
		ret.outputValues = new ArrayList<>(params.size());
		for (Map.Entry<String, ProcessConstants.AdeptDataType> param : params.entrySet())
		{
			String name = param.getKey();
			ProcessConstants.AdeptDataType type = param.getValue();
			try
			{
				// Ignored parameters are still added, carrying the default values below.
				boolean ignored = dc.ignoredValue(name);
				// Only the field that matches the parameter type is set; all other fields keep
				// these defaults.
				long intValue = 0L;
				double floatValue = 0.0;
				String stringValue = null;
				boolean booleanValue = false;
				Date dateValue = null;
				URI uriValue = null;
				byte[] udtValue = null;
				String udtName = null;
				if (!ignored)
				{
					switch (type)
					{
						case INTEGER:
							intValue = dc.storedIntegerParameterValue(name);
							break;
						case FLOAT:
							floatValue = dc.storedFloatParameterValue(name);
							break;
						case STRING:
							stringValue = dc.storedStringParameterValue(name);
							break;
						case BOOLEAN:
							booleanValue = dc.storedBooleanParameterValue(name);
							break;
						case DATE:
							dateValue = dc.storedDateParameterValue(name);
							break;
						case URI:
							uriValue = dc.storedURIParameterValue(name);
							break;
						case USERDEFINED:
							UDTValue udt = dc.storedUDTParameterValue(name);
							udtName = udt.getUserDefinedType();
							try
							{
								// The IOException is wrapped unchecked and is not caught below, so
								// it aborts the whole transformation instead of skipping this
								// parameter.
								udtValue = udt.getBytes();
							}
							catch (IOException ioe)
							{
								String msg = "Retrieving value of UDT '%1$s' of output parameter '%2$s' for transformation to DataContext ILM failed.";
								msg = String.format(msg, udtName, name);
								throw new UncheckedIOException(msg, ioe);
							}
							break;
						// Any other type adds the entry with only default values.
						default:
							break;
					}
				}
				ret.outputValues.add(de.bellero.ilm.model.common.Transformation.toIlm(name, type, udtName, ignored, intValue, floatValue, stringValue, booleanValue, dateValue, uriValue, udtValue));
			}
			catch (InvalidDataTypeException idte)
			{
				// A parameter whose value cannot be read is logged and left out, and the remaining
				// parameters are still converted.
				String msg = "Failed to convert parameter '%s' to ILM data structure. SerialisableDataContext.getOutputParameters() says it is of type '%s' but retrieving its value fails with an invalid data type exception.";
				msg = String.format(msg, name, type);
				logger.log(Level.WARNING, msg, idte);
			}
			catch (NoSuchParameterException nspe)
			{
				// A parameter that was listed but cannot be found is logged and left out, like a
				// failed type lookup.
				String msg = "Failed to convert parameter '%s' of type '%s' to ILM data structure. SerialisableDataContext.getOutputParameters() says it exists but cannot retrieve its value.";
				msg = String.format(msg, name, type);
				logger.log(Level.WARNING, msg, nspe);
			}
		}
		return ret;
	}

	/**
	 * Transforms an activity state from ADEPT2 to ILM.
	 *
	 * @param actState
	 *          The state to transform.
	 *
	 * @return The ILM activity state.
	 */
	public static ActivityState toIlm(de.bellero.adept2.model.runtimeenvironment.ActivityState actState)
	{
		// The result is a plain ActivityState whose subClass is "ActivityState".
		return fillActivityState(actState, new ActivityState());
	}

	/**
	 * Transforms a pair of node ID and activity state from ADEPT2 to ILM.
	 *
	 * @param pair
	 *          The pair to transform.
	 *
	 * @return The ILM activity state.
	 */
	public static ActivityWithActState toIlm(Pair<EBPInstanceReference, de.bellero.adept2.model.runtimeenvironment.ActivityState> pair)
	{
		ActivityWithActState ret = new ActivityWithActState();
		// The activity reference is set here because fillActivityState copies only state and
		// lastSignal.
		ret.activity = de.bellero.ilm.model.processmodel.Transformation.toIlm(pair.getFirst());
		return fillActivityState(pair.getSecond(), ret);
	}

	/**
	 * Fills the fields of ilm activity state with values from the adept2 activity state.
	 *
	 * @param actState
	 *          The adept2 activity state to transform.
	 * @param ret
	 *          The return value that is filled.
	 *
	 * @param <T>
	 *          The type of the adept2 activity state.
	 * @param <R>
	 *          The class of the ilm to fill.
	 *
	 * @return The ilm activity state.
	 */
	protected static <T extends de.bellero.adept2.model.runtimeenvironment.ActivityState, R extends ActivityState> R fillActivityState(T actState, R ret)
	{
		ret.state = actState.getState();
		ret.lastSignal = actState.getLastSignal();
		return ret;
	}

	/**
	 * Transforms a pair of node ID and node state from ADEPT2 to ILM.
	 *
	 * @param pair
	 *          The pair to transform.
	 *
	 * @return The ILM activity state.
	 */
	public static ActivityWithNodeState toIlmNs(Pair<EBPInstanceReference, ProcessConstants.NodeState> pair)
	{
		ActivityWithNodeState ret = new ActivityWithNodeState();
		ret.activity = de.bellero.ilm.model.processmodel.Transformation.toIlm(pair.getFirst());
		// The ADEPT2 node state enum is used directly, with no conversion.
		ret.state = pair.getSecond();
		return ret;
	}

	/**
	 * Transforms an incomplete session context from ADEPT2 to ILM.
	 *
	 * @param ssc
	 *          The session context to transform.
	 * @param logger
	 *          For logging.
	 *
	 * @return The ILM incomplete session context.
	 */
	public static IncompleteSessionContext toIlmInc(de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext ssc, Logger logger)
	{
		IncompleteSessionContext ret;
		// The session ID decides the subtype, which keeps the subClass value consistent with the
		// fields that are present.
		if (ssc.getSessionID() != null)
			ret = toIlm(ssc, logger);
		else
			ret = fillSsc(ssc, new IncompleteSessionContext(), logger);
		return ret;
	}

	/**
	 * Transforms a simple session context from ADEPT2 to ILM.
	 *
	 * @param ssc
	 *          The session context to transform.
	 * @param logger
	 *          For logging.
	 *
	 * @return The ILM session context.
	 */
	public static SimpleSessionContext toIlm(de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext ssc, Logger logger)
	{
		// Shared fields are filled first; the session-specific fields follow.
		SimpleSessionContext ret = fillSsc(ssc, new SimpleSessionContext(), logger);
		ret.sessionId = ssc.getSessionID();
		ret.resumed = ssc.isResumed();
		ret.savepoint = ssc.getSavepoint();
		ret.testMode = ssc.isTestMode();
		ret.viewOnly = ssc.isViewOnly();
		return ret;
	}

	/**
	 * Fills the fields of ilm session context with values from the adept2 session context.
	 *
	 * @param ssc
	 *          The session context to transform.
	 * @param ret
	 *          The return value that is filled.
	 * @param logger
	 *          For logging.
	 *
	 * @param <T>
	 *          The type of the adept2 session context.
	 * @param <R>
	 *          The class of the ilm to fill.
	 *
	 * @return The filled instance.
	 */
	protected static <T extends de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext, R extends IncompleteSessionContext> R fillSsc(T ssc, R ret,
		Logger logger)
	{
		ret.ebpInstRef = de.bellero.ilm.model.processmodel.Transformation.toIlm(ssc.getEBPInstanceReference());
		ret.dataContext = toIlm(ssc.getDataContext(), logger);
		ret.actInstance = de.bellero.ilm.model.execution.Transformation.toIlm(ssc.getActivityInstance(), logger);
		// A null enquiry stays null instead of being transformed.
		ret.currentEnq = ObjectTools.transformNullSafe(ssc.getCurrentEnquiry(), de.bellero.ilm.model.execution.Transformation::toIlm);
		ret.repliedEnq = ObjectTools.transformNullSafe(ssc.getRepliedEnquiry(), de.bellero.ilm.model.execution.Transformation::toIlm);
		// User attributes arrive through a setter callback rather than a return value.
		de.bellero.ilm.model.common.Transformation.toIlm(ssc, u -> ret.userAttributes = u);
		return ret;
	}
}
