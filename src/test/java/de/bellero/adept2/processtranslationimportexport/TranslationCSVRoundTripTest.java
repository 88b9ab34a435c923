/*
 * Exports a template's translations with TranslationCSVExport to a CSV in a temporary directory
 * and reads them back with TranslationCSVImport. The export asks the plug-in's Activator for the
 * view interfaces, so before all tests a proxy is set into the activator by reflection and
 * registered, and after them it is removed. Each test builds a template whose localisation options
 * name its locales and exports it. It then checks the imported value, that no handle on the file
 * stays open, or that an export without locales is refused.
 */
package de.bellero.adept2.processtranslationimportexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.i18n.TranslationDataAdapter;
import de.bellero.adept2.model.common.plugindata.LocalisationOptionsData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A template's translations exported to CSV and read back by the import: the import takes the
 * locales from the export's header row, not from its metadata row before it.
 */
class TranslationCSVRoundTripTest
{
	/** The encoding the template's localisation section imports with. */
	static final String ENCODING = "CP1252";

	/**
	 * A fresh directory per test, into which exported always writes translations.csv.
	 */
	@TempDir
	File dir;

	/** The export asks the plug-in's activator for the view interfaces of plug-in data. */
	@BeforeAll
	static void activator() throws Exception
	{
		// mcs is a private field of AbstractActivator, so it is set by reflection.
		Activator activator = new Activator();
		Field mcs = AbstractActivator.class.getDeclaredField("mcs");
		mcs.setAccessible(true);
		// The proxy implements both interfaces, and any call returns LocalisationOptionsData.class
		// when its first argument is LocalisationOptionsData.ID and null otherwise.
		mcs.set(activator, Proxy.newProxyInstance(TranslationCSVRoundTripTest.class.getClassLoader(),
				new Class<?>[] { ModellingClientService.class, ModelViewerProvider.class },
				(proxy, method, args) -> LocalisationOptionsData.ID.equals(args[0]) ? LocalisationOptionsData.class : null));
		// The activator is registered under Activator.class in the shared instances map, and
		// noActivator takes it out again after the class so that later tests do not find it.
		activators().put(Activator.class, activator);
	}

	@AfterAll
	static void noActivator() throws Exception
	{
		activators().remove(Activator.class);
	}

	@SuppressWarnings("unchecked")
	static Map<Object, Object> activators() throws Exception
	{
		// instances is a private static field, hence get(null).
		Field instances = AbstractActivator.class.getDeclaredField("instances");
		instances.setAccessible(true);
		return (Map<Object, Object>) instances.get(null);
	}

	ChangeableTemplate template(String... locales)
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		Map<String, String> options = new HashMap<>();
		// The view writes the locales into the options map, which then becomes the
		// LocalisationOptionsData plug-in data of the template.
		ModelViewer.createView(options, LocalisationOptionsData.class).setSupportedLocales(locales);
		// Every change to the template in this class is made between startTransaction and
		// endTransaction.
		t.startTransaction();
		t.updatePluginDataContainer(t, LocalisationOptionsData.ID, LocalisationOptionsData.ID,
				new DefaultPluginData(LocalisationOptionsData.ID, options));
		t.endTransaction();
		return t;
	}

	File exported(ChangeableTemplate t) throws Exception
	{
		File csv = new File(dir, "translations.csv");
		new TranslationCSVExport().exportToCSV(t, csv);
		return csv;
	}

	void localise(ChangeableTemplate t, Map<String, String> translations)
	{
		t.startTransaction();
		// Replaces the whole ProcessLocalisation plug-in data, so an empty map clears every
		// translation.
		t.updatePluginDataContainer(t, "ProcessLocalisation", "ProcessLocalisation",
				new DefaultPluginData("ProcessLocalisation", translations));
		t.endTransaction();
	}

	@Test
	void exportIsReadByTheImport() throws Exception
	{
		ChangeableTemplate t = template("de", "fr_FR");
		t.startTransaction();
		t.setName("Template");
		t.endTransaction();
		Map<String, String> translations = new HashMap<>();
		// Puts the German Name of the Template, Vorlage, into the map that localise then stores.
		new TranslationDataAdapter("ProcessLocalisation", Template.class, translations).setValue("Name", "Vorlage", Locale.GERMAN);
		localise(t, translations);
		File csv = exported(t);

		// Clearing the translations before the import means the asserted Vorlage can only come
		// from the CSV.
		localise(t, new HashMap<>());
		new TranslationCSVImport().importTranslationsFromFile(csv, ENCODING, t, null);
		assertEquals("Vorlage", new TranslationDataAdapter(t.getPluginData("ProcessLocalisation"), Template.class)
				.getValue("Name", Locale.GERMAN));
	}

	/** After an import the process holds no open handle on the file */
	@Test
	void importClosesTheFile() throws Exception
	{
		// Each entry under /proc/self/fd is a link to a file this process holds open; without that
		// directory the test is skipped.
		Path fds = Paths.get("/proc/self/fd");
		assumeTrue(Files.isDirectory(fds), "needs /proc");
		ChangeableTemplate t = template("de");
		File csv = exported(t);
		new TranslationCSVImport().importTranslationsFromFile(csv, ENCODING, t, null);

		try (Stream<Path> open = Files.list(fds))
		{
			assertFalse(open.anyMatch(fd -> {
				try
				{
					// Real paths are compared so that a link resolving to the CSV through another
					// path spelling still counts as an open handle.
					return Files.readSymbolicLink(fd).equals(csv.toPath().toRealPath());
				}
				catch (IOException e)
				{
					return false; // closed while listing
				}
			}));
		}
	}

	@Test
	void exportWithoutLocalesIsRefused() throws Exception
	{
		// No locales, so the header row holds only Key and Default.
		ChangeableTemplate t = template();
		File csv = exported(t);
		// the header row holds only Key and Default; the metadata row before it must not count as locales
		assertThrows(TranslationCSVException.class,
				() -> new TranslationCSVImport().importTranslationsFromFile(csv, ENCODING, t, null));
	}
}
