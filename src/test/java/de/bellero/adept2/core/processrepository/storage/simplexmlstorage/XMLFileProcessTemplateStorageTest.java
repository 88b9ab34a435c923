/*
 * Checks the XML file storage of a process repository through two storages opened on the same
 * temporary directory. The first storage creates a root template in a new process type, records
 * its deployment and locks it twice. The second storage must rebuild the type, the root template,
 * its deployment and the lock count from the files alone. Creating a template with an unknown UUID
 * as third argument is refused with a DataSourceException.
 */
package de.bellero.adept2.core.processrepository.storage.simplexmlstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.util.DataSourceException;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XML file storage of a process repository: a root template with its process type, deployment and lock is
 * found again by a storage opened later on the same directory; a child template needs the type of its parent.
 */
class XMLFileProcessTemplateStorageTest
{
	/**
	 * JUnit creates this directory for the test and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	@Test
	void repositoryReadsBackFromItsDirectory() throws Exception
	{
		File dataDir = dir.toFile();
		XMLFileProcessTemplateStorage storage = new XMLFileProcessTemplateStorage(dataDir, ChangeableTemplateTest.PMF);
		QualifiedAgent owner = QualifiedAgent.create(7, "owner", 8, "position");
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		t.setName("root");
		t.setSupervisorAgent(owner);
		UUID id = t.getID();
		// With null in both middle arguments, the template is filed as the root template of the
		// type "orders", version "1.0".
		storage.createTemplate(t, null, null, "orders", "1.0");
		// The deployment is a set of URI arrays; here it is one array holding one process manager
		// URI.
		storage.setDeploymentProcessManagerURIs(id, Collections.singleton(new URI[] { new URI("local:/ProcessManager") }));
		storage.lockTemplate(id, owner);
		// Locking twice by the same owner counts up rather than failing: the count read back later
		// is 2.
		storage.lockTemplate(id, owner);
		// A random UUID in the third argument matches no stored template, so the storage refuses
		// the template.
		assertThrows(DataSourceException.class, () -> storage.createTemplate(t, null, UUID.randomUUID(), "unknown", "1.1"));

		// The new storage has only the files in the directory to go by.
		XMLFileProcessTemplateStorage reopened = new XMLFileProcessTemplateStorage(dataDir, ChangeableTemplateTest.PMF);
		ProcessType type = reopened.getAllProcessTypes().iterator().next();
		assertEquals("orders", type.getName());
		assertEquals("root", type.getRootTemplate().getName());
		assertEquals("1.0", type.getRootTemplate().getInternalVersion());
		assertEquals("local:/ProcessManager", type.getRootTemplate().getDeployedProcessManagers().iterator().next()[0].toString());
		// The lock map's value is a pair whose second part is the lock count.
		assertEquals(2, reopened.getLocks().get(id).getSecond().intValue());
		assertEquals("orders", reopened.getTemplate(id).getProcessType());
	}
}
