/*
 * Writes one java.util.logging entry for each Jetty HTTP channel event in a request's life, from
 * begin through dispatch, content, response and completion, using a logger obtained from the given
 * LogService. The constructor fixes four levels, and each callback picks one by event kind: begin,
 * intermediate, end or failure. Every callback first asks the logger whether its level is enabled,
 * so the message string and any stack trace are built only when the entry will actually be
 * written. Failure callbacks add the failure's stack trace to the message.
 */
package de.bellero.adept2.base.servletcontainer.defaultimplementation;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.StackTraceTools;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.Request;

/**
 * 
 * This http channel listener simply logs all notifications received. Log
 * entries are only written if the log level set by {@link Logger#setLevel(Level)}
 * is less than or equal the level used when writing the log entry.
 */
public class HttpChannelLogger implements HttpChannel.Listener
{
	/* ******************************** Constants ******************************** */

	protected final Logger logger;
	
	// Log levels for the different requests received
	protected final Level BEGIN_LOG_LEVEL;
	protected final Level INTERMEDIATE_LOG_LEVEL;
	protected final Level END_LOG_LEVEL;
	protected final Level FAILURE_LOG_LEVEL;

	/* ******************************** Constructor ******************************* */
	
	public HttpChannelLogger(LogService logService)
	{
		// Uses the runtime class, so a subclass logs under its own class-specific logger rather
		// than this one's.
		logger = logService.getClassSpecificJulLogger(this.getClass());
		
		// Ordered FINER < FINE < INFO < WARNING; for example, with the logger at INFO only end and
		// failure entries appear, while at FINER all four kinds are written.
		BEGIN_LOG_LEVEL = Level.FINE;
		INTERMEDIATE_LOG_LEVEL = Level.FINER;
		END_LOG_LEVEL = Level.INFO;
		FAILURE_LOG_LEVEL = Level.WARNING;
	}
	
	/* ******************************** Interface ******************************* */

	@Override
	public void onRequestBegin(Request request)
	{
		// Checking first skips the string concatenation and request.toString() entirely when FINE
		// is disabled, which matters since this runs for every request.
		if(logger.isLoggable(BEGIN_LOG_LEVEL))
		{
			String msg = "Begin request: " + request.toString();
			logger.log(BEGIN_LOG_LEVEL, msg);
		}
	}

	@Override
	public void onBeforeDispatch(Request request)
	{
		if(logger.isLoggable(INTERMEDIATE_LOG_LEVEL))
		{
			String msg = "Before dispatch request: " + request.toString();
			logger.log(INTERMEDIATE_LOG_LEVEL, msg);
		}
	}

	@Override
	public void onDispatchFailure(Request request, Throwable failure)
	{
		if(logger.isLoggable(FAILURE_LOG_LEVEL))
		{
			String msg = "Dispatch failure for request: " + request.toString();
			// The trace goes on its own line after the request; rendering it is the costliest
			// step, which is why it sits inside the level check.
			msg += "\n" + StackTraceTools.stackTraceToString(failure);
			logger.log(FAILURE_LOG_LEVEL, msg);
		}
	}

	@Override
	public void onAfterDispatch(Request request)
	{
		if(logger.isLoggable(INTERMEDIATE_LOG_LEVEL))
		{
			String msg = "After dispatch request: " + request.toString();
			logger.log(INTERMEDIATE_LOG_LEVEL, msg);
		}
	}

	@Override
	public void onRequestContent(Request request, ByteBuffer content)
	{
		// Only the request is described; the content buffer is never read, so its position and
		// limit are left as Jetty passed them.
		if(logger.isLoggable(INTERMEDIATE_LOG_LEVEL))
		{
			String msg = "Content parsed from request: " + request.toString();
			logger.log(INTERMEDIATE_LOG_LEVEL, msg);
		}
	}

	@Override
	public void onRequestContentEnd(Request request)
	{
		if(logger.isLoggable(INTERMEDIATE_LOG_LEVEL))
		{
			String msg = "Content detected in request: " + request.toString();
			logger.log(INTERMEDIATE_LOG_LEVEL, msg);
		}
	}

	@Override
	public void onRequestTrailers(Request request)
	{
		if(logger.isLoggable(INTERMEDIATE_LOG_LEVEL))
		{
			String msg = "Trailers parsed for request: " + request.toString();
			logger.log(INTERMEDIATE_LOG_LEVEL, msg);
		}
	}

	@Override
	public void onRequestEnd(Request request)
	{
		// Request end shares INFO with response end and completion, so with the logger at INFO
		// each request yields three entries.
		if(logger.isLoggable(END_LOG_LEVEL))
		{
			String msg = "End request: " + request.toString();
			logger.log(END_LOG_LEVEL, msg);
		}
	}

	@Override
	public void onRequestFailure(Request request, Throwable failure)
	{
		if(logger.isLoggable(FAILURE_LOG_LEVEL))
		{
			String msg = "Processing failure for request: " + request.toString();
			msg += "\n" + StackTraceTools.stackTraceToString(failure);
			logger.log(FAILURE_LOG_LEVEL, msg);
		}
	}

	@Override
	public void onResponseBegin(Request request)
	{
		// Response begin uses the same FINE level as request begin.
		if(logger.isLoggable(BEGIN_LOG_LEVEL))
		{
			String msg = "Begin response for request: " + request.toString();
			logger.log(BEGIN_LOG_LEVEL, msg);
		}
	}

	@Override
	public void onResponseCommit(Request request)
	{
		if(logger.isLoggable(INTERMEDIATE_LOG_LEVEL))
		{
			String msg = "Committed response for request: " + request.toString();
			logger.log(INTERMEDIATE_LOG_LEVEL, msg);
		}
	}

	@Override
	public void onResponseContent(Request request, ByteBuffer content)
	{
		if(logger.isLoggable(INTERMEDIATE_LOG_LEVEL))
		{
			String msg = "Content written to response of request: " + request.toString();
			logger.log(INTERMEDIATE_LOG_LEVEL, msg);
		}
	}

	@Override
	public void onResponseEnd(Request request)
	{
		if(logger.isLoggable(END_LOG_LEVEL))
		{
			String msg = "End response of request: " + request.toString();
			logger.log(END_LOG_LEVEL, msg);
		}
	}

	@Override
	public void onResponseFailure(Request request, Throwable failure)
	{
		// Same pattern as the other two failure callbacks: WARNING level, message plus stack
		// trace.
		if(logger.isLoggable(FAILURE_LOG_LEVEL))
		{
			String msg = "Processing failure for response of request: " + request.toString();
			msg += "\n" + StackTraceTools.stackTraceToString(failure);
			logger.log(FAILURE_LOG_LEVEL, msg);
		}
	}

	@Override
	public void onComplete(Request request)
	{
		// Logged at INFO like the other end events; this message marks handling of both the
		// request and its response as finished.
		if(logger.isLoggable(END_LOG_LEVEL))
		{
			String msg = "End handling response and request: " + request.toString();
			logger.log(END_LOG_LEVEL, msg);
		}
	}
	
}
