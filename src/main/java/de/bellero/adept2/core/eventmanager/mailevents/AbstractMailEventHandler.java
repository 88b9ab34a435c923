package de.bellero.adept2.core.eventmanager.mailevents;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.common.AbstractEventHandler;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.InvalidUDTException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.events.MailEvent;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.configuration.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstract super class for mail event handlers that provides the means to extract the actual data of the event
 * using the Java mail API and puting it into the data parameters of an event instance.
 * 
 * A file store path can be configured for storing the e-mails. If it is not set,
 * temporary files are used.
 */
@ConfigurationDescription(
    properties = { @Property(name = "FileStorePath", type = Property.Type.STRING, defaultNull = true,
	    description = "File system path for storing mails, e.g. in case URI parameters are used for storing "
		    + "the message. If this is not set, temporary files will be created.") })
public abstract class AbstractMailEventHandler extends AbstractEventHandler
{
    /** Name of file store configuration parameter. */
    public final static String CONF_FILE_STORE_PATH = "FileStorePath";
    
    /** Parameter name of the parameter holding the message. */
    public final static String PARAM_MESSAGE = "Message";
    /** Parameter name of the parameter holding the message attachments as URI list or subtable. */
    public final static String PARAM_ATTACHMENTS = "Attachments";
    /** Parameter name of the parameter holding the message body as text. */
    public final static String PARAM_BODY = "Body";
    /** Parameter name of the parameter holding the message TO address as a List<String> or subtable. */
    public final static String PARAM_TO = "To";
    /** Parameter name of the parameter holding the message CC address as a List<String> or subtable. */
    public final static String PARAM_CC = "CC";
    /** Parameter name of the parameter holding the message BCC address as a List<String> or subtable. */
    public final static String PARAM_BCC = "BCC";
    /** Parameter name of the parameter holding the message sender's address. */
    public final static String PARAM_FROM = "From";
    /** Parameter name of the parameter holding the message send date. */
    public final static String PARAM_SENT_DATE = "Sent Date";
    /** Parameter name of the parameter holding the message subject. */
    public final static String PARAM_SUBJECT = "Subject";

    /** Name used for the name of a subtable. */
    public final static String SUBTABLE_NAME_MAIL_ADDRESSES = "MailAddresses";
	
    /** File that saves the file store file path (null if a temporary file is used). */
    protected final File fileStore;

    /**
     * Sole constructor for AbstractMailEventHandler. Reads the optional file store path and creates
     * the directory if it does not exist yet.
     * @param conf the configuration object for this service type.
     * @param registry the service registry.
     * @param exclusive whether the event listeners will only be assigned exclusively to one event type each.
     * @param consuming whether the events may be consumed by the listeners or have to be cloned as new instances before being delivered.
     * @throws ConfigurationException when the file store path is not usable.
     */
    public AbstractMailEventHandler(Configuration conf, Registry registry, boolean exclusive, boolean consuming)
            throws ConfigurationException
    {
	super(registry, exclusive, consuming);
	
	// Read the file store
	if (conf.containsKey(CONF_FILE_STORE_PATH))
	{
	    String fileStorePath = conf.getString(CONF_FILE_STORE_PATH);
	    fileStore = new File(fileStorePath);
	    
	    // An existing path must be a writable directory; otherwise the configuration is rejected.
	    if (fileStore.exists())
	    {
		if (!fileStore.canWrite() || !fileStore.isDirectory())
		{
		    String msg = "File store path can not be written or is not a directory '%s'.";
		    msg = String.format(msg, fileStorePath);
		    throw new ConfigurationException(msg);
		}
	    }
	    else
	    {
		// mkdirs also creates missing parent directories. Failure to create them is a
		// configuration error.
		if (!fileStore.mkdirs())
		{
		    String msg = "Unable to create file store path directory '%s'.";
		    msg = String.format(msg, fileStorePath);
		    throw new ConfigurationException(msg);
		}
	    }
	}
	else
	{
	    // A null file store makes message and attachment files go to temporary files instead.
	    fileStore = null;
	}
    }
    
    /**
     * Creates a UDT value that contains the given list of addresses.
     * If the UDT of the parameter is a list, the list only holds the addresses. 
     * If the UDT is a subtable, names and addresses are both stored within this table.
     * @param parameter the parameter definition for the address list (must be 'java.util.List<STRING>' or 'subtable').
     * @param addresses the address objects.
     * @return the created UDT value holding the address list.
     * @throws IOException in case of marshalling problems.
     * @throws InvalidDataTypeException when the address list could not been stored in the given UDT.
     */
    protected UDTValue addressListToUDT(Parameter parameter, Address[] addresses)
    	throws IOException, InvalidDataTypeException
    {
	String udtName = parameter.getUDTName();
	
	byte[] ret;
	// The UDT name must match exactly. Any other name throws an InvalidUDTException listing both
	// accepted names.
	if ("java.util.List<STRING>".equals(udtName))
	{
	    // Arrays.asList is a fixed-size view of the array, so the addresses are copied into a
	    // plain ArrayList before marshalling.
	    String[] addrs = MailTools.toString(addresses);
	    ArrayList<String> list = new ArrayList<String>(addrs.length);
	    list.addAll(Arrays.asList(addrs));
	    
	    ret = StreamTools.toByteArray(list);
	}
	else if ("subtable".equals(udtName))
	{
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    try 
	    {
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document document = db.newDocument();
		
		Element subtableElement = document.createElement("Subtable");
		subtableElement.setAttribute("name", SUBTABLE_NAME_MAIL_ADDRESSES);
		subtableElement.setAttribute("template", Boolean.toString(false));
		document.appendChild(subtableElement);
		// create the header
		Element currentRowNode = document.createElement("Row");
		// Row 0 is the header and holds only the column names with empty values. Data rows start
		// at id 1.
		currentRowNode.setAttribute("id", Integer.toString(0));
		addSubtableElement(currentRowNode, "Name", null);
		addSubtableElement(currentRowNode, "Address", null);
		subtableElement.appendChild(currentRowNode);
		
		for (int i=0; i<addresses.length; i++)
		{
		    // Addresses that are not InternetAddress instances get no row, but row ids still
		    // follow the array index. For example, [internet, other, internet] yields ids 1 and 3.
		    if (addresses[i] instanceof InternetAddress)
		    {
			InternetAddress address = (InternetAddress)addresses[i];
			
			currentRowNode = document.createElement("Row");
			currentRowNode.setAttribute("id", Integer.toString(i+1));
			
			// getPersonal may be null, which addSubtableElement stores as an empty value.
			addSubtableElement(currentRowNode, "Name", address.getPersonal());
			addSubtableElement(currentRowNode, "Address", address.getAddress());
			subtableElement.appendChild(currentRowNode);
		    }
		}
		
		ret = XMLHelperTools.getByteArrayForDocument(document);
	    } 
	    catch (ParserConfigurationException pce)
	    {
		// The parser configuration failure is reported as an IOException carrying the stack trace
		// text.
		String msg = "XML parser exception while trying to create a subtable UDT for parameter '%s':\n%s";
		msg = String.format(msg, parameter.getName(), StackTraceTools.stackTraceToString(pce));
		throw new IOException(msg);
	    }
	}
	else 
	{
	    String[] expct = new String[] { "java.util.List<STRING>", "subtable" };
	    throw new InvalidUDTException(parameter.getName(), String.join(" or ", expct), udtName);
	}
	
	return new ADEPT2UDTValue(udtName, ret);
    }

    /**
     * Adds an element to the given parent node.
     * @param parent the parent node.
     * @param name the element name.
     * @param value the element value.
     */
    private void addSubtableElement(Node parent, String name, String value)
    {
	Element element = parent.getOwnerDocument().createElement("Element");
	element.setAttribute("name", name);
	// Null is stored as an empty string, so every element carries a value attribute.
	element.setAttribute("value", value == null ? "" : value);
	parent.appendChild(element);
    }
    
    /**
     * Called when the whole message has to be passed as data parameter to the application engine,
     * which requires the message to be stored within a temporary file (to be deleted after it has 
     * been read again).
     * @param event the event holding the message.
     * @return the UDT for the message as FileUDT.
     * @throws MessagingException if the message could not be accessed.
     * @throws IOException if the message could not be stored in a temporary file.
     */
    protected UDTValue getMessageAsFileUDT(MailEvent event) throws MessagingException, IOException
    {
	File file = writeMessageToFile(event, true);
	UDTValue ret = new FileUDT(file).getAsXML();
	// The file is only needed until the XML value has been built. If it cannot be deleted now, it
	// is removed when the JVM exits.
	if (!file.delete())
	{
	    file.deleteOnExit();
	}
	return ret;
    }

    /**
     * Writes the message of the given event to a file and returns a File object.
     * @param event the event to write.
     * @param intermediate mark as intermediate file only.
     * @return the File object to the written file.
     * @throws MessagingException when the message of the event is unreadable.
     * @throws IOException when the file could not be written.
     */
    protected File writeMessageToFile(MailEvent event, boolean intermediate) throws MessagingException, IOException
    {
	// Intermediate files get no UUID prefix. Clashes are handled by the fallback below rather than
	// by the name itself.
	String fileName = createFileNameForEvent(event, !intermediate);
	File file = null;
	boolean success = false;
	try
	{
	    if (fileStore != null)
	    {
		file = new File(fileStore, String.format("%s.eml", fileName));
		// createNewFile returns false when the name already exists in the store. That clash leaves
		// success false and triggers the UUID fallback below.
		success = file.createNewFile();
	    }
	    else
	    {
		// createTempFile adds its own random part to the name, so there is no clash to detect and
		// success is set directly.
		file = File.createTempFile(fileName, ".eml");
		success = true;
	    }
	}
	catch (IOException | IllegalArgumentException ioe)
	{
	    String msg = String.format("Unable to create file '%s', falling back to a default file name.", fileName);
	    logger.log(Level.INFO, msg, ioe);
	}
	// This fallback is reached on a name clash or a logged IOException. The second attempt uses a
	// random UUID name, and an IOException from it is not caught here.
	if (!success)
	{
	    // Modify the filename, if necessary
	    fileName = UUIDTools.createRandomUUID().toString();
	    if (fileStore != null)
	    {
		file = new File(fileStore, String.format("%s.eml", fileName));
		success = file.createNewFile();
	    }
	    else
	    {
		file = File.createTempFile(fileName, ".eml");
		success = true;
	    }
	}
	
	if (!success)
	{
	    // Reached only when even the UUID-named file already exists in the file store.
	    throw new IOException();
	}
	
	OutputStream os = new FileOutputStream(file);
	try
	{
	    // Message.writeTo writes the whole message, headers included, in RFC 822 form. It
	    // overwrites the empty file created above.
	    event.getMessage().writeTo(os);
	    os.flush();
	}
	finally
	{
	    os.close();
	}
	
	return file; 
    }
    
    /**
     * Creates an intermediate file name for an event.
     * @param event the event.
     * @param unique if true, a unique string is added to the file name (to avoid name clashes).
     * @return the string to use as file name for the event.
     */
    protected String createFileNameForEvent(MailEvent event, boolean unique)
    {
	// Characters that are illegal in common file systems, including both path separators, become
	// underscores. For example, "Re: a/b?" becomes "Re_ a_b_".
	String ret = event.getSubject();
	
	ret = ret.replace(':', '_');
	ret = ret.replace('*', '_');
	ret = ret.replace('?', '_');
	ret = ret.replace('"', '_');
	ret = ret.replace('<', '_');
	ret = ret.replace('>', '_');
	ret = ret.replace('|', '_');
	ret = ret.replace('/', '_');
	ret = ret.replace('\\', '_');
	
	StringBuilder builder = new StringBuilder(ret);
	// Leading dots are removed only from the builder, so the unique result and the emptiness check
	// both use the trimmed text. For example, a subject of "..x" gives "<uuid>-x".
	while (builder.length() > 0 && builder.charAt(0) == '.')
	{
	    builder.deleteCharAt(0);
	}
	
	if (unique)
	{
	    // For example, "Invoice?" gives "<uuid>-Invoice_". The UUID keeps directory and file names
	    // from different events apart.
	    ret = String.format("%s-%s", UUIDTools.createRandomUUID(), builder.toString());
	}
	else
	{
	    // A subject that is empty, or that consisted only of dots, is replaced by a random UUID.
	    if (builder.length() < 1)
	    {
		ret = UUIDTools.createRandomUUID().toString();
	    }
	}
	
	return ret;
    }

    /**
     * Called whenever the mail file parts must be available as a file, e.g. for submitting as input/output data
     * to the application engine.
     * @param parameter the parameter definition for the attachments (must be 'java.util.List<URI>' or 'subtable').
     * @param event the event holding the message.
     * @return the UDT holding the URI list or the subtable of the attachment files.
     * @throws MessagingException if the message could not be accessed.
     * @throws IOException if the files could not be stored.
     * @throws InvalidUDTException if the UDT is not a list<URI> or a subtable.
     */
    protected UDTValue attachmentsToUDT(Parameter parameter, MailEvent event) 
    	throws MessagingException, IOException, InvalidUDTException
    {
	String udtName = parameter.getUDTName();
	// The directory name always carries a UUID prefix. If mkdirs fails, including when the
	// directory already exists, the method throws an IOException.
	String dirName = createFileNameForEvent(event, true);

	LinkedList<Part> parts = new LinkedList<Part>();
	flatAttachmentList(event.getMessage(), parts);
	File dir = null;
	if (fileStore != null)
	{
	    // Create the directory to store the files within
	    dir = new File(fileStore, dirName);
	    // The directory is created before any attachment is written, so a failure leaves no files
	    // behind.
	    if (!dir.mkdirs())
	    {
		String msg = "Unable to create directory '%s' for storing the attachments as files for parameter '%s'.";
		msg = String.format(msg, dir, parameter.getName());
		throw new IOException(msg);
	    }
	}
	
	// Create the list URI structure
	ArrayList<URI> uriList = new ArrayList<URI>(parts.size());
	List<String> fileNameList = new ArrayList<String>(parts.size());
	List<String> contentTypeList = new ArrayList<String>(parts.size());
	List<Integer> sizeList = new ArrayList<Integer>(parts.size());
	for (Part part : parts)
	{
	    String fileName = part.getFileName();
	    // Parts without a file name get a random UUID name. The same name is also written to the
	    // FileName column.
	    if (fileName == null || fileName.length() == 0)
	    {
		fileName = UUIDTools.createRandomUUID().toString();
	    }
	    
	    File file;
	    if (dir != null)
	    {
		// only the last path component, so the attachment stays within the directory
		file = new File(dir, new File(fileName).getName());
		if (file.exists())
		{
		    file = new File(dir, String.format("%s-%s", UUIDTools.createRandomUUID(), file.getName()));
		}
	    }
	    else
	    {
		// With a null suffix, createTempFile uses ".tmp".
		file = File.createTempFile(fileName, null);
	    }
	    
	    // The four lists are filled in the same step, so index i refers to the same attachment in
	    // each. The subtable rows below rely on this.
	    writeContentToFile(part.getContent(), file);
	    
	    uriList.add(file.toURI());
	    fileNameList.add(fileName);
	    contentTypeList.add(part.getContentType());
	    // Part.getSize returns -1 when the size cannot be determined, and that -1 is stored as is.
	    sizeList.add(part.getSize());
	}
	
	byte[] bytes;
	if ("java.util.List<URI>".equals(udtName))
	{
	    bytes = StreamTools.toByteArray(uriList);
	}
	else if ("subtable".equals(udtName))
	{
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    try 
	    {
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document document = db.newDocument();
		
		Element subtableElement = document.createElement("Subtable");
		subtableElement.setAttribute("name", SUBTABLE_NAME_MAIL_ADDRESSES);
		subtableElement.setAttribute("template", Boolean.toString(false));
		document.appendChild(subtableElement);
		// create the header
		Element currentRowNode = document.createElement("Row");
		currentRowNode.setAttribute("id", Integer.toString(0));
		addSubtableElement(currentRowNode, "FileName", null);
		addSubtableElement(currentRowNode, "File", null);
		addSubtableElement(currentRowNode, "FileType", null);
		addSubtableElement(currentRowNode, "FileSize", null);
		subtableElement.appendChild(currentRowNode);
		
		for (int i=0; i<uriList.size(); i++)
		{
		    currentRowNode = document.createElement("Row");
		    currentRowNode.setAttribute("id", Integer.toString(i+1));
		    
		    addSubtableElement(currentRowNode, "FileName", fileNameList.get(i));
		    // toASCIIString escapes non-ASCII characters, so the stored URI text is pure ASCII.
		    addSubtableElement(currentRowNode, "File", uriList.get(i).toASCIIString());
		    addSubtableElement(currentRowNode, "FileType", contentTypeList.get(i));
		    addSubtableElement(currentRowNode, "FileSize", Integer.toString(sizeList.get(i)));
		    subtableElement.appendChild(currentRowNode);
		}
		bytes = XMLHelperTools.getByteArrayForDocument(document);
	    } 
	    catch (ParserConfigurationException pce)
	    {
		String msg = "XML parser exception while trying to create a subtable UDT for parameter '%s':\n%s";
		msg = String.format(msg, parameter.getName(), StackTraceTools.stackTraceToString(pce));
		throw new IOException(msg);
	    }
	}
	else 
	{
	    String[] expct = new String[] { "java.util.List<URI>", "subtable" };
	    throw new InvalidUDTException(parameter.getName(), String.join(" or ", expct), udtName);
	}
	
	return new ADEPT2UDTValue(udtName, bytes);
    }

    /**
     * Creates a flatten list of all parts in the given content object.
     * If the content is a 'Part' with a String or InputStream content, the part is added to the list,
     * otherwise the method is called for the content of the part.
     * If the content is a 'Multipart', the method is called for all parts within
     * the multipart.
     * @param content the content object.
     * @param parts the list used to collect all parts.
     * @throws MessagingException when the content could not be accessed.
     * @throws IOException when the content could not be accessed.
     */
    private void flatAttachmentList(Object content, List<Part> parts) throws MessagingException, IOException
    {
	// A Message is itself a Part, so the walk starts at the message. Leaves are parts whose
	// content is a String or an InputStream. Nested parts, such as attached messages, are
	// descended into.
	if (content instanceof Part)
	{
	    Part part = (Part)content;
	    Object innerContent = part.getContent();
	    if (innerContent instanceof String || innerContent instanceof InputStream)
	    {
		parts.add(part);
	    }
	    else
	    {
		// getContent is called a second time here instead of reusing innerContent.
		flatAttachmentList(part.getContent(), parts);
	    }
	}
	else if (content instanceof Multipart)
	{
	    Multipart mp = (Multipart)content;
	    // getCount is read again on every iteration.
	    for (int i=0; i<mp.getCount(); i++)
	    {
		flatAttachmentList(mp.getBodyPart(i), parts);
	    }
	}
	else
	{
	    String msg = "Cannot handle content type '%s':\n%s";
	    msg = String.format(msg, content.getClass().getName(), content.toString());
	    // Content of any other type is only logged. It gets no entry and no file.
	    logger.warning(msg);
	}
    }
    
    /**
     * Creates a string of the given message.
     * @param message the message to get the content for.
     * @return the string holding the message content.
     * @throws MessagingException when the message content could not be accessed.
     * @throws IOException when the message content could not be accessed.
     */
    protected String getStringContentOfMessage(Message message) throws MessagingException, IOException
    {
	return getStringContent(message);
    }
    
    /**
     * Implements the recursive method that is used by getStringContentOfMessage(Message) and itself.
     * This method only returns content of mails that are String objects or Part objects.
     * If the content of an e-mail is any other type, there is a message instead.
     * @param content the content object to get the content for.
     * @return the content object as String.
     * @throws MessagingException when the message content could not be accessed.
     * @throws IOException when the message content could not be accessed.
     */
    private String getStringContent(Object content) throws MessagingException, IOException
    {
	// Only the first body part of a multipart is used. InputStream content, an empty multipart and
	// any other type produce an error text instead of null.
	String ret = null;
	
	// String returns simply the string itself
	if (content instanceof String)
	{
	    ret = (String)content;
	}
	// Part returns the content of the part
	else if (content instanceof Part)
	{
	    Part part = (Part)content;
	    ret = getStringContent(part.getContent());
	}
	// Multipart return the content of the first part of the multipart, if available
	else if (content instanceof Multipart)
	{
	    Multipart p = (Multipart)content;
	    if (p.getCount() > 0)
	    {
		ret = getStringContent(p.getBodyPart(0));
	    }
	}
	
	if (ret == null)
	{
	    // The error text is built here so that callers never receive null for String, Part or
	    // Multipart input.
	    ret = String.format("ERROR: unknown type: %s\n%s", content.getClass().getName(), content.toString());
	}
	
	return ret;
    }
    
    /**
     * Implements the recursive method that is used by attachmentsToUDT(Parameter, MailEvent) and itself.
     * This method automatically closes the content stream if it is an input stream.
     * @param content the content object to get the content for.
     * @param file the file to store the content within.
     * @throws IOException when the content could not be written.
     */
    private void writeContentToFile(Object content, File file) 
    	throws FileNotFoundException, IOException
    {
	// Strings are written as text
	if (content instanceof String)
	{
	    // OutputStreamWriter without a charset uses the platform default encoding.
	    Writer osw = new OutputStreamWriter(new FileOutputStream(file));
	    try
	    {
		osw.write((String)content);
		osw.flush();
	    }
	    finally
	    {
		osw.close();
	    }
	}
	// Input streams are copied to the file
	else if (content instanceof InputStream)
	{
	    OutputStream os = new FileOutputStream(file);
	    try
	    {
		// The nested finally blocks close the input stream even if the copy fails, and the output
		// stream even if closing the input fails.
		try
		{
		    StreamTools.copyStreamToStream((InputStream)content, os);
		}
		finally
		{
		    ((InputStream)content).close();
		}
	    }
	    finally
	    {
		os.close();
	    }
	}
	else
	{
	    // Unknown content is turned into a String and written through the String branch. The
	    // recursion therefore ends after one step.
	    String error = String.format("ERROR: unknown type: %s\n%s", 
		    content.getClass().getName(), content.toString());
	    writeContentToFile(error, file);
	}
    }
}
