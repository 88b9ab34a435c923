/*
 * Reads a CSV in the export's layout and writes each locale's values back into the
 * ProcessLocalisation plugin data of the template and its nodes. The header row maps every
 * non-empty locale column, from index 2 on, to its column index. All updates then run between
 * StartTransaction and EndTransaction on the update manager. For each template or node row, one
 * update per locale copies the current translation map, sets one value through
 * TranslationDataAdapter2 and replaces the plugin data with UpdatePluginDataContainer. Plugin data
 * rows are only logged.
 */
package de.bellero.adept2.processtranslationimportexport;

import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.changeoperations.UpdatePluginDataContainer;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.i18n.TranslationDataAdapter;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.input.BOMInputStream;

import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class TranslationCSVImport {

	protected final Logger	logger		= LoggerTools.getLogger(this);
	/**
	 * Quoted because String.split takes a regular expression, and an unquoted dot would match
	 * every character.
	 */
	private static final String	KEY_SEP		= Pattern.quote(".");

	/**
	 * 
	 * @param csvFile
	 * @param encoding
	 * @param template
	 * @param updateManager
	 * @throws TranslationCSVException
	 */
	public void importTranslationsFromFile(File csvFile, String encoding, ChangeableTemplate template,
			UpdateManager updateManager) throws TranslationCSVException {
		CsvListReader csv;
		try {
			// The export starts the file with a UTF-8 byte order mark, which is not part of the first cell.
			BOMInputStream fis = new BOMInputStream(new FileInputStream(csvFile));
			InputStreamReader isr = new InputStreamReader(fis, encoding);
			// The encoding comes from the caller; the export writes UTF-8.
			csv = new CsvListReader(isr, CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE);

		} catch (FileNotFoundException e) {
			throw new TranslationCSVException("File not found", e);
		} catch (UnsupportedEncodingException e) {
			String msg = String.format("Encoding '%s' not supported.", encoding);
			throw new TranslationCSVException(msg, e);
		}

		// Records whether the transaction was opened, so the error path only ends a transaction
		// that exists.
		boolean started = false;
		try {
			// Maps each locale to the CSV column that holds its values.
			Map<Locale, Integer> locales = new HashMap<Locale, Integer>();
			List<String> read = csv.read();
			// The export writes a metadata row before the header row with the locales.
			if (read != null && !read.isEmpty() && "Template-ID".equals(read.get(0))) {
				read = csv.read();
			}
			// The header must have Key, Default and at least one locale column; a null row means
			// the file had no header at all.
			if (read == null || read.size() < 3) {
				String msg = "Expected at least one localisation, but none could be found.";
				throw new TranslationCSVException(msg);
			}
			// Header cells that are empty are skipped, so their columns are ignored. If a locale
			// appears twice, the later column wins.
			for (int i = 2; i < read.size(); i++) {
				String loc = read.get(i);
				if (loc != null && loc.length() > 0) {
					locales.put(LocaleTools.parseLocaleString(loc), i);
				}
			}

			// Opened only after the header has been validated, so the header errors above need no
			// EndTransaction.
			StartTransaction.performOperation(template, updateManager);
			started = true;

			// The first pass sees the header row itself; its key "Key" matches no branch and is
			// passed over.
			while (read != null) {

				String key = read.get(0);
				if (key.equals("Template-ID")) {
					read = csv.read();
					continue;
				}
				// Tested before the Template branch because these keys also start with "Template".
				if (key.startsWith("Template.PluginData")) {
					logger.warning("Template.PluginData import node supported yet!");
				} else if (key.startsWith(Template.class.getSimpleName())) {
					for (Map.Entry<Locale, Integer> e : locales.entrySet()) {
						// Splitting "Template.name" on the dot yields "name", the attribute to
						// update. The value is the cell in that locale's column.
						updateTemplateTranslations(template, updateManager, key.split(KEY_SEP)[1],
								read.get(e.getValue()), e.getKey());
					}
				} else if (key.startsWith(Node.class.getSimpleName())
						&& key.contains("PluginData")) {
					logger.warning("Node.PluginData import node supported yet!");
				} else if (key.startsWith(Node.class.getSimpleName())) {
					// Takes the text between the first '[' and the last ']'; for example,
					// "Node[12].label" gives 12, and the split below gives "label".
					int nodeID = Integer.parseInt(key.substring(key.indexOf("[") + 1, key.lastIndexOf("]")));
					for (Map.Entry<Locale, Integer> e : locales.entrySet()) {
						updateNodeTranslations(template, updateManager, nodeID, key.split(KEY_SEP)[1],
								read.get(e.getValue()),
								e.getKey());
					}
				}

				read = csv.read();
			}

			EndTransaction.performOperation(template, updateManager);

		} catch (IOException e) {
			// A read failure after the transaction has started still ends it before the exception
			// is rethrown.
			if (started) {
				EndTransaction.performOperation(template, updateManager);
			}
			throw new TranslationCSVException("Could not read the CSV file.", e);
		} finally {
			// Closes the reader whether reading succeeded or failed.
			IoTools.closeLogged(logger, csv);
		}

	}

	/**
	 * Works on a copy of the template's translation map, which the adapter changes for one
	 * attribute and locale. The copy is then installed as new ProcessLocalisation plugin data
	 * through UpdatePluginDataContainer, so the change goes through the update manager inside the
	 * open transaction.
	 */
	private void updateTemplateTranslations(ChangeableTemplate template, UpdateManager updateManager, String key,
			String value, Locale loc) {
		Map<String, String> translations = new HashMap<String, String>(getTranslations(template));
		TranslationDataAdapter tda = new TranslationDataAdapter2("ProcessLocalisation", Template.class, template,
				translations);
		tda.setValue(key, value, loc);

		PluginData pluginData = new DefaultPluginData("ProcessLocalisation", translations);
		UpdatePluginDataContainer.performOperation(template, template, "ProcessLocalisation",
				"ProcessLocalisation", pluginData, updateManager);

		String msg = String.format("Update translation of '%s' for template with value '%s' and locale '%s'.", key,
				value, loc);
		logger.finer(msg);
	}

	/**
	 * Same flow as updateTemplateTranslations, applied to a node. A node ID the template does not
	 * contain is ignored without a log entry.
	 */
	private void updateNodeTranslations(ChangeableTemplate template, UpdateManager updateManager, int nodeID,
			String key, String value, Locale loc) {
		Node node = template.getNode(nodeID);
		if (node == null) {
			return;
		}
		Map<String, String> translations = new HashMap<String, String>(getTranslations(node));
		TranslationDataAdapter tda = new TranslationDataAdapter2("ProcessLocalisation", Node.class, node,
				translations);
		tda.setValue(key, value, loc);

		PluginData pluginData = new DefaultPluginData("ProcessLocalisation", translations);
		UpdatePluginDataContainer.performOperation(template, node, "ProcessLocalisation",
				"ProcessLocalisation", pluginData, updateManager);

		String msg = String.format("Update translation of '%s' for node %d with value '%s' and locale '%s'.", key,
				nodeID, value, loc);
		logger.finer(msg);
	}

	/**
	 * Returns the ProcessLocalisation map, or a new empty map when the container has none.
	 */
	private Map<String, String> getTranslations(PluginDataContainer pdc) {
		PluginData localisationPD = pdc.getPluginData("ProcessLocalisation");
		if (localisationPD != null) {
			return localisationPD.getPluginData();
		}
		return new HashMap<String, String>();
	}

}
