package de.bellero.adept2.model.execution.xml;

import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Supplier;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.XdmValue;

import org.w3c.dom.Document;

/**
 * Instances of this class provide input parameter values of the related instance
 * node in form of an XML fragment created from a template.
 * <br/><br/>
 * <b>Note that:</b>
 * <ol>
 * <li> you need to provide a <strong>supplier of the parameter data context</strong>
 * and the <strong>document builder used to create the result</strong> when calling
 * the constructor.
 * Furthermore, you must provide a <strong>map of XML fragment templates for
 * different data types</strong> (the key might be <code>null</code> to indicate the use
 * for all data types that do not have a template specified). 
 * The map contains a <code>String</code> value representation of each of the
 * fragment templates you intend to use. These template strings use the
 * <code>String.format</code> notation to define the format of an input parameter
 * fragment for each data type. An example is: 
 * 
 * <code>
 * "&lt;partial-input-parameter name=\"%1$s\" type=\"%2$s\" usertype=\"%3$s\" is-null=\"%4$s\"
 * "&gt;%5$s&lt;/partial-input-parameter&gt;"
 * </code>
 * <ol>
 * <li>first parameter <code>%1$s</code>: name of parameter</li>
 * <li>second parameter <code>%2$s</code>: (adept) type of parameter as 
 * string (cf. {@link AdeptDataType#name()} in lower case, e.g., <code>string</code>).</li>
 * <li>third parameter <code>%3$s</code>: type name of the UDT (if available)</li>
 * <li>fourth parameter <code>%4$s</code>: whether value is <code>null</code> or
 * not as a {@link Boolean} value</li>
 * <li>fifth parameter <code>%5$s</code>: string value (in Base64-encoded form for
 * user-defined types, date time in ISO format for date values)</li>
 * <li>sixth parameter <code>%6$s</code>: random number (for unique index value, i.e.,
 * you may want to use this parameter in addition to the node's id to generate
 * unique IDs/IDREFs within your template string). 
 * </ol>
 * </li>
 * <li>you <strong>don't have to provide the parameter data context</strong> on
 * each call to {@link #call(XdmValue[])} since the data context is
 * retrieved from the supplier.
 * <li>the call to the function has to have <strong>one non-empty string argument</strong>
 * (indicating the parameter name).</li>
 * <li>the function's <strong>result</strong> is an <code>XdmNode</code> element
 * created from the template. If the parameter value is <code>null</code>, the element
 * is still created with an empty value. 
 * </li>
 * </ol>
 * 
 */
public class ParameterElementProviderFunction extends ParameterProviderFunction {

	/**
	 * Local name of the XPath function; the base class places it in the fixed execution namespace.
	 */
	final static String FUNCTION_NAME = "inputParamValueElement";
	
	protected final DocumentBuilder db;
	/**
	 * Keyed by data type; the null key holds the template used for every type that has no entry of
	 * its own.
	 */
	protected final Map<AdeptDataType, String> valueTemplates;
	/**
	 * One generator per instance supplies %6$s; the values are random, so IDs built from them are
	 * likely distinct but not guaranteed to be.
	 */
	protected final Random random;
	
	/**
	 * @param pdc reference to a supplier of the parameter data context that is to be
	 * 			used when calling this function 
	 * @param db the reference used to build the resulting document fragments
	 * @param valueTempl the template string used for all data types (refer to the class description for a detailed description)
	 */
	public ParameterElementProviderFunction(Supplier<ParameterDataContext> pdc, DocumentBuilder db, String valueTempl) {
		// The null key makes this single template the fallback for all data types.
		this(pdc,
			 db,
			 Collections.singletonMap(null, ArgChecks.notBlank(valueTempl, "valueTempl")));
	}
	
	/**
	 * @param pdc reference to a supplier of the parameter data context that is to be
	 * 			used when calling this function 
	 * @param db the reference used to build the resulting document fragments
	 * @param valueTemplates non-empty map with templates for the different data types (refer to the class description for a detailed description)
	 */
	public ParameterElementProviderFunction(Supplier<ParameterDataContext> pdc, DocumentBuilder db, Map<AdeptDataType, String> valueTemplates) {
		super(FUNCTION_NAME, 
			  ItemType.ELEMENT_NODE, 
			  pdc);
		
		this.db = ArgChecks.notNull(db, "db");
		// Copied into a HashMap, which accepts the null default key, so later changes to the
		// caller's map do not reach this function.
		this.valueTemplates = new HashMap<>(ArgChecks.notEmpty(valueTemplates, "map"));
		
		// sample tag:
		// <partial-input-parameter xmlns="..." name="" isnull="" type="" usertype="">value</partial-input-parameter>
		
		random = new Random();
	}
	
	
	@Override
	protected XdmValue getValue(ParameterDataContext pdc, String paramName, AdeptDataType type) throws NoSuchParameterException, InvalidDataTypeException, IOException, XMLFormatException {
		XdmValue ret = null;
		
		// template parameter values
		String value = "";
		String udtName = null;
		String xml = "";
		
		// A null value skips the switch, so value stays "" and %5$s renders as empty content while
		// %4$s renders "true".
		boolean isNull = pdc.isNull(paramName);
			
		if (!isNull) {
			switch(type) {
				case INTEGER:
					value = Long.toString(pdc.retrieveIntegerParameterValue(paramName));
					break;
				case FLOAT:
					// Double.toString may use exponent notation, e.g. 1e10 becomes "1.0E10".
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
					// Rendered in UTC without an offset suffix, so the text carries no zone and
					// must be read as UTC.
					value = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(i.atOffset(ZoneOffset.UTC));
					break;
				case URI:
					value = pdc.retrieveURIParameterValue(paramName).toASCIIString();
					break;
				case USERDEFINED:
					UDTValue udt = pdc.retrieveUDTParameterValue(paramName);
					value = StreamTools.toBase64(udt.getInputStream(), true);
					// Only user-defined values set the type name; for other types and for null
					// values udtName stays null, and String.format prints %3$s as "null".
					udtName = udt.getUserDefinedType();
					break;
				default:
					break;
			}
		}

		// Name, value and UDT name are escaped because the template may put them in attributes or
		// content. The type name is lower-cased with the English locale, so INTEGER always gives
		// "integer" whatever the default locale is.
		xml = String.format(getStringTemplate(type),
							escapeXml(paramName),
							type.name().toLowerCase(Locale.ENGLISH),
							escapeXml(udtName),
							isNull,
							escapeXml(value), 
							random.nextLong());
		
		// The whole formatted text is parsed as one document and its root element becomes the
		// result, so a template must produce exactly one root element.
		Document doc = XMLHelperTools.getDocumentFromString(xml, null);
		ret = db.wrap(doc.getDocumentElement());
		
		return ret;
	}

	/**
	 * Escapes the XML special characters of the given text so that it can be
	 * used as element content or attribute value.
	 * 
	 * @param s the text to escape (may be <code>null</code>)
	 * @return the escaped text or <code>null</code> if the given text is <code>null</code>
	 */
	private static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		// Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		StringBuilder sb = new StringBuilder(s.length());
		for (int idx = 0; idx < s.length(); idx++) {
			char c = s.charAt(idx);
			// Both quote characters are escaped, so the text fits attributes delimited by either
			// kind of quote.
			switch (c) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(c);
					break;
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the string representation of the template to be used
	 * for the given data type
	 * 
	 * @param type the data type to (potentially) use
	 * @return the specific template for the given type or the default template
	 * 		if nothing specific has been provided
	 */
	protected String getStringTemplate(AdeptDataType type) {
		String ret;
		
		// A type-specific template wins. Otherwise the null-key default is used, and null is
		// returned if neither exists.
		if (this.valueTemplates.containsKey(type)) {
			ret = this.valueTemplates.get(type);
		} else {
			ret = this.valueTemplates.get(null);
		}
				
		return ret;
	}
}
