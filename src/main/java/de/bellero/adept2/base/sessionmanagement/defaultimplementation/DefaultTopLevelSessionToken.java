/*
 * Forms the root of a session chain and holds all of its data itself. The session ID is its own
 * ID, and its level is always 0.
 */
package de.bellero.adept2.base.sessionmanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;

import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * Default implementation of a top-level session token, with all information in itself.
 * 
 */
final class DefaultTopLevelSessionToken extends AbstractSessionToken
{
	private static final long serialVersionUID = -1944156476575407735L;

	DefaultTopLevelSessionToken(final UUID sessionID, final SignedSecurityToken securityToken, final URI[] callingComponent, final Map<String, String> additionalAttributes)
	{
		super(sessionID, securityToken, callingComponent, additionalAttributes);
	}

	@Override
	public UUID getSessionID()
	{
		return childSessionID;
	}

	@Override
	public int getChildLevel()
	{
		return 0;
	}

	@Override
	public SignedSecurityToken getSecurityToken()
	{
		return securityToken;
	}

	@Override
	public SessionToken getParentSession()
	{
		// Returning itself is the stop condition: AbstractSessionToken compares the parent with
		// this to end its upward recursion.
		return this;
	}
}
