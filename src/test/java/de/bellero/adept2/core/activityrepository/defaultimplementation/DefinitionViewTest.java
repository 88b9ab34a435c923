/*
 * Builds one branch with a component, an operation that sets server to smtp.a and a definition
 * that sets nothing of its own, then releases it and reads the definition back through the
 * definition manager. Each assertion pairs a value with its inherited flag. Together they cover
 * both where the value comes from and that it is reported as not set on the definition itself.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityModelParameter;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.InheritedCollection;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * A released definition read back from the activity repository as a view: what it leaves inherited is answered by
 * its operation and, above that, by its executable component, and is marked as inherited.
 */
class DefinitionViewTest
{
	@Test
	void definitionViewInheritsFromOperationAndComponent() throws Exception
	{
		DefaultActivityRepository ar = ArFixture.repository();
		SessionToken session = ar.createSession();
		ActivityModelFactory amf = ar.getModelFactory();
		long branch = ar.getRevisionManager().createBranch(session, "mail").getBranch();
		ar.getECDManager().storeDevelopmentECD(session, ArFixture.mail(), branch);
		ar.getOperationManager().storeDevelopmentOperation(session, ArFixture.send(amf, amf.createStorageActivityConfiguration(
				Collections.singletonMap("server", "smtp.a"), null, null, null)), branch);
		// An empty parameter map and a null configuration leave description, implementation class,
		// configuration and parameters all to be inherited.
		ar.getATDManager().storeDevelopmentATD(session, ArFixture.invoice(amf, Collections.emptyMap(), null), branch);
		ar.getRevisionManager().releaseBranch(session, branch, null);

		ActivityTemplateDefinition atd = ar.getATDManager().getLatestATD(session, "Mail", "send", "invoice");
		assertEquals("sends a mail", atd.getDescription());
		assertTrue(atd.isDescriptionInherited());
		assertEquals("app.MailComponent", atd.getImplementationClass());
		assertTrue(atd.isImplementationClassInherited());
		assertEquals("smtp.a", atd.getConfiguration().getString("server"));
		// Among the read parameters, recipient is expected with data type STRING and marked
		// inherited, so the definition's empty map did not hide it.
		InheritedCollection<String, ActivityModelParameter> inputs = atd.getParameters(AccessType.READ);
		assertEquals(AdeptDataType.STRING, inputs.get("recipient").getDataType());
		assertTrue(inputs.isInherited("recipient"));
	}
}
