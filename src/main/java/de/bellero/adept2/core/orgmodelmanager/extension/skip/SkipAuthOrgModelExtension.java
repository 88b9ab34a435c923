/*
 * Org model extension that accepts every login. authenticate_ ignores the method, the
 * authentication data and the callback handler, and it returns true after logging the agent name
 * at info level. start logs a warning that authentication is disabled and then delegates to the
 * inherited start.
 */
package de.bellero.adept2.core.orgmodelmanager.extension.skip;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultOrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.extension.impl.AbstractOrgModelExtension;

import org.apache.commons.configuration2.Configuration;

/**
 * Org model access extension that generally grants all login attempts.
 *
 */
public class SkipAuthOrgModelExtension extends AbstractOrgModelExtension {

    public SkipAuthOrgModelExtension(Configuration conf, DefaultOrgModelManager omm, Registry registry) {
        super(conf, omm, registry);
    }

    @Override
    public void start() throws AbortServiceException {
        String msg = "!!! AUTHENTICATION DISABLED !!! Granting all logins.";
        logger.warning(String.format(msg));
        super.start();
    }

    /**
     * Returns true without checking any argument; the agent name is used only for the info log
     * entry.
     */
    @Override
    protected boolean authenticate_(String agentName, String method, byte[] authenticationData,
            AFCallbackHandler callbackHandler) throws AuthenticationException {
        logger.info(String.format("Allowing login of '%s'", agentName));
        return true;
    }

}
