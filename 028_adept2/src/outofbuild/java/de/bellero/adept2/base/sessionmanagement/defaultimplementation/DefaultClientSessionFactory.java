/*
 * Builds session tokens on the client side from one signed security token and tracks which agent
 * the client acts for. The factory starts with a placeholder agent that carries only the qualified
 * agent, and setAuthenticatedAgent can swap in a full RichAgent for that same qualified agent.
 * Client URIs are stored by setClientURIs, and the overloads without a URI argument need that call
 * first. Every token request ends in a new top-level session token with a fresh random ID.
 * subEquals and subHashCode cover the same three fields.
 */
package de.bellero.adept2.base.sessionmanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.UUIDTools;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;

public class DefaultClientSessionFactory implements ClientSessionFactory
{
	private static final long serialVersionUID = -8402068694655545364L;

	protected RichAgent richAgent;
	protected final SignedSecurityToken securityToken;
	protected URI[] clientURIs;

	public DefaultClientSessionFactory(QualifiedAgent qualifiedAgent, SignedSecurityToken securityToken)
	{
		// The placeholder lets getAuthenticatedAgent return a value before authentication, and it
		// marks the agent as replaceable.
		richAgent = new NonRichAgent(qualifiedAgent);
		this.securityToken = securityToken;
	}

	public void setAuthenticatedAgent(RichAgent richAgent)
	{
		// A replacement is accepted only while the placeholder is still held, so once a real agent
		// is set later calls do nothing. A null agent, or one whose qualified agent differs, is
		// ignored without any error.
		if(this.richAgent instanceof NonRichAgent && richAgent != null && richAgent.getQualifiedAgent().equals(this.richAgent.getQualifiedAgent()))
		{
			this.richAgent = richAgent;
		}
	}

	@Override
	public RichAgent getAuthenticatedAgent()
	{
		return richAgent;
	}

	@Override
	public void setClientURIs(URI[] clientURIs)
	{
		// Only the first non-null assignment sticks. Passing null keeps the field open for a later
		// call, and the array is kept as given.
		if(this.clientURIs == null)
		{
			this.clientURIs = clientURIs;
		}
	}

	@Override
	public SessionToken getSessionToken(URI[] callingComponent)
	{
		return getSessionToken(callingComponent, null);
	}

	@Override
	public SessionToken getSessionToken(URI[] callingComponent, Map<String, String> additionalAttributes)
	{
		return new DefaultTopLevelSessionToken(UUIDTools.createRandomUUID(), securityToken, callingComponent, additionalAttributes);
	}

	@Override
	public SessionToken getSessionToken()
	{
		// The cast selects the Map overload, because a bare null would also match the URI[]
		// overload.
		return getSessionToken((Map<String,String>)null);
	}

	@Override
	public SessionToken getSessionToken(Map<String, String> additionalAttributes)
	{
		if(clientURIs == null)
		{
			// Only the overloads that rely on the stored URIs can throw here; the overloads taking
			// explicit URIs never check the field.
			throw new IllegalStateException("The URIs are not set yet - no session token can be created!");
		}
		return getSessionToken(clientURIs, additionalAttributes);
	}

	private static final class NonRichAgent extends RichAgent
	{
		private static final long serialVersionUID = -8237302111083264430L;

		NonRichAgent(QualifiedAgent qualifiedAgent)
		{
			// Only the qualified agent is carried, and the remaining RichAgent constructor
			// arguments are empty or null.
			super(qualifiedAgent, "", "", "", null);
		}

		@Override
		public String toString()
		{
			return String.format("NonRichAgent: %s", getQualifiedAgent());
		}
	}

	public boolean subEquals(final Object obj)
	{
		// An exact class match is required, so an instance of a subclass never equals an instance
		// of this class.
		boolean ret = obj != null && getClass().equals(obj.getClass());
		if(!ret)
		{
			return ret;
		}

		DefaultClientSessionFactory other = (DefaultClientSessionFactory) obj;

		ret &= HashCalc.equals(richAgent, other.richAgent);
		ret &= HashCalc.equals(securityToken, other.securityToken);

		// compare arrays element by element, including their order
		ret &= Arrays.equals(clientURIs, other.clientURIs);

		return ret;
	}

	public int subHashCode()
	{
		// Seeding with the class and feeding the same fields that subEquals compares keeps equal
		// objects at equal hashes.
		HashCalc hash = new HashCalc(getClass());

		hash.feed(richAgent);
		hash.feed(securityToken);
		hash.feed(clientURIs);

		return hash.hashCode();
	}
}
