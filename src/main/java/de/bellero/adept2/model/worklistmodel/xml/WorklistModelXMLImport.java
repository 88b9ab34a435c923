/*
 * Parses XML streams into the maps held by worklist items: user attributes, supported plug-ins by
 * extension point, and plug-in data by plug-in ID. Every public reader goes through readAndClose.
 * It closes the stream whatever happens, turns I/O failures into UncheckedIOException, and logs
 * malformed XML before rethrowing it as IllegalArgumentException. A null stream gives an empty,
 * mutable map. Child elements are walked as siblings with XMLHelperTools, and the two factories
 * are stored without being used by the readers shown.
 */
package de.bellero.adept2.model.worklistmodel.xml;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Reads the XML documents written by {@link WorklistModelXMLExport}. A plug-in document may hold both the supported plug-ins (the
 * extension point and plug-in ID attributes) and their data (the entries); each method reads its part.
 */
public class WorklistModelXMLImport
{
	protected final Logger logger;

	/** The factory of worklist model objects, <code>null</code> if not given. */
	protected final WorklistModelFactory worklistModelFactory;

	/** The factory of filters, <code>null</code> if not given. */
	protected final FilterFactory filterFactory;

	public WorklistModelXMLImport(Logger logger)
	{
		this(null, null, logger);
	}

	public WorklistModelXMLImport(WorklistModelFactory worklistModelFactory, FilterFactory filterFactory)
	{
		this(worklistModelFactory, filterFactory, null);
	}

	protected WorklistModelXMLImport(WorklistModelFactory worklistModelFactory, FilterFactory filterFactory, Logger logger)
	{
		this.worklistModelFactory = worklistModelFactory;
		this.filterFactory = filterFactory;
		// A null logger falls back to one obtained from LoggerTools for this object.
		this.logger = logger != null ? logger : LoggerTools.getLogger(this);
	}

	/** Parses the stream and closes it; <code>null</code> gives <code>null</code>. */
	protected Element readAndClose(InputStream stream)
	{
		if (stream == null)
			return null;
		// The try-with-resources closes the stream after parsing, also when parsing throws.
		try (InputStream in = stream)
		{
			return XMLHelperTools.getDocumentFromStream(in).getDocumentElement();
		}
		catch (IOException e)
		{
			// I/O failures go on unchecked and unlogged, so callers need no throws clause.
			throw new UncheckedIOException(e);
		}
		catch (XMLFormatException e)
		{
			// Malformed input is logged and then reported as an argument error, which separates
			// bad content from stream failures.
			logger.log(Level.WARNING, "Reading a worklist XML document failed.", e);
			throw new IllegalArgumentException("The worklist XML document is invalid.", e);
		}
	}

	/**
	 * @return the string map (e.g. the user attributes) of the document; closes the stream
	 */
	public Map<String, String> getStringMapAndClose(InputStream stream)
	{
		Element root = readAndClose(stream);
		// A null stream gives a new, empty and mutable map.
		return root == null ? new HashMap<String, String>() : BasicUnmarshaller.unmarshalStringMap(root);
	}

	/**
	 * @return the supported plug-ins by extension point; closes the stream
	 */
	public Map<String, Set<String>> getSupportedPluginsAndClose(InputStream stream)
	{
		Map<String, Set<String>> ret = new HashMap<>();
		Element root = readAndClose(stream);
		// Only elements with an extensionPoint attribute count, so plug-in data elements in a
		// mixed document are ignored. Plug-ins of one extension point collect in one set where
		// duplicates collapse; e.g. elements (ep, a), (ep, b) and (ep, a) give {ep=[a, b]}.
		if (root != null)
			for (Element plugin = XMLHelperTools.getElement(root.getFirstChild()); plugin != null; plugin = XMLHelperTools.nextElement(plugin))
				if (plugin.hasAttribute("extensionPoint"))
					ret.computeIfAbsent(plugin.getAttribute("extensionPoint"), k -> new HashSet<>()).add(plugin.getAttribute("pluginID"));
		return ret;
	}

	/**
	 * @return the plug-in data by plug-in ID; closes the stream
	 */
	public Map<String, PluginData> getPluginDatasAndClose(InputStream stream)
	{
		Map<String, PluginData> ret = new HashMap<>();
		Element root = readAndClose(stream);
		if (root == null)
			return ret;
		// Every child element counts as a plug-in, including the supported-plug-in elements of a
		// mixed document, which yield a plug-in with no entries. A repeated plug-in ID keeps only
		// the last element.
		for (Element plugin = XMLHelperTools.getElement(root.getFirstChild()); plugin != null; plugin = XMLHelperTools.nextElement(plugin))
		{
			String pluginID = plugin.getAttribute("pluginID");
			Map<String, String> data = new HashMap<>();
			for (Element entry = XMLHelperTools.getElement(plugin.getFirstChild()); entry != null; entry = XMLHelperTools.nextElement(entry))
			{
				// The first child element of an entry is taken as the name, and entries without
				// any child element are skipped.
				Element name = XMLHelperTools.getElement(entry.getFirstChild());
				if (name == null)
					continue;
				// The element after the name counts as the value only if its tag is value;
				// otherwise the name maps to null, which matches how the export writes null
				// values. A repeated name keeps the last entry.
				Element value = XMLHelperTools.nextElement(name);
				data.put(name.getTextContent(), (value != null && XMLHelperTools.hasTagName(value, "value")) ? value.getTextContent() : null);
			}
			ret.put(pluginID, new DefaultPluginData(pluginID, data));
		}
		return ret;
	}
}
