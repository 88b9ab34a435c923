package de.bellero.adept2.extensions.xpathsupport.environments;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This environment can be used to select one or several parts of a XML document
 * by using a XPath expression. XPath expressions are specified in the output
 * parameters of the corresponding activity template. The input parameter of the
 * activity template specifies the XML document that is used for the XPath
 * expression evaluation. The input parameter can be a string, URI or a UDT. In
 * the last case the complete content of the UDT is treated as a document. <br/>
 * It is also possible to use namespaces in the XML document which will by set
 * to aware during the document creation. The XPath expression then needs to use
 * the prefix specified in the document. Please note that these are prefixes and
 * not names of namespaces.
 */

public class GenericXPathExecutionEnvironment extends ExecutionEnvironment {

	/** The XPath expression to search the document */
	public static final String PATC_XPATH_EXPRESSION = "expression";
	/** The encoding in which the text of the document will be converted */
	public static final String PATC_ENCODING = "encoding";
	/** The format of the strings when passing them to date typed parameters. */
	public static final String PATC_DATE_FORMAT = "dateFormat";
	/** The locale used for parsing date values (e.g. "en_US" for United States English). */
	public static final String PATC_DATE_LOCALE = "dateLocale";
	/**
	 * If namespaceAware is set to true a GenericNamespaceContext is created to
	 * resolve the namespaces within the given XML document. The XPath
	 * expression specified in the output parameter has to use the namespace
	 * prefixes specified in the XML document.
	 */
	public static final String ATC_NAMESPACE_AWARE = "namespaceAware";

	/**
	 * Standard constructor of the generic XPath environment.
	 * 
	 * @param activityInstance
	 *            the activity instance that is executed by this environment
	 * @see de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment#ExecutionEnvironment(de.bellero.adept2.model.execution.ActivityInstance)
	 */
	public GenericXPathExecutionEnvironment(ActivityInstance activityInstance) {
		super(activityInstance);
	}

	/**
	 * <p>
	 * Reads the input parameter and sends it to the XML document creator.
	 * Creates a GenericNamespaceContext if namespaceAware is set to true. Then
	 * it is iterated over the output parameters and for each of them the XPath
	 * expression is retrieved from the configuration and executed. After the
	 * execution the result is write back into the data context.<br/>
	 * Please note that
	 * {@link #ATC_NAMESPACE_AWARE}
	 * enables a generic namespace context which is used for the XPath query. The
	 * option {@link #PATC_XPATH_EXPRESSION}
	 * has to respect the prefix with which the namespace is defined in the XML
	 * document.
	 * </p>
	 */
	@Override
	public void run() {
		InputStream is = getInputStreamFromInputParameter();
		// A missing setting parses as false. Only "true", in any case, enables namespace handling.
		boolean namespaceAware = Boolean.parseBoolean(activityInstance.getConfiguration().getString(ATC_NAMESPACE_AWARE));
		// Parser namespace awareness and the namespace context below must be enabled together.
		// Otherwise prefixed expressions cannot match.
		Document doc = getDocumentFromStream(is, namespaceAware);

		XPath xPath = XPathFactory.newInstance().newXPath();
		GenericNamespaceContext namespaceContext = null;
		if (namespaceAware) {
			namespaceContext = new GenericNamespaceContext(doc);
			xPath.setNamespaceContext(namespaceContext);
		}

		Collection<ProcessModelParameter> outputParameters = activityInstance.getParameters(AccessType.WRITE);
		for (ProcessModelParameter param : outputParameters) {
			String expression = param.getConfiguration().getString(PATC_XPATH_EXPRESSION);
			// The cast in writeResultToDataContext depends on this mapping (Double, String,
			// Boolean or NodeList), so both switches must change together. An unsupported output
			// type fails here, before any evaluation.
			QName returnType = getXPathResultType(param.getDataType());

			try {
				Object result = xPath.evaluate(expression, doc, returnType);
				String strResult = null;
				// The default string conversion isn't quite suitable
				if (param.getDataType() == AdeptDataType.FLOAT || param.getDataType() == AdeptDataType.INTEGER) {
					// The NUMBER result of text like "abc" is only NaN, so the raw string value is
					// kept here to show the offending text in the NaN failure message.
					strResult = xPath.evaluate(expression, doc);
				}
				// An optional output whose expression selects no node gets ignoreValue instead of
				// a value. A mandatory output is always written, so an empty match yields "" for
				// STRING, false for BOOLEAN, an empty URI, and a NaN failure for INTEGER or FLOAT.
				if (param.isOptional() && selectsNoNode(xPath, expression, doc)) {
					sessionContext.getDataContext().ignoreValue(param.getName());
				} else {
					if (namespaceContext != null) {
						writeResultToDataContext(result, strResult, param, namespaceContext.getNamespaces());
					} else {
						writeResultToDataContext(result, strResult, param, null);
					}
				}
			} catch (XPathExpressionException e) {
				String message = String.format("A XPathExpressionException occured during the evaluation of the expression '%s'.", expression);
				throw new ApplicationEnvironmentException(message, 123001L, e);
			} catch (NoSuchParameterException e) {
				String message = String.format("A NoSuchParameterException occured while trying to ignore the optional output parameter '%s'.",
						param.getName());
				throw new ApplicationEnvironmentException(message, 1100005L, e);
			}
		}

		// Reached only after every output is written or ignored. Any exception thrown above skips
		// this call.
		sessionContext.getRuntimeEnvironment().applicationClosed();
	}

	@Override
	public boolean close() {
		return false;
	}

	@Override
	public boolean reset() {
		return false;
	}

	@Override
	public boolean signal(int signal) {
		return false;
	}

	@Override
	public boolean suspend() {
		return false;
	}

	@Override
	public boolean kill() {
		return false;
	}

	/**
	 * Checks whether the expression selects no node. An expression whose
	 * result is a number, string or boolean counts as selecting a value.
	 */
	private static boolean selectsNoNode(XPath xPath, String expression, Document doc) {
		try {
			return xPath.evaluate(expression, doc, XPathConstants.NODE) == null;
		} catch (XPathExpressionException e) {
			return false;
		}
	}

	/**
	 * Tries to read and return an input parameter as an input stream. The
	 * method can handle input parameter of the types String, URI and UDT. For
	 * UDT and URI processing an input stream is retrieved directly from the
	 * UDTValue object or the URL. For String parameter the bytes of the String
	 * in the configured encoding (UTF-8 if none is set) are used as stream.
	 * 
	 * @return the input stream retrieved from the input parameter.
	 */
	private InputStream getInputStreamFromInputParameter() {
		DataContext dataContext = sessionContext.getDataContext();
		Collection<ProcessModelParameter> inputParameters = activityInstance.getParameters(AccessType.READ);
		// Exactly one input parameter is required; it is the document source.
		if (inputParameters.size() == 0) {
			throw new ApplicationEnvironmentException("The XPathExecutionEnvironment needs an input parameter!", -401000L);
		} else if (inputParameters.size() > 1) {
			throw new ApplicationEnvironmentException("The XPathExecutionEnvironment needs exactly one input parameter!", 1100006L);
		}

		InputStream is;
		ProcessModelParameter inputParameter = inputParameters.iterator().next();
		String parameterName = inputParameter.getName();

		try {
			switch (inputParameter.getDataType()) {
			case STRING:
				String str = dataContext.retrieveStringParameterValue(parameterName);
				String encoding = inputParameter.getConfiguration().getString(PATC_ENCODING);
				// An unknown encoding name throws UnsupportedEncodingException. It is an
				// IOException and is reported with 123003.
				if (encoding != null) {
					is = new ByteArrayInputStream(str.getBytes(encoding));
				} else {
					is = new ByteArrayInputStream(str.getBytes("UTF-8"));
				}
				logger.fine("Read an InputStream from a String");
				break;
			case URI:
				is = dataContext.retrieveURIParameterValue(inputParameter.getName()).toURL().openStream();
				logger.fine("Read an InputStream from an URI");
				break;
			case USERDEFINED:
				is = dataContext.retrieveUDTParameterValue(parameterName).getValueAsStream();
				logger.fine("Read an InputStream from an UDT");
				break;
			default:
				throw new ApplicationEnvironmentException("The input parameter is of a type that is not supported!", -401001L);
			}
			return is;
		} catch (InvalidDataTypeException e) {
			String message = "An InvalidDataTypeException occured while trying to get an input stream from an input parameter.";
			throw new ApplicationEnvironmentException(message, -401001L, e);
		} catch (NoSuchParameterException e) {
			String message = "An NoSuchParameterException occured while trying to get an input stream from an input parameter.";
			throw new ApplicationEnvironmentException(message, 1100005L, e);
		} catch (MalformedURLException e) {
			String message = "An MalformedURLException occured while trying to get an input stream from an input parameter.";
			throw new ApplicationEnvironmentException(message, 123002L, e);
		} catch (IOException e) {
			String message = "An IOException occured while trying to get an input stream from an input parameter.";
			throw new ApplicationEnvironmentException(message, 123003L, e);
		}
	}

	/**
	 * Creates a document from a given input stream. Turns the DOM parser to
	 * namespace aware if namespaceAware is set to true.
	 * 
	 * @param is
	 *            the input stream to be transformed into a document
	 * @param namespaceAware
	 *            enables a GenericNamespaceContext
	 * @return the document
	 */
	private Document getDocumentFromStream(InputStream is, boolean namespaceAware) {
		try {
			Document doc = XMLHelperTools.getDocumentFromStream(is, null, null, namespaceAware);
			return doc;
		} catch (IOException e) {
			String message = "An IOException occured while trying to parse a XML document from an input stream.";
			logger.log(Level.SEVERE, message, e);
			throw new ApplicationEnvironmentException(message, 123003L, e);
		} catch (XMLFormatException e) {
			String message = "A XMLFormatException occured while trying to parse a XML document from an input stream.";
			throw new ApplicationEnvironmentException(message, 123009L, e);
		}
	}

	/**
	 * Maps the data type of the output parameter to the XPath result types that
	 * are possible while evaluating a XPath expression.
	 * 
	 * @param dataType
	 *            the {@link AdeptDataType}
	 * @return the corresponding XPath result type / the QName
	 */
	private QName getXPathResultType(AdeptDataType dataType) {
		QName xPathType;
		switch (dataType) {
		case INTEGER:
		case FLOAT:
			xPathType = XPathConstants.NUMBER;
			break;
		case STRING:
		case DATE:
		case URI:
			xPathType = XPathConstants.STRING;
			break;
		case BOOLEAN:
			xPathType = XPathConstants.BOOLEAN;
			break;
		case USERDEFINED:
			xPathType = XPathConstants.NODESET;
			break;
		default:
			throw new ApplicationEnvironmentException("The output parameter type could not be matched to the XPath data types!",
					-401001L);
		}
		return xPathType;
	}

	/**
	 * Treats the result of the XPath expression evaluation according to the
	 * type specified in the output parameter. Responsible for the correct
	 * casting and for the write back into the data context. Has a typed
	 * exception handling for ParseException (DateTypes) and
	 * URISyntaxException(URI Types).
	 * 
	 * @param result
	 *            the result of the XPath expression evaluation
	 * @param strResult
	 *            string result of the XPath expression evaluation (needed for
	 *            special NaN reasons)
	 * @param param
	 *            the corresponding output parameter
	 * @param namespaces
	 *            The parameter necessary to store the namespace declarations of
	 *            an UDT
	 */
	private void writeResultToDataContext(Object result, String strResult, ProcessModelParameter param, Map<String, String> namespaces) {
		String parameterName = param.getName();
		try {
			DataContext dataContext = sessionContext.getDataContext();
			switch (param.getDataType()) {
			case INTEGER:

				// longValue truncates toward zero, so 3.7 gives 3 and -2.5 gives -2. Values
				// outside the long range saturate at Long.MIN_VALUE or Long.MAX_VALUE.
				Double d = (Double) result;
				if (d.isNaN()) {
					String msg = String.format("The value '%s' is not a number.", strResult);
					throw new ApplicationFailedException(msg, "ADEPT2:GenericXPathExecutionEnvironment:IntegerNaN", 123011L);
				} else {
					dataContext.storeIntegerParameterValue(parameterName, d.longValue());
				}
				break;
			case FLOAT:
				d = (Double) result;
				if (d.isNaN()) {
					String msg = String.format("The value '%s' is not a number.", strResult);
					throw new ApplicationFailedException(msg, "ADEPT2:GenericXPathExecutionEnvironment:FloatNaN", 123011L);
				} else {
					dataContext.storeFloatParameterValue(parameterName, d);
				}
				break;
			case STRING:
				dataContext.storeStringParameterValue(parameterName, (String) result);
				break;
			case BOOLEAN:
				dataContext.storeBooleanParameterValue(parameterName, (Boolean) result);
				break;
			case DATE:
				String pattern = param.getConfiguration().getString(PATC_DATE_FORMAT);
				// An empty pattern would make SimpleDateFormat accept only empty text, so it is
				// treated as unset.
				if (pattern != null && pattern.length() == 0) {
					pattern = null; // Treat empty pattern as no pattern.
				}
				String localeString = param.getConfiguration().getString(PATC_DATE_LOCALE);
				Locale locale = null;
				if (localeString != null && localeString.length() > 0) {
					// "en_US" splits into language "en" and country "US". With more than three
					// parts the locale stays null and is ignored.
					String[] localeElements = localeString.split("_");
					if (localeElements.length == 1) {
						locale = new Locale(localeElements[0]);
					} else if (localeElements.length == 2) {
						locale = new Locale(localeElements[0], localeElements[1]);
					} else if (localeElements.length == 3) {
						locale = new Locale(localeElements[0], localeElements[1], localeElements[2]);
					}
				}
				// Without a usable pattern, the default SimpleDateFormat pattern for the default
				// locale is used. A configured locale without a pattern is ignored.
				DateFormat dateFormat = new SimpleDateFormat();
				try {
					if (pattern != null && locale != null) {
						dateFormat = new SimpleDateFormat(pattern, locale);
						
					} else if (pattern != null) {
						dateFormat = new SimpleDateFormat(pattern);						
					}
				} catch (IllegalArgumentException iae) {
					// Log only warning, the time string might match the default pattern after all.
					logger.warning(String.format("Date format pattern '%s' not valid, will try to continue with default.", pattern));
				}
				
				// Lenient parsing rolls out-of-range fields over, so month 13 of a year becomes
				// January of the next year.
				dateFormat.setLenient(true);
				// parse reads from the start of the text and may ignore trailing characters. It
				// throws ParseException only if no prefix matches.
				Date date = dateFormat.parse((String) result);
				dataContext.storeDateParameterValue(parameterName, date);
				break;
			case URI:
				dataContext.storeURIParameterValue(parameterName, new URI((String) result));
				break;
			case USERDEFINED:
				String udtName = param.getUDTName();
				UDTValue value;
				// The typed list prefixes must be tested before the plain "java.util.List" prefix.
				// Otherwise typed lists would be stored as lists of XML fragments.
				if (udtName.startsWith("java.util.List<Integer>") || udtName.startsWith("java.util.List<INTEGER>")) {
					value = nodeListToListOfObjects((NodeList) result, udtName, AdeptDataType.INTEGER);
				} else if (udtName.startsWith("java.util.List<Float>") || udtName.startsWith("java.util.List<FLOAT>")) {
					value = nodeListToListOfObjects((NodeList) result, udtName, AdeptDataType.FLOAT);
				} else if (udtName.startsWith("java.util.List<String>") || udtName.startsWith("java.util.List<STRING>")) {
					value = nodeListToListOfObjects((NodeList) result, udtName, AdeptDataType.STRING);
				} else if (udtName.startsWith("java.util.List<Uri>") || udtName.startsWith("java.util.List<URI>")) {
					value = nodeListToListOfObjects((NodeList) result, udtName, AdeptDataType.URI);
				} else if (udtName.startsWith("java.util.List")) {
					value = nodeListToListOfNodes((NodeList) result, udtName, namespaces);
				} else {
					value = nodeListToUDT((NodeList) result, udtName, namespaces);
				}
				dataContext.storeUDTParameterValue(parameterName, value);
				break;
			default:
				throw new ApplicationEnvironmentException("The output parameter type '" + param.getDataType() + "' is not supported!",
						-401001L);
			}
		} catch (InvalidDataTypeException e) {
			String message = "An InvalidDataTypeException occured while trying to write to an output parameter.";
			throw new ApplicationEnvironmentException(message, -401001L, e);
		} catch (NoSuchParameterException e) {
			String message = "A NoSuchParameterException occured while trying to write to an output parameter.";
			throw new ApplicationEnvironmentException(message, 1100005L, e);
		} catch (ParseException pe) {
			String message = String.format("A ParseException occured while trying to parse '%s' to a date value.", result);
			throw new ApplicationFailedException(message, "ADEPT2:GenericXPathExecutionEnvironment:DateParseException",
					123008L, pe);
		} catch (URISyntaxException use) {
			String message = String.format("An URISyntaxException occured while trying to create an URI from '%s'.", result);
			throw new ApplicationFailedException(message, "ADEPT2:GenericXPathExecutionEnvironment:URISyntaxException", 123010L,
					use);
		}

	}

	/**
	 * Reads a list of nodes and puts them into a Document so that the document
	 * can be serialized. Needs therefore to add a xPathNodeList tag in order to
	 * create a Root element. Afterwards a new ADEPT2UDTValue is build and the
	 * contents of the document are passed to the ADEPT2UDTValue.
	 * 
	 * @param result
	 *            the result of the XPath evaluation
	 * @param udtName
	 *            the name of the corresponding UDT / for UDTValue constructor
	 * @param namespaces
	 *            the namespace declarations that are added to the root
	 *            element of the document
	 * 
	 * @return the UDTValue object of the trees under the specified XPath node
	 */
	private UDTValue nodeListToUDT(NodeList result, String udtName, Map<String, String> namespaces) {
		Document doc = XMLHelperTools.createDocument();
		// A document may have only one root element, but the node set may hold several nodes, so
		// they are wrapped in xPathNodeList. An empty node set yields an empty wrapper element.
		Element root = doc.createElement("xPathNodeList");
		for (int i = 0; i < result.getLength(); i++) {
			Node node = result.item(i);
			// A node owned by the source document cannot be appended here, so it is imported. The
			// deep copy brings its whole subtree along.
			node = doc.importNode(node, true);
			root.appendChild(node);
		}

		// The namespace declarations go on the wrapper so that prefixed names in the imported
		// nodes stay resolvable in the stored bytes. The map is null when namespaceAware is off.
		if (namespaces != null && namespaces.size() > 0) {
			for (Entry<String, String> entry : namespaces.entrySet()) {
				root.setAttribute(entry.getKey(), entry.getValue());
			}
		}

		doc.appendChild(root);
		byte[] bytes;
		try {
			bytes = XMLHelperTools.getByteArrayForDocument(doc);
		} catch (IOException e) {
			String message = "An IOException occured while trying to transform a document to a byte[]!";
			throw new ApplicationEnvironmentException(message, 123003L, e);
		}
		return new ADEPT2UDTValue(udtName, bytes);
	}

	/**
	 * In this method every node of the given NodeList is serialized into a
	 * List.
	 * 
	 * @param result
	 *            the result of applying the XPath expression
	 * @param udtName
	 *            the name of the user defined type / for UDTValue constructor
	 * @param namespaces
	 *            Since every node becomes an individual XML document, every
	 *            document needs also the namespace declarations.
	 * @return the list of nodes as UDTValue
	 */
	private UDTValue nodeListToListOfNodes(NodeList result, String udtName, Map<String, String> namespaces) {
		ArrayList<UDTValue> list = new ArrayList<UDTValue>();
		for (int i = 0; i < result.getLength(); i++) {
			Document doc = XMLHelperTools.createDocument();
			Element root = doc.createElement("xPathNodeList");

			Node node = result.item(i);
			node = doc.importNode(node, true);
			root.appendChild(node);

			if (namespaces != null && namespaces.size() > 0) {
				for (Entry<String, String> entry : namespaces.entrySet()) {
					root.setAttribute(entry.getKey(), entry.getValue());
				}
			}

			doc.appendChild(root);
			byte[] bytes;
			try {
				bytes = XMLHelperTools.getByteArrayForDocument(doc);
				// Each element carries the fixed UDT name "xml", while the outer value uses
				// udtName.
				list.add(new ADEPT2UDTValue("xml", bytes));
			} catch (IOException e) {
				String message = "An IOException occured while trying to transform a document to a byte[]!";
				throw new ApplicationEnvironmentException(message, 123003L, e);
			}
		}

		// The list is stored with Java serialization, so readers must deserialize an ArrayList.
		// 4096 is only the initial buffer size.
		ByteArrayOutputStream listOut = new ByteArrayOutputStream(4096);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(listOut);
			oos.writeObject(list);
			oos.flush();
			oos.close();
		} catch (IOException e) {
			String message = "An IOException occured while trying to write an array list to an ouput stream!";
			throw new ApplicationEnvironmentException(message, 123003L, e);
		}

		return new ADEPT2UDTValue(udtName, listOut.toByteArray());

	}

	/**
	 * In this method every element of the NodeList is taken and placed in a
	 * List. This list is turned into a byte array and the byte array is set as
	 * the value of the {@link UDTValue} that has the given UDT name.
	 * 
	 * @param result
	 *            The node list that contains the nodes.
	 * @param udtName
	 *            the name of the user defined type
	 * @param type
	 *            the simple data type of the elements in the list
	 * @return the UDTValue
	 */
	private UDTValue nodeListToListOfObjects(NodeList result, String udtName, AdeptDataType type) {
		ArrayList<Object> list = new ArrayList<Object>();
		for (int i = 0; i < result.getLength(); i++) {
			String textContent = result.item(i).getTextContent();
			Object value;
			switch (type) {
			case INTEGER:
				// Text such as "1.5" or " 7" throws NumberFormatException, which is not mapped to
				// an ApplicationFailedException here. The same holds for Double.valueOf below.
				value = Long.valueOf(textContent);
				break;
			case FLOAT:
				value = Double.valueOf(textContent);
				break;
			case STRING:
				value = textContent;
				break;
			case URI:
				// Invalid syntax raises IllegalArgumentException. A single URI output instead maps
				// URISyntaxException to an application failure.
				value = URI.create(textContent);
				break;
			default:
				// Callers in this class pass only the four handled types.
				value = null;
			}
			list.add(value);
		}

		ByteArrayOutputStream listOut = new ByteArrayOutputStream(4096);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(listOut);
			oos.writeObject(list);
			oos.flush();
			oos.close();
		} catch (IOException e) {
			String message = "An IOException occured while trying to write an array list to an ouput stream!";
			throw new ApplicationEnvironmentException(message, 123003L, e);
		}

		return new ADEPT2UDTValue(udtName, listOut.toByteArray());
	}

	/**
	 * The GenericNamespaceContext is needed by XPath to resolve the namespaces
	 * in XPath expressions when no document known. If namespaces aware is set
	 * to true the root element of the given XML document is used for the
	 * retrieving the given prefixes and namespaces. If no namespace can be
	 * found for a prefix, an exception is thrown.<br/>
	 * Please note that XPath expressions that use this class always have to use
	 * the name of the prefix defined in the XML document. A prefix is not
	 * equivalent to a namespace, since there may be several prefixes for one
	 * namespace.
	 */
	private static class GenericNamespaceContext implements NamespaceContext {
		private NamedNodeMap attributes;

		/**
		 * Uses the attributes of the root element of the document for
		 * resolving the namespaces.
		 * 
		 * @param doc
		 *            the document whose namespaces need to be resolved
		 */
		GenericNamespaceContext(Document doc) {
			// The root's attributes are captured once, so declarations on nested elements are
			// never seen by prefix lookup or by getNamespaces.
			attributes = doc.getDocumentElement().getAttributes();
		}

		@Override
		public String getNamespaceURI(String prefix) {
			// Only declarations on the root element are visible. A prefix without its own
			// declaration falls back to the default xmlns namespace. Only when neither exists does
			// evaluation fail with 123000.
			Node namespace = attributes.getNamedItem("xmlns:" + prefix);
			if (namespace == null) {
				namespace = attributes.getNamedItem("xmlns");
			}
			if (namespace == null) {
				String message = "NamespaceAware is set to 'true', but no namespace could be found in the given document!";
				throw new ApplicationEnvironmentException(message, 123000L);
			}

			return namespace.getTextContent();
		}

		@Override
		public String getPrefix(String namespaceURI) {
			// No reverse lookup from namespace to prefix is offered.
			return null;
		}

		@Override
		public Iterator getPrefixes(String namespaceURI) {
			return null;
		}

		/**
		 * Method necessary to store the namespaces of a document e.g. in an UDT
		 * 
		 * @return the namespaces as a map
		 */
		public Map<String, String> getNamespaces() {
			Map<String, String> namespaces = new HashMap<String, String>();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node item = attributes.item(i);
				// Matches both "xmlns" and "xmlns:p" names, and also any attribute whose name
				// merely contains "xmlns". Keys are full attribute names so they can be set back
				// verbatim on the wrapper root.
				if (item.getNodeName().contains("xmlns")) {
					namespaces.put(item.getNodeName(), item.getNodeValue());
				}
			}

			return namespaces;
		}
	}
}
