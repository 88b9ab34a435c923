package de.bellero.adept2.ui.htmlgui;

import de.bellero.adept2.model.runtimeenvironment.InvalidExecutorThreadException;
import de.bellero.adept2.ui.htmlgui.httpservice.HTTPReplyHandler;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractHTMLContext implements HTMLContext, HTTPReplyHandler {

  /** The default response if no final response is set manually (HTTP 410 Gone). */
  public static final Response DEFAULT_FINAL_RESPONSE = new Response(410, Response.MimeType.MIME_HTML,
      "<html><head><title>Activity closed!</title></head><body>The activity is not running any more."
          + " You can close this window now. " + "<br>" + "If you have not finished the activity yet, please check its state in your worklist."
          + "</body></html>");

  /** The logger. */
  protected final Logger logger = LoggerTools.getLogger(HTMLContext.class);

  /** The thread in which context this context runs. */
  protected final Thread thread;

  /**
   * The URL under which the HTML UI is run.
   */
  protected URL baseURL;

  /**
   * the initial HTML content.
   */
  protected Response initialContent;

  /** The map of current replies from the HTML UI. */
  protected final Map<HTTPReply, CountDownLatch> replies;

  /** The map of unused responses to this context. */
  protected final Map<HTTPReply, Response> responses;

  /**
   * The final response. If this context receives calls with this response set,
   * no further actual UI interactions are possible; instead the replies will be
   * answered with that final response.
   */
  protected Response finalResponse;

  /** Indicates if no more reply handling is possible/etc. */
  protected volatile boolean replyHandlerTerminated;

  /** Constructor. */
  public AbstractHTMLContext(Thread thread) {
    this.thread = thread;
    this.initialContent = null;
    this.replies = new LinkedHashMap<HTMLContext.HTTPReply, CountDownLatch>();
    this.responses = new HashMap<HTMLContext.HTTPReply, Response>();
    this.finalResponse = null;
    this.replyHandlerTerminated = false;
  }

  @Override
  public URL getURL() {
    checkForValidExecutorThread();
    return baseURL;
  }

  @Override
  public URL getURL(Map<String, String> query) {
    URL ret = baseURL;
    StringBuffer queryString = new StringBuffer("?");
    try {
      int i = 0;
      for (Map.Entry<String, String> entry : query.entrySet()) {
        String encKey = URLEncoder.encode(entry.getKey(), "UTF-8");
        String encValue = URLEncoder.encode(entry.getValue(), "UTF-8");
        queryString.append(encKey).append('=').append(encValue);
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

  @Override
  public void setInitialContent(String initialContent) {
    checkForValidExecutorThread();
    // HTTP 202 Accepted
    this.initialContent = new Response(202, Response.MimeType.MIME_HTML, initialContent);
  }

  @Override
  public void setResponse(HTTPReply reply, Response response) {
    checkForValidExecutorThread();

    ArgChecks.notNull(reply, "reply");

    if (!replyHandlerTerminated) {
      // Set the response
      CountDownLatch replyPresent;
      synchronized (responses) {
        responses.put(reply, response);
      }

      // Remove the reply from the current replies
      synchronized (replies) {
        replyPresent = replies.remove(reply);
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

  protected final void setFinalResponse(Response response, boolean checkThread) {
    if (checkThread) {
      checkForValidExecutorThread();
    }

    ArgChecks.notNull(response, "response");

    if (!replyHandlerTerminated) {
      synchronized (replies) {
        // set state to terminated
        replyHandlerTerminated = true;

        // set the final response
        finalResponse = response;

      // Loop through all replies (if we have any)
      Iterator<Map.Entry<HTTPReply, CountDownLatch>> it = replies.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<HTTPReply, CountDownLatch> respHandler = it.next();
        synchronized (responses) {
          responses.put(respHandler.getKey(), response);
        }
        respHandler.getValue().countDown();
        it.remove();
      }
      }
    }
  }

  @Override
  public HTTPReply waitForHTTPReply(long timeout) throws InterruptedException {
    checkForValidExecutorThread();
    HTTPReply reply = null;
    boolean timedOut = false;
    synchronized (replies) {
      // Wait for a reply
      while (replies.size() <= 0 && !timedOut && !replyHandlerTerminated) {
        long waitStart = System.currentTimeMillis();
        replies.wait(timeout);
        timedOut = (System.currentTimeMillis() - waitStart) > timeout;
      }

      // On timeout or termination no reply is returned
      if (!timedOut && !replyHandlerTerminated) {
        // There should also be a reply now
        reply = replies.keySet().iterator().next();
      }
    }

    return reply;
  }

  protected void checkForValidExecutorThread() {
    if (!Thread.currentThread().equals(thread)) {
      throw new InvalidExecutorThreadException();
    }
  }

  @Override
  public void setBaseURL(URL baseURL) {
    this.baseURL = baseURL;
  }

  @Override
  public Response getResponse(HTTPReply reply) throws InterruptedException {
    ArgChecks.notNull(reply, "reply");

    // If there is an initial content, return it and reset it to null
    if (initialContent != null) {
      Response ret = initialContent;
      initialContent = null;
      return ret;
    }

    // Create a condition
    CountDownLatch replyPresent = new CountDownLatch(1);
    boolean terminated;

    // Make sure the reply handler has not closed any time since the call
    // to a replied method
    synchronized (replies) {
      terminated = replyHandlerTerminated;
      if (!terminated) {
        // Put the condition in the reply map
        replies.put(reply, replyPresent);
      }
    }

    // If the UI has already been ended, return the final response
    if (terminated) {
      return finalResponse;
    }

    // Wake up a thread waiting for a reply
    synchronized (replies) {
      replies.notify();
    }
    // Await the existence of the reply to a reply handler
    replyPresent.await();
    // Return the corresponding response and remove the object from the map

    Response response;
    synchronized (responses) {
      response = responses.remove(reply);
    }
    return response;
  }

}
