/*
 * Holds only input parameters, in maps kept by the memory-based base class. Each retrieve method
 * rejects a null name, then uses isNull to return a type default (0, false or null) when the
 * stored value is null. Otherwise it fetches the value through getInParam with the expected
 * AdeptDataType and casts it to the matching Java type.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.NullArgumentException;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * 
 * The default implementation of the input data container interface. Under the hood, this data container is simply backed by in-memory maps.
 */
public class SimpleInputDataContainer extends AbstractMemoryBasedDataContainer implements InputDataContainer
{
	private static final long serialVersionUID = 7232127982193025238L;

	/**
	 * Constructor for SimpleInputDataContainer
	 * 
	 * @param inParamsTypes
	 *            the types of all in parameters
	 * @param inParamsValues
	 *            the values of all in parameters
	 * @param logger
	 *            the logger for failures while closing values, may be <code>null</code>
	 */
	public SimpleInputDataContainer(Map<String, AdeptDataType> inParamsTypes, Map<String, Serializable> inParamsValues, Logger logger)
	{
		// Output types and values get fresh empty maps, so this container carries no output
		// parameters.
		super(inParamsTypes, inParamsValues, new HashMap<String, AdeptDataType>(0), new HashMap<String, Serializable>(0), logger);
	}

	/**
	 * Answers through getInParamUnchecked rather than the type-checked getInParam, so no expected
	 * type is needed here.
	 */
	@Override
	public boolean isNull(SessionToken session, String parameterName) throws NoSuchParameterException
	{
		if (parameterName == null)
		{
			throw new NullArgumentException("The parameter 'parameterName' must not be null!");
		} else if (this.getInParamUnchecked(parameterName) != null)
		{
			return false;
		} else
		{
			return true;
		}
	}

	@Override
	public long retrieveInteger(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException
	{
		if (parameterName == null)
		{
			throw new NullArgumentException("The parameter 'parameterName' must not be null!");
		} else if (this.isNull(session, parameterName))
		{
			// A null integer reads as 0, indistinguishable from a stored 0; callers needing the
			// difference must call isNull first.
			return 0;
		} else
		{
			// getInParam is told to expect INTEGER; the result is cast to Long and unboxed to
			// long.
			return (Long) this.getInParam(parameterName, AdeptDataType.INTEGER);
		}
	}

	@Override
	public double retrieveFloat(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException
	{
		if (parameterName == null)
		{
			throw new NullArgumentException("The parameter 'parameterName' must not be null!");
		} else if (this.isNull(session, parameterName))
		{
			// The int 0 widens to 0.0, so a null float reads the same as a stored 0.0.
			return 0;
		} else
		{
			return (Double) this.getInParam(parameterName, AdeptDataType.FLOAT);
		}
	}

	@Override
	public boolean retrieveBoolean(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException
	{
		if (parameterName == null)
		{
			throw new NullArgumentException("The parameter 'parameterName' must not be null!");
		} else if (this.isNull(session, parameterName))
		{
			// A null boolean reads as false, just like a stored false.
			return false;
		} else
		{
			return (Boolean) this.getInParam(parameterName, AdeptDataType.BOOLEAN);
		}
	}

	@Override
	public String retrieveString(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException
	{
		if (parameterName == null)
		{
			throw new NullArgumentException("The parameter 'parameterName' must not be null!");
		} else if (this.isNull(session, parameterName))
		{
			// For reference types a null value is returned as null, so the result matches the
			// stored value.
			return null;
		} else
		{
			return (String) this.getInParam(parameterName, AdeptDataType.STRING);
		}
	}

	@Override
	public Date retrieveDate(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException
	{
		if (parameterName == null)
		{
			throw new NullArgumentException("The parameter 'parameterName' must not be null!");
		} else if (this.isNull(session, parameterName))
		{
			return null;
		} else
		{
			return (Date) this.getInParam(parameterName, AdeptDataType.DATE);
		}
	}

	@Override
	public URI retrieveURI(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException
	{
		if (parameterName == null)
		{
			throw new NullArgumentException("The parameter 'parameterName' must not be null!");
		} else if (this.isNull(session, parameterName))
		{
			return null;
		} else
		{
			// The URI type is expected here, and the value is cast to java.net.URI.
			return (URI) this.getInParam(parameterName, AdeptDataType.URI);
		}
	}

	@Override
	public UDTValue retrieveUDT(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException
	{
		if (parameterName == null)
		{
			throw new NullArgumentException("The parameter 'parameterName' must not be null!");
		} else if (this.isNull(session, parameterName))
		{
			return null;
		} else
		{
			// User-defined values are requested with the USERDEFINED type and cast to UDTValue.
			return (UDTValue) this.getInParam(parameterName, AdeptDataType.USERDEFINED);
		}
	}
}
