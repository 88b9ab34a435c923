package de.bellero.adept2.ui.htmlgui.httpservice;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.MalformedURLException;

/**
 * Service passing HTTP requests to the {@link HTTPReplyHandler}s registered for sessions and
 * sending back their responses.
 */
public interface HTTPService extends ADEPT2Service
{
	/**
	 * Registers the reply handler for the session and tells it its URL by
	 * {@link HTTPReplyHandler#setBaseURL(java.net.URL, String)}.
	 *
	 * @param session
	 *        the session token of the caller
	 * @param sessionID
	 *        the ID of the session the handler answers for
	 * @throws MalformedURLException
	 *         if no valid URL can be built for the handler
	 */
	void registerReplyHandler(SessionToken session, String sessionID, HTTPReplyHandler replyHandler)
			throws MalformedURLException;

	/**
	 * Removes the reply handler of the session; its URLs are no longer answered.
	 */
	void deregisterReplyHandler(SessionToken session, String sessionID);
}
