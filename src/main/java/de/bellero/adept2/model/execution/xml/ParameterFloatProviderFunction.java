/*
 * Defines an XPath extension function returning a FLOAT input parameter of the current node as
 * xs:double. The constructor passes the function name, result item type, context supplier and
 * expected AdeptDataType to the base class; getValue receives the context and the parameter name.
 */
package de.bellero.adept2.model.execution.xml;

import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.function.Supplier;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmValue;

/**
 * Provides the value of an input parameter of type FLOAT of the related instance node as xs:double.
 * The call has one string argument, the parameter name; a parameter of another type is an error, a
 * <code>null</code> value gives the empty sequence.
 */
public class ParameterFloatProviderFunction extends ParameterProviderFunction {

	/**
	 * Local name under the namespace set by the base class.
	 */
	final static String FUNCTION_NAME = "inputParamValueFloat";

	/**
	 * @param pdc reference to a supplier of the parameter data context that is to be
	 * 			used when calling this function
	 */
	public ParameterFloatProviderFunction(Supplier<ParameterDataContext> pdc) {
		// The FLOAT parameter type maps to ItemType.DOUBLE, not to xs:float.
		super(FUNCTION_NAME, ItemType.DOUBLE, pdc, AdeptDataType.FLOAT);
	}

	@Override
	protected XdmValue getValue(ParameterDataContext pdc, String paramName, AdeptDataType type) throws NoSuchParameterException, InvalidDataTypeException {
		// The null check comes first, so a null value never reaches the typed retrieval; null
		// stands for the empty sequence.
		if (pdc.isNull(paramName)) {
			return null;
		}
		// NoSuchParameterException and InvalidDataTypeException from the retrieval pass on to the
		// caller.
		return new XdmAtomicValue(pdc.retrieveFloatParameterValue(paramName));
	}
}
