/*
 * Converts data containers between the ILM and ADEPT2 models in both directions. The fromIlm
 * overloads build type and value maps with the common Transformation.createParamMaps, pass them to
 * DefaultInstanceDataContainer or SerialisableDataContainer, and then close the map values. The
 * toIlm overloads accept only AbstractMemoryBasedDataContainer and copy its parameters through
 * fillDataContainer and getParamValues. For reading containers they also add the instance identity
 * and savepoint session states. The overloads without a logger are deprecated; they look up a
 * logger and delegate.
 */
package de.bellero.ilm.model.datamanagement;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.AbstractMemoryBasedDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultInstanceDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SerialisableDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.model.common.ParameterValue;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class Transformation
	{

	/** Transform a Base64-encoded UdtValue into an ADEPT2 UDTValue */
	public static UDTValue fromIlm(UdtValue udt) throws IOException
		{
		// udt must be non-null; its Base64 text is decoded to bytes and paired with its UDT name.
		return new ADEPT2UDTValue(StreamTools.fromBase64(udt.value), udt.udtName);
		}

	/** @see Transformation#fromIlm(DataContainer, Logger) */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static InstanceDataContainer fromIlm(DataContainer dc)
		{
		Logger lgr = LoggerTools.getLogger(InstanceDataContainer.class);
		return fromIlm(dc, lgr);
		}

	/** Transform a DataContainer into InstanceDataContainer */
	public static InstanceDataContainer fromIlm(DataContainer dc, Logger logger)
		{
		// The nested try/finally blocks close the output values first and then the input values,
		// both after the constructor has returned. This also holds when building the output maps
		// or the container throws. The constructor must therefore not depend on these values
		// staying open afterwards.
		Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> inParams = de.bellero.ilm.model.common.Transformation
				.createParamMaps(dc.values);
		try
			{
			Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> outParams = de.bellero.ilm.model.common.Transformation
					.createParamMaps(dc.outputValues);
			try
				{
				return new DefaultInstanceDataContainer(inParams.getFirst(), inParams.getSecond(), outParams.getFirst(),
						outParams.getSecond(), dc.userAttributes, logger);
				}
			finally
				{
				// Value maps that come back null are skipped, so closing cannot throw a
				// NullPointerException here.
				if (outParams.getSecond() != null)
					{
					IoTools.closeLogged(logger, outParams.getSecond().values());
					}
				}
			}
		finally
			{
			if (inParams.getSecond() != null)
				{
				IoTools.closeLogged(logger, inParams.getSecond().values());
				}
			}
		}

	/** @see Transformation#fromIlm(WritingDataContainer, Logger) */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static de.bellero.adept2.model.datamanagement.DataContainer fromIlm(WritingDataContainer wdc)
		{
		Logger lgr = LoggerTools.getLogger(DataContainer.class);
		return fromIlm(wdc, lgr);
		}

	/** Transform a WritingDataContainer into SerialisableDataContainer. */
	public static de.bellero.adept2.model.datamanagement.DataContainer fromIlm(WritingDataContainer wdc, Logger logger)
		{
		Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> inParams = de.bellero.ilm.model.common.Transformation
				.createParamMaps(wdc.values);
		try
			{
			Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> outParams = de.bellero.ilm.model.common.Transformation
					.createParamMaps(wdc.outputValues);
			try
				{
				// The same map building and closing order as the DataContainer overload, plus the
				// activity identity and last session state taken from the writing container.
				return new SerialisableDataContainer(wdc.readOnly, wdc.instanceId, wdc.nodeId, wdc.nodeIteration,
						inParams.getFirst(), inParams.getSecond(), outParams.getFirst(), outParams.getSecond(), wdc.lastSessionState,
						null, null, null, wdc.userAttributes, logger);
				}
			finally
				{
				if (outParams.getSecond() != null)
					{
					IoTools.closeLogged(logger, outParams.getSecond().values());
					}
				}
			}
		finally
			{
			if (inParams.getSecond() != null)
				{
				IoTools.closeLogged(logger, inParams.getSecond().values());
				}
			}
		}

	/** @see Transformation#toIlm(de.bellero.adept2.model.datamanagement.DataContainer, Logger) */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static DataContainer toIlm(de.bellero.adept2.model.datamanagement.DataContainer idc) throws InvalidDataContainerException
		{
		Logger lgr = LoggerTools.getLogger(DataContainer.class);
		return toIlm(idc, lgr);
		}

	/** Transform an ADEPT2 InstanceDataContainer into a DataContainer */
	public static DataContainer toIlm(de.bellero.adept2.model.datamanagement.DataContainer idc, Logger logger)
			throws InvalidDataContainerException
		{

		// A null idc also fails the instanceof test, so null input ends in this exception and the
		// message names the type as "null".
		if (!(idc instanceof AbstractMemoryBasedDataContainer))
			{
			InvalidDataContainerException idce = new InvalidDataContainerException();
			idce.message = "DataContainer is of type '%s'. Currently only subclasses of '%s' can be transformed to ILM.";
			idce.message = String.format(idce.message, idc != null ? idc.getClass() : null, AbstractMemoryBasedDataContainer.class);
			throw idce;
			}

		// A new plain DataContainer receives the parameters and user attributes; no activity
		// fields exist on it.
		return fillDataContainer((AbstractMemoryBasedDataContainer)idc, new DataContainer(), logger);

		}

	/** @see Transformation#toIlm(SessionToken, de.bellero.adept2.model.datamanagement.DataContainer, Logger) */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static ReadingDataContainer toIlm(SessionToken session, de.bellero.adept2.model.datamanagement.DataContainer dc)
			throws InvalidDataContainerException
		{
		Logger lgr = LoggerTools.getLogger(ReadingDataContainer.class);
		return toIlm(session, dc, lgr);
		}

	/** Transform an ADEPT2 data container into a ReadingDataContainer. It hands in all information about current savepoints and their session state. */
	public static ReadingDataContainer toIlm(SessionToken session, de.bellero.adept2.model.datamanagement.DataContainer dc, Logger logger)
			throws InvalidDataContainerException
		{
		if (!(dc instanceof AbstractMemoryBasedDataContainer))
			{
			InvalidDataContainerException idce = new InvalidDataContainerException();
			idce.message = "ActivityDataContainer is of type '%s'. Currently only subclasses of '%s' can be transformed to ILM.";
			idce.message = String.format(idce.message, dc != null ? dc.getClass() : null, AbstractMemoryBasedDataContainer.class);
			throw idce;
			}

		final AbstractMemoryBasedDataContainer ambdc = (AbstractMemoryBasedDataContainer)dc;
		// The parameters are filled first. The identity fields set next exist only on
		// ActivityDataContainer, so the generic fill cannot set them.
		final ReadingDataContainer ret = fillDataContainer(ambdc, new ReadingDataContainer(), logger);

		ret.readOnly = dc.isReadOnly();
		ret.instanceId = dc.getInstanceID();
		ret.nodeId = dc.getNodeID();
		ret.nodeIteration = dc.getNodeIteration();

		// When the session has no savepoints (null or empty list), savepoints and sessionStates
		// stay null and only the implicit state is looked up.
		List<String> list = dc.getSavepoints(session);
		if (list != null && !list.isEmpty())
			{

			ret.savepoints = list;
			ret.sessionStates = new HashMap<>(list.size());
			for (String sp : list)
				{
				// The state of each savepoint, restored for this session, is passed through
				// transformNullSafe into sessionStates under the savepoint's name.
				ObjectTools.transformNullSafe(//
						dc.restoreSessionState(session, sp), //
						s -> ret.sessionStates.put(sp, s) //
						);
				}

			// see ReadingDataContainer.implicitSpSessionState
			ObjectTools.transformNullSafe(dc.restoreSessionState(session, null), s ->
				{
				ret.implicitSpSessionState = s;
				return s;
				});

			return ret;

			}
		else
			{

			// see ReadingDataContainer.implicitSpSessionState
			ObjectTools.transformNullSafe(dc.restoreSessionState(session, null), s ->
				{
				ret.implicitSpSessionState = s;
				return s;
				});

			return ret;

			}
		}

	@Deprecated(since = "15.0.0", forRemoval = true)
	protected static <T extends AbstractMemoryBasedDataContainer, I extends DataContainer> I fillDataContainer(T dc, I ret)
		{
		Logger lgr = LoggerTools.getLogger(DataContainer.class);
		return fillDataContainer(dc, ret, lgr);
		}

	/** Fills the DataContainer data from the ADEPT2 data container. */
	protected static <T extends AbstractMemoryBasedDataContainer, I extends DataContainer> I fillDataContainer(T dc, I ret, Logger logger)
		{

		// The null set for inputs is the null input parameters, while for outputs it is the
		// ignored output parameters, so those outputs are sent with isNull set.
		ret.values = getParamValues(dc.getInputParameterTypes(), dc.getNullInputParameters(), dc.getInputParameterValues());

		ret.outputValues = getParamValues(dc.getOutputParameterTypes(), dc.getIgnoredOutputParameters(), dc.getOutputParameterValues());

		// userAttributes is set only through this callback from the common Transformation.
		de.bellero.ilm.model.common.Transformation.toIlm(dc, u -> ret.userAttributes = u);

		return ret;
		}

	/** Calculates the {@link ParameterValue} according to the indicated {@link ProcessConstants.AdeptDataType} */
	protected static List<ParameterValue> getParamValues(Map<String, ProcessConstants.AdeptDataType> types, Collection<String> nulls, Map<String, Serializable> values)
		{

		// types must be non-null. When it is empty the result is null, not an empty list.
		List<ParameterValue> ret = null;

		if (!types.isEmpty())
			{

			ret = new ArrayList<>(types.size());

			for (Map.Entry<String, ProcessConstants.AdeptDataType> param : types.entrySet())
				{

				final String name = param.getKey();
				final ProcessConstants.AdeptDataType type = param.getValue();
				// A name in nulls skips the switch, so every value slot keeps its default: 0, 0.0,
				// false or null.
				final boolean isNull = nulls.contains(name);

				// Only the slot that matches the type is overwritten. For example, STRING
				// parameter "a" = "x" is sent with intValue 0, floatValue 0.0, booleanValue false
				// and stringValue "x".
				long intValue = 0;
				double floatValue = 0;
				String stringValue = null;
				boolean booleanValue = false;
				Date dateValue = null;
				URI uriValue = null;
				byte[] udtValue = null;
				String udtName = null;

				if (!isNull)
					{

					switch (type)
						{
						case INTEGER:
							// Unboxing requires the stored value to be a non-null Long. A missing
							// value throws NullPointerException, and a value of another type
							// throws ClassCastException; the same applies to FLOAT and BOOLEAN.
							intValue = (Long)values.get(name);
							break;
						case USERDEFINED:

							final UDTValue udt = (UDTValue)values.get(name);
							udtName = udt.getUserDefinedType();
							try
								{
								udtValue = udt.getBytes();
								}
							catch (IOException ioe)
								{
								String msg = "Retrieving value of UDT '%1$s' of parameter '%2$s' for transformation to ParameterValue ILM failed.";
								msg = String.format(msg, udtName, name);
								// getParamValues declares no checked exception, so the IOException
								// is rethrown unchecked, with the UDT and parameter names in the
								// message.
								throw new UncheckedIOException(msg, ioe);
								}
							break;

						case FLOAT:
							floatValue = (Double)values.get(name);
							break;
						case STRING:
							stringValue = (String)values.get(name);
							break;
						case BOOLEAN:
							booleanValue = (Boolean)values.get(name);
							break;
						case DATE:
							dateValue = (Date)values.get(name);
							break;
						case URI:
							uriValue = (URI)values.get(name);
							break;
						// Any other type is sent with default values only.
						default:
							break;
						}
					}

				// One ParameterValue is added for each entry in types, in the map's iteration
				// order.
				ret.add(de.bellero.ilm.model.common.Transformation.toIlm(name, type, udtName, isNull, intValue, floatValue, stringValue,
						booleanValue, dateValue, uriValue, udtValue));

				}
			}

		return ret;

		}
	}
