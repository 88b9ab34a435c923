/*
 * Reads a licence XML resource from the classpath, validates it against the licence XSD, and
 * checks its XML signature with an RSA public key built in code. It then copies the licence fields
 * into a SignedLicenceInformation. Every failure is raised as an InvalidLicenceException, and most
 * of these carry a numeric code that names the failing step. The activation resource is loaded the
 * same way and passed, with the licence, to verifyAndGetActivation. Private helpers collect the
 * child elements of named container elements into lists and maps.
 */
package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.base.licensing.ActivationData;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.WsdlPath;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Holds only static methods and constants with no shared state, so each call builds its own
 * schema, key, signature factory and date format.
 */
public class LicenceLoader {

	/**
	 * Both resource names start with a slash, so getResourceAsStream looks them up at the
	 * classpath root rather than relative to LicenceChecker's package.
	 */
	public static final String LICENCE_FILE = "/BelleRo.licence";
	public static final String ACTIVATION_FILE = "/BelleRo.activation";

	/**
	 * Returns null when the licence resource is absent, and throws only when a licence exists but
	 * fails verification. The finally block closes the stream whether or not verification throws.
	 */
	static SignedLicenceInformation loadAndVerifyLicenceFromCp() throws InvalidLicenceException {
		SignedLicenceInformation ret = null;
		InputStream is = null;
		try {

			is = LicenceChecker.class.getResourceAsStream(LICENCE_FILE);

			if (is != null) {
				ret = verifyLicence(is);
			}

			return ret;
		}
		finally {
			FileTools.closeQuietly(is);
		}
	}

	/**
	 * Mirrors loadAndVerifyLicenceFromCp: a missing activation resource yields null, and the
	 * licence is only passed through to verifyAndGetActivation.
	 */
	static ActivationData loadAndVerifyExternalActivationFromCp(LicenceInformation licence)
			throws InvalidLicenceException {
		ActivationData ret = null;
		InputStream is = null;
		try {

			is = LicenceChecker.class.getResourceAsStream(ACTIVATION_FILE);

			if (is != null) {
				ret = verifyAndGetActivation(is, licence);
			}

			return ret;
		}
		finally {
			FileTools.closeQuietly(is);
		}
	}

	/**
	 * Reads the whole stream into a string and delegates to the string overload. A read failure
	 * becomes code 104; a null stream is rejected before any reading starts.
	 */
	static final SignedLicenceInformation verifyLicence(InputStream licence) throws InvalidLicenceException {
		if (licence == null) {
			throw new InvalidLicenceException("No BelleRo licence has been found!");
		}

		try {
			SignedLicenceInformation ret =
					verifyLicence(XMLHelperTools.getXMLStringForInputStream(licence));

			// This ID check runs only after the signature has been verified, and its exception
			// carries no numeric code, unlike the other failures.
			if (10 == ret.getLicenceID()) {
				String msg = "The BelleRo licence with ID '%s' is not valid!";
				msg = String.format(msg, ret.getLicenceID());

				throw new InvalidLicenceException(msg);
			}

			return ret;
		}
		catch (IOException ioe) {
			throw new InvalidLicenceException(ioe.getMessage(), 104);
		}
	}

	/**
	 * Runs in a fixed order: schema parse, then key assembly, then signature check, then field
	 * extraction. No field is read from a document whose signature has not validated. Exception
	 * codes identify the step: 101–103 for parsing, 601/602 for the key, 201/301/400 for the
	 * signature, and 505/550/551/701 for field values.
	 */
	static final SignedLicenceInformation verifyLicence(String licence) throws InvalidLicenceException {
		if (licence == null) {
			throw new InvalidLicenceException("No BelleRo licence has been found!");
		}

		SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

		/*
		 * Parse the XML document against the licence XSD
		 */
		Document doc;
		try {
			String xsd = "WEB-INF/wsdl/base/licensing/xml/licence.xsd";
			// The XSD path is resolved relative to the package of WsdlPath, so the schema must be
			// packaged next to that class.
			Schema schema = schemaFactory.newSchema(WsdlPath.class.getResource(xsd));
			doc = XMLHelperTools.getDocumentFromString(licence, schema);
		}
		catch (SAXException saxe) {
			throw new InvalidLicenceException(saxe.getMessage(), 101);
		}
		catch (XMLFormatException xmlfe) {
			throw new InvalidLicenceException(xmlfe.getMessage(), 102);
		}
		catch (IOException ioe) {
			throw new InvalidLicenceException(ioe.getMessage(), 103);
		}

		/*
		 * Assemble public key for validating the document
		 */
		// modulus of the licence signing key (placeholder)
		byte[] MODULUS = new byte[] { 0 };
		byte[] PUBLIC_EXPONENT = new byte[] { 1, 0, 1 };

		Key key;
		try {
			KeyFactory factory = SecurityTools.getRSAKeyFactoryInstance();
			// The key is rebuilt from its modulus and exponent bytes on every call. An unknown
			// algorithm maps to 601 and an unusable key spec maps to 602.
			KeySpec keySpec = new RSAPublicKeySpec(new BigInteger(MODULUS), new BigInteger(PUBLIC_EXPONENT));

			key = factory.generatePublic(keySpec);
		}
		catch (NoSuchAlgorithmException nsae) {
			throw new InvalidLicenceException(nsae.getMessage(), 601);
		}
		catch (InvalidKeySpecException ikse) {
			throw new InvalidLicenceException(ikse.getMessage(), 602);
		}

		/*
		 * Validate document with key
		 */
		Element sigElement = (Element) doc.getElementsByTagNameNS(
				XMLSignature.XMLNS, "Signature")
				.item(0);

		XMLSignatureFactory fac = SecurityTools.getDOMXMLSignatureFactory();

		// The validate context binds the public key to the first ds:Signature element in document
		// order, and both unmarshalling and validation use it.
		DOMValidateContext valContext = new DOMValidateContext(key, sigElement);

		XMLSignature sig;
		try {
			sig = fac.unmarshalXMLSignature(valContext);
		}
		catch (MarshalException me) {
			throw new InvalidLicenceException(me.getMessage(), 201);
		}

		boolean valid;
		try {
			valid = sig.validate(valContext);
		}
		catch (XMLSignatureException xmlse) {
			throw new InvalidLicenceException(xmlse.getMessage(), 301);
		}

		// A signature that parses but does not match the key or content returns false rather than
		// throwing, and is reported separately as code 400.
		if (!valid) {
			throw new InvalidLicenceException("The signature of the licence-XML is invalid!",
					400);
		}

		/*
		 * Extract licence information
		 */
		Element docElem = doc.getDocumentElement();

		// A non-numeric id attribute surfaces as an unchecked NumberFormatException, not as an
		// InvalidLicenceException.
		int licenceID = Integer.parseInt(docElem.getAttribute("id"));

		String customerID = docElem.getAttribute("customerID");
		String distributorID = docElem.getAttribute("distributorID");
		String licenceType = docElem.getAttribute("licenceType");

		String licensee = LicenceTools.getElementsTextContentNS(docElem, LicenceTools.NS_LIC, "licensee");

		String[] mailAddresses = getMailAddresses(docElem);

		String version = LicenceTools.getElementsTextContentNS(docElem, LicenceTools.NS_LIC, "version");

		LicenceInformation.Activation activation;
		String act = LicenceTools.getElementsTextContentNS(docElem, LicenceTools.NS_LIC, "activation");
		// The match is exact and case-sensitive. A missing activation element gives null and fails
		// with code 701, with 'null' in the message.
		if ("not required".equals(act)) {
			activation = LicenceInformation.Activation.NOT_REQUIRED;
		}
		else if ("required".equals(act)) {
			activation = LicenceInformation.Activation.REQUIRED;
		}
		else {
			String msg = "Activation type '%s' unknown.";
			msg = String.format(msg, act);
			throw new InvalidLicenceException(msg, 701);
		}

		// The lookups below read from limitElem without a null check, so the code relies on the
		// licence having a limitations element.
		Element limitElem = LicenceTools.getFirstElementWithTagnameNS(docElem, LicenceTools.NS_LIC, "limitations");

		String timeLimitStartString = LicenceTools.getElementsTextContentNS(limitElem, LicenceTools.NS_LIC, "from");
		String timeLimitEndString = LicenceTools.getElementsTextContentNS(limitElem, LicenceTools.NS_LIC, "to");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date timeLimitStart;
		Date timeLimitEnd;

		try {
			// An absent from or to element leaves that bound null. SimpleDateFormat is lenient by
			// default, so a value such as 2020-13-01 rolls over into the next year instead of
			// failing.
			timeLimitStart = timeLimitStartString == null ? null : sdf.parse(timeLimitStartString);
			timeLimitEnd = timeLimitEndString == null ? null : sdf.parse(timeLimitEndString);
		}
		catch (ParseException pe) {
			throw new InvalidLicenceException(pe.getMessage(),
					505);
		}

		String transactionLimitString = LicenceTools.getElementsTextContentNS(limitElem, LicenceTools.NS_LIC,
				"transactions");
		// An absent transactions element means 0, and the later range check rejects only negative
		// values.
		int transactionLimit = transactionLimitString == null ? 0 : Integer.parseInt(transactionLimitString);

		String userLimitString = LicenceTools.getElementsTextContentNS(limitElem, LicenceTools.NS_LIC, "knownUsers");
		int knownUserLimit = userLimitString == null ? 0 : Integer.parseInt(userLimitString);

		// The "users" value is read first and "usingUsers" overrides it when present. For example,
		// users=5 with no usingUsers gives 5, while users=5 with usingUsers=8 gives 8.
		userLimitString = LicenceTools.getElementsTextContentNS(limitElem, LicenceTools.NS_LIC, "users");
		int usingUserLimit = userLimitString == null ? 0 : Integer.parseInt(userLimitString);

		userLimitString = LicenceTools.getElementsTextContentNS(limitElem, LicenceTools.NS_LIC, "usingUsers");
		usingUserLimit = userLimitString == null ? usingUserLimit : Integer.parseInt(userLimitString);

		Element typeLimitElement = LicenceTools.getFirstElementWithTagnameNS(limitElem, LicenceTools.NS_LIC,
				"processTypes");

		int ipAddress = 0;
		byte ipMask = 0;

		String ipAddressString = LicenceTools.getElementsTextContentNS(limitElem, LicenceTools.NS_LIC,
				"ipAddress");
		if (ipAddressString != null) {
			// find() accepts the first dotted quad anywhere in the text, followed by an optional
			// one- or two-digit prefix length after a slash.
			Pattern p = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})/?(\\d{1,2})?");
			Matcher m = p.matcher(ipAddressString);

			if (!m.find()) {
				throw new InvalidLicenceException(550);
			}

			for (int i = 1; i <= 4; i++) {
				String bString = m.group(i);
				int bInt = Integer.parseInt(bString);

				ipAddress = ipAddress << 8;
				ipAddress = ipAddress | bInt;
			}

			// the mask is optional
			if (m.groupCount() == 5 && m.group(5) != null) {
				// Group 5 is null when no prefix length was given, and ipMask then stays 0.
				String ipMaskString = m.group(5);
				ipMask = Byte.parseByte(ipMaskString);
			}
		}

		// typeLimitElement only decides between null and a list. getTypeLimit then searches
		// limitElem again for the processTypes element itself.
		String[] typeLimit = typeLimitElement == null ? null : getTypeLimit(limitElem);

		Element featureElem = LicenceTools.getFirstElementWithTagnameNS(docElem, LicenceTools.NS_LIC, "features");

		// The features element and each named child must exist. A missing enabled attribute yields
		// an empty string and therefore false, and only "yes" in any letter case counts as
		// enabled.
		boolean isWebClientEnabled = getElementsEnabledAttrib(featureElem, "webclient");

		boolean isEscalationEnabled = getElementsEnabledAttrib(featureElem, "escalation");

		Map<String, Boolean> products = getProducts(featureElem);

		boolean isProcessFlexibilityEnabled = getElementsEnabledAttrib(featureElem, "processFlexibility");

		// Returns the processTypes listed under the processFlexibility element, or null when it
		// lists none.
		String[] processFlexibilityTypes =
				getTypeLimit(LicenceTools.getFirstElementWithTagnameNS(featureElem, LicenceTools.NS_LIC,
						"processFlexibility"));

		boolean isRuntimeFlexibilityEnabled = getElementsEnabledAttrib(featureElem, "runtimeFlexibility");

		String[] runtimeFlexibilityTypes =
				getTypeLimit(LicenceTools.getFirstElementWithTagnameNS(featureElem, LicenceTools.NS_LIC,
						"runtimeFlexibility"));

		Map<String, String> additions = getAdditions(docElem);

		// Takes the first DigestValue in document order. When the signature has several
		// references, only the first digest is kept.
		String licenceDigest = LicenceTools.getElementsTextContentNS(docElem, XMLSignature.XMLNS, "DigestValue");

		String licenceSignature = LicenceTools.getElementsTextContentNS(docElem, XMLSignature.XMLNS, "SignatureValue");

		// && binds tighter than ||, so a start date needs an end date that is not earlier. For
		// example, from 2020-05-01 to 2020-04-01 fails with 551, and from 2020-05-01 with no to
		// also fails. A lone end date passes, as do zero limits.
		if ((timeLimitStart != null) && ((timeLimitEnd == null) || (timeLimitStart.getTime() > timeLimitEnd.getTime())) ||
				(knownUserLimit < 0) || (usingUserLimit < 0) || (transactionLimit < 0)) {
			throw new InvalidLicenceException(551);
		}

		// The raw licence text is passed along with the extracted fields.
		return new SignedLicenceInformation(licenceID, customerID, distributorID, licenceType, licensee,
				mailAddresses, version, activation, timeLimitStart, timeLimitEnd, transactionLimit, knownUserLimit,
				usingUserLimit, ipAddress, ipMask, typeLimit, isWebClientEnabled, isEscalationEnabled, products,
				isProcessFlexibilityEnabled, processFlexibilityTypes, isRuntimeFlexibilityEnabled,
				runtimeFlexibilityTypes, additions, licenceDigest, licenceSignature, licence);
	}

	/**
	 * Reads the whole activation stream into a string and delegates to the string overload,
	 * mapping read failures to code 114.
	 */
	static final ActivationData verifyAndGetActivation(InputStream activation, LicenceInformation licence)
			throws InvalidLicenceException {
		ArgChecks.notNull(activation, "activation");
		ArgChecks.notNull(licence, "licence");

		try {
			String actString = XMLHelperTools.getXMLStringForInputStream(activation);

			return verifyAndGetActivation(actString, licence);
		}
		catch (IOException ioe) {
			throw new InvalidLicenceException(ioe.getMessage(), 114);
		}
	}

	static final ActivationData verifyAndGetActivation(String activation, LicenceInformation licence)
			throws InvalidLicenceException {
		ArgChecks.notNull(activation, "activation");
		ArgChecks.notNull(licence, "licence");

		ActivationData ret = null;

		return ret;
	}

	/**
	 * Matches an activation to a licence by licence ID alone; no other field is compared.
	 */
	static boolean verifyActivation(ActivationData activation, LicenceInformation licence) {
		ArgChecks.notNull(activation, "activation");
		ArgChecks.notNull(licence, "licence");

		return activation.getLicenceID() == licence.getLicenceID();
	}

	/**
	 * Assumes the features element has a products child whose first child yields an element, and
	 * loops over siblings until XMLHelperTools.getElement returns null. Each product's text
	 * becomes a key, so a repeated product name keeps its last enabled flag.
	 */
	private static Map<String, Boolean> getProducts(Element root) {
		Map<String, Boolean> res = new HashMap<String, Boolean>();

		Element products = LicenceTools.getFirstElementWithTagnameNS(root, LicenceTools.NS_LIC, "products");
		Element product = XMLHelperTools.getElement(products.getFirstChild());

		do {
			res.put(product.getTextContent(),
					product.getAttribute("enabled").equalsIgnoreCase("yes"));
		} while ((product = XMLHelperTools.getElement(product.getNextSibling())) != null);

		return res;
	}

	/**
	 * Returns null when there is no mailAddresses element. When the element is present, the
	 * do-while reads its first child before any check, so the first child must yield an element.
	 */
	private static String[] getMailAddresses(Element root) {
		Element addresses = LicenceTools.getFirstElementWithTagnameNS(root, LicenceTools.NS_LIC, "mailAddresses");

		if (addresses == null) {
			return null;
		}

		List<String> res = new LinkedList<String>();

		Element address = XMLHelperTools.getElement(addresses.getFirstChild());

		do {
			res.add(address.getTextContent());
		} while ((address = XMLHelperTools.getElement(address.getNextSibling())) != null);

		return res.toArray(new String[res.size()]);
	}

	/**
	 * A missing additions element gives an empty map. Entries are keyed by the name attribute, so
	 * a missing name maps to the empty string and a repeated name keeps its last value.
	 */
	private static Map<String, String> getAdditions(Element root) {
		Map<String, String> res = new HashMap<String, String>();

		Element additions = LicenceTools.getFirstElementWithTagnameNS(root, LicenceTools.NS_LIC, "additions");

		if (additions == null) {
			return new HashMap<String, String>();
		}

		Element addition = XMLHelperTools.getElement(additions.getFirstChild());

		do {
			res.put(addition.getAttribute("name"), addition.getTextContent());
		} while ((addition = XMLHelperTools.getElement(addition.getNextSibling())) != null);

		return res;
	}

	/**
	 * Requires the named element to exist under root, because its attribute is read without a null
	 * check.
	 */
	private static boolean getElementsEnabledAttrib(Element root, String tagName) {
		Element element = LicenceTools.getFirstElementWithTagnameNS(root, LicenceTools.NS_LIC, tagName);

		String enabledString = element.getAttribute("enabled");

		return enabledString.equalsIgnoreCase("yes");
	}

	/**
	 * Searches all descendants of root for processTypes, so a nested processTypes element can also
	 * be found. The result is null when there is none; otherwise each sibling's text content is
	 * kept in document order.
	 */
	private static String[] getTypeLimit(Element root) {
		Element types = LicenceTools.getFirstElementWithTagnameNS(root, LicenceTools.NS_LIC, "processTypes");

		if (types == null) {
			return null;
		}

		List<String> res = new LinkedList<String>();

		Element type = XMLHelperTools.getElement(types.getFirstChild());

		do {
			res.add(type.getTextContent());
		} while ((type = XMLHelperTools.getElement(type.getNextSibling())) != null);

		return res.toArray(new String[res.size()]);
	}

}
