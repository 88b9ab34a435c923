/*
 * Static helpers with no shared state for the web-form environment: DOM nodes are serialized to a
 * string or to UTF-8 bytes, bytes are parsed back to a root element with external entities and DTD
 * loading off, and input streams are read into a string or written to a file. Small utilities
 * cover the system clipboard, caller tracing and point-to-pixel conversion.
 */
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

public class Helper {

	/**
	 * Copies the argument to the clipboard.
	 */
	public static void toClipboard(String notice) {
		final StringSelection stringSelection = new StringSelection(notice);
		final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// A null owner means no callback when another program takes over the clipboard.
		clipboard.setContents(stringSelection, null);
	}

	/**
	 * Returns file name, method name and line number of the caller, separated by "|".
	 */
	public static String getTraceInfo() {
		// Frame 0 is this method itself, so frame 1 is its caller.
		final StackTraceElement ste = new Throwable().getStackTrace()[1];
		return ste.getFileName() + "|" + ste.getMethodName() + "|" + ste.getLineNumber();
	}

	public static String nodeToString(Node node) {
		// The node needs an owner document to reach the DOM load-and-save implementation; a
		// Document node itself has a null owner document.
		DOMImplementation impl = node.getOwnerDocument().getImplementation();
		DOMImplementationLS factory = (DOMImplementationLS) impl.getFeature("LS", "3.0");
		LSSerializer serializer = factory.createLSSerializer();
		String stringNode = serializer.writeToString(node);
		return stringNode;
	}

	public static byte[] nodeToByteArray(Node node) {
		DOMImplementation impl = node.getOwnerDocument().getImplementation();
		DOMImplementationLS factory = (DOMImplementationLS) impl.getFeature("LS", "3.0");
		LSOutput output = factory.createLSOutput();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Setting the encoding makes the serializer emit UTF-8 bytes into the buffer, unlike
		// writeToString above, which returns a Java string.
		output.setEncoding("UTF-8");
		output.setByteStream(buffer);
		LSSerializer serializer = factory.createLSSerializer();
		serializer.write(node, output);
		return buffer.toByteArray();
	}

	public static Element byteArrayToElement(byte[] byteArray, Logger logger) {
		Element element = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(new ByteArrayInputStream(byteArray));
			element = document.getDocumentElement();
			return element;
		} catch (Exception e) {
			// Any parse or configuration failure becomes an unchecked exception, so callers never
			// receive null.
			throw new RuntimeException("Could not parse XML from byte array.");
		}
	}

	public static String inputStreamToString(InputStream in, Logger logger) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		try {
			// Reads in 4096-byte chunks and decodes all bytes at the end with the platform default
			// charset. An I/O error is logged, and the text read so far is returned.
			for (int n; (n = in.read(b)) != -1;)
				out.write(b, 0, n);
			in.close();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not convert input stream to string.", e);
		}

		return out.toString();
	}

	public static void inputStreamToFile(InputStream inputStream, String filename, Logger logger) {
		// Both streams are closed by try-with-resources, also on failure; an existing file at that
		// path is overwritten.
		try (InputStream is = inputStream; OutputStream out = new FileOutputStream(new File(filename))) {
			inputStream.transferTo(out);
			out.flush();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not write the input stream to a file.", e);
		}
	}

	public static String convertToPixel(String point) {
		// A comma is accepted as decimal separator, and the value is divided by 0.75 and rounded:
		// "10,5" gives 10.5 / 0.75 = 14, while "1" gives 1.33 and so "1".
		return Long.toString(Math.round(Double.parseDouble(point.replace(',', '.')) / 0.75d));
	}
}
