package de.bellero.adept2.ui.htmlgui.httpservice;

import de.bellero.adept2.Activator;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.configuration.SystemPropertyProvider;
import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Attachment;
import de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Response;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.SerialisableTriple;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Default implementation for {@link HTTPService}. This class initialises the configuration and opens the platform.
 * Then it is ready to transmit requests from the clients to a registered {@link HTTPReplyHandler} and to send back
 * the responses.
 * <br>
 * Implements the {@link HttpServlet} for two reasons: The first one is to receive the requests of the clients and to
 * send back the data, acting as a HTTP server. The second reason is to be initialised/deployed/undeployed via the
 * servlet container.
 */
public class BelleRoHTTPService extends HttpServlet implements HTTPService, DynamicServlet {

	/** The version UID for serialising. */
	private static final long serialVersionUID = -6420284726832596486L;

	/** The URL of this servlet. */
	private URL myURL;

	/** Logger for the messages. */
	protected final transient Logger logger = LoggerTools.getLogger(HTTPService.class);

	/** Reply handlers. */
	protected final Map<String, HTTPReplyHandler> replyHandlers = Collections.synchronizedMap(new HashMap<String, HTTPReplyHandler>());

	/** Registered session IDs. */
	protected final Map<UUID, String> sessions = Collections.synchronizedMap(new HashMap<UUID, String>());

	/** Service to process the attachments. */
	private transient ServletFileUpload fileUpload;

	/** The name of this servlet. */
	protected String servletName;

	/** Indicator whether the platform has been bootstrapped. */
	private boolean initialised;

	/** The timestamp which is also used as status/ping result. */
	private volatile long status;

	/** The scheduler for bootstrapping the platform. */
	private final ScheduledExecutorService sched;

	/** Counter for retries. */
	AtomicInteger retries;

	/**
	 * Whether the {@link JettyHTTPD} of a running platform serves this servlet: that platform and its URL are used,
	 * none is booted or terminated here.
	 */
	boolean embedded;

	/**
	 * Default constructor.
	 */
	public BelleRoHTTPService() {
		// A null name makes getServletName fall back to the container's name.
		this(null);
	}

	/**
	 * Preset constructor.
	 * @param servletName The name of the servlet.
	 */
	public BelleRoHTTPService(String servletName) {
		super();
		this.servletName = servletName;
		this.initialised = false;

		// Prepare the file upload.
		this.fileUpload = new ServletFileUpload(new DiskFileItemFactory());
		// Part headers are decoded as UTF-8, and with them the field and file names.
		this.fileUpload.setHeaderEncoding("UTF-8");

		// The creation time, which ping returns unchanged.
		status = System.currentTimeMillis();
		sched = ExecutorTools.createScheduledExecutor(1, "BelleRo-Platform-Starter", logger, true);
	}

	//--------------------------------------------------

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Returns even when bootstrap failed and a retry is scheduled, so requests can arrive
		// before the platform and the servlet URL exist.
		if (!embedded)
			retryBootstrap(config);
	}

	/**
	 * Method to deal with "not-yet-ready" services by retrying the bootstrap later.
	 * @param config The config from {@link #init(ServletConfig)}.
	 */
	void retryBootstrap(final ServletConfig config) {
		// Created once and kept across the scheduled retries, which call this method again with
		// the same config.
		if (retries == null) {
			retries = new AtomicInteger(1);
		}

		try {
			bootstrap(); // May throw AbortServiceException
		} catch (AbortServiceException ase) {
			Runnable command = new Runnable() {
				@Override
				public void run() {
					retryBootstrap(config);
				}
			};

			// The counter starts at 1 and is checked before it is incremented. Failures are
			// therefore retried ten times, with delays rising from 60 to 330 seconds (counter 2 to
			// 11, times 30). The eleventh failure gives up.
			if (retries.getAndIncrement() <= 10) {
				String msg = "Bootstrapping the client failed, retrying it:\n%s";
				System.out.println(String.format(msg, ase.getMessage()));
				sched.schedule(command, retries.get() * 30, TimeUnit.SECONDS);
			} else {
				String msg = "Bootstrapping the client failed finally after %,d retries. Giving up now:\n%s";
				System.err.println(String.format(msg, retries.get(), ase));
				// Gives up for good: destroy stops the scheduler and terminates the platform.
				destroy();
			}
		}
	}

	/**
	 * Non-blocking bootstrap of the remaining parts.
	 * @throws AbortServiceException If the data directory cannot be determined or the platform cannot be started.
	 */
	private void bootstrap() throws AbortServiceException {
		// The flag is set only at the very end, so a failed attempt leaves it false and the next
		// retry repeats the whole bootstrap. The lock is class-wide and destroy takes it too, so
		// bootstrap and platform termination never interleave, even across instances.
		if (!initialised) {
			synchronized (BelleRoHTTPService.class) {
				// Create basic configuration
				Configuration conf = ConfigurationTools.newMapConfiguration(null);
				String key = String.format("%s.%s", "HTTPService", "Implementation");
				// Registers this instance as the implementation under
				// "HTTPService.Implementation".
				conf.setProperty(key, this);

				// Check arflow.datadir and add to init parameters if set
				Pair<String, Map<String, String>> pair = Activator.getDefault().getInitParameter();
				Map<String, String> initParams = pair.getSecond();
				key = "arflow.datadir";
				// The data directory is looked up in this order: init parameter, then system
				// property, then the default from the activator. Only the default is written back
				// into the init parameters.
				String propertyValue = initParams.get(key);
				if (!StringTools.hasValue(propertyValue)) {
					propertyValue = System.getProperty(key);
					if (!StringTools.hasValue(propertyValue)) {
						// Get data dir from bundle info if it is unset
						propertyValue = pair.getFirst();
						if (!StringTools.hasValue(propertyValue)) {
							String msg = "The property for the data directory ('arflow.datadir') is neither set as system property "
									+ "nor as init parameter of the servlet nor can a default data dir be used below the"
									+ "installation location. Aborting.";
							// Only this exception is retried by retryBootstrap. The
							// RuntimeExceptions thrown further down are not caught there.
							throw new AbortServiceException(msg);
						}
						// add init property "arflow.datadir" to initParams
						initParams.put(key, propertyValue);
					}
				}
				ConfigurationPropertyProvider provider = new SystemPropertyProvider(initParams);

				// First create the platform
				BelleRoPlatform platform = new BelleRoPlatform(conf, provider);
				ClientService service = platform.getClientService();
				Activator.registerPlatform(platform, service);

				// Check if the servlet URL is set
				key = String.format("%s.URL", "HTTPService");
				String servletURLString = platform.getRootConfiguration().getString(key);
				if (servletURLString == null) {
					String hostName;
					try {
						hostName = InetAddress.getLocalHost().getCanonicalHostName();
					} catch (UnknownHostException e) {
						String message = "ServletURL not set and could not determine the local host, failing.";
						throw new RuntimeException(message, e);
					}
					// The trailing slash is needed for resolving the reply URLs in
					// registerReplyHandler.
					servletURLString = String.format("http://%s:8080/BelleRoHTTPService/", hostName);
					logger.warning("ServletURL not set as init param, using " + servletURLString);
				} else {
					logger.info("ServletURL set as init param: " + servletURLString);
				}
				try {
					setURL(new URL(servletURLString));
				} catch (MalformedURLException e) {
					String message = String.format("Unable to create servlet URL from string '%s', failing", servletURLString);
					throw new RuntimeException(message, e);
				}

				initialised = true;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void destroy() {
		// The scheduler is stopped first so that no further retry is scheduled while the platform
		// is being terminated.
		sched.shutdown();

		synchronized (BelleRoHTTPService.class) {
			if (!embedded)
				Activator.getDefault().terminatePlatform();
		}

		super.destroy();
	}

	/**
	 * Setter for the URL of this servlet.
	 * @param myURL The URL of this servlet.
	 */
	public void setURL(URL myURL) {
		this.myURL = myURL;
	}

	/**
	 * Replies to the GET request by the UUID.
	 * @param request The request by the client.
	 * @param response The response channel of the servlet for replying.
	 * @throws ServletException If the request cannot be handled.
	 * @throws IOException If reading the request or writing the response fails.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		String requestURL = request.getRequestURL().toString();

		if (logger.isLoggable(Level.FINE)) {
			String msg = "Request retrieved, multipart=%s, URL=%s, remoteHost=%s, remoteAddress=%s";
			msg = String.format(msg, isMultipart, requestURL, request.getRemoteHost(), request.getRemoteAddr());
			logger.fine(msg);
		}
		requestURL = new URL(requestURL).getPath();
		String[] pathSegments = requestURL.split("/");
		// The last non-empty path segment must be the UUID. String.split drops trailing empty
		// strings, so ".../<uuid>/" still works.
		String idString = pathSegments[pathSegments.length - 1];
		UUID id;
		try {
			id = UUID.fromString(idString);
		} catch (IllegalArgumentException e) {
			logger.info(String.format("Unable to parse ID from path element '%s', message: %s.", pathSegments[pathSegments.length - 1], e.getMessage()));
			// A path without a valid UUID is answered with status 500 and the parse message.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		}

		String sessionID;
		HTTPReplyHandler handler;
		// This is the same lock used by registration and deregistration, so the session ID and its
		// handler are read consistently. An unknown UUID gives a null session ID and normally ends
		// here, with a plain text message and the default status instead of an error code.
		synchronized (replyHandlers) {
			sessionID = sessions.get(id);
			if (!replyHandlers.containsKey(sessionID)) {
				String msg = "Session ID '%s' unknown! Has the activity already finished?";
				response.getWriter().print(String.format(msg, sessionID));
				return;
			}
			handler = replyHandlers.get(sessionID);
		}

		// These start empty so the finally block can close whatever was created, also after an
		// early return.
		Map<String, Attachment> attachments = Collections.emptyMap();
		Map<String, List<Attachment>> attachmentLists = Collections.emptyMap();
		Attachment body = null;
		try {
			Map<String, String> reply;
			Map<String, List<String>> parameterLists;

			if (isMultipart) {
				List<FileItem> items;
				try {
					items = fileUpload.parseRequest(request);
				} catch (FileUploadException e) {
					String message = "Unable to parse attachments! Declining request.";
					logger.log(Level.SEVERE, message, e);
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message + e.getMessage());
					return;
				}

				reply = getParameters(items);
				parameterLists = getParameterLists(items);

				Pair<Map<String, Attachment>, Map<String, List<Attachment>>> atts = getParameterAttachments(items);
				attachments = atts.getFirst();
				attachmentLists = atts.getSecond();
			} else {
				reply = getParameters(request);
				parameterLists = getParameterLists(request);

				// getContentLength is -1 when the length is unknown, e.g. with chunked transfer,
				// so such bodies are not passed on as an attachment.
				if (request.getContentLength() > 0) {
					body = new Attachment(request.getContentType(), request.getInputStream(), request.getContentLength(), null, new HashMap<>());
				}
			}

			logger.finest(String.format("Parameters of request of session %s: %s.", sessionID, reply));
			logger.finest(String.format("List parameters of request of session %s: %s.", sessionID, parameterLists));
			logger.finest(String.format("Attachments of request of session %s: %s.", sessionID, attachments));
			logger.finest(String.format("List attachments of request of session %s: %s.", sessionID, attachmentLists));

			try (HTTPReply httpReply = new HTTPReply(reply, attachments, parameterLists, attachmentLists, body, request::getHeader, logger)) {
				try (Response activityResponse = handler.getResponse(httpReply)) {
					Map<String, String> headers = activityResponse.getHeader();

					if (logger.isLoggable(Level.FINEST))
						logger.finest(String.format("Retrieved response for session %s. Mime type is '%s'. Going to write following headers: %s.",
								sessionID, activityResponse.getMimeType(), headers));

					for (Map.Entry<String, String> entry : headers.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue();
						// The header name is matched case-insensitively. A location header sends a
						// redirect and ends the request. Headers already set remain, while later
						// headers and the response's status, mime type and body are dropped.
						if ("location".equalsIgnoreCase(key)) {
							// Redirection, send redirect
							response.sendRedirect(value);
							return;
						}

						response.setHeader(key, value);
					}

					// Set after the headers, so the response's status and mime type override a
					// Content-Type header.
					response.setStatus(activityResponse.getStatus());
					response.setContentType(activityResponse.getMimeType());

					if (logger.isLoggable(Level.FINEST))
						logger.finest(String.format("Writing data for session %s...", sessionID));
					try (InputStream data = activityResponse.getInputStream()) {
						ServletOutputStream outputStream = response.getOutputStream();
						data.transferTo(outputStream);
						outputStream.flush();
					}
					if (logger.isLoggable(Level.FINEST))
						logger.finest(String.format(".. finished writing data for session %s.", sessionID));
				} catch (InterruptedException interrupted) {
					String msg = String.format("Interrupted while waiting for reply for session with id %s!", sessionID);
					logger.log(Level.WARNING, msg, interrupted);
					response.getWriter().print(msg + "\n");
					interrupted.printStackTrace(response.getWriter());
				}
			}
		} finally {
			// Every uploaded stream and the request body is closed here, whether or not the
			// handler consumed it.
			IoTools.closeLogged(logger, attachments.values());
			for (List<Attachment> aList : attachmentLists.values())
				IoTools.closeLogged(logger, aList);
			IoTools.closeLogged(logger, body);
		}
	}

	/**
	 * Replies to the POST request by the UUID.
	 * @param request The request by the client.
	 * @param response The response channel of the servlet for replying.
	 * @throws ServletException If the request cannot be handled.
	 * @throws IOException If reading the request or writing the response fails.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST and GET are handled identically, so both accept multipart uploads.
		doGet(request, response);
	}

	//--------------------------------------------------

	/** {@inheritDoc} */
	@Override
	public void deregisterReplyHandler(SessionToken session, String sessionID) {
		synchronized (replyHandlers) {
			// Every UUID pointing to this session ID is removed as well, so all of its reply URLs
			// stop working. The keys are collected first, because removing them while iterating
			// the entry set would fail.
			replyHandlers.remove(sessionID);

			// Remove all session IDs with the same value.
			Set<UUID> removedSessions = new HashSet<UUID>();
			// Iterating a synchronized map needs a lock. In this class every access to sessions
			// holds the replyHandlers lock.
			for (Map.Entry<UUID, String> sessionIDs : sessions.entrySet()) {
				if (sessionIDs.getValue().equals(sessionID)) {
					removedSessions.add(sessionIDs.getKey());
				}
			}
			for (UUID removeSession : removedSessions) {
				sessions.remove(removeSession);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void registerReplyHandler(SessionToken session, String sessionID, HTTPReplyHandler replyHandler) throws MalformedURLException {
		synchronized (replyHandlers) {
			// Each registration gets a fresh UUID, so one session ID can own several reply URLs.
			// Putting the handler replaces any earlier handler for that session, and the older
			// UUIDs then reach the new handler.
			UUID id = UUIDTools.createRandomUUID();
			sessions.put(id, sessionID);
			String ids = id.toString();
			// The UUID is resolved relative to myURL, so the base must end with "/". With
			// ".../BelleRoHTTPService/" the UUID is appended; without the slash it would
			// replace the last path segment. myURL is only set once bootstrap has succeeded, and
			// before that this throws MalformedURLException.
			URL url = new URL(myURL, ids);
			logger.info(String.format("Using '%s' (%s) as reply URL.", url, ids));
			replyHandler.setBaseURL(url, ids);
			replyHandlers.put(sessionID, replyHandler);
		}
	}

	/**
	 * Checks the values of a HTTP request for parameter names and values. If the value is a byte array, it gets
	 * converted into a String. If the value is a String array with one element only, said element is returned. A map
	 * with all parameters together with their values is returned.
	 * @param request The HTTP request to get the parameters from.
	 * @return A map of parameter names and values.
	 */
	protected Map<String, String> getParameters(HttpServletRequest request) {
		Map<String, String> result = new HashMap<>();
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			Object raw = entry.getValue();
			String stringValue = getStringValue(raw);
			if (stringValue != null)
				result.put(entry.getKey(), stringValue);
		}
		return result;
	}

	/**
	 * Checks the values of a HTTP request for parameter names and values. If the value is a String array with more
	 * than one element, that array is turned into a list. A map with all these parameters together with their value
	 * lists is returned.
	 * @param request The HTTP request to get the parameters from.
	 * @return A map of parameter names and value lists.
	 */
	protected Map<String, List<String>> getParameterLists(HttpServletRequest request) {
		Map<String, List<String>> result = new HashMap<>();
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			Object raw = entry.getValue();
			List<String> listValue = getListValue(raw);
			if (listValue != null)
				result.put(entry.getKey(), listValue);
		}
		return result;
	}

	/**
	 * Checks the values of a HTTP request for parameter names and values. If the value is a byte array, it gets
	 * converted into a String. If a parameter is repeated, this parameter is left out.
	 * @param items The items retrieved from the HTTP request.
	 * @return A map of parameter names and values.
	 */
	protected Map<String, String> getParameters(List<FileItem> items) {
		Map<String, String> result = new HashMap<>();
		Set<String> listValuedFields = new HashSet<>();
		for (FileItem item : items) {
			if (item.isFormField()) {
				String stringValue = getStringValue(item.get());
				String fieldName = item.getFieldName();
				// The first occurrence is kept. A second occurrence removes it and marks the name,
				// so any further occurrences stay out as well. Example: a=1, a=2, b=3 gives {b=3},
				// while getParameterLists returns {a=[1, 2]}.
				if (!result.containsKey(fieldName) && !listValuedFields.contains(fieldName)) {
					result.put(fieldName, stringValue);
				} else {
					listValuedFields.add(fieldName);
					result.remove(fieldName);
				}
			}
		}
		return result;
	}

	/**
	 * Checks the values of a HTTP request for repeated parameter names and their values. If the value is a byte array,
	 * it gets converted into a String. A map with all repeated parameters together with their value lists is returned.
	 * @param items The items retrieved from the HTTP request.
	 * @return A map of parameter names and value lists.
	 */
	protected Map<String, List<String>> getParameterLists(List<FileItem> items) {
		Map<String, List<String>> result = new HashMap<>();
		Set<String> listValuedFields = new HashSet<>();
		for (FileItem item : items) {
			if (item.isFormField()) {
				String stringValue = getStringValue(item.get());
				String fieldName = item.getFieldName();
				if (result.containsKey(fieldName)) {
					listValuedFields.add(fieldName);
				}
				List<String> stringValueList;

				if (result.containsKey(fieldName)) {
					stringValueList = result.get(fieldName);
				} else {
					stringValueList = new LinkedList<String>();
					result.put(fieldName, stringValueList);
				}
				stringValueList.add(stringValue);
			}
		}
		// Drops the single-valued fields, so this map and getParameters(List) never share a name.
		result.keySet().retainAll(listValuedFields);
		return result;
	}

	/**
	 * Checks if the fields in a list of file items do represent values or actual attachments.
	 * @param items The list of file items.
	 * @return The single value attachments and the map of attachment lists.
	 */
	protected Pair<Map<String, Attachment>, Map<String, List<Attachment>>> getParameterAttachments(List<FileItem> items) {
		final Map<String, Attachment> atts = new LinkedHashMap<>();
		final Map<String, List<Attachment>> attLists = new LinkedHashMap<>();
		final Collection<String> multiValueFields = new HashSet<>();
		for (FileItem item : items) {
			if (!item.isFormField()) {
				// Really an uploaded file!
				final String name = item.getFieldName();
				String fileName = item.getName();
				try {
					// Try to get the stream from the item as soon as possible.
					final InputStream inputStream = item.getInputStream();
					final long size = item.getSize();

					if (fileName.length() > 0) {
						// Strips a client-side path, cutting at whichever separator occurs last.
						// "C:\docs\a.txt" gives "a.txt", and "x/y\b.txt" gives "b.txt".
						if (fileName.lastIndexOf('\\') >= 0 || fileName.lastIndexOf('/') >= 0) {
							String oldFileName = fileName;
							char fileSep = '\\';
							// Use whichever separator occurs last.
							if (fileName.lastIndexOf('/') > fileName.lastIndexOf(fileSep))
								fileSep = '/';
							fileName = fileName.substring(fileName.lastIndexOf(fileSep) + 1);
							if (logger.isLoggable(Level.INFO)) {
								String msg = "Removed path from the file name '%s', new name is '%s'.";
								msg = String.format(msg, oldFileName, fileName);
								logger.info(msg);
							}
						}
					}
					final Attachment attachment = new Attachment(item.getContentType(), inputStream, size, fileName, Collections.emptyMap());
					final List<Attachment> list;
					// The first attachment of a name goes into both maps. Later ones are only
					// appended to the list and mark the name as repeated.
					if (atts.containsKey(name)) {
						multiValueFields.add(name);
						list = attLists.get(name);
					} else {
						atts.put(name, attachment);
						list = new ArrayList<>();
						attLists.put(name, list);
					}
					list.add(attachment);
				} catch (IOException e) {
					String msg = "Could not retrieve the stream for uploaded file '%s', skipping!";
					msg = String.format(msg, fileName);
					logger.log(Level.SEVERE, msg, e);
				}
			}
		}
		// After pruning, each upload field is in exactly one map: repeated names only in the
		// lists, single names only in the single map. Example: files f, f, g give single {g} and
		// lists {f=[f1, f2]}. Pruning loses no attachment, because the first attachment of a
		// repeated name is also the first element of its list. The caller can therefore close each
		// one exactly once.
		atts.keySet().removeAll(multiValueFields);
		attLists.keySet().retainAll(multiValueFields);
		return new Pair<>(atts, attLists);
	}

	/**
	 * Checks if the fields in a list of file items do represent values or actual attachments.
	 * The single value attachments and the map of attachment lists will be appended to the input parameters.
	 * @param items The list of file items.
	 * @param attachments The resulting map of attachments. It is filled, not created.
	 * @param attachmentLists The map of attachment lists. It is filled, not created.
	 * 
	 * @deprecated Use  {@link #getParameterAttachments(List)} instead, since the method signature has changed.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	protected void getParameterAttachments(List<FileItem> items, Map<String, Attachment> attachments, Map<String, List<Attachment>> attachmentLists) {
		Collection<String> listValuedFields = new HashSet<>();
		Collection<Attachment> createdAtts = new HashSet<>();
		for (FileItem item : items) {
			if (!item.isFormField()) {
				// Really an uploaded file!
				String name = item.getFieldName();
				String fileName = item.getName();
				try {
					// Try to get the stream from the item as soon as possible.
					InputStream inputStream = item.getInputStream();
					long size = item.getSize();

					if (fileName.length() > 0) {
						if (fileName.lastIndexOf('\\') >= 0 || fileName.lastIndexOf('/') >= 0) {
							String oldFileName = fileName;
							char fileSep = '\\';
							// Use whichever separator occurs last.
							if (fileName.lastIndexOf('/') > fileName.lastIndexOf(fileSep))
								fileSep = '/';
							fileName = fileName.substring(fileName.lastIndexOf(fileSep) + 1);
							if (logger.isLoggable(Level.INFO)) {
								String msg = "Removed path from the file name '%s', new name is '%s'.";
								msg = String.format(msg, oldFileName, fileName);
								logger.info(msg);
							}
						}
					}
					// A name already present in the caller's map counts as repeated, even on its
					// first upload here. Attachments of the same name overwrite each other in the
					// single map, so the last one wins until the pruning below.
					if (attachments.containsKey(name)) {
						listValuedFields.add(name);
					}
					Attachment attachment = new Attachment(item.getContentType(), inputStream, size, fileName, new HashMap<String, String>());
					createdAtts.add(attachment);
					attachments.put(name, attachment);
					List<Attachment> list;
					if (attachmentLists.containsKey(name)) {
						list = attachmentLists.get(name);
					} else {
						list = new LinkedList<>();
						attachmentLists.put(name, list);
					}
					list.add(attachment);
				} catch (IOException e) {
					String msg = "Could not retrieve the stream for uploaded file '%s', skipping!";
					msg = String.format(msg, fileName);
					logger.log(Level.SEVERE, msg, e);
				}
			}
		}
		// Lists for non-repeated names are removed. Their elements that were not created by this
		// call are closed; the new ones stay reachable through the attachments map.
		for (Iterator<Map.Entry<String, List<Attachment>>> attListIterator = attachmentLists.entrySet().iterator(); attListIterator.hasNext();) {
			Map.Entry<String, List<Attachment>> entry = attListIterator.next();
			if (!listValuedFields.contains(entry.getKey())) {
				attListIterator.remove();
				Collection<Attachment> oldAtts = entry.getValue();
				oldAtts.removeAll(createdAtts);
				IoTools.closeLogged(logger, oldAtts);
			}
		}
		// Single entries for repeated names are removed. Only attachments that came from the
		// caller are closed; the new ones stay in their list.
		for (Iterator<Map.Entry<String, Attachment>> attIterator = attachments.entrySet().iterator(); attIterator.hasNext();) {
			Map.Entry<String, Attachment> entry = attIterator.next();
			if (listValuedFields.contains(entry.getKey())) {
				attIterator.remove();
				if (!createdAtts.contains(entry.getValue())) {
					IoTools.closeLogged(logger, entry.getValue());
				}
			}
		}
	}

	/**
	 * Get the String value of a parameter input object.
	 * @param raw The parameter value to get the String from.
	 * @return The String contained in the parameter object.
	 */
	protected String getStringValue(Object raw) {
		String value;
		if (raw instanceof byte[]) {
			// Byte arrays are always decoded as UTF-8, and the decoded value is logged at INFO.
			value = new String((byte[]) raw, StandardCharsets.UTF_8);
			logger.info(String.format("Found parameter of type byte[], converted as UTF-8 to '%s'.", value));
		} else if (raw instanceof String[]) {
			// Arrays of any other length, including empty ones, give null. getListValue only takes
			// arrays with more than one element, so empty arrays end up in neither map.
			if (((String[]) raw).length == 1) {
				value = ((String[]) raw)[0];
				logger.finest(String.format("Parameter is of type String[]: '%s'.", value));
			} else {
				value = null;
				logger.info(String.format("Parameter is of type String[], but with length %d. Returning null instead.", ((String[]) raw).length));
			}
		} else if (raw instanceof String) {
			value = (String) raw;
			logger.finest(String.format("Parameter is of type String: '%s'.", value));
		} else {
			logger.warning(String.format("Parameter is of type %s and can't be handled! Ignoring!", raw.getClass()));
			return null;
		}
		return value;
	}

	/**
	 * Get the list value of a parameter input object. A String array with more than one element is turned into a
	 * list, the elements of a list are converted to Strings.
	 * @param raw The parameter value to get the list from.
	 * @return The list of Strings contained in the parameter object or <code>null</code>.
	 */
	protected List<String> getListValue(Object raw) {
		List<String> result;
		// Arrays with a single element are left to getStringValue. List elements that
		// getStringValue cannot convert are dropped.
		if (raw instanceof String[] && ((String[]) raw).length > 1) {
			String[] array = (String[]) raw;
			result = new ArrayList<>(array.length);
			Collections.addAll(result, array);
		} else if (raw instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>) raw;
			result = new ArrayList<>(list.size());
			for (Object element : list) {
				String stringValue = getStringValue(element);
				if (stringValue != null)
					result.add(stringValue);
			}
		} else {
			result = null;
		}
		return result;
	}

	//--------------------------------------------------

	/**
	 * De-Serialise this class. Recreates the file upload variable.
	 * @param in The object stream for reading the serialisation.
	 */
	private void readObject(ObjectInputStream in) {
		// Initiate fileUpload.
		fileUpload = new ServletFileUpload(new DiskFileItemFactory());
	}

	/**
	 * {@inheritDoc} Returns the time when this service was created.
	 */
	@Override
	public long ping() {
		return status;
	}

	/**
	 * {@inheritDoc} Returns &lt;unknown&gt;.
	 */
	@Override
	public SerialisablePair<String, String> getRelease() {
		return new SerialisablePair<>("<unknown>", "<unknown>");
	}

	/**
	 * {@inheritDoc} Returns &lt;unknown&gt;.
	 */
	@Override
	public SerialisableTriple<String, String, String> getServiceInstanceName() {
		return new SerialisableTriple<>(null, "<unknown>", "<unknown>");
	}

	/**
	 * {@inheritDoc} Returns an empty array.
	 */
	@Override
	public String[] getStartupRequiredServices() {
		return new String[0];
	}

	/**
	 * {@inheritDoc} Returns an empty array.
	 */
	@Override
	public String[] getRuntimeRequiredServices() {
		return new String[0];
	}

	/**
	 * {@inheritDoc} Returns an empty array.
	 */
	@Override
	public URI[] getLocalUris() {
		return new URI[0];
	}

	/**
	 * {@inheritDoc} Returns an empty array.
	 */
	@Override
	public URI[] getURIs() {
		return new URI[0];
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		// Does nothing.
	}

	@Override
	public void start() {
		// Does nothing.
	}

	@Override
	public void signalStart() {
		// Does nothing.
	}

	@Override
	public void preShutdown(boolean emergency) {
		// Does nothing.
	}

	@Override
	public void signalShutdown(boolean emergency) {
		// Does nothing.
	}

	@Override
	public void shutdown(boolean emergency) {
		// Does nothing.
	}

	/**
	 * {@inheritDoc}. Returns the name of this servlet, taking the one of the container if none has been set.
	 */
	@Override
	public String getServletName() {
		// The container's name is cached on the first call.
		if (servletName == null)
			servletName = super.getServletName();
		return servletName;
	}

	/** {@inheritDoc} */
	@Override
	public void servletDeployed(ServletContext context, String urlPattern) {
		// Does nothing.
	}

	/** {@inheritDoc} */
	@Override
	public void servletUndeployed(ServletContext context) {
		// Does nothing.
	}
}
