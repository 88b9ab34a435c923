package de.bellero.adept2.extensions.xpathsupport.environments;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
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
 * XPath execution environment to retrieve data from an (XML) document via XPath expressions.
 * 
 * 
 *         <br>
 *         <b>Activity template configuration (please see JavaDoc from
 *         {@link de.bellero.adept2.extensions.xpathsupport.activitytemplates.GenericXPathActivity} for more details):</b>
 *         <ul>
 *         <li><i>namespaceAware</i> <br>
 *         Boolean value indicating whether name spaces should be taken into account to scan the provided document.
 *         Defaults to <b>false</b>.
 *         </ul>
 * 
 *         <br>
 *         <b>Parameter template configuration (also see JavaDoc from
 *         {@link de.bellero.adept2.extensions.xpathsupport.activitytemplates.GenericXPathActivity}):</b>
 *         <ul>
 *         <li><i>encoding</i> <br>
 *         Optional character encoding of the input XML document.
 *         Only applies if the data type is set to <b>String</b>.
 *         Please note that defaults to UTF-8.
 *         <li><i>expression</i> <br>
 *         Mandatory XPath expression that is used to specify (a part of) the input XML document to be copied to
 *         the output parameter. The input XML document is provided by the only input parameter of the data type
 *         <b>String</b>, <b>Uri</b> or <b>UDT</b>.
 *         <li><i>dateFormat</i> <br>
 *         Optional pattern to be used for parsing a date according to a string pattern, that defines the
 *         input format.
 *         This attribute is only evaluated if the output parameter is of the data type <b>Date</b>.
 *         Additional information and documentation can be found here {@link SimpleDateFormat}.
 *         If the <i>dateFormat</i>-attribute is set but the input value does not match the specified date format, a
 *         {@link ParseException} is thrown during execution time. If the <i>dateFormat</i>-attribute is missing,
 *         the date value will be parsed according to a reasonable default format.
 *         <li><i>dateLocale</i> <br>
 *         Optional locale to be used for parsing a date according to a string pattern that defines the input format
 *         The locale is represented by a string containing the <em>ISO 3166 Alpha-2 and Alpha-3 country codes</em> and
 *         the <em>ISO 639 Alpha-2 and Alpha-3 language code</em> separated by underscores <code>_</code>.
 *         This attribute is only evaluated if the output parameter is of data type <b>Date</b>.
 *         If the <i>dateLocale</i>-attribute is set but the input value does not match the specified locale, a
 *         {@link ParseException} is thrown during execution time. If the <i>dateLocale</i>-attribute is missing,
 *         the date value will be parsed according to the <i>default locale</i> from the JVM's host system.
 *         List of all supported locales see {@link Locale}.
 *         </ul>
 * 
 * 
 */
public class GenericXPathExecutionEnvironment extends ExecutionEnvironment {

    /**
     * Attribute for the XPath expression in parameter templates.
     */
    public static final String PATC_XPATH_EXPRESSION = "expression";

    /**
     * Attribute for the document encoding in parameter templates.
     */
    public static final String PATC_ENCODING = "encoding";

    /**
     * Attribute for the date format in parameter templates.
     */
    public static final String PATC_DATE_FORMAT = "dateFormat";

    /**
     * Attribute for the date locale in parameter templates.
     */
    public static final String PATC_DATE_LOCALE = "dateLocale";

    /**
     * Attribute to determine whether name spaces should be used or not to access the document.
     */
    public static final String ATC_NAMESPACE_AWARE = "namespaceAware";

    /**
     * Creates a new execution environment for the given <code>ai</code>.
     * 
     * @param ai
     *            An activity instance for which an execution environment shall be created
     */
    public GenericXPathExecutionEnvironment( ActivityInstance ai )
    {
        super( ai );
    }

    /**
     * Executes the configured XPath expressions for each output parameter.
     * Transforms each result into the specified output parameter data type and writes it to the data context.
     * Note that multiple output parameter are allowed!
     */
    @Override
    public void run()
    {
        InputStream is = getInputStreamFromInputParameter();
        boolean namespaceAware = actData.getConfBoolean( ATC_NAMESPACE_AWARE, false );
        Document doc = getDocumentFromStream( is, namespaceAware );
        XPath xPath = XPathFactory.newInstance().newXPath();
        GenericNamespaceContext namespaceContext = null;
        if ( namespaceAware )
        {
            // Prefixes are resolved only from xmlns attributes on the document element, read once
            // here. Declarations further down the tree are not seen.
            namespaceContext = new GenericNamespaceContext( doc );
            xPath.setNamespaceContext( namespaceContext );
        }
        // Try to evaluate an XPath expressions for each output parameter
        for ( ProcessModelParameter param : actData.getOutputParams() )
        {
            // Extract the parameter's XPath expression
            String expression = param.getConfiguration().getString( PATC_XPATH_EXPRESSION );
            // Runs outside the try, so an unsupported output type fails with its own code rather
            // than being reported as an XPath error.
            QName returnType = getXPathResultType( param.getDataType() );
            try
            {
                // The XPath type chosen for the parameter decides what writeResultToDataContext
                // casts to: NUMBER yields Double, STRING String, BOOLEAN Boolean and NODESET
                // NodeList. When nothing matches, XPath still returns a value (NaN, an empty
                // string, false or an empty node list), so a required parameter is written with
                // that value instead of failing.
                Object result = xPath.evaluate( expression, doc, returnType );
                // Keep the string value of numeric results to report values that are not a number.
                String strResult = null;
                if ( param.getDataType() == AdeptDataType.FLOAT || param.getDataType() == AdeptDataType.INTEGER )
                {
                    // A second, plain string evaluation of the same expression, used only in the
                    // NaN message so it shows the text that failed, for example 'abc'. All other
                    // types pass null here.
                    strResult = xPath.evaluate( expression, doc );
                }
                if ( param.isOptional() )
                {
                    // Only optional parameters are checked for a matching node. When there is
                    // none, the output is unwritten and the loop moves on without writing.
                    // Expressions whose result is not a node set, such as count(...), count as
                    // selecting a value.
                    // Optional parameter
                    if ( selectsNoNode( xPath, expression, doc ) )
                    {
                        // No new value for the parameter --> reset the parameter
                        actData.unwriteOutputValue( param.getName() );
                        continue;
                    }
                }
                if ( namespaceContext != null )
                {
                    // Namespace declarations are passed on only in namespace-aware mode.
                    // nodeListToUDT and nodeListToListOfNodes then copy them onto the root of each
                    // document they produce.
                    writeResultToDataContext( result, strResult, param, namespaceContext.getNamespaces() );
                }
                else
                {
                    writeResultToDataContext( result, strResult, param, null );
                }
            }
            // the XPathExpression is invalid and could not be evaluated
            catch ( XPathExpressionException e )
            {
                String message = String.format( "A XPathExpressionException occured during the evaluation of the expression '%s'.", expression );
                throw new ApplicationEnvironmentException( message, 123001L, e );
            }
        }
        // Reached only when every output parameter has been written or unwritten. Any exception
        // from the loop leaves without signalling that the application closed.
        sessionContext.getRuntimeEnvironment().applicationClosed();
    }

    /**
     * This operation currently does nothing. It exists for the sake of completeness.
     */
    @Override
    public boolean close()
    {
        return( false );
    }

    /**
     * This operation currently does nothing. It exists for the sake of completeness.
     */
    @Override
    public boolean reset()
    {
        return( false );
    }

    /**
     * This operation currently does nothing. It exists for the sake of completeness.
     */
    @Override
    public boolean signal( int signal )
    {
        return( false );
    }

    /**
     * This operation currently does nothing. It exists for the sake of completeness.
     */
    @Override
    public boolean suspend()
    {
        return( false );
    }

    /**
     * This operation currently does nothing. It exists for the sake of completeness.
     */
    @Override
    public boolean kill()
    {
        return( false );
    }

    /**
     * Checks whether the expression selects no node. An expression whose result is a number,
     * string or boolean counts as selecting a value.
     */
    private static boolean selectsNoNode( XPath xPath, String expression, Document doc )
    {
        try
        {
            return xPath.evaluate( expression, doc, XPathConstants.NODE ) == null;
        }
        catch ( XPathExpressionException e )
        {
            return false;
        }
    }

    /**
     * Gets the content of the only input parameter as stream.
     * 
     * @return The content of the only input parameter as stream.
     */
    private InputStream getInputStreamFromInputParameter()
    {
        // The execution environment needs exactly one input parameter
        Collection<ProcessModelParameter> inputParameters = actData.getInputParams();
        // Exactly one input parameter is required: none gives -401000, several give 1100006.
        if ( inputParameters.size() == 0 )
        {
            throw new ApplicationEnvironmentException( "The XPathExecutionEnvironment needs an input parameter!", -401000L );
        }
        if ( inputParameters.size() > 1 )
        {
            throw new ApplicationEnvironmentException( "The XPathExecutionEnvironment needs exactly one input parameter!", 1100006L );
        }
        ProcessModelParameter inputParameter = inputParameters.iterator().next();
        // An XPath document can be 1) a string, 2) an URI or 3) an UDT
        String parameterName = inputParameter.getName();
        InputStream is;
        try
        {
            switch ( inputParameter.getDataType() )
            {
                case STRING:
                    String inputString = actData.readInputString( parameterName );
                    // Get the document encoding as defined in the attribute, if provided
                    String encoding = inputParameter.getConfiguration().getString( PATC_ENCODING );
                    if ( encoding != null )
                    {
                        is = new ByteArrayInputStream( inputString.getBytes( encoding ) );
                    }
                    else
                    {
                        is = new ByteArrayInputStream( inputString.getBytes( "UTF-8" ) );
                    }
                    logger.fine( "Read an InputStream from a String" );
                    break;
                case URI:
                    is = actData.readInputURI( inputParameter.getName() ).toURL().openStream();
                    logger.fine( "Read an InputStream from an URI" );
                    break;
                case USERDEFINED:
                    is = actData.readInputUDT( parameterName ).getValueAsStream();
                    logger.fine( "Read an InputStream from an UDT" );
                    break;
                default:
                    throw new ApplicationEnvironmentException( "The input parameter is of a type that is not supported!", -401001L );
            }
            return( is );
        }
        catch ( MalformedURLException e )
        {
            // MalformedURLException is a subclass of IOException, so this catch must stay ahead of
            // the IOException one to keep its own code 123002.
            String message = "An MalformedURLException occured while trying to get an input stream from an input parameter.";
            throw new ApplicationEnvironmentException( message, 123002L, e );
        }
        catch ( IOException e )
        {
            String message = "An IOException occured while trying to get an input stream from an input parameter.";
            throw new ApplicationEnvironmentException( message, 123003L, e );
        }
    }

    /**
     * Parses the stream into a DOM, namespace-aware only when requested. An IOException gives
     * 123003 and an XMLFormatException gives 123009.
     */
    private Document getDocumentFromStream( InputStream is, boolean namespaceAware )
    {
        Document doc = null;
        try
        {
            doc = XMLHelperTools.getDocumentFromStream( is, null, null, namespaceAware );
        }
        catch ( IOException e )
        {
            String message = "An IOException occured while trying to parse a XML document from an input stream.";
            logger.log( Level.SEVERE, message, e );
            throw new ApplicationEnvironmentException( message, 123003L, e );
        }
        catch ( XMLFormatException e )
        {
            String message = "A XMLFormatException occured while trying to parse a XML document from an input stream.";
            throw new ApplicationEnvironmentException( message, 123009L, e );
        }
        return( doc );
    }

    /**
     * Transforms a parameters data type to the matching java.xml.xpath.XPathConstants.
     * 
     * @param dataType
     *            The data type for which to get the appropriate XPath type
     * @return The XPathType of the given data type
     */
    private QName getXPathResultType( AdeptDataType dataType )
    {
        // DATE and URI are read as strings and parsed after evaluation, while USERDEFINED needs
        // the node set itself. Any other type fails with -401001 before the expression is
        // evaluated.
        QName xPathType;
        switch ( dataType )
        {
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
                // BOOLEAN follows XPath conversion rules: a non-empty node set is true, so
                // selecting an element whose text is 'false' still yields true.
                xPathType = XPathConstants.BOOLEAN;
                break;
            case USERDEFINED:
                xPathType = XPathConstants.NODESET;
                break;
            default:
                throw new ApplicationEnvironmentException( "The output parameter type could not be matched to the XPath data types!", -401001L );
        }
        return( xPathType );
    }

    /**
     * Writes the result of the XPath query into the output parameter.
     * 
     * @param result
     *            the result of the XPath query
     * @param strResult
     *            the string value of the query, used for reporting numbers that are not a number
     * @param param
     *            the output parameter to write
     * @param namespaces
     *            the name spaces of the document or <code>null</code>
     */
    private void writeResultToDataContext( Object result, String strResult, ProcessModelParameter param, Map<String, String> namespaces )
    {
        String parameterName = param.getName();
        try
        {
            switch ( param.getDataType() )
            {
                case INTEGER:
                    // Numeric results are always Double. longValue truncates toward zero, so 12.9
                    // becomes 12 and -3.7 becomes -3. Infinities clamp to Long.MAX_VALUE or
                    // Long.MIN_VALUE.
                    Double d = (Double) result;
                    // NaN comes from text that is not a number, or from a missing node. It fails
                    // the activity with 123011 rather than writing a value.
                    if ( d.isNaN() )
                    {
                        String msg = String.format( "The value '%s' is not a number.", strResult );
                        throw new ApplicationFailedException( msg, "ADEPT2:GenericXPathExecutionEnvironment:IntegerNaN", 123011L );
                    }
                    actData.writeOutputInteger( parameterName, d.longValue() );
                    break;
                case FLOAT:
                    d = (Double) result;
                    if ( d.isNaN() )
                    {
                        String msg = String.format( "The value '%s' is not a number.", strResult );
                        throw new ApplicationFailedException( msg, "ADEPT2:GenericXPathExecutionEnvironment:FloatNaN", 123011L );
                    }
                    actData.writeOutputFloat( parameterName, d );
                    break;
                case STRING:
                    actData.writeOutputString( parameterName, (String) result );
                    break;
                case BOOLEAN:
                    actData.writeOutputBoolean( parameterName, (Boolean) result );
                    break;
                case DATE:
                    String pattern = param.getConfiguration().getString( PATC_DATE_FORMAT );
                    // Set default if pattern is an empty string
                    if ( pattern != null && pattern.length() == 0 )
                    {
                        pattern = null;
                    }
                    String localeString = param.getConfiguration().getString( PATC_DATE_LOCALE );
                    Locale locale = null;
                    // If a locale is given, create a new locale object from the locale string.
                    if ( localeString != null && localeString.length() > 0 )
                    {
                        // "de" gives a language only, "de_CH" a language and a country, and three
                        // parts add a variant. Four or more parts leave the locale null.
                        String[] localeElements = localeString.split( "_" );
                        if ( localeElements.length == 1 )
                        {
                            locale = new Locale( localeElements[0] );
                        }
                        else if ( localeElements.length == 2 )
                        {
                            locale = new Locale( localeElements[0], localeElements[1] );
                        }
                        else if ( localeElements.length == 3 )
                        {
                            locale = new Locale( localeElements[0], localeElements[1], localeElements[2] );
                        }
                    }
                    // The default format (default pattern, JVM locale) is kept when no pattern is
                    // set, or when the pattern is rejected with IllegalArgumentException below.
                    DateFormat dateFormat = new SimpleDateFormat();
                    try
                    {
                        // A locale only takes effect together with a pattern. With a locale but no
                        // pattern, the default format is kept and the locale is ignored.
                        if ( pattern != null && locale != null )
                        {
                            dateFormat = new SimpleDateFormat( pattern, locale );
                        }
                        else
                        {
                            if ( pattern != null )
                            {
                                dateFormat = new SimpleDateFormat( pattern );
                            }
                        }
                    }
                    catch ( IllegalArgumentException e )
                    {
                        logger.warning( String.format( "Date format pattern '%s' not valid, will try to continue with default.", pattern ) );
                    }
                    // Lenient parsing lets out-of-range fields roll over, so a month of 13 becomes
                    // January of the following year instead of raising a ParseException.
                    dateFormat.setLenient( true );
                    // parse reads from the start of the string and ignores trailing text. Text
                    // that does not match from the start throws ParseException, reported as
                    // 123008.
                    Date date = dateFormat.parse( (String) result );
                    actData.writeOutputDate( parameterName, date );
                    break;
                case URI:
                    actData.writeOutputURI( parameterName, new URI( (String) result ) );
                    break;
                case USERDEFINED:
                    UDTValue udtValue;
                    String udtName = param.getUDTName();
                    // Check if the UDT is a list UDT, i.e. the output data type (new) or
                    // the output UDT's name (deprecated) represents a list type.
                    if ( udtName.startsWith( String.format( "java.util.List<%s>", "Integer" ) )
                            || udtName.startsWith( SystemDataConstants.getUdtNameListOfSimpleType( AdeptDataType.INTEGER ) ) )
                    {
                        udtValue = nodeListToListOfObjects( (NodeList) result, udtName, AdeptDataType.INTEGER, true );
                    }
                    else if ( udtName.startsWith( String.format( "java.util.List<%s>", "Float" ) )
                            || udtName.startsWith( SystemDataConstants.getUdtNameListOfSimpleType( AdeptDataType.FLOAT ) ) )
                    {
                        udtValue = nodeListToListOfObjects( (NodeList) result, udtName, AdeptDataType.FLOAT, true );
                    }
                    else if ( udtName.startsWith( String.format( "java.util.List<%s>", "String" ) )
                            || udtName.startsWith( SystemDataConstants.getUdtNameListOfSimpleType( AdeptDataType.STRING ) ) )
                    {
                        udtValue = nodeListToListOfObjects( (NodeList) result, udtName, AdeptDataType.STRING, true );
                    }
                    else if ( udtName.startsWith( String.format( "java.util.List<%s>", "Uri" ) )
                            || udtName.startsWith( String.format( SystemDataConstants.getUdtNameListOfSimpleType( AdeptDataType.URI ) ) ) )
                    {
                        udtValue = nodeListToListOfObjects( (NodeList) result, udtName, AdeptDataType.URI, true );
                    }
                    else if ( udtName.startsWith( "java.util.List" ) )
                    {
                        udtValue = nodeListToListOfNodes( (NodeList) result, udtName, namespaces, true );
                    }
                    // check types as defined by list udts
                    else if ( udtName.startsWith( String.format( "List<%s>", "Integer" ) )
                            || udtName.startsWith( SystemDataConstants.getUdtNameListUdtOfSimpleType( AdeptDataType.INTEGER ) ) )
                    {
                        udtValue = nodeListToListOfObjects( (NodeList) result, udtName, AdeptDataType.INTEGER, false );
                    }
                    else if ( udtName.startsWith( String.format( "List<%s>", "Float" ) )
                            || udtName.startsWith( SystemDataConstants.getUdtNameListUdtOfSimpleType( AdeptDataType.FLOAT ) ) )
                    {
                        udtValue = nodeListToListOfObjects( (NodeList) result, udtName, AdeptDataType.FLOAT, false );
                    }
                    else if ( udtName.startsWith( String.format( "List<%s>", "String" ) )
                            || udtName.startsWith( SystemDataConstants.getUdtNameListUdtOfSimpleType( AdeptDataType.STRING ) ) )
                    {
                        udtValue = nodeListToListOfObjects( (NodeList) result, udtName, AdeptDataType.STRING, false );
                    }
                    else if ( udtName.startsWith( String.format( "List<%s>", "Uri" ) )
                            || udtName.startsWith( String.format( SystemDataConstants.getUdtNameListUdtOfSimpleType( AdeptDataType.URI ) ) ) )
                    {
                        udtValue = nodeListToListOfObjects( (NodeList) result, udtName, AdeptDataType.URI, false );
                    }
                    else if ( udtName.startsWith( "List" ) )
                    {
                        udtValue = nodeListToListOfNodes( (NodeList) result, udtName, namespaces, false );
                    }
                    else
                    {
                        udtValue = nodeListToUDT( (NodeList) result, udtName, namespaces );
                    }
                    actData.writeOutputUDT( parameterName, udtValue );
                    break;
                default:
                    throw new ApplicationEnvironmentException( "The output parameter type '" + param.getDataType() + "' is not supported!", -401001L );
            }
        }
        catch ( ParseException pe )
        {
            String message = String.format( "A ParseException occured while trying to parse '%s' to a date value.", result );
            throw new ApplicationFailedException( message, "ADEPT2:GenericXPathExecutionEnvironment:DateParseException", 123008L, pe );
        }
        catch ( URISyntaxException use )
        {
            String message = String.format( "An URISyntaxException occured while trying to create an URI from '%s'.", result );
            throw new ApplicationFailedException( message, "ADEPT2:GenericXPathExecutionEnvironment:URISyntaxException", 123010L, use );
        }
    }

    /**
     * Transforms the given node list into an UDTValue.
     * The UDTValue will contain a byte array with the content of the node list as XML document.
     * The targetUdt may contain Xml content or any other content as specified. This is to enable different types of
     * split(lists). But on your own risk! The UDT has to be handled accordingly in your application.
     * Any given namespace is added as attribute to the xml root.
     * 
     * @param result
     *            the node list to convert
     * @return the UDTValue
     */
    private UDTValue nodeListToUDT( NodeList result, String udtName, Map<String, String> namespaces )
    {
        Document doc = XMLHelperTools.createDocument();
        // The wrapper root is required because a document may have only one root element, while
        // the node set can hold any number of nodes. With none, the result is an empty
        // xPathNodeList element.
        Element root = doc.createElement( "xPathNodeList" );
        // import all nodes from the node list
        for ( int i = 0; i < result.getLength(); i++ )
        {
            Node node = result.item( i );
            // importNode deep-copies the node into the new document; nodes from the source
            // document cannot be appended here directly.
            node = doc.importNode( node, true );
            root.appendChild( node );
        }
        if ( namespaces != null && namespaces.size() > 0 )
        {
            // add any present namespace attributes from the node list to the xml doc
            for ( Entry<String, String> entry : namespaces.entrySet() )
            {
                // Declarations are set as ordinary attributes such as xmlns:a, so prefixed
                // elements copied from the source keep their namespace bindings in the serialised
                // bytes.
                root.setAttribute( entry.getKey(), entry.getValue() );
            }
        }
        doc.appendChild( root );
        byte[] bytes;
        try
        {
            bytes = XMLHelperTools.getByteArrayForDocument( doc );
        }
        catch ( IOException e )
        {
            String message = "An IOException occured while trying to transform a document to a byte[]!";
            throw new ApplicationEnvironmentException( message, 123003L, e );
        }
        return( new ADEPT2UDTValue( udtName, bytes ) );
    }

    /**
     * returns a UDTValue that contains a list of objects. The list may be either a serialisable ArrayList
     * or a ListUdt.
     * 
     * @param nodeList
     *            the provided node list
     * @param udtName
     *            the udt name, used for the serialised list.
     * @param type
     *            the type of the single elements. The text content of every node is converted to an
     *            INTEGER, FLOAT, STRING or URI value; for any other type the element is <code>null</code>.
     * @param asSerialisedList
     *            if true, the given nodeList will be converted to a serialised list object.
     *            if false, a ListUdt will be created.
     * @return the UDTValue.
     */
    private UDTValue nodeListToListOfObjects( NodeList nodeList, String udtName, AdeptDataType type, boolean asSerialisedList )
    {
        ArrayList<Serializable> obj = new ArrayList<Serializable>();
        Serializable elem;
        for ( int i = 0; i < nodeList.getLength(); i++ )
        {
            // The element's whole text content is converted. Long.valueOf accepts only an integral
            // decimal, so "1.5" or " 7" throws NumberFormatException. Double.valueOf trims
            // whitespace, and URI.create throws IllegalArgumentException on bad syntax. None of
            // these is caught here.
            String value = nodeList.item( i ).getTextContent();
            switch ( type )
            {
                case INTEGER:
                    elem = Long.valueOf( value );
                    break;
                case FLOAT:
                    elem = Double.valueOf( value );
                    break;
                case STRING:
                    elem = value;
                    break;
                case URI:
                    elem = URI.create( value );
                    break;
                default:
                    // Only reached for types other than the four handled above, in which case the
                    // list holds null for that node.
                    elem = null;
                    break;
            }
            obj.add( elem );
        }
        UDTValue ret;
        if ( asSerialisedList )
        {
            // 4096 is only the starting buffer size, which grows as needed. The bytes are standard
            // Java serialisation of an ArrayList, so a reader needs ObjectInputStream and the
            // element classes (Long, Double, String, URI).
            ByteArrayOutputStream listOut = new ByteArrayOutputStream( 4096 );
            try
            {
                ObjectOutputStream oos = new ObjectOutputStream( listOut );
                oos.writeObject( obj );
                oos.flush();
                oos.close();
            }
            catch ( IOException e )
            {
                String msg = "An IOException occured while trying to write a node list to an output stream!";
                throw new ApplicationEnvironmentException( msg, 123003L, e );
            }
            ret = new ADEPT2UDTValue( udtName, listOut.toByteArray() );
        }
        else
        {
            try
            {
                // ListUdt receives the same element type that was used to convert each text value
                // above.
                ret = new ListUdt( obj, type ).saveToUdtValue();
            }
            catch ( IOException e )
            {
                String msg = "An IOException occured while trying save a node list as ListUdt.";
                throw new ApplicationEnvironmentException( msg, 123003L, e );
            }
        }
        return ( ret );
    }

    /**
     * Transforms the given node list into an UDTValue containing a list of UDT values.
     * Every UDT value represents one XML element of the node list, as converted by a Document.
     * Any given namespace is also added as attribute to the xml root of each element document.
     * 
     * @param result
     *            the node list to convert
     * @return the UDTValue
     */
    private UDTValue nodeListToListOfNodes( NodeList result, String udtName, Map<String, String> namespaces, boolean asSerialisedList )
    {
        ArrayList<UDTValue> obj = new ArrayList<UDTValue>();
        for ( int i = 0; i < result.getLength(); i++ )
        {
            Document doc = XMLHelperTools.createDocument();
            Element root = doc.createElement( "xPathNodeList" );
            // import all nodes from the node list
            Node node = result.item( i );
            node = doc.importNode( node, true );
            root.appendChild( node );
            if ( namespaces != null && namespaces.size() > 0 )
            {
                // add any present namespace attributes from the node list to the xml doc
                for ( Entry<String, String> entry : namespaces.entrySet() )
                {
                    root.setAttribute( entry.getKey(), entry.getValue() );
                }
            }
            doc.appendChild( root );
            try
            {
                byte[] bytes = XMLHelperTools.getByteArrayForDocument( doc );
                // Each entry is a separate UDT named "xml", whose document wraps exactly one node
                // under xPathNodeList.
                obj.add( new ADEPT2UDTValue( "xml", bytes ) );
            }
            catch ( IOException e )
            {
                String message = "An IOException occured while trying to transform a document to a byte[]!";
                throw new ApplicationEnvironmentException( message, 123003L, e );
            }
        }
        UDTValue ret = null;
        if ( asSerialisedList )
        {
            ByteArrayOutputStream listOut = new ByteArrayOutputStream( 4096 );
            try
            {
                ObjectOutputStream oos = new ObjectOutputStream( listOut );
                oos.writeObject( obj );
                oos.flush();
                oos.close();
            }
            catch ( IOException e )
            {
                String msg = "An IOException occured while trying to write a node list to an output stream!";
                throw new ApplicationEnvironmentException( msg, 123003L, e );
            }
            ret = new ADEPT2UDTValue( udtName, listOut.toByteArray() );
        }
        else
        {
            ListUdt receivedFromList = null;
            try
            {
                // Element type precedence: a non-null string from getInnerType wins, then a
                // non-null type, and USERDEFINED when neither is given.
                Pair<AdeptDataType, String> pair = SystemDataConstants.getInnerType( udtName );
                if ( pair.getSecond() != null )
                    receivedFromList = new ListUdt( obj, pair.getSecond() );
                else
                {
                    if ( pair.getFirst() == null )
                        receivedFromList = new ListUdt( obj, AdeptDataType.USERDEFINED );
                    else
                        receivedFromList = new ListUdt( obj, pair.getFirst() );
                }
                ret = receivedFromList.saveToUdtValue();
            }
            catch ( IOException e )
            {
                String msg = "An IOException occured while trying save a node list as ListUdt.";
                throw new ApplicationEnvironmentException( msg, 123003L, e );
            }
        }
        return ( ret );
    }

    /**
     * Namespace context backed by the xmlns attributes of the document element; it is only created
     * in namespace-aware mode.
     */
    private static class GenericNamespaceContext implements NamespaceContext {

        private NamedNodeMap attributes;

        GenericNamespaceContext( Document doc )
        {
            // Keeps the root element's attribute map, which both getNamespaceURI and getNamespaces
            // read.
            attributes = doc.getDocumentElement().getAttributes();
        }

        @Override
        public String getNamespaceURI( String prefix )
        {
            // Prepend the prefix with xmlns: to match the attribute of the rootelement
            Node namespace = attributes.getNamedItem( "xmlns:" + prefix );
            if ( namespace == null )
            {
                // Check of default name space.
                namespace = attributes.getNamedItem( "xmlns" );
            }
            // With neither declaration present, evaluation aborts with 123000.
            if ( namespace == null )
            {
                String message = "NamespaceAware is set to 'true', but no namespace could be found in the given document!";
                throw new ApplicationEnvironmentException( message, 123000L );
            }
            return( namespace.getTextContent() );
        }

        @Override
        public String getPrefix( String namespaceURI )
        {
            // Reverse lookups always return null; only prefix-to-URI lookups are answered.
            return( null );
        }

        @Override
        public Iterator getPrefixes( String namespaceURI )
        {
            return( null );
        }

        public Map<String, String> getNamespaces()
        {
            Map<String, String> namespaces = new HashMap<String, String>();
            for ( int i = 0; i < attributes.getLength(); i++ )
            {
                Node item = attributes.item( i );
                // Keys are the full attribute names, "xmlns" for the default namespace and
                // "xmlns:a" for prefix a, each mapped to its URI. Any root attribute whose name
                // contains xmlns is collected.
                if ( item.getNodeName().contains( "xmlns" ) )
                {
                    namespaces.put( item.getNodeName(), item.getNodeValue() );
                }
            }
            return namespaces;
        }
    }
}
