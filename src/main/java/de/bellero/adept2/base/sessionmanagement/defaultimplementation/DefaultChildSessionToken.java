/*
 * Represents a session nested under a parent token and answers most questions by delegating to
 * that parent. Its own ID is the child ID, while getSessionID returns the parent's session ID,
 * which recurses up to the top-level ID. The security token is the privileged one when given,
 * otherwise the parent's, resolved recursively.
 */
package de.bellero.adept2.base.sessionmanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;

import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * Default implementation of a subsession, which additionally delegates to a parent session.
 * 
 */
final class DefaultChildSessionToken extends AbstractSessionToken
{
	private static final long serialVersionUID = 292856855469855339L;
	
	private final SessionToken parentSession;


	DefaultChildSessionToken(final SessionToken parentSession, final UUID childSessionID, final SignedSecurityToken privilegedSecurityToken, final URI[] callingComponent, Map<String, String> additionalAttributes)
	{
		super(childSessionID, privilegedSecurityToken, callingComponent, additionalAttributes);
		this.parentSession = parentSession;
	}

	DefaultChildSessionToken(final SessionToken parentSession, final UUID childSessionID, final URI[] callingComponent, final Map<String, String> additionalAttributes)
	{
		this(parentSession, childSessionID, null, callingComponent, additionalAttributes);
	}

	@Override
	public UUID getSessionID()
	{
		return parentSession.getSessionID();
	}

	@Override
	public int getChildLevel()
	{
		// Each nesting adds one, so a child of a top-level token (level 0) is level 1 and its
		// child is level 2.
		return parentSession.getChildLevel() + 1;
	}

	@Override
	public SignedSecurityToken getSecurityToken()
	{
		// A null privileged token means the child inherits the parent's security token.
		return (securityToken != null ? securityToken : parentSession.getSecurityToken());
	}

	@Override
	public SessionToken getParentSession()
	{
		return parentSession;
	}
	
}
