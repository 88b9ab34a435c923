package de.bellero.adept2.ui.htmlgui.httpservice;

import de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Response;

import java.net.URL;

/**
 * Receives the requests that an {@link HTTPService} gets for the session under which the handler
 * is registered, and answers them.
 */
public interface HTTPReplyHandler
{
	/**
	 * Sets the URL under which the handler can be reached.
	 */
	void setBaseURL(URL baseURL);

	/**
	 * Sets the URL under which the handler can be reached.
	 *
	 * @param resName
	 *        the last path segment of the URL which identifies the handler
	 */
	void setBaseURL(URL baseURL, String resName);

	/**
	 * Answers a request. Blocks until the response is available.
	 *
	 * @param reply
	 *        the parameters and attachments of the request
	 * @return the response to send
	 * @throws InterruptedException
	 *         if interrupted while waiting for the response
	 */
	Response getResponse(HTTPReply reply) throws InterruptedException;
}
