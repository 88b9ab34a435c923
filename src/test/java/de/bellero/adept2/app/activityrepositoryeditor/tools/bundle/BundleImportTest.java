package de.bellero.adept2.app.activityrepositoryeditor.tools.bundle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.bundle.BundleRoundTripTest;
import de.bellero.adept2.core.activityrepository.defaultimplementation.ArFixture;
import de.bellero.adept2.core.activityrepository.defaultimplementation.DefaultActivityRepository;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultActivityModelFactory;

import java.io.File;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A bundle holding a resource with its data and an icon with its image imports into a branch: the resource arrives
 * with its data, the icon with its descriptor.
 */
class BundleImportTest
{
	@Test
	void aResourceImportsWithItsDataAndAnIconBesideItsImage(@TempDir Path dir) throws Exception
	{
		UUID resID = UUID.randomUUID();
		UUID iconID = UUID.randomUUID();
		// the editor's bundle format is the core's
		File acb = BundleRoundTripTest.resourceAndIconBundle(dir, resID, iconID);

		DefaultActivityRepository ar = ArFixture.repository();
		SessionToken session = ar.createSession();
		long branch = ar.getRevisionManager().createBranch(session, "import").getBranch();
		BundleImport.importBundle(session, ar, new DefaultActivityModelFactory(), acb, branch, null);

		assertArrayEquals(new byte[] { 1, 2, 3 }, ar.getResourceManager().getDevelopmentResource(session, resID, branch));
		assertEquals("mail", ar.getIconManager().getDevelopmentIconDescriptor(session, iconID, branch).getName());
	}
}
