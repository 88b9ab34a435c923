package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.base.licensing.ActivationData;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ArgChecks;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Obtains and verifies activation data for licences that require periodic activation.
 */
public class DefaultActivationHandler
{
    final Logger logger;

    DefaultActivationHandler(Logger logger)
    {
        this.logger = logger;
    }

    /**
     * Returns null without contacting a server when the licence has no positive activation
     * interval.
     */
    ActivationData getActivationData(final SessionToken session, final LicenceInformation licence) throws InvalidLicenceException, IOException
    {
        ActivationData ret = null;
        if (licence.getActivationInterval() > 0)
        {
            String actResponse = contactActivationServer(prepareActivation(session, licence));
            ret = getActivationData(session, actResponse);
        }
        return ret;
    }

    /**
     * prepares activation request
     * 
     * @param session
     * @param licence
     * @return the activation request
     */
    String prepareActivation(final SessionToken session, final LicenceInformation licence)
    {
        return "";
    }

    /**
     * computes activation data from activation response
     * 
     * @param session
     * @param activationData
     * @return the activation data
     * @throws InvalidLicenceException
     */
    ActivationData getActivationData(final SessionToken session, final String activationData) throws InvalidLicenceException
    {
        return null;
    }

    /**
     * Verifies that the given activation data belongs to the given licence.
     * 
     * @param activation
     * @param licence
     * @return whether the activation data is valid for the licence
     */
    boolean verifyActivation(ActivationData activation, LicenceInformation licence)
    {
        // Both arguments are mandatory.
        ArgChecks.notNull(activation, "activation");
        ArgChecks.notNull(licence, "licence");

        // An activation belongs to a licence solely by matching licence ID; no other field is
        // compared.
        if (activation.getLicenceID() == licence.getLicenceID())
        {
            return true;
        }

        return false;
    }

    /**
     * Sends the activation request to the activation server and returns a response string.
     *
     * @param activationRequest
     *            the ActivationRequest
     * @throws IOException
     *             if the activation fails due to any IO-Problems
     */
    protected String contactActivationServer(final String activationRequest) throws IOException
    {
        return "";
    }

}
