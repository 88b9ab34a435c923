/*
 * Parses the form definition held in an activity's "xmlForm" configuration value into a DOM root
 * element, which export obtains.
 */
package de.bellero.adept2.processtranslationimportexport;

import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class WebFormTranslationCSVExport {

	public void export(Activity activity) throws TranslationCSVException {
		Element docElement = getFormDocumentElement(activity);

		docElement.getElementsByTagName("");
	}

	/**
	 * The stored form may be Base64 or plain XML: a non-null decode result is used as the bytes,
	 * otherwise the string's UTF-8 bytes. Failures while decoding become RuntimeException;
	 * failures while parsing become TranslationCSVException.
	 */
	private Element getFormDocumentElement(Activity activity) throws TranslationCSVException {
		// TODO: Possible cache doc element

		byte[] xmlBytes;
		try {
			String xmlForm = activity.getConfiguration().getString("xmlForm");
			byte[] formBytes = Base64.decode(xmlForm);
			if (formBytes != null) {
				xmlBytes = formBytes;
			} else {
				xmlBytes = xmlForm.getBytes("UTF-8");
			}
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException("Could not use UTF-8 encoding. This is a serious problem with the JRE.", uee);
		} catch (IOException ioe) {
			throw new RuntimeException("IOException while decoding xmlForm.", ioe);
		}

		// create a factory
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Besides the external entity features, XInclude processing and entity reference
			// expansion are switched off, so parsing the stored form does not pull in outside
			// content.
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();

			// Parsing from bytes rather than a string lets the parser detect the encoding from the
			// XML declaration.
			Element docElement = db.parse(new ByteArrayInputStream(xmlBytes)).getDocumentElement();
			return docElement;
		} catch (ParserConfigurationException e) {
			throw new TranslationCSVException("Exception while reading form.", e);
		} catch (SAXException e) {
			throw new TranslationCSVException("Exception while reading form.", e);
		} catch (IOException e) {
			throw new TranslationCSVException("Exception while reading form.", e);
		}
	}
}
