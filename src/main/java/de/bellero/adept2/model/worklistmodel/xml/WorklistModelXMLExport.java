/*
 * Builds DOM documents from the maps stored with worklist items: user attributes, supported
 * plug-ins and plug-in data. Each method creates a fresh document and adds a root in the wm
 * namespace through createRoot before filling it. Maps and sets are copied into TreeMap and
 * TreeSet first, so the same content always gives the same element order.
 */
package de.bellero.adept2.model.worklistmodel.xml;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the parts of worklist items that are stored as XML documents: user attributes, supported plug-ins and plug-in data.
 * {@link WorklistModelXMLImport} reads them back.
 */
public class WorklistModelXMLExport
{
	/** The namespace of the documents. */
	static final String NS = "http://bellero.de/adept2/model/worklistmodel";

	protected final Logger logger;

	public WorklistModelXMLExport()
	{
		this(null);
	}

	public WorklistModelXMLExport(Logger logger)
	{
		// A null logger falls back to one obtained from LoggerTools for this object.
		this.logger = logger != null ? logger : LoggerTools.getLogger(this);
	}

	private static Element createRoot(Document doc, String name)
	{
		Element root = doc.createElementNS(NS, "wm:" + name);
		// Declares the wm prefix on the root so that a serialised document binds it to NS.
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wm", NS);
		doc.appendChild(root);
		return root;
	}

	/**
	 * @return a document with the user attributes (one entry per attribute, in key order)
	 */
	public Document getDocumentForUserAttributes(Map<String, String> userAttributes)
	{
		Document doc = XMLHelperTools.createDocument();
		Element root = createRoot(doc, "userAttributes");
		BasicMarshaller.marshalStringMap(userAttributes, root, root);
		return doc;
	}

	/**
	 * @return a document with one element per supported plug-in, naming its extension point and plug-in ID
	 */
	public Document getDocumentForSupportedPlugins(Map<String, Set<String>> supportedPlugins)
	{
		Document doc = XMLHelperTools.createDocument();
		Element root = createRoot(doc, "supportedPlugins");
		// The TreeMap copy sorts by extension point. This needs a non-null map without null keys,
		// as TreeMap rejects a null key.
		for (Map.Entry<String, Set<String>> entry : new TreeMap<>(supportedPlugins).entrySet())
		{
			// Each plug-in gets its own element; e.g. {ep=[b, a]} gives two wm:pluginData
			// elements, first for a and then for b, both carrying extensionPoint ep. The import
			// tells these apart from plug-in data elements by that attribute.
			for (String pluginID : new TreeSet<>(entry.getValue()))
			{
				Element plugin = doc.createElementNS(NS, "wm:pluginData");
				plugin.setAttributeNS(null, "extensionPoint", entry.getKey());
				plugin.setAttributeNS(null, "pluginID", pluginID);
				root.appendChild(plugin);
			}
		}
		return doc;
	}

	/**
	 * @return a document with one element per plug-in holding its data entries (a <code>null</code> value has no value element)
	 */
	public Document getDocumentForPluginDatas(Map<String, PluginData> pluginDatas)
	{
		Document doc = XMLHelperTools.createDocument();
		Element root = createRoot(doc, "pluginDatas");
		for (Map.Entry<String, PluginData> entry : new TreeMap<>(pluginDatas).entrySet())
		{
			Element plugin = doc.createElementNS(NS, "wm:pluginData");
			// No extensionPoint attribute is written here, so getSupportedPluginsAndClose skips
			// these elements.
			plugin.setAttributeNS(null, "pluginID", entry.getKey());
			PluginData data = entry.getValue();
			// A null PluginData or a null entry map still produces an empty plug-in element, so
			// the plug-in ID survives a round trip as data with no entries.
			if (data != null && data.getPluginData() != null)
			{
				for (Map.Entry<String, String> value : new TreeMap<>(data.getPluginData()).entrySet())
				{
					Element pdEntry = doc.createElementNS(NS, "wm:pluginDataEntry");
					Element name = doc.createElementNS(NS, "wm:name");
					name.setTextContent(value.getKey());
					pdEntry.appendChild(name);
					// A null value is written by leaving out wm:value, and the import reads a
					// missing value element back as null.
					if (value.getValue() != null)
					{
						Element val = doc.createElementNS(NS, "wm:value");
						val.setTextContent(value.getValue());
						pdEntry.appendChild(val);
					}
					plugin.appendChild(pdEntry);
				}
			}
			root.appendChild(plugin);
		}
		return doc;
	}
}
