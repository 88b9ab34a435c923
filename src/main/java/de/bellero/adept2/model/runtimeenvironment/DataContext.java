package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.InputDataContext;

import java.net.URI;
import java.util.Date;

/**
 * The data of an executing activity: read access to its input parameters, write access to its output parameters. An output value
 * is stored with store...ParameterValue, read back with stored...ParameterValue, or marked as ignored.
 */
public interface DataContext extends InputDataContext
{
	/**
	 * @return true if no output values may be stored (e.g. in view-only mode)
	 */
	public boolean isReadOnly();

	public void ignoreValue(String parameterName) throws NoSuchParameterException;

	public boolean ignoredValue(String parameterName) throws NoSuchParameterException;

	public void storeBooleanParameterValue(String parameterName, boolean value) throws NoSuchParameterException, InvalidDataTypeException;

	public void storeIntegerParameterValue(String parameterName, long value) throws NoSuchParameterException, InvalidDataTypeException;

	public void storeFloatParameterValue(String parameterName, double value) throws NoSuchParameterException, InvalidDataTypeException;

	public void storeStringParameterValue(String parameterName, String value) throws NoSuchParameterException, InvalidDataTypeException;

	public void storeDateParameterValue(String parameterName, Date value) throws NoSuchParameterException, InvalidDataTypeException;

	public void storeURIParameterValue(String parameterName, URI value) throws NoSuchParameterException, InvalidDataTypeException;

	public void storeUDTParameterValue(String parameterName, UDTValue value) throws NoSuchParameterException, InvalidDataTypeException;

	public boolean storedBooleanParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	public long storedIntegerParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	public double storedFloatParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	public String storedStringParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	public Date storedDateParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	public URI storedURIParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	public UDTValue storedUDTParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;
}
