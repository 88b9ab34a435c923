/*
 * Drives a RemoteHTMLContext with no HTTP service behind it. The test thread plays the activity's
 * executor thread and calls getResponse directly, as the service would for a browser request.
 * reply builds an empty HTTPReply and text reads a Response body as UTF-8. The order of steps
 * matters: the base URL is set before the initial content, the first request is served from that
 * content, and the second is handed to waitForHTTPReply and answered with setResponse.
 */
package de.bellero.adept2.ui.htmlgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.model.runtimeenvironment.InvalidExecutorThreadException;
import de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Response;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The page an activity sets before the first request: it is served once with its own absolute URL made
 * relative, later requests wait for the activity; only the executor thread may set content.
 */
class AbstractHTMLContextTest {

	/**
	 * All four maps are empty and the last three arguments null; the test needs only distinct
	 * reply objects to pass through the context.
	 */
	private static HTTPReply reply() {
		return new HTTPReply(Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(), null, null, null);
	}

	private static String text(Response r) throws Exception {
		return new String(r.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void initialContentIsServedOnceWithRelativeLinks() throws Exception {
		// The current thread is the executor thread, which is what allows it to call
		// setInitialContent below.
		RemoteHTMLContext ctx = new RemoteHTMLContext(Thread.currentThread(), null, null, "s", null, null, null);
		ctx.setBaseURL(new URL("http://localhost:8080/BelleRoHTTPService/1234"));
		// The relative link is "./" followed by the last path segment of the base URL.
		assertEquals("./1234", ctx.getRelativeLink());
		ctx.setInitialContent("<form action=\"http://localhost:8080/BelleRoHTTPService/1234\">");

		Response first = ctx.getResponse(reply());
		assertEquals(200, first.getStatus());
		// The absolute base URL inside the content comes back replaced by the relative link, and
		// the status is 200.
		assertEquals("<form action=\"./1234\">", text(first));

		// The second request is no longer answered from the initial content but waits for the activity.
		HTTPReply second = reply();
		// getResponse blocks until the activity answers, so it must run on another thread than the
		// one that answers it.
		CompletableFuture<Response> browser = CompletableFuture.supplyAsync(() -> {
			try {
				return ctx.getResponse(second);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		// The executor side receives the reply object the browser side passed in; the 60 s timeout
		// only bounds a hang.
		assertEquals(second, ctx.waitForHTTPReply(60000));
		ctx.setResponse(second, new Response(200, "text/plain", "next"));
		assertEquals("next", text(browser.get(60, TimeUnit.SECONDS)));

		// This runs on a pool thread, not the executor thread, so the context refuses it; get
		// wraps the failure in an ExecutionException, hence the check of its cause.
		CompletableFuture<Void> other = CompletableFuture.runAsync(() -> ctx.setInitialContent("x"));
		Exception e = assertThrows(Exception.class, () -> other.get(60, TimeUnit.SECONDS));
		assertEquals(InvalidExecutorThreadException.class, e.getCause().getClass());
	}
}
