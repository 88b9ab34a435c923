/*
 * Implements self-service operations for the agent behind a session: changing its password, and
 * reading or changing its mail address and preferred locale. Each method first resolves the
 * session's top-level agent through the owning manager. It then either reads the agent entity
 * through the model explorer, or writes a partial agent entity, holding the id and the changed
 * field, through the model change operations. The mail and locale change methods read the agent
 * again afterwards and return it as a RichAgent, so callers see the stored state.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.PasswordPolicyException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.ClientAdministration;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LocaleTools;

import java.util.Locale;
import java.util.logging.Level;

/**
 * This class is the default implementation of the ClientAdministration API of the
 * Organization Model Manager.
 */
public class DefaultClientAdministration extends AbstractSubService<DefaultOrgModelManager> implements
        ClientAdministration {

    protected DefaultClientAdministration(DefaultOrgModelManager orgModelManager) {

        super(orgModelManager);
    }

    @Override
    public void changePassword(SessionToken session, String oldPassword, String newPassword)
            throws AuthenticationException, PasswordPolicyException, DataSourceException {

        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(oldPassword, "oldPassword");
        ArgChecks.notNull(newPassword, "newPassword");
        
        // The empty new password is rejected before authentication, so a caller gets the policy
        // error even when the old password is wrong.
        if (newPassword.equals("")) {
            throw new PasswordPolicyException("The new password must not be the empty string!");
        }

        // The user name is needed because authentication below works on name and password, not on
        // the agent id.
        QualifiedAgent qa = service.getTopLevelAgent(session);
        String agentName = qa.getAgentUserName();

        // This will throw an AuthenticationException if the old password is wrong
        service.getGlobalSecurityManager().authenticate(agentName, oldPassword);

        // This is reached only after the old password was verified, so an unchanged password still
        // needs the correct old one. For example, old "x" and new "x" authenticate and then return
        // without writing anything.
        if (newPassword.equals(oldPassword)) {
            // No need to throw if old password equals new password...
            return;
        }

        // Only the password attribute is set on this update entity, next to the agent id given to
        // the constructor.
        Entity agentUpdate = new Entity(EntityType.AGENT, qa.getAgentID());
        agentUpdate.setString("password", newPassword);
        service.getModelChangeOperations().updateEntity(session, agentUpdate);
    }

    @Override
    public String getMailAddress(SessionToken session) throws DataSourceException {

        ArgChecks.notNull(session, "session");

        QualifiedAgent agent = service.getTopLevelAgent(session);
        return service.getModelExplorer().getEntity(session, EntityType.AGENT, agent.getAgentID())
                .getString("email");
    }

    @Override
    public RichAgent changeMailAddress(SessionToken session, String mailAddress) throws DataSourceException {

        ArgChecks.notNull(session, "session");

        QualifiedAgent agent = service.getTopLevelAgent(session);

        // This is a partial agent entity with only id and email set; mailAddress is passed through
        // without an argument check.
        Entity agentUpdate = new Entity(EntityType.AGENT);
        agentUpdate.setInteger("id", agent.getAgentID());
        agentUpdate.setString("email", mailAddress);
        try {
            service.getModelChangeOperations().updateEntity(session, agentUpdate);
        } catch (PasswordPolicyException e) {
            // This exception should never occur
            String msg = "Unexpected PasswordPolicyException while trying to change the mail address.";
            // The exception is only logged, not rethrown, so the method still goes on to read and
            // return the agent.
            logger.log(Level.SEVERE, msg, e);
        }
        return service.getModelExplorer().getRichAgent(session, agent);
    }

    @Override
    public Locale getPreferredLocale(SessionToken session) throws DataSourceException {

        ArgChecks.notNull(session, "session");

        QualifiedAgent agent = service.getTopLevelAgent(session);
        String localeString = service.getModelExplorer().getEntity(session, EntityType.AGENT, agent.getAgentID())
                .getString("locale");
        // An agent with no stored locale yields null rather than a default locale.
        if (localeString == null) {
            return null;
        } else {
            return LocaleTools.parseLocaleString(localeString);
        }
    }

    @Override
    public RichAgent changePreferredLocale(SessionToken session, Locale locale) throws DataSourceException {

        ArgChecks.notNull(session, "session");

        QualifiedAgent agent = service.getTopLevelAgent(session);

        Entity agentUpdate = new Entity(EntityType.AGENT);
        agentUpdate.setInteger("id", agent.getAgentID());
        // A null locale stores null, which getPreferredLocale then reports as null. Otherwise
        // Locale.toString is stored, for example "de_DE" for German in Germany.
        agentUpdate.setString("locale", locale == null ? null : locale.toString());
        try {
            service.getModelChangeOperations().updateEntity(session, agentUpdate);
        } catch (PasswordPolicyException e) {
            // This exception should never occur
            String msg = "Unexpected PasswordPolicyException while trying to change the preferred locale.";
            logger.log(Level.SEVERE, msg, e);
        }

        return service.getModelExplorer().getRichAgent(session, agent);
    }

}
