/*
 * Tests that UpdateStorage.main, given a storage folder, rewrites template files and names each by
 * the ID of the template it holds, keeping the old file with a .bak suffix. The second test also
 * checks that an XML file process manager starts on such a folder and finds its instances through
 * a name filter. Each test writes its files under the temporary folder, runs UpdateStorage.main
 * once over it, then inspects the files or starts a TestPlatform whose process manager settings
 * point at that folder.
 */
package de.bellero.adept2.core.processmanager.storage.simplexmlstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.processmodel.tools.ConvertFiles;
import de.bellero.adept2.model.processmodel.tools.ConvertFilesTest;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;
import de.bellero.adept2.util.UUIDTools;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update of an XML storage directory given on the command line: its template files are converted and then named
 * by the template ID they hold.
 */
class UpdateStorageTest
{
	/**
	 * Filled by JUnit with a new temporary folder for each test, so the two tests never see each
	 * other's files.
	 */
	@TempDir
	Path dir;

	@Test
	void templateFileIsConvertedAndNamedByItsID() throws Exception
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		t.setName("order");
		t.setSupervisorAgent(QualifiedAgent.create(7, "owner", 8, "position"));
		// The exported template is saved under a name unrelated to its ID, so the later rename to
		// "<ID>.template" can be told apart from the original.
		try (InputStream in = new ProcessModelXMLExport().getInputStreamForTemplate(t, false))
		{
			Files.copy(in, dir.resolve("order.template"));
		}

		// The folder is the only argument; every template file in it is handled in this one call.
		UpdateStorage.main(new String[] { dir.toString() });

		// After the update, the template is found only under its ID-based name, and a .bak copy
		// keeps the original content.
		Path renamed = dir.resolve(t.getID() + ".template");
		assertTrue(Files.exists(renamed));
		assertFalse(Files.exists(dir.resolve("order.template")));
		assertTrue(Files.exists(dir.resolve("order.template.bak")));
		// Importing the renamed file proves it still parses and keeps the name set before export.
		assertEquals("order", new ProcessModelXMLImport(ChangeableTemplateTest.PMF).getTemplateFromFile(renamed.toFile()).getName());
	}

	/**
	 * The XML process manager of the shipped configuration behind the licence check, on a folder that UpdateStorage
	 * converted (a template and an instance of an older format, which becomes an executable instance, and a template of
	 * version 13 with an activity and an instance of it): the platform starts (its execution manager checks the active
	 * instances, which the storage does not filter itself) and the execution manager's instance manager finds the
	 * instances by a filter.
	 */
	@Test
	void xmlProcessManagerStartsOnAConvertedFolderAndFindsItsInstance() throws Exception
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		// a deployed template has a positive ID (negative ones are those of embedded templates)
		t.updateID(UUIDTools.createPositiveUUID());
		t.setName("order");
		QualifiedAgent owner = QualifiedAgent.create(7, "owner", 8, "position");
		t.setSupervisorAgent(owner);
		Path storage = dir.resolve("ProcessManagerXMLStorage");
		Files.createDirectories(storage);
		new ProcessModelXMLExport().writeTemplateToFile(t, storage.resolve("order.template").toFile(), true);
		// The instance refers to t by its ID, which ties it to the order template in the storage.
		Instance instance = ChangeableTemplateTest.PMF.createInstance(UUID.randomUUID(), UUID.randomUUID(), "order 1", false, t.getID(), t,
				owner, owner, null, 0L, null, null, null, null, null, null, null, null);
		new ProcessModelXMLExport().writeInstanceToFile(instance, storage.resolve("order.instance").toFile(), true);
		// an old template with an activity, and an instance of the template that ConvertFiles makes of it
		Files.writeString(storage.resolve("letter.template"), ConvertFilesTest.oldTemplate("OpenOfficeIntegrator"));
		Path converted = Files.writeString(dir.resolve("letter.template"), ConvertFilesTest.oldTemplate("OpenOfficeIntegrator"));
		ConvertFiles.main(new String[] { converted.toString() });
		Template letter = new ProcessModelXMLImport(ChangeableTemplateTest.PMF).getTemplateFromFile(converted.toFile());
		Instance letterInstance = ChangeableTemplateTest.PMF.createInstance(UUID.randomUUID(), UUID.randomUUID(), "letter 1", false, letter.getID(),
				letter, owner, owner, null, 0L, null, null, null, null, null, null, null, null);
		new ProcessModelXMLExport().writeInstanceToFile(letterInstance, storage.resolve("letter.instance").toFile(), true);
		// Runs only after all four files are in place, so the instances are written against
		// templates that have not yet been converted.
		UpdateStorage.main(new String[] { storage.toString() });

		// The settings select the XML file process manager and set its data folder to the
		// converted storage; try-with-resources closes the platform even when an assertion fails.
		try (TestPlatform platform = TestPlatform.start(dir.resolve("platform"), Map.of("ProcessManager.Implementation",
				"de.bellero.adept2.core.processmanager.xmlfileprocessmanager.XMLFileProcessManager", "ProcessManager.StorageDataDir",
				storage.toString())))
		{
			AdministrationService service = TestTemplates.logIn(platform);
			InstanceManager im = service.getExecutionManager().getProcessManager().getInstanceManager();
			FilterFactory ff = service.getFilterFactory();
			// "order 2" matches no instance, so it checks that a name with no match still returns
			// every template ID, each with an empty set.
			for (String name : new String[] { "order 1", "order 2", "letter 1" })
			{
				Map<UUID, Set<UUID>> found = im.findInstanceIDsOf(service.getSessionToken(), null, true,
						ff.createComparisonFilter(ff.createAttributeFactory(Instance.class).selectAttribute("getName"), ComparisonOperator.EQUALS, name),
						null);
				// The result is keyed by template ID. For "letter 1", the expected map is
				// {t.getID() → {}, letter.getID() → {letterInstance.getID()}}. The name is passed
				// as the failure message.
				assertEquals(Map.of(t.getID(), name.equals("order 1") ? Set.of(instance.getID()) : Set.of(), letter.getID(),
						name.equals("letter 1") ? Set.of(letterInstance.getID()) : Set.of()), found, name);
			}
		}
	}
}
