/*
 * Typed read access to input values by parameter name. Each retrieve method yields one Java type,
 * with integers as long and floats as double; the declared exceptions cover an unknown name and a
 * value of another data type.
 */
package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;

import java.net.URI;
import java.util.Date;

/**
 * Read access to the values of the input parameters of an activity or a process node.
 */
public interface InputDataContext extends UserAttributeContainer
{
	/**
	 * Check this before a primitive getter, because boolean, long and double have no way to
	 * express a missing value.
	 */
	public boolean isNull(String parameterName) throws NoSuchParameterException;

	public boolean retrieveBooleanParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	public long retrieveIntegerParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	public double retrieveFloatParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	public String retrieveStringParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	public Date retrieveDateParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	public URI retrieveURIParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	public UDTValue retrieveUDTParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;
}
