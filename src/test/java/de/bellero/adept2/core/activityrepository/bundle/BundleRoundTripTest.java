/*
 * Exports an executable component, its operation and an activity template definition from a
 * released revision of one repository as a bundle file. It imports that file into a branch of a
 * second repository and checks that each item arrives in development with its details and its ID.
 * resourceAndIconBundle writes a bundle directly as a zip, using BundleFormat's entry names
 * instead of the exporter, and is public so other tests can import the same bundle. The second
 * test imports that bundle and checks the resource data and the icon name. Each repository comes
 * from ArFixture, and every import goes into a branch created first.
 */
package de.bellero.adept2.core.activityrepository.bundle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.ArFixture;
import de.bellero.adept2.core.activityrepository.defaultimplementation.DefaultActivityRepository;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultActivityModelFactory;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultChangeableIconDescriptor;
import de.bellero.adept2.model.activitymodel.xml.ActivityModelXMLExport;
import de.bellero.adept2.model.common.IconDescriptor.Dimension;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An executable component with its operation and definition exported from a released revision as a bundle and
 * imported into a branch of another repository: all three arrive in development there, the definition under its own
 * ID.
 */
public class BundleRoundTripTest
{
	@Test
	void exportedComponentImportsIntoABranch(@TempDir Path dir) throws Exception
	{
		ActivityModelFactory amf = new DefaultActivityModelFactory();
		DefaultActivityRepository source = ArFixture.repository();
		SessionToken session = source.createSession();
		// The content is stored on a new branch, and the branch is released before the export. The
		// export is then given the latest revision number read after the release.
		long branch = source.getRevisionManager().createBranch(session, "mail").getBranch();
		StorageActivityTemplateDefinition invoice = ArFixture.invoice(amf, Collections.emptyMap(), null);
		source.getECDManager().storeDevelopmentECD(session, ArFixture.mail(), branch);
		source.getOperationManager().storeDevelopmentOperation(session, ArFixture.send(amf, null), branch);
		source.getATDManager().storeDevelopmentATD(session, invoice, branch);
		source.getRevisionManager().releaseBranch(session, branch, null);
		File ecb = dir.resolve("mail.ecb").toFile();
		// The bundle is named "Mail", and the later lookups in the target use the same name.
		BundleExport.exportBundleRevision(session, source, "Mail", source.getRevisionManager().getLatestRevision(session).getRevision(),
				ecb, null);

		DefaultActivityRepository target = ArFixture.repository();
		SessionToken targetSession = target.createSession();
		long targetBranch = target.getRevisionManager().createBranch(targetSession, "import").getBranch();
		BundleImport.importBundle(targetSession, target, amf, ecb, targetBranch, null);

		assertEquals("app.MailComponent", target.getECDManager().getDevelopmentECD(targetSession, "Mail", targetBranch).getImplementationClass());
		assertEquals("sends a mail", target.getOperationManager().getDevelopmentOperation(targetSession, "Mail", "send", targetBranch)
				.getDescription());
		assertEquals("the recipient", target.getOperationManager().getDevelopmentOperation(targetSession, "Mail", "send", targetBranch)
				.getParameters(AccessType.READ).get("recipient").getDescription());
		Collection<ATDReference> atds = target.getATDManager().getDevelopmentATDReferencesOfOperation(targetSession, "Mail", "send",
				targetBranch);
		// One ATD reference for the operation, plus an equal ID on the fetched definition, show
		// that the definition came across under its own ID.
		assertEquals(1, atds.size());
		ActivityTemplateDefinition imported = target.getATDManager().getDevelopmentATD(targetSession, "Mail", "send", "invoice", targetBranch);
		assertEquals(invoice.getID(), imported.getID());
	}

	/** A bundle holding the resource "logo" with its data 1, 2, 3 and the icon "mail" with one 16 by 16 image */
	public static File resourceAndIconBundle(Path dir, UUID resID, UUID iconID) throws Exception
	{
		ActivityModelFactory amf = new DefaultActivityModelFactory();
		Dimension dim = new Dimension(16, 16);
		// Both descriptors are serialised in memory with the XML exporter so their bytes can be
		// written as zip entries below.
		ActivityModelXMLExport export = new ActivityModelXMLExport();
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		export.resourceDescriptorToStream(amf.createChangeableResourceDescriptor(resID, "logo", "", 0, State.IN_DEVELOPMENT, null, null), res);
		ByteArrayOutputStream icon = new ByteArrayOutputStream();
		export.iconDescriptorToStream(new DefaultChangeableIconDescriptor(iconID, "mail", "", 0, State.IN_DEVELOPMENT, new Dimension[] { dim },
				null, null), icon);
		File ecb = dir.resolve("res.ecb").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ecb)))
		{
			zip.putNextEntry(new ZipEntry(BundleFormat.ECB_VERSION_ENTRY));
			// The DataOutputStream writes the short's two bytes straight into the current zip
			// entry. It is left unclosed because closing it would close the zip stream.
			new DataOutputStream(zip).writeShort(2);
			// Each putNextEntry closes the previous entry, so the version, descriptor and data
			// entries follow one another. Data entries are named by the same IDs as their
			// descriptors. The icon image is also named by its 16 by 16 dimension, which is the
			// one size the icon descriptor declares.
			zip.putNextEntry(new ZipEntry(BundleFormat.getResEntryName(resID)));
			zip.write(res.toByteArray());
			zip.putNextEntry(new ZipEntry(BundleFormat.getResDataEntryName(resID)));
			zip.write(new byte[] { 1, 2, 3 });
			zip.putNextEntry(new ZipEntry(BundleFormat.getIconEntryName(iconID)));
			zip.write(icon.toByteArray());
			zip.putNextEntry(new ZipEntry(BundleFormat.getIconDataEntryName(iconID, dim)));
			zip.write(new byte[] { 4, 5 });
		}
		// The try-with-resources block has already closed the zip and written its central
		// directory before the file is returned.
		return ecb;
	}

	@Test
	void aResourceImportsWithItsDataAndAnIconBesideItsImage(@TempDir Path dir) throws Exception
	{
		UUID resID = UUID.randomUUID();
		UUID iconID = UUID.randomUUID();
		File ecb = resourceAndIconBundle(dir, resID, iconID);

		DefaultActivityRepository target = ArFixture.repository();
		SessionToken session = target.createSession();
		long branch = target.getRevisionManager().createBranch(session, "import").getBranch();
		// This is the same import path as the component test, but the bundle comes from the
		// hand-written zip rather than from an export.
		BundleImport.importBundle(session, target, new DefaultActivityModelFactory(), ecb, branch, null);

		assertArrayEquals(new byte[] { 1, 2, 3 }, target.getResourceManager().getDevelopmentResource(session, resID, branch));
		assertEquals("mail", target.getIconManager().getDevelopmentIconDescriptor(session, iconID, branch).getName());
	}
}
