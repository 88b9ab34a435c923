package de.bellero.adept2.extensions.webforms.environments;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * A class providing some helper methods.
 *
 */
public class Helper {
	
	/**
	 * Puts the text on the system clipboard with no owner, so nothing is notified when other
	 * content replaces it. This needs a non-headless AWT environment; in headless mode
	 * getSystemClipboard throws HeadlessException.
	 */
	public static void toClipboard(String notice) {
		StringSelection stringSelection = new StringSelection(notice);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(stringSelection, null);
	}
	
	/**
	 * Get information about the caller of this method.
	 * @return String like this:  &lt;file name&gt; | &lt;method name&gt; | &lt;line number&gt;
	 */
	public static String getTraceInfo() {
		//Get caller method
		StackTraceElement ste = new Throwable().getStackTrace()[1];
		// Element 0 is this method, so index 1 is its direct caller. Without debug information the
		// file name can be null and the line number negative.
		return (ste.getFileName() + "|" + ste.getMethodName() + "|" + ste.getLineNumber());
	}
	
	/**
	 * Converts a given {@link Node} to a {@link String}.
	 * Example:
	 * <pre>
	 * {@code
	 * Document document = ...
	 * Node node = document.getDocumentElement();
	 * String xmlString = Helper.nodeToString(node);
	 * }
	 * </pre>
	 * 
	 * @param node The XML {@link Node} to be converted to a {@link String} object
	 * @return The given XML {@link Node} as {@link String}
	 */
	public static String nodeToString(Node node) {
		DOMImplementation impl = node.getOwnerDocument().getImplementation();
		// Assumes the DOM implementation supports Load and Save 3.0. If it does not, getFeature
		// returns null and the next line fails with a NullPointerException.
		DOMImplementationLS factory = (DOMImplementationLS)impl.getFeature("LS", "3.0");
		LSSerializer serializer = factory.createLSSerializer();
		String stringNode = serializer.writeToString(node);
		return stringNode;
	}
	
	/**
	 * Converts a given {@link Node} to a byte array.
	 * Example:
	 * <pre>
	 * {@code
	 * Document document = ...
	 * Node node = document.getDocumentElement();
	 * byte[] byteArray = Helper.nodeToByteArray(node);
	 * }
	 * </pre>
	 * 
	 * @param node The XML {@link Node} to be converted to a byte array
	 * @return The given XML {@link Node} as byte array
	 */
	public static byte[] nodeToByteArray(Node node) {
		DOMImplementation impl = node.getOwnerDocument().getImplementation();
		DOMImplementationLS factory = (DOMImplementationLS)impl.getFeature("LS", "3.0");
		LSOutput output = factory.createLSOutput();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Setting the encoding explicitly makes the bytes UTF-8 whatever encoding the document
		// itself declares.
		output.setEncoding("UTF-8");
		output.setByteStream(out);
		LSSerializer serializer = factory.createLSSerializer();
		serializer.write(node, output);
		return out.toByteArray();
	}
	
	/**
	 * Converts the XML given as byte array to a {@link Element}.
	 * 
	 * @param byteArray The XML as byte array
	 * @param logger The logger to log errors during transformation
	 * 
	 * @return The given XML as {@link Element}
	 */
	public static Element byteArrayToElement(byte[] byteArray, Logger logger) {
		Element element = null;
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or load external DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature is specific to Apache-based parsers. If the parser does not support it,
			// setFeature throws ParserConfigurationException, which ends in the RuntimeException
			// below like any parse error.
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(new ByteArrayInputStream(byteArray));
			element = document.getDocumentElement();
		} catch (Exception e) {
			throw new RuntimeException("Could not parse XML from byte array.");
		}
		
		return element;
	}
	
	/**
	 * Convert an {@link InputStream} to a {@link String}
	 * 
	 * @param in The {@link InputStream} object
	 * @return The {@link String} content
	 */
	public static String inputStreamToString(InputStream in, Logger logger) {
		// A read failure is only logged. The text read so far is still returned, which can be
		// empty.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int bytesRead;
		
		try {
			while ((bytesRead = in.read(b)) != -1) {
				out.write(b, 0, bytesRead);
			}
			in.close();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not convert input stream to string.", e);
		}
		
		return out.toString();
	}
	
	/**
	 * Converts an input stream to a file with the given path (including the file name).
	 * 
	 * @param inputStream The {@link InputStream} object that shall be written to a file
	 * @param filename The path for the file to be created
	 * @param logger The logger for logging errors during conversion
	 */
	public static void inputStreamToFile(InputStream inputStream, String filename, Logger logger) {
		// Both the given stream and the file are closed on every path. An existing file at this
		// path is overwritten, and failures are logged rather than thrown.
		try (InputStream is = inputStream; OutputStream out = new FileOutputStream(new File(filename))) {
			inputStream.transferTo(out);
			out.flush();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not write the input stream to a file.", e);
		}
	}
	
	/**
	 * Converts a point size to pixels; dividing by 0.75 is multiplying by 4/3. A comma is accepted
	 * as decimal separator, so "10,5" becomes 14 and "9" becomes 12. Non-numeric input throws
	 * NumberFormatException.
	 */
	public static String convertToPixel(String point) {
		return Long.toString(Math.round((Double.parseDouble(point.replace(',', '.'))/0.75)));
	}
}
