/*
 * Develops an executable component, its operation and an activity template definition in a branch
 * of one repository and releases them. It exports the released revision of "Mail" to a bundle file
 * and imports that file into a branch of a second, independent repository. It then checks that the
 * component, the operation with its parameter description, and the definition with the same ID are
 * present as development objects there.
 */
package de.bellero.adept2.core.activityrepository.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.ArFixture;
import de.bellero.adept2.core.activityrepository.defaultimplementation.DefaultActivityRepository;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultActivityModelFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An executable component with its operation and definition exported from a released revision as a bundle and
 * imported into a branch of another repository: all three arrive in development there, the definition under its own
 * ID.
 */
class BundleRoundTripTest
{
	/**
	 * JUnit supplies a temporary directory for the bundle file and removes it after the test.
	 */
	@Test
	void exportedComponentImportsIntoABranch(@TempDir Path dir) throws Exception
	{
		ActivityModelFactory amf = new DefaultActivityModelFactory();
		// Every ArFixture.repository() call opens its own in-memory database, so source and target
		// share no data.
		DefaultActivityRepository source = ArFixture.repository();
		SessionToken session = source.createSession();
		long branch = source.getRevisionManager().createBranch(session, "mail").getBranch();
		// Kept in a variable because its random UUID is compared with the imported definition at
		// the end.
		StorageActivityTemplateDefinition invoice = ArFixture.invoice(amf, Collections.emptyMap(), null);
		// Component, operation and definition are stored in that order in the same branch; the
		// definition names "Mail" > "send".
		source.getECDManager().storeDevelopmentECD(session, ArFixture.mail(), branch);
		source.getOperationManager().storeDevelopmentOperation(session, ArFixture.send(amf, null), branch);
		source.getATDManager().storeDevelopmentATD(session, invoice, branch);
		source.getRevisionManager().releaseBranch(session, branch, null);
		File ecb = dir.resolve("mail.ecb").toFile();
		// The latest revision is the one the release just created; the final null is passed for
		// the export's last parameter.
		BundleExport.exportBundleRevision(session, source, "Mail", source.getRevisionManager().getLatestRevision(session).getRevision(),
				ecb, null);

		DefaultActivityRepository target = ArFixture.repository();
		SessionToken targetSession = target.createSession();
		long targetBranch = target.getRevisionManager().createBranch(targetSession, "import").getBranch();
		// The target branch is never released, so everything imported stays in development and is
		// read with the getDevelopment methods.
		BundleImport.importBundle(targetSession, target, amf, ecb, targetBranch, null);

		assertEquals("app.MailComponent", target.getECDManager().getDevelopmentECD(targetSession, "Mail", targetBranch).getImplementationClass());
		assertEquals("sends a mail", target.getOperationManager().getDevelopmentOperation(targetSession, "Mail", "send", targetBranch)
				.getDescription());
		// The parameter description reaching the target shows that parameters travel inside the
		// operation in the bundle.
		assertEquals("the recipient", target.getOperationManager().getDevelopmentOperation(targetSession, "Mail", "send", targetBranch)
				.getParameters(AccessType.READ).get("recipient").getDescription());
		Collection<ATDReference> atds = target.getATDManager().getDevelopmentATDReferencesOfOperation(targetSession, "Mail", "send",
				targetBranch);
		// Exactly one definition must be attached to "Mail" > "send", so an import that duplicated
		// it would fail here.
		assertEquals(1, atds.size());
		ActivityTemplateDefinition imported = target.getATDManager().getDevelopmentATD(targetSession, "Mail", "send", "invoice", targetBranch);
		// The definition keeps the ID it had in the source repository instead of getting a new
		// one.
		assertEquals(invoice.getID(), imported.getID());
	}
}
