/*
 * Declares the calls with which the session's own agent reads and changes its password, mail
 * address and preferred locale. No call takes an agent ID, so the session token alone selects the
 * agent.
 */
package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.PasswordPolicyException;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.util.DataSourceException;

import java.util.Locale;

/**
 * The settings an agent may change about itself: password, mail address and preferred locale.
 */
@ProxyAllow
public interface ClientAdministration
{
	/**
	 * Besides DataSourceException it declares AuthenticationException and PasswordPolicyException,
	 * which callers must handle as well.
	 */
	void changePassword(SessionToken session, String oldPassword, String newPassword)
			throws AuthenticationException, PasswordPolicyException, DataSourceException;

	String getMailAddress(SessionToken session) throws DataSourceException;

	RichAgent changeMailAddress(SessionToken session, String mailAddress) throws DataSourceException;

	Locale getPreferredLocale(SessionToken session) throws DataSourceException;

	RichAgent changePreferredLocale(SessionToken session, Locale locale) throws DataSourceException;
}
