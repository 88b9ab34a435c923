package de.bellero.adept2.core.processmanager.storage.simplexmlstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update of an XML storage directory given on the command line: its template files are converted and then named
 * by the template ID they hold.
 */
class UpdateStorageTest
{
	@TempDir
	Path dir;

	@Test
	void templateFileIsConvertedAndNamedByItsID() throws Exception
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		t.setName("order");
		t.setSupervisorAgent(QualifiedAgent.create(7, "owner", 8, "position"));
		try (InputStream in = new ProcessModelXMLExport().getInputStreamForTemplate(t, false))
		{
			Files.copy(in, dir.resolve("order.template"));
		}

		UpdateStorage.main(new String[] { dir.toString() });

		Path renamed = dir.resolve(t.getID() + ".template");
		assertTrue(Files.exists(renamed));
		assertFalse(Files.exists(dir.resolve("order.template")));
		assertTrue(Files.exists(dir.resolve("order.template.bak")));
		assertEquals("order", new ProcessModelXMLImport(ChangeableTemplateTest.PMF).getTemplateFromFile(renamed.toFile()).getName());
	}
}
