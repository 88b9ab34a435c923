package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.base.licensing.ActivationData;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ArgChecks;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * This class provides functionality for supporting product activation.
 */
public class DefaultActivationHandler {

	final Logger				logger;

	DefaultActivationHandler(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Checks product activation information and sends new values to the server
	 * if necessary.
	 * 
	 * @param licence
	 *            The licence.
	 * @param session
	 *            The calling service's session token.
	 * @return The new activation data, null if no activation is necessary.
	 * @throws InvalidLicenceException
	 *             InvalidLicenceException if the new data acquired from the
	 *             server do not match the licence.
	 * @throws IOException
	 *             If the activation server is not reachable.
	 */
	ActivationData getActivationData(SessionToken session, LicenceInformation licence) throws InvalidLicenceException, IOException {
		// A licence that needs no activation returns here, before any server contact, so no
		// IOException can arise for it. The licence must not be null, since it is dereferenced
		// here without a check.
		if (licence.getActivation() == LicenceInformation.Activation.NOT_REQUIRED) {
			return null;
		}
		/*
		 * transmit the necessary activation data to the server
		 */
		String actResponse = contactActivationServer(prepareActivation(session, licence));
		/*
		 * read activation data from server response
		 */
		return getActivationData(session, actResponse);
	}

	/**
	 * Prepare a transmission to contact the product activation server.
	 * 
	 * @param session
	 *            The session token.
	 * @param licence
	 *            The current licence that needs to be activated.
	 * @return The data to be transmitted to the product activation server,
	 *         currently always an empty string.
	 */
	String prepareActivation(SessionToken session, LicenceInformation licence) {
		return "";
	}

	/**
	 * Extracts activation data for storage from the server response.
	 * 
	 * @param session
	 *            The session context.
	 * @param actResponse
	 *            The activation server's response.
	 * @return An activation information object, currently always null.
	 * @throws InvalidLicenceException
	 *             If the activation data does not conform to the licence.
	 */
	ActivationData getActivationData(SessionToken session, String actResponse) throws InvalidLicenceException {
		return null;
	}

	/**
	 * Verifies that an activation matches a licence.
	 * 
	 * @param activation
	 *            The activation information.
	 * @param licence
	 *            The licence.
	 * @return Whether the activation match the licence.
	 */
	boolean verifyActivation(ActivationData activation, LicenceInformation licence) {
		// Null arguments are rejected here, before either getter is called.
		ArgChecks.notNull(activation, "activation");
		ArgChecks.notNull(licence, "licence");
		// Only the licence ID takes part in the match. Any other activation data is ignored, so
		// two activations with the same ID count as equal.
		return activation.getLicenceID() == licence.getLicenceID();
	}

	/**
	 * Hook for transmitting the necessary activation information to the
	 * product activation server. This implementation contacts no server and
	 * returns an empty string.
	 * 
	 * @param data
	 *            The data to be transmitted.
	 * @return The server's response.
	 * @throws IOException
	 *             If the activation server is not reachable.
	 */
	protected String contactActivationServer(String data) throws IOException {
		// Subclasses override this to reach a real server. Whatever it returns is passed unchanged
		// to getActivationData(SessionToken, String).
		return "";
	}

}
