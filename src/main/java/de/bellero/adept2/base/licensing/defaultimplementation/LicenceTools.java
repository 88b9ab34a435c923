package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LicenceTools {

	public static final String NS_LIC = "http://www.bellero.de/adept2/licence";
	public static final String NS_VIOL = "http://www.bellero.de/adept2/violations";

	/**
	 * Returns the trimmed text of the first matching descendant at any depth, or null if there is
	 * none.
	 */
	public static String getElementsTextContentNS(Element root, String namespaceURI, String localName) {
		Element element = getFirstElementWithTagnameNS(root, namespaceURI, localName);
		if (element == null) {
			return null;
		}
		return element.getTextContent().trim();
	}

	public static Element getFirstElementWithTagnameNS(Element root, String namespaceURI, String localName) {
		NodeList nodeList = root.getElementsByTagNameNS(namespaceURI, localName);
		if (nodeList.getLength() == 0) {
			return null;
		}
		return XMLHelperTools.getElement(nodeList.item(0));
	}


	/**
	 * @return The date (ISO format, e.g. 2020-12-31) that the element holds.
	 * @throws InvalidLicenceException
	 *             with the given code if the element holds no valid date.
	 */
	public static LocalDate getLocaleDateFromElement(Element element, int code) throws InvalidLicenceException {
		String text = element == null ? null : element.getTextContent().trim();
		try {
			return LocalDate.parse(text);
		} catch (DateTimeParseException | NullPointerException ex) {
			throw new InvalidLicenceException(String.format("'%s' is no valid date.", text), code);
		}
	}

	/**
	 * @return The date and time (ISO format) of the first element with the tag name in the violations document, or
	 *         <code>null</code> if there is no such element or it is empty.
	 * @throws InvalidLicenceException
	 *             with the given code if the element holds no valid date and time.
	 */
	public static LocalDateTime getLocaleDateTimeFromViolationXml(Document doc, String tagName, int code) throws InvalidLicenceException {
		NodeList nodes = doc.getElementsByTagName(tagName);
		if (nodes.getLength() == 0) {
			return null;
		}
		String text = nodes.item(0).getTextContent().trim();
		if (text.isEmpty()) {
			return null;
		}
		try {
			return LocalDateTime.parse(text);
		} catch (DateTimeParseException ex) {
			throw new InvalidLicenceException(String.format("'%s' is no valid date and time.", text), code);
		}
	}

	/**
	 * @return An element with the tag name holding the date in ISO format (empty for <code>null</code>).
	 */
	public static Element createViolationDateElement(Document doc, String tagName, LocalDate date) {
		Element ret = doc.createElement(tagName);
		if (date != null) {
			ret.setTextContent(date.toString());
		}
		return ret;
	}

	/**
	 * @return An element with the tag name holding the date and time in ISO format (empty for <code>null</code>).
	 */
	public static Element createViolationDateTimeElement(Document doc, String tagName, LocalDateTime dateTime) {
		Element ret = doc.createElement(tagName);
		if (dateTime != null) {
			ret.setTextContent(dateTime.toString());
		}
		return ret;
	}
}
