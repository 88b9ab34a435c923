package de.bellero.adept2.xml1.util;

import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ReportEntry;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.net.URI;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class contains various methods to marshal {@link Object}s into XML.
 */
public class UtilMarshaller {
	/**
	 * Marshals a {@link CheckReport} into a {@link Element}.
	 * 
	 * @param report
	 *            the {@link CheckReport} to use
	 * @param parent
	 *            the {@link Element} to use
	 * @param nsRoot
	 *            the namespace root
	 */
	public static void marshalCheckReport(CheckReport report, Element parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();

		// Declaring the util prefix on the namespace root lets every prefixed element below share
		// one declaration. Each public method repeats this, so any of them can be called alone,
		// and setting the same attribute again changes nothing.
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns" + ":" + "util", "http://bellero.de/adept2/xml1/util");

		Node child;

		// The base and checkResult elements are always written, in this order, before the optional
		// entry list.
		child = doc.createElementNS("http://bellero.de/adept2/xml1/util", "util" + ":" + "base");
		BasicMarshaller.marshalURI(report.getBase(), child);
		parent.appendChild(child);

		child = doc.createElementNS("http://bellero.de/adept2/xml1/util", "util" + ":" + "checkResult");
		BasicMarshaller.marshalEnum(report.getCheckResult(), child);
		parent.appendChild(child);

		List<? extends ReportEntry> entries = report.getReportEntries();
		// The list element is omitted entirely when there are no entries, so readers must accept
		// its absence.
		if (entries != null && !entries.isEmpty()) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/util", "util" + ":" + "reportEntryList");
			marshalReportEntryList(entries, child, nsRoot);
			parent.appendChild(child);
		}

		child = doc.createElementNS("http://bellero.de/adept2/xml1/util", "preferredLocale");
		BasicMarshaller.marshalLocale(report.getPreferredLocale(), child, nsRoot);
		parent.appendChild(child);
	}

	/**
	 * Marshals a {@link Collection} of {@link ReportEntry}s into a {@link Node}.
	 * 
	 * @param entries
	 *            the {@link Collection} of {@link ReportEntry}s to use
	 * @param parent
	 *            the {@link Node} to use
	 * @param nsRoot
	 *            the namespace root
	 */
	public static void marshalReportEntryList(Collection<? extends ReportEntry> entries, Node parent, Element nsRoot) {
		// Each entry gets its own util:entry wrapper, in the collection's iteration order.
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns" + ":" + "util", "http://bellero.de/adept2/xml1/util");
		for (ReportEntry entry : entries) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/util", "util" + ":" + "entry");
			marshalReportEntry(entry, child, nsRoot);
			parent.appendChild(child);
		}
	}

	/**
	 * Marshals a {@link ReportEntry} into a {@link Node}.
	 * 
	 * @param entry
	 *            the {@link ReportEntry} to use
	 * @param parent
	 *            the {@link Node} to use
	 * @param nsRoot
	 *            the namespace root
	 */
	public static void marshalReportEntry(ReportEntry entry, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns" + ":" + "util", "http://bellero.de/adept2/xml1/util");

		// The checkID, reportEntryType and message elements are always written, in this order.
		Node child = doc.createElementNS("http://bellero.de/adept2/xml1/util", "util" + ":" + "checkID");
		child.setTextContent(entry.getCheckID());
		parent.appendChild(child);

		child = doc.createElementNS("http://bellero.de/adept2/xml1/util", "util" + ":" + "reportEntryType");
		BasicMarshaller.marshalEnum(entry.getReportEntryType(), child);
		parent.appendChild(child);

		child = doc.createElementNS("http://bellero.de/adept2/xml1/util", "util" + ":" + "message");
		child.setTextContent(entry.getMessage());
		parent.appendChild(child);

		URI[] elements = entry.getAffectedADEPT2ProcessElements();
		// The affectedElements element is left out when the array is null or empty.
		if (elements != null && elements.length > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/util", "util" + ":" + "affectedElements");
			BasicMarshaller.marshalURIArray(elements, child, nsRoot);
			parent.appendChild(child);
		}
	}

	/**
	 * This method marshals the given {@link DataSourceException} into its XML representation.
	 * 
	 * @param dse
	 *            the {@link DataSourceException} to marshal
	 * @param parent
	 *            the node to use.
	 * @param nsRoot
	 *            the namespace root
	 */
	public static void marshalDataSourceException(DataSourceException dse, Node parent, Element nsRoot) {
		// When the message is null, nothing is appended and no namespace declaration is added,
		// leaving the parent empty.
		if (dse.getMessage() != null) {
			Document doc = parent.getOwnerDocument();
			nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns" + ":" + "util", "http://bellero.de/adept2/xml1/util");

			Node message = doc.createElementNS("http://bellero.de/adept2/xml1/util", "util" + ":" + "message");
			message.setTextContent(dse.getMessage());
			parent.appendChild(message);
		}
	}

	/**
	 * This method marshals the given {@link LockException} into its XML representation.
	 * 
	 * @param le
	 *            the {@link LockException} to marshal
	 * @param parent
	 *            the node to use.
	 * @param nsRoot
	 *            the namespace root
	 */
	public static void marshalLockException(LockException le, Node parent, Element nsRoot) {
		// As for DataSourceException, a null message means nothing is written.
		if (le.getMessage() != null) {
			Document doc = parent.getOwnerDocument();
			nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns" + ":" + "util", "http://bellero.de/adept2/xml1/util");

			Node message = doc.createElementNS("http://bellero.de/adept2/xml1/util", "util" + ":" + "message");
			message.setTextContent(le.getMessage());
			parent.appendChild(message);
		}
	}
}
