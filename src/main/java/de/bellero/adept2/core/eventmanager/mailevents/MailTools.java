package de.bellero.adept2.core.eventmanager.mailevents;

import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.events.MailEvent;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Tools of the mail events: addresses and contents of messages, messages and attachments as
 * files and as UDT values. Files are written to a file store directory, or as temporary files
 * if there is none.
 */
public final class MailTools {

	/** Name of the subtables holding mail addresses or attachments. */
	public static final String SUBTABLE_NAME_MAIL_ADDRESSES = "MailAddresses";

	private MailTools() {
	}

	/**
	 * @return the mail addresses (without personal names), an empty array for null
	 */
	public static String[] toString(Address[] addresses) {
		return toString(addresses, null);
	}

	/**
	 * @param logger unused for addresses; kept for the symmetry of the tools' signatures
	 * @return the mail addresses (without personal names), an empty array for null
	 */
	public static String[] toString(Address[] addresses, Logger logger) {
		if (addresses == null) {
			return new String[0];
		}
		String[] ret = new String[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			ret[i] = addresses[i] instanceof InternetAddress ? ((InternetAddress) addresses[i]).getAddress() : addresses[i].toString();
		}
		return ret;
	}

	/**
	 * Describes a message for log messages by its subject, senders and sent date. A failure to
	 * read the message is logged and described in the result.
	 */
	public static String toString(Message message, Logger logger) {
		try {
			return String.format("'%s' from %s sent %s", message.getSubject(), Arrays.toString(toString(message.getFrom(), logger)),
					message.getSentDate());
		} catch (MessagingException me) {
			if (logger != null) {
				logger.log(Level.FINE, "Could not read the message for describing it.", me);
			}
			return String.format("(unreadable message: %s)", me.getMessage());
		}
	}

	/**
	 * @return the text content of the message: the text of a text message, or of the first text
	 *         part of a multipart message; null if there is none
	 */
	public static String getStringContentOfMessage(Message message, Logger logger) throws MessagingException, IOException {
		return getStringContent(message.getContent(), logger);
	}

	private static String getStringContent(Object content, Logger logger) throws MessagingException, IOException {
		if (content instanceof String) {
			return (String) content;
		}
		if (content instanceof Part) {
			return getStringContent(((Part) content).getContent(), logger);
		}
		if (content instanceof Multipart) {
			Multipart mp = (Multipart) content;
			for (int i = 0; i < mp.getCount(); i++) {
				String ret = getStringContent(mp.getBodyPart(i), logger);
				if (ret != null) {
					return ret;
				}
			}
			return null;
		}
		if (logger != null && logger.isLoggable(Level.FINEST)) {
			logger.finest(String.format("Ignoring content of type '%s' as it is no text.", content == null ? null : content.getClass().getName()));
		}
		return null;
	}

	/**
	 * Creates a UDT value that contains the addresses. If the UDT of the parameter is a list
	 * ('java.util.List&lt;STRING&gt;'), the list holds the addresses; if it is a 'subtable', the table
	 * holds names and addresses.
	 *
	 * @throws InvalidDataTypeException if the UDT of the parameter is neither
	 */
	public static UDTValue addressListToUDT(Parameter parameter, Address[] addresses, Logger logger)
			throws IOException, InvalidDataTypeException {
		String udtName = parameter.getUDTName();
		byte[] ret;
		if ("java.util.List<STRING>".equals(udtName)) {
			ret = StreamTools.toByteArray(new ArrayList<>(Arrays.asList(toString(addresses, logger))));
		} else if ("subtable".equals(udtName)) {
			Document document = newSubtable(parameter, "Name", "Address");
			Address[] addrs = addresses != null ? addresses : new Address[0];
			for (int i = 0; i < addrs.length; i++) {
				if (addrs[i] instanceof InternetAddress) {
					InternetAddress address = (InternetAddress) addrs[i];
					addRow(document, i + 1, new String[] { "Name", "Address" }, address.getPersonal(), address.getAddress());
				}
			}
			ret = XMLHelperTools.getByteArrayForDocument(document);
		} else {
			throw invalidUDT(parameter, "java.util.List<STRING>", udtName);
		}
		return new ADEPT2UDTValue(udtName, ret);
	}

	/**
	 * Stores the attachments (the leaf parts of the message) as files in a directory of their own
	 * and creates a UDT value referring to them: a list of their URIs ('java.util.List&lt;URI&gt;') or a
	 * 'subtable' with file name, file URI, content type and size.
	 *
	 * @param fileStore the directory to store the files in, null for temporary files
	 */
	public static UDTValue attachmentsToUDT(Parameter parameter, MailEvent event, File fileStore, Logger logger)
			throws MessagingException, IOException, InvalidDataTypeException {
		String udtName = parameter.getUDTName();
		List<Part> parts = new ArrayList<>();
		flatAttachmentList(event.getMessage(), parts, logger);
		File dir = null;
		if (fileStore != null) {
			dir = new File(fileStore, createFileNameForEvent(event, true));
			if (!dir.mkdirs()) {
				String msg = "Unable to create directory '%s' for storing the attachments as files for parameter '%s'.";
				throw new IOException(String.format(msg, dir, parameter.getName()));
			}
		}

		List<URI> uriList = new ArrayList<>(parts.size());
		List<String[]> rows = new ArrayList<>(parts.size());
		for (Part part : parts) {
			String fileName = part.getFileName();
			if (fileName == null || fileName.isEmpty()) {
				fileName = UUIDTools.createRandomUUID().toString();
			}
			File file = dir != null ? new File(dir, new File(fileName).getName()) : File.createTempFile(fileName, null);
			if (dir != null && file.exists()) {
				file = new File(dir, UUIDTools.createRandomUUID() + "-" + file.getName());
			}
			writeContentToFile(part.getContent(), file);
			uriList.add(file.toURI());
			rows.add(new String[] { fileName, file.toURI().toASCIIString(), part.getContentType(), Integer.toString(part.getSize()) });
		}

		byte[] bytes;
		if ("java.util.List<URI>".equals(udtName)) {
			bytes = StreamTools.toByteArray(new ArrayList<>(uriList));
		} else if ("subtable".equals(udtName)) {
			String[] columns = { "FileName", "File", "FileType", "FileSize" };
			Document document = newSubtable(parameter, columns);
			for (int i = 0; i < rows.size(); i++) {
				addRow(document, i + 1, columns, rows.get(i));
			}
			bytes = XMLHelperTools.getByteArrayForDocument(document);
		} else {
			throw invalidUDT(parameter, "java.util.List<URI>", udtName);
		}
		return new ADEPT2UDTValue(udtName, bytes);
	}

	/**
	 * Creates the UDT value of the whole message as file: the message is written to an
	 * intermediate file, which is removed once the value holds it.
	 *
	 * @param udtName the UDT of the parameter; the value is always a file UDT
	 */
	public static UDTValue getUdtValue(MailEvent event, String udtName, File fileStore, Logger logger) throws MessagingException, IOException {
		File file = writeMessageToFile(event, true, fileStore, logger);
		try {
			return new FileUDT(file).getAsXML();
		} finally {
			if (!file.delete()) {
				file.deleteOnExit();
			}
		}
	}

	/**
	 * Writes the message (in RFC 822 form) to a file named after its subject.
	 *
	 * @param intermediate whether the file is only an intermediate one; other files get a unique name
	 * @param fileStore the directory to write to, null for a temporary file
	 */
	public static File writeMessageToFile(MailEvent event, boolean intermediate, File fileStore, Logger logger)
			throws MessagingException, IOException {
		String fileName = createFileNameForEvent(event, !intermediate);
		File file = null;
		boolean success = false;
		try {
			if (fileStore != null) {
				file = new File(fileStore, fileName + ".eml");
				success = file.createNewFile();
			} else {
				file = File.createTempFile(fileName, ".eml");
				success = true;
			}
		} catch (IOException | IllegalArgumentException ioe) {
			logger.log(Level.INFO, String.format("Unable to create file '%s', falling back to a default file name.", fileName), ioe);
		}
		if (!success) {
			fileName = UUIDTools.createRandomUUID().toString();
			if (fileStore != null) {
				file = new File(fileStore, fileName + ".eml");
				success = file.createNewFile();
			} else {
				file = File.createTempFile(fileName, ".eml");
				success = true;
			}
		}
		if (!success) {
			throw new IOException(String.format("The file '%s' for the message exists already.", file));
		}
		try (OutputStream os = new FileOutputStream(file)) {
			event.getMessage().writeTo(os);
		}
		return file;
	}

	/**
	 * @param unique whether a random prefix keeps the names of different events apart
	 * @return a file name made of the event's subject without the characters file systems refuse
	 */
	private static String createFileNameForEvent(MailEvent event, boolean unique) {
		String subject = event.getSubject() != null ? event.getSubject() : "";
		StringBuilder builder = new StringBuilder(subject.replaceAll("[:*?\"<>|/\\\\]", "_"));
		while (builder.length() > 0 && builder.charAt(0) == '.') {
			builder.deleteCharAt(0);
		}
		if (unique) {
			return String.format("%s-%s", UUIDTools.createRandomUUID(), builder);
		}
		return builder.length() < 1 ? UUIDTools.createRandomUUID().toString() : builder.toString();
	}

	private static void flatAttachmentList(Object content, List<Part> parts, Logger logger) throws MessagingException, IOException {
		if (content instanceof Part) {
			Part part = (Part) content;
			Object innerContent = part.getContent();
			if (innerContent instanceof String || innerContent instanceof InputStream) {
				parts.add(part);
			} else {
				flatAttachmentList(innerContent, parts, logger);
			}
		} else if (content instanceof Multipart) {
			Multipart mp = (Multipart) content;
			for (int i = 0; i < mp.getCount(); i++) {
				flatAttachmentList(mp.getBodyPart(i), parts, logger);
			}
		} else {
			logger.warning(String.format("Cannot handle content type '%s'.", content == null ? null : content.getClass().getName()));
		}
	}

	private static void writeContentToFile(Object content, File file) throws IOException {
		if (content instanceof String) {
			try (Writer osw = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
				osw.write((String) content);
			}
		} else if (content instanceof InputStream) {
			try (InputStream is = (InputStream) content; OutputStream os = new FileOutputStream(file)) {
				StreamTools.copyStreamToStream(is, os);
			}
		}
	}

	private static InvalidDataTypeException invalidUDT(Parameter parameter, String listUDT, String udtName) {
		String msg = "The parameter '%s' expects a value of the user defined type '%s' or 'subtable', but got '%s'.";
		return new InvalidDataTypeException(String.format(msg, parameter.getName(), listUDT, udtName), parameter.getName(),
				AdeptDataType.USERDEFINED);
	}

	private static Document newSubtable(Parameter parameter, String... columns) throws IOException {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element subtable = document.createElement("Subtable");
			subtable.setAttribute("name", SUBTABLE_NAME_MAIL_ADDRESSES);
			subtable.setAttribute("template", Boolean.toString(false));
			document.appendChild(subtable);
			// row 0 is the header holding the column names
			addRow(document, 0, columns, new String[columns.length]);
			return document;
		} catch (ParserConfigurationException pce) {
			String msg = "XML parser exception while trying to create a subtable UDT for parameter '%s':\n%s";
			throw new IOException(String.format(msg, parameter.getName(), StackTraceTools.stackTraceToString(pce)));
		}
	}

	private static void addRow(Document document, int id, String[] columns, String... values) {
		Element row = document.createElement("Row");
		row.setAttribute("id", Integer.toString(id));
		for (int i = 0; i < columns.length; i++) {
			Element element = document.createElement("Element");
			element.setAttribute("name", columns[i]);
			element.setAttribute("value", values[i] == null ? "" : values[i]);
			row.appendChild(element);
		}
		Node subtable = document.getDocumentElement();
		subtable.appendChild(row);
	}
}
