package de.bellero.ilm.base.security;

import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.callbackhandler.UniversalHandler;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.types.Pair;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class Transformation {

	/**
	 * Creates a callback handler and the authentication data bytes from the given authentication data. If no raw
	 * data is set, the UTF-8 bytes of the password are used.
	 *
	 * @param data the authentication data, may be null
	 * @return the callback handler and the data bytes, both null if the authentication data is null
	 */
	public static Pair<AFCallbackHandler, byte[]> afCallbackHandlerfromIlm(AuthenticationData data) {
		AFCallbackHandler c = null;
		byte[] newData = null;

		if (data != null) {

			String agentName = null;
			Long orgPosId = null;
			List<QualifiedAgent> agents = null;

			// create callback handler
			AuthDataOrgPosSpec opsl = data.orgPosSpec;
			// Agent lists are converted to platform agents; any other spec is read through its
			// getters.
			if (opsl instanceof AuthDataOrgPosSpec.QualifiedAgentList) {
				agents = CollectionTools.transformList(((AuthDataOrgPosSpec.QualifiedAgentList) opsl).agents,
						de.bellero.ilm.base.sessionmanagement.Transformation::fromIlm);
			} else if (opsl != null) {
				agentName = opsl.getUserName();
				orgPosId = opsl.getOrgPosId();
			}

			// Raw data wins; the password's UTF-8 bytes are only a fallback, and with neither the
			// bytes stay null.
			newData = data.data;
			if (newData == null && data.password != null) {
				newData = data.password.getBytes(StandardCharsets.UTF_8);
			}

			// Only the else branch sets orgPosId, so an agent list always reaches the second
			// branch.
			if (orgPosId != null) {
				c = new UniversalHandler(agentName, data.password, orgPosId.longValue(), data.appName, data.userSessionId);
			} else if (agents != null) {
				c = new UniversalHandler(data.password, agents, data.appName, data.userSessionId);
			} else {
				c = new UniversalHandler(agentName, data.password, data.appName, data.userSessionId);
			}
		}

		// Both parts are null when data is null.
		return new Pair<>(c, newData);
	}
}
