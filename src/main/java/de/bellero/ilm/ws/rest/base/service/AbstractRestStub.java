package de.bellero.ilm.ws.rest.base.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.webservice.AbstractStub;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.util.PlainTextException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.Response.Status.Family;
import javax.ws.rs.core.Response.StatusType;

/**
 * Abstract implementation of an ILM REST stub.
 *
 */
public class AbstractRestStub extends AbstractStub {

  /**
   * The base URL for the REST service against which this stub sends the requests.
   */
  protected final URL baseUrl;

  /**
   * The version of the REST API, sent in the request header "x-AF-Accept-Version".
   */
  protected final String version;

  /** Creates a stub for the given base URL and REST API version. **/
  protected AbstractRestStub(URL baseUrl, String version, Supplier<ObjectMapper> om, LogService logService) {
    super(om, logService);
    this.baseUrl = ArgChecks.notNull(baseUrl, "baseUrl");
    // Must not be blank, since it is sent as the version header on every request.
    this.version = ArgChecks.notBlank(version, "version");
  }

  /**
   * The JSON string of the given value, written as the given class, is returned.
   */
  protected <T> String getJsonFor(Class<T> cls, T value) throws IOException {
    return om.get().writerFor(cls).writeValueAsString(value);
  }

  /**
   * A {@code GET} {@link Request} for the given path (without the base url) is returned.
   */
  public Request get(String path) {
    return new Request(path, "GET");
  }

  /**
   * A {@code POST} {@link Request} for the given path (without the base url) is returned.
   */
  public Request post(String path) {
    return new Request(path, "POST");
  }

  /**
   * A {@code DELETE} {@link Request} for the given path (without the base url) is returned.
   */
  public Request delete(String path) {
    return new Request(path, "DELETE");
  }

  /**
   * A {@code PUT} {@link Request} for the given path (without the base url) is returned.
   */
  public Request put(String path) {
    return new Request(path, "PUT");
  }

  /**
   * A {@code Request} to the service for the stub context referenced by the stub. A request is created by one of its
   * enclosing instance's methods.
   *
   */
   public class Request {

    /** The path of the service referenced by this request, below the base URL. */
    protected final String path;

    /** The HTTP method for this request: "GET", "POST", etc. */
    protected final String method;

    /** The parameters mapping header parameter names to lists of values. */
    protected final Map<String, List<String>> headerParams;

    /** The query parameters mapping parameter names to value. */
    protected final Map<String, String> queryParams;

    /** The request body, if any. */
    protected String body;

    /** Maps statuses for which exceptional responses may be expected. */
    protected final Map<StatusType, Pair<Boolean, Class<? extends IlmException>>> excpRespStatus;

    /**
     * Maps status families for which other exceptional responses than those from {@link #excpRespStatus} may be
     * expected.
     */
    protected final Map<Family, Pair<Boolean, Class<? extends IlmException>>> excpRespFamily;

    protected Request(String path, String method) {
      // Only validates the path. The stored path is the combined one built below.
      ArgChecks.notBlank(path, "path");
      // Makes sure exactly one slash joins the base path and the given path. For example, "/api"
      // and "items" give "/api/items", and an empty base path gives "/items". The given path is
      // appended as is.
      String complPath = baseUrl.getPath();
      if (!complPath.endsWith("/")) {
        complPath += "/";
      }
      complPath += path;
      this.path = complPath;
      this.method = ArgChecks.notBlank(method, "method");
      // Default headers for every request. Each value list is mutable, so addHeaderParam can
      // append to it.
      this.headerParams = new HashMap<>();
      List<String> list = new ArrayList<>();
      list.add(MediaType.APPLICATION_JSON);
      this.headerParams.put("Accept", list);
      list = new ArrayList<>();
      list.add(MediaType.APPLICATION_JSON);
      this.headerParams.put("Content-Type", list);
      list = new ArrayList<>();
      list.add(version);
      this.headerParams.put("x-AF-Accept-Version", list);
      this.queryParams = new HashMap<>();
      this.excpRespStatus = new HashMap<>();
      this.excpRespFamily = new HashMap<>();
    }

    /** Rethrows the given throwable without declaring it (checked exceptions included). **/
    @SuppressWarnings("unchecked")
    private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site, so checked exceptions need no
      // declaration. The cast is unchecked and erased, so it never fails at run time. The
      // RuntimeException return type lets callers write "throw rethrow(ex)", which tells the
      // compiler the method ends here.
      throw (T) thrown;
    }

    /**
     * Adds a header parameter (<samp>name</samp>,<samp>value</samp>).
     * <p>
     * If a header parameter with the given name and value already exists, nothing is done.
     */
    public Request addHeaderParam(String name, String value) {
      ArgChecks.notBlank(name, "name");
      ArgChecks.notBlank(value, "value");
      List<String> list;

      // Several values per name are kept, and they are sent as repeated headers.
      if (headerParams.containsKey(name)) {
        list = headerParams.get(name);
      } else {
        list = new ArrayList<>();
        headerParams.put(name, list);
      }
      if (!list.contains(value)) {
        list.add(value);
      }
      return this;
    }

    /**
     * Adds a query parameter (<samp>name</samp>,<samp>value</samp>), both URL-encoded.
     * <p>
     * If a query parameter with the given name already exists, its value is overwritten with the new value.
     */
    public Request addQueryParam(String name, String value) {
      ArgChecks.notBlank(name, "name");
      ArgChecks.notBlank(value, "value");
      // Names are stored encoded. The same raw name always encodes the same way, so a second value
      // replaces the first.
      queryParams.put(encodeQueryPart(name), encodeQueryPart(value));
      return this;
    }

    /** URL-encodes the given query parameter name or value as UTF-8. */
    private String encodeQueryPart(String part) {
      try {
        // Uses form encoding, so a space becomes '+'. For example, "a b&c" becomes "a+b%26c".
        return URLEncoder.encode(part, StandardCharsets.UTF_8.name());
      } catch (UnsupportedEncodingException e) {
        // Every Java platform must support UTF-8, so this is not expected to happen.
        throw new IllegalStateException(e);
      }
    }

    /**
     * Sets the given string as body for the request.
     */
    public Request setBody(String value) {
      this.body = value;
      return this;
    }

    /**
     * Registers the exception type expected in the response body for the given status code.
     * <p>
     * Note that adding an expectable exceptional response does not affect a success response. I.e., if a success
     * response has a different status code, an exception is thrown. If {@literal allowPlainText} is {@code true},
     * {@link MediaType#TEXT_PLAIN_TYPE text/plain} is added to the accepted media types.
     *
     * @param status The status for which the given exception type is expected.
     * @param excpClass The exception type read from the response body.
     */
    public Request addExceptionalResponse(StatusType status, boolean allowPlainText,
        Class<? extends IlmException> excpClass) {
      this.excpRespStatus.put(status, new Pair<>(allowPlainText, excpClass));
      // addHeaderParam ignores duplicates, so registering several plain-text responses adds
      // text/plain only once.
      if (allowPlainText) { // always retrieve text/plain if returned but not specified by REST service
        addHeaderParam(HttpHeaders.ACCEPT, MediaType.TEXT_PLAIN);
      }
      return this;
    }

    /**
     * Registers the exception type expected in the response body for the given status code family.
     * <p>
     * Note that adding an expectable exceptional response does not affect a success response. I.e., if a success
     * response has a different status code, an exception is thrown. If {@literal allowPlainText} is {@code true},
     * {@link MediaType#TEXT_PLAIN_TYPE text/plain} is added to the accepted media types.
     *
     * @param family The status family for which the given exception type is expected.
     * @param excpClass The exception type read from the response body.
     */
    public Request addExceptionalResponse(Family family, boolean allowPlainText,
        Class<? extends IlmException> excpClass) {
      this.excpRespFamily.put(family, new Pair<>(allowPlainText, excpClass));
      if (allowPlainText) { // always retrieve text/plain if returned but not specified by REST service
        addHeaderParam(HttpHeaders.ACCEPT, MediaType.TEXT_PLAIN);
      }
      return this;
    }

    public void getVoidResponse() throws IlmException, InternalServiceException {
      // Succeeds only on 204. Any other status, including 200, goes through the exceptional
      // handling.
      getResponse(Status.NO_CONTENT, false, null, null);
    }

    public String getStringResponse(StatusType expStatus)
        throws IlmException, InternalServiceException {
      return getResponse(expStatus, true, String.class);
    }

    public <T> T getResponse(StatusType expStatus, Class<T> expType)
        throws IlmException, InternalServiceException {
      return getResponse(expStatus, false, expType);
    }

    public <T> T getResponse(StatusType expStatus, TypeReference<T> expType)
        throws IlmException, InternalServiceException {
      // The type name is used only for logging. Null means no body is read.
      String expTypeName = expType != null ? expType.getType().toString() : null;
      // Function cannot throw checked exceptions, so the IOException is carried in the pair and
      // rethrown where the value is read.
      Function<InputStream, Pair<T, IOException>> readValue = i -> {
        T value = null;
        IOException error = null;
        try {
          value = om.get().readValue(i, expType);
        } catch (IOException ioe) {
          error = ioe;
        }
        return new Pair<>(value, error);
      };
      return getResponse(expStatus, false, expTypeName, readValue);
    }

    protected <T> T getResponse(StatusType expStatus, boolean allowPlainText, Class<T> expType)
        throws IlmException, InternalServiceException {
      String expTypeName = expType != null ? expType.getName() : null;
      Function<InputStream, Pair<T, IOException>> readValue = i -> {
        T value = null;
        IOException error = null;
        try {
          value = om.get().readValue(i, expType);
        } catch (IOException ioe) {
          error = ioe;
        }
        return new Pair<>(value, error);
      };
      return getResponse(expStatus, allowPlainText, expTypeName, readValue);
    }

    protected <T> T getResponse(StatusType expStatus, boolean allowPlainText, String expTypeName,
        Function<InputStream, Pair<T, IOException>> readValue) throws IlmException, InternalServiceException {
      try {
        if (allowPlainText) {
          // Same as for exceptional responses: duplicates are ignored, so repeated calls keep a
          // single text/plain entry.
          addHeaderParam(HttpHeaders.ACCEPT, MediaType.TEXT_PLAIN);
        }
        // The query string is rebuilt from path on every call, so calling getResponse again does
        // not repeat parameters.
        StringBuilder complPath = new StringBuilder(path);
        if (!queryParams.isEmpty()) {
          complPath.append("?");
          for (Entry<String, String> queryParam : queryParams.entrySet()) {
            complPath.append(queryParam.getKey()).append('=');
            complPath.append(queryParam.getValue()).append('&');
          }
          // Removes the trailing '&'. For example, {a=1, b=2} gives "?a=1&b=2", though HashMap
          // does not fix the order of the parameters.
          complPath.deleteCharAt(complPath.length() - 1);
        }

        if (logger.isLoggable(Level.FINE)) {
          String msg = "About to create %s callback request for '%s' with context path and query parameters '%s'.";
          msg = String.format(msg, method, baseUrl, complPath.toString());
          logger.fine(msg);
        }

        URL url;
        HttpURLConnection conn;
        try {
          url = new URL(baseUrl, complPath.toString());
          conn = (HttpURLConnection) url.openConnection();
          conn.setRequestMethod(method);
        } catch (IOException ioe) {
          String msg = "Creating URL or setting the method for %s callback request for '%s' "
              + "with context path and query parameters '%s' failed.";
          msg = String.format(msg, method, baseUrl, complPath.toString());
          throw new InternalServiceException(msg, ioe);
        }

        if (!headerParams.isEmpty()) {
          for (Entry<String, List<String>> headerParam : headerParams.entrySet()) {
            List<String> list = headerParam.getValue();
            // setRequestProperty replaces any earlier value, and the remaining values are then
            // added as repeated headers. The lists created in this class always hold at least one
            // value.
            conn.setRequestProperty(headerParam.getKey(), list.get(0));
            if (list.size() > 0) {
              for (int i = 1; list.size() > i; i++) {
                conn.addRequestProperty(headerParam.getKey(), list.get(i));
              }
            }
            if (logger.isLoggable(Level.FINER)) {
              String msg = "Set header of %s callback request for URL '%s': %s = %s";
              msg = String.format(msg, method, url, headerParam.getKey(), list);
              logger.finer(msg);
            }
          }
        }

        if (body != null) {
          // Must be set before getOutputStream(), which otherwise throws a ProtocolException. When
          // body is null the request is sent without any output.
          conn.setDoOutput(true);
          try (OutputStream os = conn.getOutputStream()) {
            try (Writer out =
                new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
              out.write(body);
              out.flush();
              if (logger.isLoggable(Level.FINER)) {
                String msg = "Set body of %s callback request for URL '%s': %s";
                msg = String.format(msg, method, url, body);
                logger.finer(msg);
              }
            }
          } catch (IOException ioe) {
            String msg = "Writing the body of %s callback request for '%s' failed: %s";
            msg = String.format(msg, method, url, body);
            throw new InternalServiceException(msg, ioe);
          }
        }

        try {
          // Writing the body has already opened the connection, and HttpURLConnection ignores
          // connect() when it is already connected.
          conn.connect();
        } catch (IOException ioe) {
          String msg = "Connecting to '%s' for a %s callback failed.";
          msg = String.format(msg, url, method);
          throw new InternalServiceException(msg, ioe);
        }

        try { // disconnect
          try {
            int respCode = conn.getResponseCode();
            Status respStatus = Status.fromStatusCode(respCode);
            Family respFamily = Family.familyOf(respCode);
            String respMsg = conn.getResponseMessage();
            Pair<MediaType, Charset> respType = getResponseMediaType(conn);
            MediaType mt = respType.getFirst();
            Charset charset = respType.getSecond();
            // A 204 carries no body and may have no Content-Type, so the check is skipped for it.
            // Any other response must be JSON or text/plain, even if text/plain was never accepted
            // for this call.
            if (Status.NO_CONTENT != respStatus && (mt == null || (!MediaType.APPLICATION_JSON_TYPE.isCompatible(mt)
                &&
                !MediaType.TEXT_PLAIN_TYPE.isCompatible(mt)))) {
              String msg = "The content type '%s' of the response for the %s callback for '%s' is not valid. "
                  + "Only '%s' and possibly'%s' are allowed if content is present (status != '%s'). "
                  + "Please inform the implementor of the REST service about respecting the corresponding OpenAPI.";
              msg = String.format(msg, mt, method, url, MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN,
                  Status.NO_CONTENT);
              throw new InternalServiceException(msg);
            }
            try (InputStream is = new BufferedInputStream(
                Family.SUCCESSFUL == respFamily ? conn.getInputStream() : conn.getErrorStream())) {
              // Marks the start of the body with an unlimited read limit, so the buffered stream
              // keeps every byte read. Every later reset() rewinds to the body start, which lets
              // readExceptionalBody try IlmException, then a JSON string, then plain text on the
              // same body. Without this mark, reset() throws an IOException.
              is.mark(Integer.MAX_VALUE);

              if (logger.isLoggable(Level.INFO)) {
                String msg = "Received response with code %d and message '%s' to %s request for '%s'.";
                msg = String.format(msg, respCode, respMsg, method, url);
                logger.info(msg);
              }

              // Any code other than the expected one is handled as exceptional here, even another
              // 2xx such as 200 when 201 was expected.
              if (expStatus.getStatusCode() != respCode) {
                // Read response if an exceptional response is expected
                if (excpRespStatus.containsKey(respStatus) || excpRespFamily.containsKey(respFamily)) {
                  Pair<Boolean, Class<? extends IlmException>> excpResp;
                  if (excpRespStatus.containsKey(respStatus)) {
                    excpResp = excpRespStatus.get(respStatus);
                  } else {
                    excpResp = excpRespFamily.get(respFamily);
                  }
                  try {
                    is.reset();
                    IlmException expExcp;
                    // Whether text/plain is read here depends on this method's allowPlainText
                    // argument or on the flag stored with the registration.
                    if (MediaType.APPLICATION_JSON_TYPE.isCompatible(mt)) {
                      expExcp = om.get().readValue(is, excpResp.getSecond());
                    } else if ((allowPlainText || Boolean.TRUE.equals(excpResp.getFirst()))
                        && MediaType.TEXT_PLAIN_TYPE.isCompatible(mt)) {
                      String textBody = readString(is, charset);
                      String msg = "Response to %s request for '%s' has expected response code %d "
                          + "and plain text as response body:\n%s";
                      msg = String.format(msg, method, url, respCode, textBody);
                      expExcp = new PlainTextException(msg, textBody);
                    } else {
                      String msg = "The response for exceptional status code '%s' has the invalid content type '%s' "
                          + "for the %s callback for '%s'. Only %s allowed. "
                          + "Please inform the implementor of the REST service about respecting the corresponding OpenAPI.";
                      if (allowPlainText || Boolean.TRUE.equals(excpResp.getFirst())) {
                        msg = String.format(msg, respCode, mt, method, url,
                            String.format("'%s' and '%s' are", MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN));
                      } else {
                        msg = String.format(msg, respCode, mt, method, url,
                            String.format("'%s' is", MediaType.APPLICATION_JSON));
                      }
                      throw new InternalServiceException(msg);
                    }
                    if (logger.isLoggable(Level.FINE)) {
                      String msg = "Received response to %s request for '%s' has expected exceptional response code %d, "
                          + "read exception of type '%s':";
                      msg = String.format(msg, method, url, respCode, excpResp.getSecond().getName());
                      logger.log(Level.FINE, msg, expExcp);
                    }
                    // The read exception is thrown on purpose. The catch below handles only read
                    // failures, and the outer catch rethrows it to the caller unchanged.
                    throw expExcp;
                  } catch (IOException | IllegalArgumentException ie) {
                    // Exception could not be read as JSON or as plain text
                    if (logger.isLoggable(Level.FINE)) {
                      String msg = "Received response to %s request for '%s' has expected exceptional response code %d, "
                          + "but expected response type '%s' could not be read. "
                          + "Trying to read the message body as IlmException or String "
                          + "and throwing a WebApplicationException.";
                      msg = String.format(msg, method, url, respCode, excpResp.getSecond().getName());
                      logger.log(Level.FINE, msg, ie);
                    }

                    // e.g., a caller may expect a 404 response with a String content
                    // but the availabe content type may be 'application/json' and the content like this:
                    // {
                    // "messageId" : "...",
                    // "messageKey": "...",
                    // "messageParams": [ "..." ],
                    // "messageText": "..."
                    // }
                    // The REST infrastructure cannot map this content to a String. So try to
                    // map the expected exception type or String first:
                    throw readExceptionalBody(url,
                        respCode,
                        true,
                        respMsg,
                        is,
                        charset,
                        respType.getSecond() != null ? excpResp.getSecond().getName() : null);
                  }
                }
                // Throw an exception as no exceptional response is expectable
                throw readExceptionalBody(url, respCode, false, respMsg, is, charset, null);
              } else { // If the request's status was as expected
                T ret;
                // A null type name means no body is expected, as for getVoidResponse. The body is
                // not read, and a missing Content-Type is accepted.
                if (expTypeName != null) {
                  try {
                    is.reset();
                    if (MediaType.APPLICATION_JSON_TYPE.isCompatible(mt)) {
                      Pair<T, IOException> readPair = readValue.apply(is);
                      if (readPair.getSecond() != null) {
                        // Rethrown so the catch below tries the fallback readings of the body.
                        throw readPair.getSecond();
                      }
                      ret = readPair.getFirst();
                    } else if (allowPlainText && MediaType.TEXT_PLAIN_TYPE.isCompatible(mt)) {
                      // Unchecked cast. Among the callers here, only getStringResponse passes
                      // allowPlainText true, and it does so with T = String.
                      ret = (T) readString(is, charset);
                    } else {
                      String msg = "The response for status code '%s' has the invalid content type '%s' "
                          + "for the %s callback for '%s'. Only %s allowed. "
                          + "Please inform the implementor of the REST service about respecting the corresponding OpenAPI.";
                      if (allowPlainText) {
                        msg = String.format(msg, respCode, mt, method, url,
                            String.format("'%s' and '%s' are", MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN));
                      } else {
                        msg = String.format(msg, respCode, mt, method, url,
                            String.format("'%s' is", MediaType.APPLICATION_JSON));
                      }
                      throw new InternalServiceException(msg);
                    }
                    if (logger.isLoggable(Level.FINE)) {
                      String msg =
                          "Received response to %s request for '%s' has expected response code %d, read value of type '%s': %s.";
                      msg = String.format(msg, method, url, respCode, expTypeName, ret);
                      logger.fine(msg);
                    }
                  } catch (IOException ioe) {
                    // Exception could not be read as JSON or as plain text
                    if (logger.isLoggable(Level.FINE)) {
                      String msg = "Received response to %s request for '%s' has expected response code %d, "
                          + "but expected response type '%s' could not be read. "
                          + "Trying to read the message body as IlmException or String "
                          + "and throwing WebApplicationException.";
                      msg = String.format(msg, method, url, respCode, expTypeName);
                      logger.log(Level.FINE, msg, ioe);
                    }

                    // e.g., a caller may expect a 200 response with a String content
                    // but the availabe content type may be 'application/json' and the content like this:
                    // {
                    // "messageId" : "...",
                    // "messageKey": "...",
                    // "messageParams": [ "..." ],
                    // "messageText": "..."
                    // }
                    // The REST infrastructure cannot map this content to a String. So try to
                    // map the expected exception type or String first:
                    throw readExceptionalBody(url, respCode, false, respMsg, is, charset, expTypeName);
                  }
                } else {
                  // void response -> nothing to read (even Content-Type may be missing)
                  ret = null;
                }
                return ret;
              }
            }
          } catch (IOException ioe) {
            // Covers I/O failures while reading the status, the headers or the body.
            String msg = "Retrieving the response for the %s callback for '%s' failed.";
            msg = String.format(msg, method, url);
            throw new InternalServiceException(msg, ioe);
          }
        } finally {
          // Runs after the response stream is closed and also when any exception is thrown, so the
          // connection is released on every path.
          conn.disconnect();
        }

      }
      // Rethrows checked and runtime exceptions unchanged without declaring them.
      catch (Throwable ex) {
        // Lets every throwable pass through unchanged: IlmException and InternalServiceException
        // as declared, and runtime exceptions and errors as they are. The generic rethrow only
        // avoids wrapping; it adds no handling of its own.
        throw rethrow(ex);
      }
    }

    /**
     * Retrieves the media type and charset of {@code conn}'s response (if any).
     */
    protected Pair<MediaType, Charset> getResponseMediaType(HttpURLConnection conn) {
      MediaType mediaType = null;
      // Fallback charset, used when neither a text/plain charset parameter nor a usable
      // Content-Encoding is found.
      Charset charset = GlobalProperties.getUtf8Charset();

      String contType = conn.getContentType();
      try {
        mediaType = MediaType.valueOf(contType);
        if (logger.isLoggable(Level.FINER)) {
          String msg = "Found media type '%s' for response.";
          msg = String.format(msg, mediaType);
          logger.finer(msg);
        }
        Map<String, String> params = mediaType.getParameters();
        // A charset parameter is used only for text/plain. For JSON and other types, the
        // Content-Encoding header is tried instead. contType is reused to hold the charset name.
        if (mediaType.isCompatible(MediaType.TEXT_PLAIN_TYPE) && params.containsKey("charset")) {
          contType = params.get("charset");
          if (logger.isLoggable(Level.FINER)) {
            String msg = "Found charset '%s' as parameter of content type '%s'. Using it.";
            msg = String.format(msg, contType, mediaType);
            logger.finer(msg);
          }
        } else {
          // no charset parameter usable, fall back to the content encoding header
          if (logger.isLoggable(Level.FINE)) {
            String msg = "Cannot retrieve encoding parameter from content type '%s' as encoding. "
                + "Trying to retrieve the encoding from the header '%s' instead.";
            msg = String.format(msg, mediaType, HttpHeaders.CONTENT_ENCODING);
            logger.fine(msg);
          }
          contType = null;
        }
      } catch (IllegalArgumentException iae) {
        if (logger.isLoggable(Level.FINE)) {
          String msg = "Cannot parse '%s' as content type. "
              + "Using null as media type, trying to retieve the encoding from the header '%s'.";
          msg = String.format(msg, contType, HttpHeaders.CONTENT_ENCODING);
          logger.log(Level.FINE, msg, iae);
        }
        contType = null;
      }

      // ok, if not given as param for text/plain type or if no media type given
      if (contType == null) {
        // If this header is absent or not a charset name, Charset.forName fails below and the
        // fallback charset is kept.
        contType = conn.getContentEncoding();
        if (logger.isLoggable(Level.FINER)) {
          String msg = "Found content encoding '%s' for content type '%s'. Using it.";
          msg = String.format(msg, contType, mediaType);
          logger.finer(msg);
        }
      }

      if (contType != null) {
        try {
          // IllegalCharsetNameException and UnsupportedCharsetException are both
          // IllegalArgumentExceptions, so either one keeps the fallback charset.
          charset = Charset.forName(contType);
        } catch (IllegalArgumentException iae) {
          if (logger.isLoggable(Level.INFO)) {
            String msg = "Could not parse '%s' as character set for the response. Using '%s' instead.";
            msg = String.format(msg, contType, charset);
            logger.log(Level.INFO, msg, iae);
          }
        }
      } else if (logger.isLoggable(Level.INFO)) {
        String msg = "Could not retrieve character encoding from header. Using '%s' instead.";
        msg = String.format(msg, charset);
        logger.info(msg);
      }
      return new Pair<>(mediaType, charset);
    }

    /**
     * Reads the given stream into a String using the given charset.
     */
    protected String readString(InputStream is, Charset charset) throws IOException {
      BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
      StringBuilder ret = new StringBuilder();
      // readLine drops line terminators, which are rejoined with '\n', and the final newline is
      // removed. For example, "a\r\nb\n" becomes "a\nb".
      for (String current = reader.readLine(); current != null; current = reader.readLine()) {
        ret.append(current).append('\n');
      }
      if (ret.length() > 0) {
        ret.deleteCharAt(ret.length() - 1);
      }
      return ret.toString();
    }

    /**
     * Reads the body of the given InputStream as JSON representation of an exception thrown from a RESTful method call.
     *
     * @throws InternalServiceException If the body cannot be read as JSON representation of an {@link IlmException}.
     * The message is the body read as JSON string or as plain text in the given charset, the cause is a
     * {@link WebApplicationException}.
     */
    protected IlmException readExceptionalBody(URL url, int respCode, boolean excpCode, String respMsg,
        InputStream respBody, Charset charset, String expType) {
      // Message fragments: "un" gives "unexpected" when no type was expected. expTypeMsg gives,
      // for example, "a com.x.Foo nor " for the final message.
      String unexpected = expType == null ? "un" : "";
      String expTypeMsg = expType == null ? "" : String.format("a %s nor ", expType);
      try {
        // Every attempt starts at the mark set when the stream was opened. Each later attempt
        // would otherwise see only what the failed one left unread.
        respBody.reset();
        // Returns only when the body is a JSON IlmException. Every other outcome throws, so
        // callers write "throw readExceptionalBody(...)".
        IlmException ret = om.get().readValue(respBody, IlmException.class);

        if (logger.isLoggable(Level.FINE)) {
          String msg = "Received response to %s request for '%s' has %sexpected response code %d, read IlmException:";
          msg = String.format(msg, method, url, unexpected, respCode);
          logger.log(Level.FINE, msg, ret);
        }
        return ret;
      } catch (IOException ioe) {
        // No IlmException could be read; try a JSON string next.
        if (logger.isLoggable(Level.FINE)) {
          String msg = "Received response to %s request for '%s' has %sexpected %sresponse code %d, but IlmException "
              + "could not be read. Trying to read the message body as JSON string and throwing a WebApplicationException.";
          msg = String.format(msg, method, url, unexpected, excpCode ? "exceptional " : "", respCode);
          logger.log(Level.FINE, msg, ioe);
        }
        try {
          respBody.reset();
          String excpBody = om.get().readValue(respBody, String.class);
          // InternalServiceException is thrown from a method with no throws clause, so it is
          // unchecked. It passes through the IOException catches instead of starting the next
          // fallback.
          throw new InternalServiceException(excpBody, new WebApplicationException(respMsg, respCode));
        } catch (IOException ioe2) {
          // No String encoded as JSON repesentation could be read completely; read a plain-text string instead
          if (logger
              .isLoggable(Level.FINE)) {
            String msg = "Received response to %s request for '%s' has %sexpected %sresponse code %d, but "
                + "neither IlmException nor a JSON string could be read. "
                + "Trying to read the message body as plain %s text "
                + "and throwing a WebApplicationException.";
            msg = String.format(msg, method, url, unexpected, excpCode ? "exceptional " : "", respCode, charset);
            logger.log(Level.FINE, msg, ioe2);
          }
          try {
            respBody.reset();
            String excpBody = readString(respBody, charset);
            throw new InternalServiceException(excpBody, new WebApplicationException(respMsg, respCode));
          } catch (IOException ioe3) {
            if (logger.isLoggable(Level.WARNING)) {
              String msg =
                  "Received response to %s request for '%s' with %sexpected %sresponse code %d. "
                      + "Can neither read %sIlmException nor JSON string nor plain %s text from response body. "
                      + "Throwing an unspecified WebApplicationException instead.";
              msg = String.format(msg, method, url, unexpected, excpCode ? "exceptional " : "", respCode, expTypeMsg,
                  charset);
              logger.log(Level.WARNING, msg, ioe3);
            }
            String msg = "Cannot read the JSON representation nor the plain text from the response of %s "
                + "request to '%s'. Response with %sexpected response code %d "
                + "does neither contain %san IlmException nor a JSON string nor plain %s text.";
            msg = String.format(msg, method, url, unexpected, respCode, expTypeMsg, charset);
            throw new InternalServiceException(msg, new WebApplicationException(respMsg, ioe3, respCode));
          }
        }
      }
    }

    /**
     * Returns a human-readable representation of this request useful to better identify it.
     */
    @Override
    public String toString() {
      // Uses the combined path, which already includes the base URL's path.
      StringBuilder ret = new StringBuilder();
      ret.append(method).append(" callback request for ").append(baseUrl);
      ret.append(", context path: ").append(path);
      return ret.toString();
    }

  }

}
