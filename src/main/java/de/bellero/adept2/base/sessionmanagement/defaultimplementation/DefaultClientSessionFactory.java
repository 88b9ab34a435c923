/*
 * Creates top-level session tokens on the client side, each carrying the signed security token
 * given at construction and a fresh random session ID. The authenticated agent starts as a
 * placeholder wrapping the qualified agent and can be upgraded once to a full RichAgent for the
 * same qualified agent. The client URIs are set once through setClientURIs, and the
 * getSessionToken variants that take no URIs throw until that has happened.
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
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Very simple implementation of a {@link ClientSessionFactory}.
 */
public class DefaultClientSessionFactory implements ClientSessionFactory {

    private static final long serialVersionUID = -8402068694655545364L;

    /** The authenticated agent. Changes only once */
    protected RichAgent richAgent;
    /** Authentication token */
    protected final SignedSecurityToken securityToken;
    /** URIs of the client */
    protected URI[] clientURIs;

    /**
     * Constructs a DefaultClientSessionFactory with the given authentication token.
     * 
     * @param qualifiedAgent
     *            qualified agent
     * @param securityToken
     *            tamper-check token
     */
    public DefaultClientSessionFactory(QualifiedAgent qualifiedAgent, SignedSecurityToken securityToken) {
        // The placeholder keeps the qualified agent reachable through getAuthenticatedAgent until
        // setAuthenticatedAgent supplies a full agent.
        richAgent = new NonRichAgent(qualifiedAgent);
        this.securityToken = securityToken;
    }

    /**
     * Only the placeholder can be replaced, so once a full agent is set, later calls are ignored.
     * Null agents and agents whose qualified agent differs from the constructor's are ignored too.
     * The new agent's qualified agent must not be null, since equals is called on it.
     */
    public void setAuthenticatedAgent(RichAgent richAgent) {
        if (this.richAgent instanceof NonRichAgent && richAgent != null && richAgent.getQualifiedAgent().equals(this.richAgent.getQualifiedAgent())) {
            this.richAgent = richAgent;
        }
    }

    @Override
    public RichAgent getAuthenticatedAgent() {
        return richAgent;
    }

    @Override
    public void setClientURIs(URI[] clientURIs) {
        // The first non-null array wins and later calls are ignored. Cloning keeps the caller's
        // later replacements of array elements out of this factory.
        if (this.clientURIs == null && clientURIs != null) {
            this.clientURIs = clientURIs.clone();
        }
    }

    @Override
    public SessionToken getSessionToken(URI[] callingComponent) {
        return getSessionToken(callingComponent, null);
    }

    @Override
    public SessionToken getSessionToken(URI[] callingComponent, Map<String, String> additionalAttributes) {
        // Each call gets a new random session ID, so two calls with the same arguments still yield
        // distinct tokens.
        return new DefaultTopLevelSessionToken(UUIDTools.createRandomUUID(), securityToken, callingComponent, additionalAttributes);
    }

    @Override
    public SessionToken getSessionToken() {
        // The cast selects the Map overload, because a bare null would be ambiguous with the URI[]
        // overload.
        return getSessionToken((Map<String, String>) null);
    }

    @Override
    public SessionToken getSessionToken(Map<String, String> additionalAttributes) {
        // For example, a factory whose setClientURIs was never called throws here rather than
        // creating a token without a calling component.
        if (clientURIs == null) {
            throw new IllegalStateException("The URIs are not set yet - no session token can be created!");
        }
        return getSessionToken(clientURIs, additionalAttributes);
    }

    /**
     * Placeholder agent built from the qualified agent alone; setAuthenticatedAgent recognises it
     * by its type to decide that replacement is still allowed.
     */
    private static final class NonRichAgent extends RichAgent {

        private static final long serialVersionUID = -8237302111083264430L;

        NonRichAgent(QualifiedAgent qualifiedAgent) {
            super(qualifiedAgent, "", "", Locale.ROOT, null);
        }

        @Override
        public String toString() {
            return String.format("NonRichAgent: %s", getQualifiedAgent());
        }
        
    }

    /**
     * Only objects of exactly the same class are compared, then agent, security token and client
     * URIs. The URIs are compared element by element, and two null arrays count as equal.
     */
    public boolean subEquals(Object obj) {
        boolean ret;

        ret = obj != null && this.getClass().equals(obj.getClass());
        if (!ret) return ret;

        DefaultClientSessionFactory other = (DefaultClientSessionFactory) obj;
        ret &= Objects.equals(this.richAgent, other.richAgent);
        ret &= Objects.equals(this.securityToken, other.securityToken);
        ret &= Arrays.equals(this.clientURIs, other.clientURIs);

        return ret;
    }

    /**
     * Feeds the same three fields that subEquals compares.
     */
    public int subHashCode() {
        HashCalc hash = new HashCalc(this.getClass());
        hash.feed(richAgent);
        hash.feed(securityToken);
        hash.feed(clientURIs);

        return hash.hashCode();
    }
}
