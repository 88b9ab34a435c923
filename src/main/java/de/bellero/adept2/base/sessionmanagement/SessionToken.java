/*
 * Declares the serializable identity of a session within a session tree; the lock counters key
 * their counts on its session ID, child session ID and child level, and use isAncestorSession to
 * test branches.
 */
package de.bellero.adept2.base.sessionmanagement;

import java.io.Serializable;
import java.net.URI;
import java.util.UUID;

public interface SessionToken extends Serializable
{
	public static final long serialVersionUID = 6932410141688768248L;
	
	public UUID getSessionID();
	
	public UUID getChildSessionID();
	
	/**
	 * Lock counters treat this as a depth index, checking levels from zero up to it.
	 */
	public int getChildLevel();
	
	public boolean isAncestorSession(SessionToken other);
	
	public SignedSecurityToken getSecurityToken();
	
	public SignedSecurityToken getTopLevelSecurityToken();
	
	public URI[] getCallingComponent();
	
	public URI[] getChildCallingComponent();
	
	public String getAdditionalAttributeValue(String field);
	

	/**
	 * @return the session this child session was created in; a top-level session returns itself.
	 */
	public SessionToken getParentSession();
}
