/*
 * Develops the "Mail" component, its "send" operation and the "invoice" definition in a branch,
 * releases the branch and reads the latest activity template. The template must take from the
 * operation and the component everything the definition leaves inherited. It must be in
 * production, and its "recipient" parameter must keep the agent identifier and list it among the
 * template's identifiers.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ATParameter;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.OrgModelConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * An executable component, its operation and an activity template definition developed in a branch of the activity
 * repository and released: the latest activity template takes what the definition leaves inherited from the operation
 * and the component, and the template's parameter carries its identifier.
 */
class ActivityTemplateReleaseTest
{
	@Test
	void releasedDefinitionBuildsTheActivityTemplate() throws Exception
	{
		DefaultActivityRepository ar = ArFixture.repository();
		SessionToken session = ar.createSession();
		ActivityModelFactory amf = ar.getModelFactory();
		long branch = ar.getRevisionManager().createBranch(session, "mail").getBranch();
		ar.getECDManager().storeDevelopmentECD(session, ArFixture.mail(), branch);
		ar.getOperationManager().storeDevelopmentOperation(session, ArFixture.send(amf, null), branch);
		// The definition has no own inputs and a null configuration, so every property checked
		// below has to come from the operation or the component.
		ar.getATDManager().storeDevelopmentATD(session, ArFixture.invoice(amf, Collections.emptyMap(), null), branch);
		// The release comment is stored with the revision; the template read below is built from
		// the released objects.
		ar.getRevisionManager().releaseBranch(session, branch, "mail released");

		ActivityTemplate at = ar.getLatestActivityTemplate(session, "Mail", "send", "invoice");
		assertEquals("invoice", at.getActivityName());
		// The implementation class and the developer description come from the component, the
		// description from the operation.
		assertEquals("app.MailComponent", at.getImplementationClass());
		assertEquals("sends a mail", at.getDescription());
		assertEquals("mail component", at.getDeveloperDescription());
		// The objects were stored IN_DEVELOPMENT; the release moves the template into production.
		assertEquals(State.IN_PRODUCTION, at.getState());
		ATParameter recipient = at.getParameter("recipient", AccessType.READ);
		assertEquals(AdeptDataType.STRING, recipient.getDataType());
		// The parameter keeps the operation's identifier ID, and the template also lists that
		// identifier in its identifier map.
		assertEquals(OrgModelConstants.IDENTIFIER_ID_AGENT, recipient.getIdentifierID());
		assertNotNull(at.getIdentifiers().get(OrgModelConstants.IDENTIFIER_ID_AGENT));
	}
}
