package de.bellero.adept2.core.eventmanager.mailevents;

import javax.mail.MessagingException;

/**
 * Provides the OAuth2 access tokens with which a mail event source authenticates at its mail
 * server (IMAP authentication mechanism XOAUTH2). Implementations are configured as plugins of the
 * event manager.
 */
public interface OAuth2AccessTokenProvider {

	/**
	 * @return a valid access token
	 * @throws MessagingException if no token can be acquired
	 */
	String getAccessToken() throws MessagingException;

}
