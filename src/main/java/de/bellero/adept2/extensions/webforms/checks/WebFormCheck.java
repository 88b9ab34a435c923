/*
 * Validates web-form activities: it reads the Base64 text stored under "xmlForm" in the activity
 * configuration, decodes it to UTF-8 XML and parses it with external entities and DTD loading
 * turned off. It takes the first Data element, then hands the type attribute of every Connection
 * element below it to checkForDeprecatedCacheUsage, which adds one report warning per matching
 * type. Activities without a form, or whose form has no Data element, produce no entries.
 */
package de.bellero.adept2.extensions.webforms.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.CheckReport;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.configuration2.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks activities of the component "de.bellero.form.WebForm". It adds a warning for each
 * Connection element in the form's Data section whose type contains "Cache".
 */
public class WebFormCheck extends AbstractExecutableComponentCheck {

	private static final String CHECK_ID = "WebForm Activity Check";

	public WebFormCheck(Configuration _configuration, AllExecutableComponentChecks _parent) {
		super("de.bellero.form.WebForm", CHECK_ID, _parent);

	}

	public WebFormCheck(Configuration _configuration, AllExecutableComponentChecks _parent, Registry _registry) {
		this(_configuration, _parent);
	}

	@Override
	public void performCheckSpi(AbstractActivity activity) {
		ActivityConfiguration conf = activity.getConfiguration();
		// A missing "xmlForm" setting means there is nothing to check, so the activity passes
		// silently.
		String xmlForm = conf.getString("xmlForm");
		if (xmlForm == null)
			return;

		try {
			byte[] formBytes = Base64.decode(xmlForm);

			if (formBytes == null)
				return;

			String xml = new String(formBytes, "UTF-8");

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			Element formElement = doc.getDocumentElement();
			// getElementsByTagName searches all descendants in document order, so a Data element
			// at any depth counts; item(0) yields null when there is none.
			Element dataElement = (Element) formElement.getElementsByTagName("Data").item(0);
			if (dataElement == null)
				return;
			NodeList connections = dataElement.getElementsByTagName("Connection");

			// Connection elements nested at any depth inside Data are included, and each is
			// checked on its own.
			for (int i = 0; i < connections.getLength(); i++) {
				if (connections.item(i) instanceof Element)
					checkForDeprecatedCacheUsage(((Element) connections.item(i)).getAttribute("type"));
			}

		} catch (Exception e) {
			// Any exception from decoding, parser setup or parsing is rethrown unchecked with the
			// cause attached, so the check run stops here.
			throw new RuntimeException("Could not use UTF-8 encoding. This is a serious problem with the JRE.", e);
		}

	}

	/**
	 * The match is case-sensitive: a type of "CacheDB" adds a warning, "cachedb" does not. A
	 * Connection without a type attribute passes "" and adds nothing.
	 */
	protected void checkForDeprecatedCacheUsage(String dataSetType) {
		if (dataSetType != null && dataSetType.contains("Cache")) {
			addReportEntry(CheckReport.ResultType.WARNING, "ActTypeChecks.Webform.DeprecatedCacheDBDataSetType", new LocalisedString[0]);
		}

	}
}
