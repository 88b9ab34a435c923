package de.bellero.adept2.model.execution.xml;

import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.function.Supplier;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmValue;

/**
 * Instances of this class provide input parameter values (as string values
 * or string representations of numbers, booleans, dates, URIs and user-defined types)
 * of the related instance node in plain text representation
 * <br/><br/>
 * <b>Note that:</b>
 * <ol>
 * <li> you need to provide a <strong>supplier of the parameter data context</strong>
 * when calling the constructor.
 * <li> you <strong>don't need to provide the parameter data context</strong> on
 * each call to {@link #call(XdmValue[])} since the data context is
 * retrieved from the supplier.
 * <li> the call to the function has to have <strong>one non-empty string argument</strong>
 * (indicating the parameter name).</li>
 * <li>the function's <strong>result</strong> is a <code>XdmAtomicValue</code> of type
 * <code>String</code>. If the parameter value is <code>null</code>, the result is
 * the empty sequence.</li>
 * </ol>
 * 
 */
public class ParameterStringProviderFunction extends ParameterProviderFunction {

	/**
	 * Local name under the namespace set by the base class.
	 */
	final static String FUNCTION_NAME = "inputParamValueString";

	/**
	 * @param pdc reference to a supplier of the parameter data context that is to be
	 * 			used when calling this function 
	 */
	public ParameterStringProviderFunction(Supplier<ParameterDataContext> pdc) {
		super(FUNCTION_NAME, ItemType.STRING, pdc);
	}
	
	
	
	@Override
	protected XdmValue getValue(ParameterDataContext pdc, String paramName, AdeptDataType type) throws NoSuchParameterException, InvalidDataTypeException, IOException, XMLFormatException {
		XdmAtomicValue result = null;
		String value = "";
		
		// The base class never passes a null type, so this guard only matters for direct calls.
		if (type != null) {
			boolean isNull = pdc.isNull(paramName);
			
			// A null parameter leaves result null, which the base class turns into the empty
			// sequence rather than an empty string.
			if (!isNull) {
				switch(type) {
					case INTEGER:
						value = Long.toString(pdc.retrieveIntegerParameterValue(paramName));
						break;
					case FLOAT:
						value = Double.toString(pdc.retrieveFloatParameterValue(paramName));
						break;
					case STRING:
						value = pdc.retrieveStringParameterValue(paramName);
						break;
					case BOOLEAN:
						value = Boolean.toString(pdc.retrieveBooleanParameterValue(paramName));
						break;
					case DATE:
						Instant i = pdc.retrieveDateParameterValue(paramName).toInstant();
						// UTC time without a zone suffix, the same format as the element variant.
						value = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(i.atOffset(ZoneOffset.UTC));
						break;
					case URI:
						value = pdc.retrieveURIParameterValue(paramName).toASCIIString();
						break;
					case USERDEFINED:
						UDTValue udt = pdc.retrieveUDTParameterValue(paramName);
						// Only the Base64 text is returned; the user-defined type name is not part
						// of the result.
						value = StreamTools.toBase64(udt.getInputStream(), true);
						break;
					// Types not listed still yield a non-null result holding the empty string.
					default:
						break;
				}
				result = new XdmAtomicValue(value);
			}
		}
		
		return result;
	}
}
