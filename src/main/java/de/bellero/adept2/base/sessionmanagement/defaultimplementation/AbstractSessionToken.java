package de.bellero.adept2.base.sessionmanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.util.NullArgumentException;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Provides default functionality for any SessionToken. It is as immutable as possible and is not visible outside the package.
 * 
 */
abstract class AbstractSessionToken implements SessionToken
{
	/**
	 * Token chains end at a top-level token whose getParentSession() returns itself. Every
	 * recursive lookup here compares the parent with this by identity and stops there.
	 */
	private static final long serialVersionUID = -7192027149914514009L;

	protected final UUID childSessionID;
	protected final SignedSecurityToken securityToken;
	private final URI[] childCallingComponent;
	private final Map<String, String> additionalAttributes;

	/**
	 * Creates a new session token instance providing the specified attributes.
	 * 
	 * @param sessionID ID of the session to create.
	 * @param securityToken The signed security token belonging to the session to create or {@code null} if the security token should be retrieved later.
	 * @param callingComponent components the session in which this session token should be valid.
	 * @param additionalAttributes a map of (key value) pairs of additional attributes.
	 * @throws NullArgumentException whenever sessionID or callingComponent are null.
	 */
	AbstractSessionToken(final UUID sessionID, SignedSecurityToken securityToken, final URI[] callingComponent, final Map<String, String> additionalAttributes)
	{
		// Only the ID and calling components are required. The security token and the attribute
		// map may be null.
		if(sessionID == null || callingComponent == null)
		{
			String message = String.format("Neither of the arguments may be null. sessionID='%1$s', callingComponent='%2$s'", sessionID, Arrays.toString(callingComponent));
			throw new NullArgumentException(message);
		}
		childSessionID = sessionID;
		this.securityToken = securityToken;
		childCallingComponent = callingComponent;		
		if(additionalAttributes != null)
		{
			// Copied, so later changes to the caller's map do not change this token. A null map
			// stays null and every lookup then falls through to the parent.
			this.additionalAttributes = new HashMap<String, String>(additionalAttributes);
		}
		else
		{
			this.additionalAttributes = null;
		}
	}

	@Override
	public UUID getChildSessionID()
	{
		return childSessionID;
	}

	@Override
	public boolean isAncestorSession(SessionToken session)
	{
		// True if the session equals this token or any token up the parent chain. The root is
		// checked last.
		boolean ret = this.equals(session);
		if(!ret)
		{
			SessionToken next = getParentSession();
			// check if this is the top level session
			if(this != next)
			{
				ret = next.isAncestorSession(session);
			}
		}
		return ret;
	}

	@Override
	public URI[] getCallingComponent()
	{
		URI[] ret;
		// Always the root's calling components, not this token's. For example, a grandchild
		// returns the top-level token's array.
		SessionToken parent = getParentSession();
		if(parent != this)
		{
			ret = parent.getCallingComponent();
		}
		else
		{
			ret = getChildCallingComponent();
		}
		return ret;
	}

	/**
	 * Must return this for a top-level token and the parent otherwise. Any other self-reference
	 * would recurse without end.
	 */
	public abstract SessionToken getParentSession();

	@Override
	public URI[] getChildCallingComponent()
	{
		// Cloned so callers cannot replace the elements of the stored array.
		return childCallingComponent.clone();
	}

	@Override
	public String getAdditionalAttributeValue(String attributeName)
	{
		String ret = null;
		if(additionalAttributes != null)
		{
			ret = additionalAttributes.get(attributeName);
		}
		// The own value wins. A missing key or a null value is looked up in the parent,
		// recursively up to the root. The result is null if no token has it.
		if(ret == null)
		{
			SessionToken parent = getParentSession();
			if(parent != this)
			{
				ret = parent.getAdditionalAttributeValue(attributeName);
			}
		}
		return ret;
	}

	@Override
	public SignedSecurityToken getTopLevelSecurityToken()
	{
		SignedSecurityToken ret;
		// Ignores any privileged tokens of child sessions and always takes the root's token.
		SessionToken parent = getParentSession();
		if(parent != this)
		{
			ret = parent.getTopLevelSecurityToken();
		}
		else
		{
			ret = getSecurityToken();
		}
		return ret;
	}

	@Override
	public String toString()
	{
		// For a child, getSessionID() is the root's ID, so the two IDs differ. For a top-level
		// token they are equal.
		return String.format("%s, ID: %s (Parent-ID: %s) for %s.", this.getClass().getSimpleName(), getChildSessionID(), getSessionID(), Arrays.toString(childCallingComponent));
	}
}
