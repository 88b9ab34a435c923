/*
 * Bridges one executor thread and HTTP request threads. getResponse first serves the initial
 * content once; otherwise it registers a latch for the reply, wakes waitForHTTPReply, and blocks
 * until the executor calls setResponse for that reply. setFinalResponse ends the exchange: it
 * marks the handler terminated, keeps a final response and releases every waiting request with its
 * own clone of it. Methods that call checkForValidExecutorThread must run on the thread given to
 * the constructor. A cleanup task registered at construction closes pending replies, stored
 * responses and the final response.
 */
package de.bellero.adept2.ui.htmlgui;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.runtimeenvironment.InvalidExecutorThreadException;
import de.bellero.adept2.ui.htmlgui.httpservice.HTTPReplyHandler;
import de.bellero.adept2.ui.htmlgui.httpservice.HTTPService;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.tika.mime.MediaType;

public abstract class AbstractHTMLContext implements HTMLContext, HTTPReplyHandler {

	/**
	 * A 410 HTML page telling the user the activity has ended, suitable as a final response.
	 */
	public static final Response						DEFAULT_FINAL_RESPONSE	= new Response(410, MediaType.TEXT_HTML,
																						"<html><head><title>Activity closed!</title></head><body>The activity is not running any more. "
																								+ "You can close this window now. <br>If you have not finished the activity yet, "
																								+ "please check its state in your worklist.</body></html>");
	protected final Logger								logger					= LoggerTools.getLogger(HTMLContext.class);

	/**
	 * Held weakly; once that thread is collected, get() yields null and every thread-checked call
	 * throws.
	 */
	protected final WeakReference<Thread>				thread;

	@Deprecated
	protected URL										baseURL;

	/**
	 * Set by setBaseURL to "./" plus a resource name; getResponse uses it to turn absolute base
	 * URLs in the initial content into relative links.
	 */
	protected String									relRes;

	/**
	 * Served to exactly one getResponse call, which then sets it back to null.
	 */
	protected String									initialContentString;

	/**
	 * Map for replies and responders.
	 */
	protected final Map<HTTPReply, CountDownLatch>		replies;
	/**
	 * Filled by setResponse or setFinalResponse, and emptied entry by entry as each blocked
	 * getResponse picks up its answer.
	 */
	protected final Map<HTTPReply, Response>			responses;
	/**
	 * Holds a clone of the response passed to setFinalResponse; requests arriving after
	 * termination get a further clone of it.
	 */
	protected final Mutable<Response>					finalResponse;

	/**
	 * Volatile because setResponse and setFinalResponse read it outside any lock, while
	 * setFinalResponse writes it under the replies lock.
	 */
	protected volatile boolean							replyHandlerTerminated;
	protected final HTTPService							httpService;
	protected final String								sessionID;

	protected final Cleanup<RuntimeException>			cleanup;

	public AbstractHTMLContext(Thread thread) {
		this(thread, null, null);
	}

	public AbstractHTMLContext(Thread thread, HTTPService httpService, String sessionId) {
		this.thread = new WeakReference<>(thread);
		this.replies = new HashMap<>();
		this.responses = new HashMap<>();
		this.finalResponse = new MutableObject<>();
		this.replyHandlerTerminated = false;
		this.httpService = httpService;
		this.sessionID = sessionId;
		// The task keeps references to the three collections, not to this context.
		this.cleanup = Cleanup.register(this).addTask(new HtmlContextCleanupTask(this));
	}

	@Override
	public URL getURL() {
		checkForValidExecutorThread();
		return this.baseURL;
	}

	@Override
	public String getRelativeLink() {
		checkForValidExecutorThread();
		return this.relRes;
	}

	@Override
	public URL getURL(Map<String, String> query) {
		URL ret = getURL();
		StringBuffer queryString = new StringBuffer("?");
		try {
			Set<Entry<String, String>> entries = query.entrySet();
			int i = 0;
			String encKey, encValue;
			for (Entry<String, String> entry : entries) {
				encKey = URLEncoder.encode(entry.getKey(), "UTF-8");
				encValue = URLEncoder.encode(entry.getValue(), "UTF-8");
				queryString.append(encKey).append('=').append(encValue);
				// i counts entries so '&' goes only between pairs, never after the last one.
				if (i < query.size() - 1) {
					queryString.append('&');
				}
				i++;
			}
			ret = new URL(baseURL + queryString.toString());
		} catch (UnsupportedEncodingException uee) {
			logger.log(Level.SEVERE, "URL can not be UTF-8-encoded! Check your JVM installation.", uee);
		} catch (MalformedURLException mue) {
			String msg = String.format("Query '%1$s' is UTF-8 encoded '%2$s' but still not a valid URI", ret, queryString);
			logger.log(Level.SEVERE, msg, mue);
		}
		return ret;

	}

	/**
	 * Same query building as getURL(Map), but appended to the relative link, e.g.
	 * "./form.html?a=1"; no URL is parsed, so only an encoding failure is caught.
	 */
	@Override
	public String getRelativeLink(Map<String, String> query) {
		String ret = getRelativeLink();
		StringBuffer queryString = new StringBuffer("?");
		try {
			Set<Entry<String, String>> entries = query.entrySet();
			int i = 0;
			String encKey, encValue;
			for (Entry<String, String> entry : entries) {
				encKey = URLEncoder.encode(entry.getKey(), "UTF-8");
				encValue = URLEncoder.encode(entry.getValue(), "UTF-8");
				queryString.append(encKey).append('=').append(encValue);
				if (i < query.size() - 1) {
					queryString.append('&');
				}
				i++;
			}
			ret = ret + queryString.toString();
		} catch (UnsupportedEncodingException uee) {
			logger.log(Level.SEVERE, "URL can not be UTF-8-encoded! Check your JVM installation.", uee);
		}
		return ret;

	}

	@Override
	public void setInitialContent(String initialContent) {
		checkForValidExecutorThread();
		// Locked on replies because getResponse reads and clears this field under the same
		// monitor.
		synchronized (this.replies) {
			this.initialContentString = initialContent;
		}
	}

	/**
	 * The response is stored before the latch is counted down, so the woken getResponse always
	 * finds it. With no latch registered, the response just stays in the map; after termination
	 * the call does nothing.
	 */
	@Override
	public void setResponse(HTTPReply reply, Response response) {
		checkForValidExecutorThread();

		ArgChecks.notNull(reply, "reply");

		if (!this.replyHandlerTerminated) {
			synchronized (this.responses) {
				this.responses.put(reply, response);
			}
			synchronized (this.replies) {
				CountDownLatch replyPresent = this.replies.remove(reply);
				if (replyPresent != null) {
					replyPresent.countDown();
				}
			}
		}
	}

	@Override
	public void setFinalResponse(Response response) {
		setFinalResponse(response, true);
	}

	/**
	 * Deregisters this handler for sessionID from the HTTP service.
	 */
	protected void close(SessionToken session) {
		this.httpService.deregisterReplyHandler(session, this.sessionID);
	}

	/**
	 * checkThread false lets subclasses end the exchange from a thread other than the executor
	 * thread. Once the terminated flag is set, later calls do nothing.
	 */
	protected final void setFinalResponse(Response response, boolean checkThread) {
		if (checkThread)
			checkForValidExecutorThread();

		ArgChecks.notNull(response, "response");

		if (!this.replyHandlerTerminated) {
			synchronized (this.replies) {
				this.replyHandlerTerminated = true;
				this.finalResponse.setValue(response.clone());
			Iterator<Entry<HTTPReply, CountDownLatch>> it = this.replies.entrySet().iterator();
			while (it.hasNext()) {
				Entry<HTTPReply, CountDownLatch> respHandler = it.next();
				synchronized (this.responses) {
					// Each waiting request gets its own clone, and the response is stored before
					// countDown so the released getResponse can read it.
					this.responses.put(respHandler.getKey(), response.clone());
				}
				respHandler.getValue().countDown();
				it.remove();
			}
			}
		}
	}

	/**
	 * Returns a pending reply without removing it; it stays in replies until setResponse or
	 * setFinalResponse releases it. Returns null on timeout or termination. A timeout of zero or
	 * less returns at once without waiting, avoiding wait(0), which would block with no limit.
	 */
	@Override
	public HTTPReply waitForHTTPReply(long timeout) throws InterruptedException {
		checkForValidExecutorThread();

		HTTPReply reply = null;
		long remTimeout = timeout;
		synchronized (this.replies) {
			while (this.replies.size() <= 0 && 0 < remTimeout && !replyHandlerTerminated) {
				long waitStart = System.currentTimeMillis();
				this.replies.wait(remTimeout);
				// Subtracts the time actually waited: with timeout 1000 and a wake-up after 300 ms
				// with nothing pending, the loop waits again for 700 ms.
				remTimeout += waitStart - System.currentTimeMillis();
			}
			if (!replyHandlerTerminated && this.replies.size() > 0) {
				// Picks whatever reply the HashMap yields first, so with several pending replies
				// the order is not defined.
				reply = this.replies.keySet().iterator().next();
			}
		}
		return reply;
	}

	protected void checkForValidExecutorThread() {
		if (!Thread.currentThread().equals(this.thread.get())) {
			throw new InvalidExecutorThreadException();
		}
	}

	@Override
	public void setBaseURL(URL baseURL) {
		// Uses the last path segment as resource name: path "/ctx/form.html" splits to ["", "ctx",
		// "form.html"], giving "./form.html"; with a trailing slash, "/ctx/" gives "./ctx" because
		// split drops trailing empty strings.
		String[] splitPath = baseURL.getPath().split("/");
		setBaseURL(baseURL, splitPath[splitPath.length - 1]);
	}

	@Override
	public void setBaseURL(URL baseURL, String resName) {
		this.baseURL = baseURL;
		this.relRes = String.format("./%s", resName);
	}

	@Override
	public Response getResponse(HTTPReply reply) throws InterruptedException {
		ArgChecks.notNull(reply, "reply");

		synchronized (this.replies) {
			if (this.initialContentString != null) {
				String content = this.initialContentString.replace(this.baseURL.toString(), this.relRes);
				content = content.replace(this.baseURL.toExternalForm(), this.relRes);
				Response ret = new Response(200, MediaType.TEXT_HTML, content);
				this.initialContentString = null;
				return ret;
			}
		}

		CountDownLatch replyPresent = new CountDownLatch(1);
		boolean terminated;
		// Checking the flag and registering the latch under one lock ensures either
		// setFinalResponse sees this reply and releases it, or this call sees termination.
		synchronized (this.replies) {
			terminated = this.replyHandlerTerminated;
			if (!terminated) {
				this.replies.put(reply, replyPresent);
			}
		}
		Response response;
		if (terminated) {
			// May be null if the handler was terminated without a final response having been
			// stored.
			Response ret = this.finalResponse.getValue();
			if (ret != null) {
				ret = ret.clone();
			}
			return ret;
		} else {
			synchronized (this.replies) {
				// Wakes one thread blocked in waitForHTTPReply so the executor sees the newly
				// registered reply.
				this.replies.notify();
			}
			// Waits with no timeout; an InterruptedException propagates and leaves the reply in
			// the map.
			replyPresent.await(); // blockiert bis zum setResponse
			synchronized (this.responses) {
				// Removing the entry keeps the map limited to answers not yet delivered; the
				// result is null when setResponse was given null.
				response = this.responses.remove(reply);
			}
		}
		return response;
	}

	protected static final class HtmlContextCleanupTask extends CleanupTask.AbstractCleanupTask<RuntimeException> {

		private final Map<HTTPReply, CountDownLatch>	replies;

		private final Map<HTTPReply, Response>			responses;
		private final Mutable<Response>					finalResponse;

		protected HtmlContextCleanupTask(AbstractHTMLContext obj) {
			super("AbstractHTMLContextClosing", obj.logger);
			this.replies = obj.replies;
			this.responses = obj.responses;
			this.finalResponse = obj.finalResponse;
		}

		@Override
		public void cleanup(boolean explicit) {
			// When StreamTools.skipClosing() returns true, nothing is closed or cleared.
			if (!StreamTools.skipClosing()) {
				synchronized (replies) {
					IoTools.closeLogged(logger, replies.keySet());
					replies.clear();
				}
				synchronized (responses) {
					IoTools.closeLogged(logger, responses.keySet());
					IoTools.closeLogged(logger, responses.values());
					responses.clear();
				}
				Response fr = finalResponse.getValue();
				if (null != fr) {
					try {
						fr.close();
					} catch (IOException ioe) {
						String msg = "An exception occurred when closing final response '%1$s'. Ignoring it.";
						msg = String.format(msg, fr);
						logger.log(Level.INFO, msg, ioe);
					} finally {
						// Cleared even when closing fails, so a later cleanup does not try to
						// close the same response again.
						finalResponse.setValue(null);
					}
				}
			}
		}
	}
}
