/*
 * Writes a template's translatable texts to a CSV file using Super CSV's north-European Excel
 * preference. The file holds a metadata row, then a header of Key, Default and one column per
 * supported locale, then one row per attribute that has a non-blank default. Template attributes
 * come first, then the template's plugin data, then every node in ascending ID order with its own
 * attributes and plugin data. Translations are read from each container's "ProcessLocalisation"
 * plugin data through adapters. writeTranslations is the shared row writer, and getTranslations
 * supplies the translation map.
 */
package de.bellero.adept2.processtranslationimportexport;

import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.i18n.TranslationDataAdapter;
import de.bellero.adept2.model.common.plugindata.LocalisationOptionsData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.LoggerTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class TranslationCSVExport {

	protected final Logger				logger					= LoggerTools.getLogger(this);
	private static final char			KEY_SEP					= '.';

	/**
	 * Resolved once per exporter from the activator's modelling client service, and used to find
	 * the view interface registered for each plugin ID.
	 */
	private ModelViewerProvider			modelViewerProvider		= (ModelViewerProvider) Activator.getDefault().getModellingClientService();

	/**
	 * Exports all Translation data of the given template and stores it in the
	 * named file.
	 * 
	 * @param template
	 * @param csvFile
	 * @throws TranslationCSVException
	 */
	public void exportToCSV(Template template, File csvFile) throws TranslationCSVException {
		// get localisation options first
		PluginData pluginData = template.getPluginData("LocalisationOptions");
		// Copied into a new map so that creating the options view cannot touch the template's own
		// plugin data; a template without localisation options gets an empty map.
		Map<String, String> attributes;
		if (pluginData != null) {
			attributes = new HashMap<String, String>(pluginData.getPluginData());
		} else {
			attributes = new HashMap<String, String>();
		}
		LocalisationOptionsData localisationOptions = ModelViewer.createView(
				attributes,
				LocalisationOptionsData.class);
		String[] supportedLocales = localisationOptions.getSupportedLocales();
		// A null locale list becomes an empty array, so the loops below run zero times and only
		// the Key and Default columns are written.
		if (supportedLocales == null || supportedLocales.length == 0) {
			supportedLocales = new String[0];
		}

		// TODO: Use encoding from localisation options or input parameters
		String encoding = "UTF-8";

		CsvListWriter csv;
		try {
			// The BOM bytes go straight to the byte stream before the writer wraps it, so they are
			// not re-encoded; the import strips them again with BOMInputStream.
			FileOutputStream fos = new FileOutputStream(csvFile);
			// Write the UTF-8 BOM
			byte[] bom = new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
			fos.write(bom);
			OutputStreamWriter osw = new OutputStreamWriter(fos, encoding);
			csv = new CsvListWriter(osw, CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE);
		} catch (FileNotFoundException e) {
			throw new TranslationCSVException("File not found", e);
		} catch (UnsupportedEncodingException e) {
			String msg = String.format("Encoding '%s' not supported.", encoding);
			throw new TranslationCSVException(msg, e);
		} catch (IOException e) {
			String msg = String.format("IOException writing BOM.", encoding);
			throw new TranslationCSVException(msg, e);
		}

		try {
			// Sized for the two fixed columns, Key and Default, plus one column per locale.
			List<String> row = new ArrayList<String>(supportedLocales.length + 2);

			row.add("Key");
			row.add("Default");
			// Runs parallel to the header row: locales[i] belongs to CSV column i + 2, which is
			// how each data row lines up its translations.
			Locale[] locales = new Locale[supportedLocales.length];
			for (int i = 0; i < supportedLocales.length; i++) {
				String loc = supportedLocales[i];
				row.add(loc);
				locales[i] = LocaleTools.parseLocaleString(loc);
			}

			// The import recognises this metadata row by its first cell "Template-ID" and skips
			// it.
			csv.write("Template-ID", template.getID().toString(), "ProcessType",
					template.getProcessType(), "Version", template.getVersion(), "Date",
					new SimpleDateFormat().format(new Date()));
			csv.write(row);

			// Passing Template.class as the view interface lets TranslationDataAdapter2 read
			// default values from the template's @Localised getters.
			TranslationDataAdapter tda = new TranslationDataAdapter2("ProcessLocalisation", Template.class,
					template, getTranslations(template));
			writeTranslations("Template", tda, locales, csv);

			writePluginDataTranslations("Template.PluginData",
					template, locales, csv);

			Set<Node> nodeSet = template.getNodes();
			// The TreeMap orders nodes by ID, so rows come out in ascending ID order, and the
			// import can parse the ID back out of a key such as "Node[7].name". Two nodes sharing
			// an ID would leave only the last one.
			TreeMap<Integer, Node> nodes = new TreeMap<Integer, Node>();
			for (Node node : nodeSet) {
				nodes.put(node.getID(), node);
			}
			for (Iterator<Node> it = nodes.values().iterator(); it.hasNext();) {
				Node node = it.next();
				tda = new TranslationDataAdapter2("ProcessLocalisation", Node.class, node, getTranslations(node));
				String prefix = String.format("Node[%s]", node.getID());
				writeTranslations(prefix, tda, locales, csv);

				// Plugin data rows of node 7 get keys of the form
				// "Node[7].PluginData.<pluginID>.<attribute>".
				String prefixPD = prefix + KEY_SEP + "PluginData";
				writePluginDataTranslations(prefixPD, node, locales, csv);

				if (node.getExecutableBusinessProcess() instanceof Activity) {
					Activity activity = (Activity) node.getExecutableBusinessProcess();
					String ecName = activity.getExecutableComponentName();
					if ("WJPFORM".equals(ecName)) {
						activity.getConfiguration();
						// TODO: WebForms - export
					}
				}
			}
			csv.close();
		} catch (IOException e) {
			throw new TranslationCSVException("IOException while writing CSV file.", e);
		}
	}

	/**
	 * Writes a block of rows for each plugin data of the container except ProcessLocalisation,
	 * which stores the translations themselves. It uses the base adapter on the plugin data map
	 * with the view interface registered for that plugin ID, under the key prefix
	 * "<prefix>.<pluginID>".
	 */
	private void writePluginDataTranslations(String prefix, PluginDataContainer pdc, Locale[] locales,
			CsvListWriter csv) throws IOException {
		Collection<PluginData> pluginDatas = pdc.getPluginDatas().values();
		for (PluginData pluginData : pluginDatas) {
			String pluginID = pluginData.getPluginID();
			if (pluginID.equals("ProcessLocalisation")) {
				continue;
			}
			@SuppressWarnings("rawtypes")
			Class viewInterface = modelViewerProvider.getModelViewerClass(pluginID);
			TranslationDataAdapter tda = new TranslationDataAdapter(pluginID, viewInterface, pluginData.getPluginData());
			writeTranslations(prefix + KEY_SEP + pluginID, tda, locales, csv);
		}

	}

	/**
	 * Sorts attribute names so the row order is the same on every export. It skips attributes
	 * whose default value (locale null) is null or whitespace, and writes an empty cell for each
	 * locale with no translation. Example: prefix "Template", attribute "name", default "Order",
	 * locales de and fr with only de set gives the row Template.name, Order, <de text>, "".
	 */
	private void writeTranslations(String prefix, TranslationDataAdapter tda, Locale[] locales, CsvListWriter csv)
			throws IOException {
		List<String> translatableAttributes = new LinkedList<String>(tda.getTranslatableAttributes());
		Collections.sort(translatableAttributes);
		for (String attrib : translatableAttributes) {
			String defaultValue = tda.getValue(attrib, null);
			if (defaultValue != null && defaultValue.trim().length() != 0) {
				List<String> row = new ArrayList<String>(locales.length);
				row.add(prefix + KEY_SEP + attrib);
				row.add(defaultValue);
				for (Locale locale : locales) {
					String translation = tda.getValue(attrib, locale);
					translation = (translation == null ? "" : translation);
					row.add(translation);
				}
				csv.write(row);
			}
		}
	}

	/**
	 * Returns the ProcessLocalisation plugin data's map, or a new empty map when the container has
	 * none, so the adapters never receive null.
	 */
	private Map<String, String> getTranslations(PluginDataContainer pdc) {
		PluginData localisationPD = pdc.getPluginData("ProcessLocalisation");
		if (localisationPD != null) {
			return localisationPD.getPluginData();
		}
		return new HashMap<String, String>();
	}

}
