/*
 * Defines the contract for a GUI context that serves a user interface over HTTP, together with the
 * value types exchanged with it. Incoming requests arrive as HTTPReply objects that hold
 * single-valued and multi-valued parameters and uploaded Attachment streams. The engine takes each
 * one from waitForHTTPReply and answers it through setResponse with a Response carrying a status,
 * a mime type, a body stream and headers. setFinalResponse ends the flow. setInitialContent
 * supplies the body of the first response only, and close installs a default final response if
 * none was set.
 */
package de.bellero.adept2.ui.htmlgui;

import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.util.ArgChecks;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A {@link GUIContext} for displaying HTML-GUIs with ADEPT.
 */
public interface HTMLContext extends GUIContext {

  /**
   * A reply from the HTML UI with its parameters and attachments.
   */
  static class HTTPReply {
    /** The request parameters. */
    protected final Map<String, String> parameters;
    /** The request attachments. */
    protected final Map<String, Attachment> attachments;
    /** The request parameter lists. */
    protected final Map<String, List<String>> parameterLists;
    /** The request attachment lists. */
    protected final Map<String, List<Attachment>> attachmentLists;

    /**
     * Constructor.
     * 
     * @param parameters the reply parameters
     * @param attachments the reply attachments
     * @param parameterLists the reply parameter lists
     * @param attachmentLists the reply attachment lists
     */
    public HTTPReply(Map<String, String> parameters, Map<String, Attachment> attachments, Map<String, List<String>> parameterLists,
        Map<String, List<Attachment>> attachmentLists) {
      // All four maps go through ArgChecks.notNull before any field is assigned; an empty map is
      // allowed and simply yields a reply with no entries of that kind.
      ArgChecks.notNull(parameters, "parameters");
      ArgChecks.notNull(attachments, "attachments");
      ArgChecks.notNull(parameterLists, "parameterLists");
      ArgChecks.notNull(attachmentLists, "attachmentLists");
      // These are read-only views over the caller's maps, not copies, so later changes the caller
      // makes to those maps still show through getParameters and getAttachments.
      this.parameters = Collections.unmodifiableMap(parameters);
      this.attachments = Collections.unmodifiableMap(attachments);
      // Unlike the single-valued maps, the outer map here is a fresh HashMap, so keys added to the
      // caller's map later do not appear; each list is wrapped as a read-only view, and a null
      // list value makes Collections.unmodifiableList throw NullPointerException.
      Map<String, List<String>> pls = new HashMap<String, List<String>>();
      for (Map.Entry<String, List<String>> entry : parameterLists.entrySet()) {
        pls.put(entry.getKey(), Collections.unmodifiableList(entry.getValue()));
      }
      this.parameterLists = pls;
      // Same copying scheme as the parameter lists: for example, a key "files" mapped to two
      // attachments becomes a new entry whose value is a read-only view of that same two-element
      // list.
      Map<String, List<Attachment>> als = new HashMap<String, List<Attachment>>();
      for (Map.Entry<String, List<Attachment>> entry : attachmentLists.entrySet()) {
        als.put(entry.getKey(), Collections.unmodifiableList(entry.getValue()));
      }
      this.attachmentLists = als;
    }

    /**
     * Returns the parameters of this reply.
     * 
     * @return the parameters of this reply
     */
    public Map<String, String> getParameters() {
      return parameters;
    }

    /**
     * Returns the attachments of this reply.
     * 
     * @return the attachments of this reply
     */
    public Map<String, Attachment> getAttachments() {
      return attachments;
    }

    /**
     * Returns the parameter lists of this reply.
     * 
     * @return the parameter lists of this reply
     */
    public Map<String, List<String>> getParameterLists() {
      // Returns the map built in the constructor, whose values are the read-only list views.
      return parameterLists;
    }

    /**
     * Returns the attachment lists of this reply.
     * 
     * @return the attachment list of this reply
     */
    public Map<String, List<Attachment>> getAttachmentLists() {
      return attachmentLists;
    }
  }

  /**
   * An attachment to an {@link HTTPReply HTTP reply}.
   */
  static class Attachment {
    /** The content type. */
    protected final String contentType;
    /** The data size, if known. */
    protected final long size;
    /** The data itself. */
    protected final InputStream data;
    /** The file name. */
    protected final String fileName;
    /** The header data. */
    protected final Map<String, String> headerData;

    /**
     * Constructor.
     * 
     * @param contentType the content type
     * @param data the data
     * @param size the data size
     * @param fileName the file name
     * @param headerData the header data
     */
    public Attachment(String contentType, InputStream data, long size, String fileName, Map<String, String> headerData) {
      // The content type must not be blank, and data and headerData must be present; fileName is
      // not checked and may be null, and size is stored exactly as passed.
      ArgChecks.notBlank(contentType, "contentType");
      ArgChecks.notNull(data, "data");
      ArgChecks.notNull(headerData, "headerData");
      this.contentType = contentType;
      // No range check is made, so the -1 meaning "unknown" is only a convention between the
      // creator and readers of getSize.
      this.size = size;
      this.data = data;
      this.fileName = fileName;
      // This is a read-only view of the caller's header map rather than a copy.
      this.headerData = Collections.unmodifiableMap(headerData);
    }

    /**
     * Returns the content type.
     * 
     * @return the content type
     */
    public String getContentType() {
      return contentType;
    }

    /**
     * Returns the attachment size, or {@code -1} if not known.
     * 
     * @return the attachment size, or {@code -1} if not known
     */
    public long getSize() {
      return size;
    }

    /**
     * Returns the stream with the attachment data.
     * 
     * @return the stream with the attachment data
     */
    public InputStream getData() {
      // Every call returns the same stream object, so reads by one caller advance it for every
      // other caller too.
      return data;
    }

    /**
     * Returns the file name.
     * 
     * @return the file name
     */
    public String getFileName() {
      return fileName;
    }

    /**
     * Returns the header data associated with this attachment.
     * 
     * @return the header data
     */
    public Map<String, String> getHeaderData() {
      return headerData;
    }
  }

  /**
   * Holds objects for sending responses to the web server.
   */
  static class Response {

    /**
     * HTTP status code sent with the response, stored without any range check.
     */
    protected int status;

    /**
     * Never null after construction, because the stream constructor substitutes MIME_PLAINTEXT for
     * a null type.
     */
    protected String mimeType;

    /**
     * Body stream; it is null only if the caller passes null to the stream constructor.
     */
    protected InputStream data;

    /**
     * Holder for the mime type strings that callers commonly pass to the constructors.
     */
    public static class MimeType {
      /**
       * default plain mime type
       */
      public static final String MIME_PLAINTEXT = "text/plain";

      /**
       * default html mime-type
       */
      public static final String MIME_HTML = "text/html";

      /**
       * default xml mime-type
       */
      public static final String MIME_XML = "text/xml";

      /**
       * default binary mime-type
       */
      public static final String MIME_DEFAULT_BINARY = "application/octet-stream";

      /**
       * default pdf mime-type
       */
      public static final String MIME_PDF = "application/pdf";
    }

    /**
     * headers
     */
    protected Map<String, String> header = new HashMap<String, String>();

    /**
     * Constructor; a {@code null} mime type defaults to 'MIME_PLAINTEXT'.
     */
    public Response(int status, String origMimeType, InputStream data) {
      String mime = origMimeType;
      this.status = status;

      // Defaulting here is what lets the text constructor call trim on mimeType without a null
      // check.
      if (mime == null)
        mime = MimeType.MIME_PLAINTEXT;
      this.mimeType = mime;
      this.data = data;
    }

    /**
     * Constructor for a UTF-8 encoded text response; the charset is appended
     * to the mime type if not already present.
     */
    public Response(int status, String mimeType, String txt) {
      // The text is encoded before delegating, so a null txt throws NullPointerException inside
      // toStream.
      this(status, mimeType, toStream(txt));
      // This is a suffix test on the trimmed, lowercased type: "text/html" becomes "text/html;
      // charset=utf-8", "text/html; charset=UTF-8" is left as is, and a null type becomes
      // "text/plain; charset=utf-8".
      if (!this.mimeType.trim().toLowerCase(Locale.ENGLISH).endsWith("utf-8")) {
        this.mimeType = this.mimeType + "; charset=utf-8";
      }
    }

    /**
     * Adds given line to the header.
     * 
     * @param name
     *          The {@link String} naming the header element.
     * @param value
     *          The {@link String} providing the associated content.
     */
    public void addHeader(String name, String value) {
      // Headers are keyed by exact name in a HashMap, so adding the same name twice keeps only the
      // last value, while "X-A" and "x-a" are stored as separate entries.
      header.put(name, value);
    }

    public int getStatus() {
      return this.status;
    }

    public String getMimeType() {
      return this.mimeType;
    }

    public InputStream getData() {
      return this.data;
    }

    public Map<String, String> getHeader() {
      // Returns the live map, so entries changed through it and entries added through addHeader
      // are the same data.
      return this.header;
    }

    private static InputStream toStream(String txt) {
      // The bytes are encoded with the charset from GlobalProperties.getUtf8Charset, which the
      // text constructor labels as utf-8 in the mime type.
      return new ByteArrayInputStream(txt.getBytes(GlobalProperties.getUtf8Charset()));
    }
  }

  /**
   * Returns the URL the associated HTML GUI is accessible via.
   * 
   * @return the URL the associated HTML GUI is accessible via
   */
  URL getURL();

  /**
   * Returns the URL the associated HTML GUI is accessible via including
   * parameters in the request URI. The returned {@link URL} will fulfill the
   * condition {@code getURL().toString().regionMatches(true, 0, returnedUrl.toString(), 0, getUrl().toString().length())}.
   * 
   * @param query the parameters to include in the URI
   * 
   * @return the URL the associated HTML GUI is accessible via
   */
  URL getURL(Map<String, String> query);

  /**
   * Sets the initial HTML content. The initial content is returned from the
   * next request for a response and has no effects afterwards.
   * 
   * @param content the initial content
   */
  void setInitialContent(String content);

  /**
   * Sets a response for an {@link HTTPReply} which has previously been taken by
   * a call to {@link #waitForHTTPReply(long)}.
   * 
   * @param reply the reply
   * @param response the response
   */
  void setResponse(HTTPReply reply, Response response);

  /**
   * Ends the UI flow. After calling this method no user interactions are
   * possible.
   * 
   * @param response the response
   */
  void setFinalResponse(Response response);

  /**
   * If no final response has been set (see
   * {@link #setFinalResponse(de.bellero.adept2.ui.htmlgui.HTMLContext.Response)},
   * a default final response will be set if this method is called.
   * 
   * {@inheritDoc}
   */
  @Override
  void close();

  /**
   * Waits for an HTTP request. If there is already a HTTP request waiting for
   * processing, the method returns immediately. If there is no such reply and
   * if this context has not been {@link #close() closed}, this method will wait
   * until there is a call or until the time given by the timeout argument has
   * run out. In the latter case, {@code null} will be returned.
   * 
   * If this context has been {@link #close() closed}, the result of the most
   * recent call to this method becomes undefined.
   * 
   * @param timeout the maximum time to wait in milliseconds
   * @return the oldest pending call, or {@code null} if there was none within
   * the given time interval
   * 
   * @throws InterruptedException If another thread has interupted the current
   *          thread and the interruption was enabled
   */
  HTTPReply waitForHTTPReply(long timeout) throws InterruptedException;
}
