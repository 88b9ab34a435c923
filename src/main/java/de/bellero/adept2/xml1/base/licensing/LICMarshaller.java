/*
 * Builds the DOM form of a LicenceInformation. A public entry point either creates the document's
 * licence root or adds a lic:licence element under a given parent, and both hand that element to
 * _marshalLicenceInformation. That method writes the identity attributes, then passes each child
 * section (mail addresses, limitations, features, additions) to a static helper that appends
 * elements to the node it is given. Each helper that creates elements takes its Document from the
 * parent's owner document, so the parent must already belong to the target document. Optional
 * sections are left out when their data is null, empty or not positive, so the element order is
 * fixed but the content can be sparse.
 */
package de.bellero.adept2.xml1.base.licensing;

import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.net.NetworkTools;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helper class for marshalling a LicenceInformation structure into an XML
 * document.
 */
public class LICMarshaller {
	/**
	 * Writes the licence, then appends an enveloped XML Signature block as the last child of the
	 * root element. The digest and signature values are taken as given strings and are not
	 * computed here. Child order follows the signature schema's sequence: SignedInfo holds the
	 * canonicalization method, the signature method and the reference, and SignatureValue comes
	 * after it, so moving an append breaks that structure. The empty reference URI covers the
	 * whole document, and the enveloped-signature transform leaves this block out of the digest.
	 */
	private static void marshalLicenceInformation(LicenceInformation licInf, String licDigest, String licSignature,
			Document doc, Logger logger) {
		marshalLicenceInformation(licInf, doc, logger);
		Element elem = doc.getDocumentElement();
		elem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds",
				"http://www.w3.org/2000/09/xmldsig#");
		Node node = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
				"ds:Signature");
		doc.getDocumentElement().appendChild(node);

		Node node2 = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
				"ds:SignedInfo");
		node.appendChild(node2);

		elem = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
				"ds:CanonicalizationMethod");
		elem.setAttributeNS(null, "Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
		node2.appendChild(elem);

		elem = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
				"ds:SignatureMethod");
		elem.setAttributeNS(null, "Algorithm", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");
		node2.appendChild(elem);

		Element reference = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
				"ds:Reference");
		reference.setAttributeNS(null, "URI", "");
		node2.appendChild(reference);

		// node2 is reused here: Reference is already attached to SignedInfo, so from this point
		// node2 holds Transforms, which goes inside Reference rather than SignedInfo.
		node2 = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
				"ds:Transforms");
		reference.appendChild(node2);

		elem = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
				"ds:Transform");
		elem.setAttributeNS(null, "Algorithm", "http://www.w3.org/2000/09/xmldsig#enveloped-signature");
		node2.appendChild(elem);

		elem = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
				"ds:DigestMethod");
		elem.setAttributeNS(null, "Algorithm", "http://www.w3.org/2000/09/xmldsig#sha1");
		reference.appendChild(elem);

		elem = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
				"ds:DigestValue");
		elem.setTextContent(licDigest);
		reference.appendChild(elem);

		elem = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
				"ds:SignatureValue");
		elem.setTextContent(licSignature);
		node.appendChild(elem);
	}

	/**
	 * Creates the document element in the licence namespace without a prefix, declares the lic and
	 * xsi prefixes on it, and uses it as both the licence node and the namespace root. The
	 * document must not already have a document element, since a DOM document accepts only one.
	 */
	public static void marshalLicenceInformation(LicenceInformation licInf, Document doc,
			Logger logger) {
		Element elem = doc.createElementNS("http://www.vendor.example/adept2/licence",
				"licence");
		elem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:lic",
				"http://www.vendor.example/adept2/licence");
		elem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi",
				"http://www.w3.org/2001/XMLSchema-instance");
		doc.appendChild(elem);
		_marshalLicenceInformation(licInf, elem, elem, logger);
	}

	/**
	 * the licence namespace is registered in the root element nsRoot
	 */
	public static void marshalLicenceInformation(LicenceInformation licInf, Node parent,
			Element nsRoot, Logger logger) {
		// The lic prefix is declared on nsRoot rather than on the new element, so nsRoot should be
		// parent or one of its ancestors for the prefix to be in scope when the document is
		// serialized.
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:lic",
				"http://www.vendor.example/adept2/licence");

		Element elem = doc.createElementNS("http://www.vendor.example/adept2/licence",
				"lic:licence");
		parent.appendChild(elem);
		_marshalLicenceInformation(licInf, elem, nsRoot, logger);
	}

	/**
	 * Fills licNode in a fixed order: the id, customerID, optional distributorID and licenceType
	 * attributes, then licensee, optional mailAddresses, version, activation, limitations,
	 * features and optional additions. Each child element is filled before it is appended.
	 */
	static void _marshalLicenceInformation(LicenceInformation licInf, Element licNode,
			Element nsRoot, Logger logger) {
		Document doc = licNode.getOwnerDocument();
		Element elem = licNode;
		elem.setAttributeNS(null, "id", Integer.toString(licInf.getLicenceID()));
		elem.setAttributeNS(null, "customerID", licInf.getCustomerID());
		String s = licInf.getDistributorID();
		// distributorID is written only when StringTools.hasValue accepts it, while the other
		// attributes are set unconditionally.
		if (StringTools.hasValue(s))
			elem.setAttributeNS(null, "distributorID", s);
		elem.setAttributeNS(null, "licenceType", licInf.getLicenceType());

		elem = doc.createElementNS("http://www.vendor.example/adept2/licence",
				"lic:licensee");
		elem.setTextContent(licInf.getLicensee());
		licNode.appendChild(elem);

		// A null or empty address list leaves out the whole mailAddresses element instead of
		// writing an empty one.
		if (licInf.getMailAddresses() != null && licInf.getMailAddresses().size() > 0) {
			elem = doc.createElementNS("http://www.vendor.example/adept2/licence",
					"lic:mailAddresses");
			marshalMailAddresses(licInf.getMailAddresses(), elem, nsRoot);
			licNode.appendChild(elem);
		}

		elem = doc.createElementNS("http://www.vendor.example/adept2/licence",
				"lic:version");
		elem.setTextContent(licInf.getVersion());
		licNode.appendChild(elem);

		elem = doc.createElementNS("http://www.vendor.example/adept2/licence",
				"lic:activation");
		LicenceInformation.Activation a = licInf.getActivation();
		// Any enum value other than the two handled ones produces an activation element with empty
		// text.
		switch (a) {
			case NOT_REQUIRED:
				s = "not required";
				break;
			case REQUIRED:
				s = "required";
				break;
			default:
				s = "";
				break;
		}
		elem.setTextContent(s);
		licNode.appendChild(elem);

		elem = doc.createElementNS("http://www.vendor.example/adept2/licence",
				"lic:limitations");
		marshalLimitations(licInf, elem);
		licNode.appendChild(elem);

		elem = doc.createElementNS("http://www.vendor.example/adept2/licence",
				"lic:features");
		marshalFeatures(licInf, elem);
		licNode.appendChild(elem);

		if (licInf.getAdditions() != null && licInf.getAdditions().size() > 0) {
			elem = doc.createElementNS("http://www.vendor.example/adept2/licence",
					"lic:additions");
			marshalAdditions(licInf.getAdditions(), elem);
			licNode.appendChild(elem);
		}
	}

	static void marshalMailAddresses(List<String> mailAddresses, Node parent,
			Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		Element elem;
		// Writes one mailAddress element per list entry, in list order, so a duplicate address is
		// written twice.
		for (String addr : mailAddresses) {
			elem = doc.createElementNS("http://www.vendor.example/adept2/licence",
					"lic:mailAddress");
			elem.setTextContent(addr);
			parent.appendChild(elem);
		}
	}

	static void marshalLimitations(LicenceInformation licInf, Node parent) {
		Document doc = parent.getOwnerDocument();
		Node node;

		// A time element appears when either bound is set, and the missing bound is still written
		// (see marshalTimeLimit).
		if (licInf.getTimeLimitStart() != null || licInf.getTimeLimitEnd() != null) {
			node = doc.createElementNS("http://www.vendor.example/adept2/licence",
					"lic:time");
			marshalTimeLimit(licInf.getTimeLimitStart(), licInf.getTimeLimitEnd(), node);
			parent.appendChild(node);
		}

		// A limit of zero or below means no limit and produces no element. For example, a
		// transaction limit of 500 gives a transactions element with text 500, while 0 writes
		// nothing.
		int i = licInf.getTransactionLimit();
		if (i > 0) {
			node = doc.createElementNS("http://www.vendor.example/adept2/licence",
					"lic:transactions");
			node.setTextContent(Integer.toString(i));
			parent.appendChild(node);
		}

		i = licInf.getKnownUserLimit();
		if (i > 0) {
			node = doc.createElementNS("http://www.vendor.example/adept2/licence",
					"lic:knownUsers");
			node.setTextContent(Integer.toString(i));
			parent.appendChild(node);
		}

		i = licInf.getUsingUserLimit();
		if (i > 0) {
			node = doc.createElementNS("http://www.vendor.example/adept2/licence",
					"lic:usingUsers");
			node.setTextContent(Integer.toString(i));
			parent.appendChild(node);
		}

		// The text comes from NetworkTools, which combines the address with the mask from
		// getIPAddressMask.
		if (licInf.getIpAddressLimit() != null) {
			node = doc.createElementNS("http://www.vendor.example/adept2/licence",
					"lic:ipAddress");
			node.setTextContent(
					NetworkTools.getIp4AddressString(licInf.getIpAddressLimit(), licInf.getIPAddressMask()));

			parent.appendChild(node);
		}

		// An empty process-type array leaves this element out here, unlike the flexibility
		// template lists in marshalFeatures.
		if (licInf.getProcessTypeLimit() != null && licInf.getProcessTypeLimit().length > 0) {
			node = doc.createElementNS("http://www.vendor.example/adept2/licence",
					"lic:processTypes");
			marshalProcessTypeLimit(licInf.getProcessTypeLimit(), node);
			parent.appendChild(node);
		}
	}

	/**
	 * A null bound becomes millisecond 0, the epoch, so it is written as the epoch's calendar day
	 * in the default time zone instead of being left out. Both values are formatted as a
	 * four-digit year, two-digit month and two-digit day joined by hyphens, and the time of day is
	 * dropped.
	 */
	static void marshalTimeLimit(Date timeLimitStart, Date timeLimitEnd, Node parent) {
		long startTime = (timeLimitStart == null ? 0L : timeLimitStart.getTime());
		long endTime = (timeLimitEnd == null ? 0L : timeLimitEnd.getTime());

		Document doc = parent.getOwnerDocument();
		Node node = doc.createElementNS("http://www.vendor.example/adept2/licence",
				"lic:from");
		node.setTextContent(String.format("%1$tY-%1$tm-%1$td", startTime));
		parent.appendChild(node);

		node = doc.createElementNS("http://www.vendor.example/adept2/licence",
				"lic:to");
		node.setTextContent(String.format("%1$tY-%1$tm-%1$td", endTime));
		parent.appendChild(node);
	}

	static void marshalProcessTypeLimit(String[] processTypeLimit, Node parent) {
		Document doc = parent.getOwnerDocument();
		Node node;
		for (String prType : processTypeLimit) {
			node = doc.createElementNS("http://www.vendor.example/adept2/licence",
					"lic:processType");
			node.setTextContent(prType);
			parent.appendChild(node);
		}
	}

	/**
	 * Writes webclient, escalation, products, processFlexibility and runtimeFlexibility in that
	 * order, and each switch becomes an enabled attribute of yes or no.
	 */
	static void marshalFeatures(LicenceInformation licInf, Node parent) {
		Document doc = parent.getOwnerDocument();
		Element elem;

		elem = doc.createElementNS("http://www.vendor.example/adept2/licence",
				"lic:webclient");
		setEnabled(licInf.isWebClientEnabled(), elem);
		parent.appendChild(elem);

		elem = doc.createElementNS("http://www.vendor.example/adept2/licence",
				"lic:escalation");
		setEnabled(licInf.isEscalationEnabled(), elem);
		parent.appendChild(elem);

		elem = doc.createElementNS("http://www.vendor.example/adept2/licence",
				"lic:products");
		marshalProducts(licInf.getProducts(), elem);
		parent.appendChild(elem);

		elem = doc.createElementNS("http://www.vendor.example/adept2/licence",
				"lic:processFlexibility");
		setEnabled(licInf.isProcessFlexibilityEnabled(), elem);
		// The template list nests under the flexibility element only when it is non-null. An empty
		// array still yields an empty processTypes child.
		String[] ets = licInf.getProcessFlexibiltyEnabledTemplates();
		if (ets != null)
			marshalFlexibilityType(ets, elem);
		parent.appendChild(elem);

		elem = doc.createElementNS("http://www.vendor.example/adept2/licence",
				"lic:runtimeFlexibility");
		setEnabled(licInf.isRuntimeFlexibilityEnabled(), elem);
		ets = licInf.getRuntimeFlexibiltyEnabledTemplates();
		if (ets != null)
			marshalFlexibilityType(ets, elem);
		parent.appendChild(elem);
	}

	static void setEnabled(boolean enabled, Element elem) {
		elem.setAttributeNS(null, "enabled", enabled ? "yes" : "no");
	}

	/**
	 * Entries are written in key order. A plain map is copied into a TreeMap that uses
	 * StringTools.NullableStringComparator, while a SortedMap keeps its own comparator's order.
	 * The copy leaves the caller's map unchanged.
	 */
	static void marshalProducts(Map<String, Boolean> products, Node parent) {
		SortedMap<String, Boolean> sortedProducts;
		if (!(products instanceof SortedMap)) {
			sortedProducts = new TreeMap<String, Boolean>(new StringTools.NullableStringComparator());
			sortedProducts.putAll(products);
		} else
			sortedProducts = (SortedMap<String, Boolean>) products;

		Document doc = parent.getOwnerDocument();
		Element elem;
		for (Map.Entry<String, Boolean> entry : sortedProducts.entrySet()) {
			elem = doc.createElementNS("http://www.vendor.example/adept2/licence",
					"lic:product");
			elem.setTextContent(entry.getKey());
			setEnabled(entry.getValue().booleanValue(), elem);
			parent.appendChild(elem);
		}
	}

	/**
	 * Wraps the templates in a processTypes element with one processType per entry, the same shape
	 * that marshalLimitations uses for process-type limits.
	 */
	static void marshalFlexibilityType(String[] enabledTemplates, Element parent) {
		Document doc = parent.getOwnerDocument();
		Element elem;
		if (enabledTemplates != null) {
			elem = doc.createElementNS("http://www.vendor.example/adept2/licence",
					"lic:processTypes");
			Node node;
			for (String t : enabledTemplates) {
				node = doc.createElementNS("http://www.vendor.example/adept2/licence",
						"lic:processType");
				node.setTextContent(t);
				elem.appendChild(node);
			}
			parent.appendChild(elem);
		}
	}

	/**
	 * Uses the same ordering rule as marshalProducts. Each entry becomes an addition element with
	 * the key as its key attribute and the value as its text.
	 */
	static void marshalAdditions(Map<String, String> additions, Node parent) {
		SortedMap<String, String> sortedAdditions;
		if (!(additions instanceof SortedMap)) {
			sortedAdditions = new TreeMap<String, String>(new StringTools.NullableStringComparator());
			sortedAdditions.putAll(additions);
		} else
			sortedAdditions = (SortedMap<String, String>) additions;

		Document doc = parent.getOwnerDocument();
		Element elem;
		for (Map.Entry<String, String> e : sortedAdditions.entrySet()) {
			elem = doc.createElementNS("http://www.vendor.example/adept2/licence",
					"lic:addition");
			elem.setAttributeNS(null, "key", e.getKey());
			elem.setTextContent(e.getValue());
			parent.appendChild(elem);
		}
	}
}
