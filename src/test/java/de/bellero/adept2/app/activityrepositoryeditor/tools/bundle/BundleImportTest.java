package de.bellero.adept2.app.activityrepositoryeditor.tools.bundle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.ArFixture;
import de.bellero.adept2.core.activityrepository.defaultimplementation.DefaultActivityRepository;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultActivityModelFactory;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultChangeableIconDescriptor;
import de.bellero.adept2.model.activitymodel.xml.ActivityModelXMLExport;
import de.bellero.adept2.model.common.IconDescriptor.Dimension;
import de.bellero.adept2.model.common.State;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
		ActivityModelFactory amf = new DefaultActivityModelFactory();
		UUID resID = UUID.randomUUID();
		UUID iconID = UUID.randomUUID();
		Dimension dim = new Dimension(16, 16);
		ActivityModelXMLExport export = new ActivityModelXMLExport();
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		export.resourceDescriptorToStream(amf.createChangeableResourceDescriptor(resID, "logo", "", 0, State.IN_DEVELOPMENT, null, null), res);
		ByteArrayOutputStream icon = new ByteArrayOutputStream();
		export.iconDescriptorToStream(new DefaultChangeableIconDescriptor(iconID, "mail", "", 0, State.IN_DEVELOPMENT, new Dimension[] { dim },
				null, null), icon);
		File acb = dir.resolve("res.acb").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(acb)))
		{
			zip.putNextEntry(new ZipEntry(BundleFormat.ECB_VERSION_ENTRY));
			new DataOutputStream(zip).writeShort(2);
			zip.putNextEntry(new ZipEntry(BundleFormat.getResEntryName(resID)));
			zip.write(res.toByteArray());
			zip.putNextEntry(new ZipEntry(BundleFormat.getResDataEntryName(resID)));
			zip.write(new byte[] { 1, 2, 3 });
			zip.putNextEntry(new ZipEntry(BundleFormat.getIconEntryName(iconID)));
			zip.write(icon.toByteArray());
			zip.putNextEntry(new ZipEntry(BundleFormat.getIconDataEntryName(iconID, dim)));
			zip.write(new byte[] { 4, 5 });
		}

		DefaultActivityRepository ar = ArFixture.repository();
		SessionToken session = ar.createSession();
		long branch = ar.getRevisionManager().createBranch(session, "import").getBranch();
		BundleImport.importBundle(session, ar, amf, acb, branch, null);

		assertArrayEquals(new byte[] { 1, 2, 3 }, ar.getResourceManager().getDevelopmentResource(session, resID, branch));
		assertEquals("mail", ar.getIconManager().getDevelopmentIconDescriptor(session, iconID, branch).getName());
	}
}
