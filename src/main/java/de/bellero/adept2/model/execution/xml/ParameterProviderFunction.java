package de.bellero.adept2.model.execution.xml;

import de.bellero.adept2.model.common.xml.XPathFunction;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.util.function.Supplier;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;

/**
 * Provides general functionality for XPath functions that provide input parameter values
 * using a ZERO_OR_ONE cardinality (i.e., a <code>null</code> result of
 * {@link #getValue(ParameterDataContext, String, AdeptDataType)} results in the empty sequence).<br/><br/>
 * 
 * Derived classes, must have a constructor that sets the following information:
 * <ul>
 * <li>name of the function</li>
 * <li>item type of the result</li>
 * <li>a (thread-safe) supplier for the parameter data context to use</li>
 * <li>(optional) expected data type of the parameter to retrieve; if this is provided,
 * and the request parameter type does not match an exception is thrown. If you
 * accept any type when retrieving the parameter, you can also provide <code>null</code>.
 * </ul>
 * They also <strong>must implement</strong> the abstract {@link #getValue(ParameterDataContext, String, AdeptDataType)}
 * method, which is used to retrieve the value of the requested parameter.
 * Note that this method does not require a <code>null</code> check of the
 * parameter data context or the parameter type since these checks
 * will be performed prior to the method call.
 * 
 */
public abstract class ParameterProviderFunction extends XPathFunction {

	/**
	 * Queried on every call, so each evaluation uses whichever context the supplier provides at
	 * that moment.
	 */
	protected final Supplier<ParameterDataContext> pdcSupp; 
	/**
	 * null means any parameter type is accepted.
	 */
	protected final AdeptDataType expType;
	
	/**
	 * Creates a new instance of this class with the necessary information to
	 * create the result and call the {@link #getValue(ParameterDataContext, String, AdeptDataType)}
	 * method.
	 * 
	 * @param funcName the (non-<code>null<code>/non-empty) name of the function
	 * 			provided by the corresponding implementation
	 * @param resType the resulting XPath type of the function implementation
	 * @param pdc the (non-<code>null</code>) supplier of the parameter data context
	 */
	public ParameterProviderFunction(String funcName, ItemType resType, Supplier<ParameterDataContext> pdc) {
		this(funcName, resType, pdc, null);
	}
	
	/**
	 * Creates a new instance of this class with the necessary information to
	 * create the result and call the {@link #getValue(ParameterDataContext, String, AdeptDataType)}
	 * method.
	 * 
	 * @param funcName the (non-<code>null<code>/non-empty) name of the function
	 * 			provided by the corresponding implementation
	 * @param resType the resulting XPath type of the function implementation
	 * @param pdc the (non-<code>null</code>) supplier of the parameter data context
	 * @param expType the (nullable) accepted parameter type 
	 */
	public ParameterProviderFunction(String funcName, ItemType resType, Supplier<ParameterDataContext> pdc, AdeptDataType expType) {
		// Declared with exactly one string argument and an optional result. This is why
		// arguments[0] always exists and why a null from getValue can map to the empty sequence.
		super(new QName("http://bellero.com/model/execution/xml", ArgChecks.notBlank(funcName, "funcName")),
			  ArgChecks.notNull(resType, "resType"),
			  OccurrenceIndicator.ZERO_OR_ONE,
			  new Pair<>(ItemType.STRING, OccurrenceIndicator.ONE));
		
		this.pdcSupp = ArgChecks.notNull(pdc, "pdc");
		this.expType = expType;
	}
	
	@Override
	public XdmValue call(XdmValue[] arguments) throws SaxonApiException {
		try {
			// The parameter name is the string value of the single argument; an empty name is
			// looked up like any other.
			String paramName = arguments[0].getUnderlyingValue().getStringValue();
			ParameterDataContext pdc = pdcSupp.get();
			// Without a context no parameter can be resolved, so the call fails instead of
			// yielding an empty result.
			if (pdc == null) {
				String msg = "Cannot use function '%s' since it requires a data context but none has been provided";
				msg = String.format(msg, getName());
				throw new SaxonApiException(msg);
			}
			AdeptDataType type = pdc.getParameters().get(paramName);
			
			// This check runs before the null check. With a fixed expected type, an unknown
			// parameter is therefore reported as a type mismatch with actual type null, not as
			// missing.
			if (this.expType != null && type != this.expType) {
				throw new InvalidDataTypeException(paramName, this.expType, type);
			}
			
			// Ensures getValue never receives a null type.
			if (type == null) {
				// parameter doesn't exist or is not set, yet
				throw new NoSuchParameterException("No type found for parameter or parameter not found.", paramName);
			}
			
			XdmValue value = getValue(pdc, paramName, type);
			// Implementations signal "no value" with null; it becomes the empty sequence, as
			// ZERO_OR_ONE allows.
			if (value == null) {
				value = XdmEmptySequence.getInstance();
			}
			
			return value;
		} catch (XPathException | NoSuchParameterException | InvalidDataTypeException | XMLFormatException | IOException e) {
			// Checked failures are wrapped, so XPath callers only see SaxonApiException. A
			// SaxonApiException thrown by getValue passes through unwrapped.
			throw new SaxonApiException(e);
		}
	}
	
	/**
	 * Returns the value of the parameter with the given parameter name.
	 * <br/><br/>
	 * Note that the data context will never be <code>null</code>. The same holds
	 * for the retrieved type of the parameter.
	 * 
	 * @param pdc the data context to retrieve the parameter from
	 * @param paramName the parameter name as string
	 * @param type the data type of the parameter
	 * @return the corresponding value as a <code>XdmValue</code> or <code>null</code>, indicating 
	 * 		the empty sequence
	 * @throws NoSuchParameterException if the parameter requested is not available
	 * @throws InvalidDataTypeException if the given parameter does not match this data type
	 * @throws IOException if there was an issue related to the input stream retrieving the parameter
	 * @throws XMLFormatException if a created XML structure is not valid
	 * @throws SaxonApiException if another exception occurred
	 * 
	 */
	protected abstract XdmValue getValue(ParameterDataContext pdc, String paramName, AdeptDataType type) throws NoSuchParameterException, InvalidDataTypeException, IOException, XMLFormatException, SaxonApiException;
	
}
