package de.bellero.adept2.ui.htmlgui;

import de.bellero.adept2.model.common.WrappingProxy;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.TypedCloneable;
import de.bellero.adept2.util.io.MediaTypes;
import de.bellero.adept2.util.io.RereadableContent;
import de.bellero.adept2.util.io.RereadableContentBuilder;
import de.bellero.adept2.util.net.HttpTools;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Logger;

import org.apache.tika.mime.MediaType;

/**
 * Models the container for a single instance of a single web page.
 */
public interface HTMLContext extends GUIContext
{

	/**
	 * Returns an URL for this HTMLContext (not the link!).
	 * 
	 * @see HTMLContext#getRelativeLink()
	 * @deprecated Use {@link HTMLContext#getRelativeLink()} instead.
	 */
	@Deprecated
	URL getURL();

	
	/**
	 * Relative link to this context, built from the last path segment of {@link #getURL()}.
	 * 
	 * @return Relative URL
	 */
	default String getRelativeLink()
	{
		// getFile() includes any query string, so the link keeps it. Example: "/gui/ctx7?a=1"
		// splits into "", "gui", "ctx7?a=1" and yields "./ctx7?a=1". split drops trailing empty
		// segments, so "/gui/ctx7/" yields "./ctx7". A file of just "/" splits into an empty
		// array, and the index lookup throws ArrayIndexOutOfBoundsException.
		String file = getURL().getFile();
		String[] paths = file.split( "/" );
		return String.format( "./%s", paths[paths.length - 1] );
	}
	
	/**
	 * Returns an URL for this HTMLContext (not the link!) to update the
	 * content in the provided query<br>
	 *  (This URL and the one from method {@link #getURL()} will be used to refresh the page in the browser)
	 * @param query
	 *            the query parameters and their values that should be updated with
	 *            the new content when the returned URL is requested
	 * @return an URL for this context with the given query
	 * @see HTMLContext#getRelativeLink(Map)
	 * @deprecated Use {@link HTMLContext#getRelativeLink(Map)} instead.
	 */
	@Deprecated
	URL getURL( Map<String, String> query );

	
	/**
	 * Returns the relative link for this HTMLContext to update the
	 * content in the provided query, built from the last path segment of {@link #getURL(Map)}.
	 * @param query
	 *            the query parameters and their values that should be updated with
	 *            the new content when the returned link is requested
	 * @return the relative link for this context with the given query
	 */
	default String getRelativeLink( Map<String, String> query )
	{
		// Same last-segment rule as getRelativeLink(). The query built by getURL(Map) stays in the
		// returned link, for example "./ctx7?x=2".
		String file = getURL(query).getFile();
		String[] paths = file.split( "/" );
		return String.format( "./%s", paths[paths.length - 1] );
	}
	
	/**
	 * Set the initial content / HTML-code of this context.
	 * 
	 * @param content a String object containing the initial HTML-code (content) of this context
	 */
	void setInitialContent( String content );
	
	/**
	 * Set the content of this context. The content may depend on the original
	 * request provided in {@link HTTPReply} and optional attached data
	 * 
	 * @param parameters Parameters of the request
	 * @param attachment Optional (may be {@code null}) data
	 * @throws IllegalStateException In case that {@link #close()} or
	 *           {@link #setFinalResponse(Response)} has been already called (per
	 *           instance).
	 */
	void setResponse( HTTPReply parameters, Response attachment );

		
	/**
	 * Set the final content of this context.
	 * <b>Attention:</b> After calling this method, it is not possible to send
	 * further responses.
	 * 
	 * @param attachment the final content
	 * @throws IllegalStateException In case that {@link #close()} or
	 *           {@link #setFinalResponse(Response)} has been already called (per
	 *           instance).
	 */
	void setFinalResponse( Response attachment );
	


	/**
	 * Closes this context and releases its resources.
	 */
	@Override
	void close();
	
	

	/**
	 * Waits for a HTTP reply until the timeout has expired
	 * 
	 * @param timeoutMS Timeout in millis
	 * @return The found HTTP reply
	 * @throws RuntimeException In case the {@link HTMLContext} is closed.
	 * @throws InterruptedException In case the calling thread is interrupted
	 *           while waiting for a reply.
	 */
	HTTPReply waitForHTTPReply( long timeoutMS ) throws InterruptedException;
	
	
	
	// ####################################################### PublicData #######################################################

	/**
	 * Contains all data from a GUI request
	 */
	public static class HTTPReply implements Closeable
	{
		private final Map<String, List<Attachment>> modAttachmentLists;
		protected final Map<String, List<Attachment>> attachmentLists;
		private final Map<String, Attachment> modAttachments;
		protected final Map<String, Attachment> attachments;
		protected final Map<String, List<String>> parameterLists;
		protected final Map<String, String> parameters;
		private final Attachment body;
		
		protected final Function<String, String> headers;
		
		protected final Logger logger;
		
		protected final Cleanup<IOException> cleanup;
		
		
		// ------------------------------------------------------- tors / builder -------------------------------------------------------

		/**
		 * Creates a new instance with the given parameter and attachments and
		 * corresponding lists
		 * 
		 * @param parameters Mapping of parameters
		 * @param attachments Mapping of attachments
		 * @param parameterLists Mapping of list of parameters
		 * @param attachmentLists Mapping of list of attachments
		 * @param body Body of the request (e.g., POST data)
		 */
		@Deprecated
		public HTTPReply( Map<String, String> parameters,
											Map<String, Attachment> attachments,
											Map<String, List<String>> parameterLists,
											Map<String, List<Attachment>> attachmentLists,
											Attachment body )
		{
			// With no headers, adaptUrlToRequest returns URLs unchanged. The null logger is
			// replaced by one obtained for this instance.
			this( parameters, attachments, parameterLists, attachmentLists, body, null, null );
		}
		
		
		/**
		 * Creates a new instance with the given parameter and attachments and
		 * corresponding lists, as well as the headers of the original request
		 * 
		 * @param parameters Mapping of parameters
		 * @param attachments Mapping of attachments
		 * @param parameterLists Mapping of list of parameters
		 * @param attachmentLists Mapping of list of attachments
		 * @param body Body of the request (e.g., POST data)
		 * @param headers Headers of the request
		 * @param logger Logger used for cleanup and URL adaption
		 */
		public HTTPReply( Map<String, String> parameters,
											Map<String, Attachment> attachments,
											Map<String, List<String>> parameterLists,
											Map<String, List<Attachment>> attachmentLists,
											Attachment body, Function<String, String> headers, Logger logger )
		{
			ArgChecks.notNull(parameters, "parameters");
			ArgChecks.notNull(attachments, "attachments");
			ArgChecks.notNull(parameterLists, "parameterLists");
			ArgChecks.notNull(attachmentLists, "attachmentLists");
			
			// This is a view of the caller's map, as are the parameter lists below. Only the
			// wrapping maps are new.
			this.parameters = Collections.unmodifiableMap( parameters );
			// The caller's attachment maps are kept only for the cleanup tasks below. Callers see
			// CloseIgnoringAttachment wrappers, so closing an attachment taken from
			// getAttachments() never releases data still reachable through this reply. Only
			// closing the reply closes the originals.
			modAttachments = attachments;
			Map<String, Attachment> map = new HashMap<>( attachments.size() );
			for ( Map.Entry<String, Attachment> entry : attachments.entrySet() )
			{
				map.put( entry.getKey(), new CloseIgnoringAttachment( entry.getValue() ) );
			}
			this.attachments = Collections.unmodifiableMap( map );

			Map<String, List<String>> pls = new HashMap<>();
			for ( Map.Entry<String, List<String>> entry : parameterLists.entrySet() )
			{
				pls.put( entry.getKey(), Collections.unmodifiableList( entry.getValue() ) );
			}
			this.parameterLists = Collections.unmodifiableMap( pls );

			// Same ownership split as for single attachments: the lists handed out hold wrappers,
			// while the original lists are closed by the reply's cleanup.
			modAttachmentLists = attachmentLists;
			Map<String, List<Attachment>> als = new HashMap<>( attachmentLists.size() );
			for ( Map.Entry<String, List<Attachment>> entry : attachmentLists.entrySet() )
			{
				List<Attachment> list = new ArrayList<>( entry.getValue().size() );
				for ( Attachment att : entry.getValue() )
					list.add( new CloseIgnoringAttachment( att ) );
				als.put( entry.getKey(), Collections.unmodifiableList( list ) );
			}
			this.attachmentLists = Collections.unmodifiableMap( als );

			this.body = body;
			this.headers = headers;
			
			if ( logger != null )
				this.logger = logger;
			else
				this.logger = LoggerTools.getLogger( this );
			
			// The reply owns the body and all original attachments. Closing the reply releases
			// them.
			this.cleanup = Cleanup.register( this, IOException.class );
			if ( body != null )
				this.cleanup.addTask( "HttpReplyBodyClosing", body );

			this.cleanup.addTask(
					new Cleanup.CollectionCloseTask( "HttpReplyAttachmentsClosing", logger, modAttachments.values() ) )
					.addTask( new Cleanup.CollectionCloseTask( "HttpReplyAttachmentListsClosing", logger,
							modAttachmentLists.values() ) );
		}
		
		
		// ------------------------------------------------------- public services -------------------------------------------------------

		/**
		 * @return Unmodifiable query parameters
		 */
		public Map<String, String> getParameters()
		{
			return parameters;
		}

		/**
		 * @return Unmodifiable attachments
		 */
		public Map<String, Attachment> getAttachments()
		{
			return attachments;
		}

		/**
		 * @return Unmodifiable query parameter lists
		 */
		public Map<String, List<String>> getParameterLists()
		{
			return parameterLists;
		}

		/**
		 * @return Unmodifiable attachment lists
		 */
		public Map<String, List<Attachment>> getAttachmentLists()
		{
			return attachmentLists;
		}

		/**
		 * @return The body of the request
		 */
		public Attachment getBody()
		{
			return this.body;
		}
		
		
		/**
		 * Adapts the given URL so it matches the request URL.
		 * Without request headers the URL is returned unchanged.
		 * 
		 * @param url The URL which will get adapted
		 * @return the adapted URL
		 */
		public URL adaptUrlToRequest( URL url )
		{
			URL ret;
			
			// Without request headers there is nothing to adapt to, so the same URL object is
			// returned.
			if ( headers != null )
			{
				ret = HttpTools.adaptUrl(url, headers, logger);
			}
			else
				ret = url;
			
			return ret;
		}
		
		
		
		@Override
		public void close() throws IOException {
			// This releases the body and the original attachments and attachment lists registered
			// in the constructor.
			cleanup.clean();
		}
	}



	/**
	 * Holds information about possible attachments.
	 */
	public static class Attachment implements Closeable
	{
		protected final String fileName;
		protected final String contentType;
		protected final RereadableContent data;
		protected final long size;
		protected final Map<String, String> headerData;
		protected final Cleanup<IOException> cleanup;


		// ------------------------------------------------------- tors / builder -------------------------------------------------------
		
		public Attachment( String contentType, InputStream data, long size, String fileName, Map<String, String> headerData ) throws IOException
		{
			ArgChecks.notBlank( contentType, "contentType" );
			ArgChecks.notNull( data, "data" );
			ArgChecks.notNull( headerData, "headerData" );

			this.contentType = contentType;
			// The whole stream is read into rereadable content so that getInputStream() can be
			// called repeatedly. The passed size only sizes the builder; the stored size is what
			// was actually read.
			try ( RereadableContentBuilder rcb = new RereadableContentBuilder( size ) )
			{
				this.data = rcb.data( data ).build();
				this.size = this.data.getSize();
			}
			this.fileName = FileTools.getFileName( fileName );
			// This is an unmodifiable view, not a copy. Later changes the caller makes to the map
			// remain visible here.
			this.headerData = Collections.unmodifiableMap( headerData );

			this.cleanup = Cleanup.register( this, IOException.class );
			// The caller's stream has already been read to the end but stays open until this
			// attachment is closed.
			this.cleanup.addTask( "HtmlContextAttachmentDataClosing", data );
		}
		
		/* Creates an attachment without data. For the CloseIgnoringAttachment */
		protected Attachment( Attachment att )
		{
			this.contentType = ArgChecks.notBlank( att.getContentType(), "contentType" );
			this.cleanup = Cleanup.register( this, IOException.class );
			this.data = null;
			this.size = att.getSize();
			this.fileName = FileTools.getFileName( att.getFileName() );
			this.headerData = null;
		}
		

		// ------------------------------------------------------- public services -------------------------------------------------------

		/**
		 * @return The content type of this attachment
		 */
		public String getContentType()
		{
			return contentType;
		}


		/**
		 * @return The size of this attachment
		 */
		public long getSize()
		{
			return size;
		}

		
		/**
		 * @return The data of this attachment.
		 * @deprecated switch to {@link #getInputStream()}
		 */
		@Deprecated( since = "15.0.0", forRemoval = true )
		public InputStream getData()
		{
			try
			{
				return this.getInputStream();
			}
			catch ( IOException ioe )
			{
				throw new UncheckedIOException( ioe );
			}
		}
		
		
		/**
		 * @deprecated switch to {@link #getInputStream()}
		 */
		@Deprecated( since = "15.0.0", forRemoval = true )
		public InputStream getDataRereadable() throws IOException
		{
			return getInputStream();
		}
		
		
		/**
		 * @return An InputStream of the data
		 * @throws IOException if a reconstruction of the InputStream is necessary and fails
		 */
		public InputStream getInputStream() throws IOException
		{
			// Each call returns a new stream from the start of the stored content; the caller
			// closes it.
			return data.getInputStream();
		}
		
		
		/**
		 * @return The file name of the attachment
		 */
		public String getFileName()
		{
			return fileName;
		}


		/**
		 * @return The header data of the attachment
		 */
		public Map<String, String> getHeaderData()
		{
			return headerData;
		}


		@Override
		public void close() throws IOException
		{
			// This closes the caller's original stream registered at construction.
			cleanup.clean();
		}
	}



	/**
	 * An attachment that ignores close calls. This is used where a separate close
	 * of each attachment distorts collecting the attachments in one place which is
	 * the overall {@link HTMLContext.HTTPReply}
	 */
	public static class CloseIgnoringAttachment extends Attachment implements WrappingProxy
	{
		/**
		 * The wrapped attachment keeps ownership of the data. It is closed through the HTTPReply
		 * cleanup, never through this proxy.
		 */
		protected final Attachment wrapped;



		// ------------------------------------------------------- tors / builder -------------------------------------------------------

		protected CloseIgnoringAttachment( Attachment wrapped )
		{
			super( wrapped );
			this.wrapped = wrapped;
		}
		
		
		// ------------------------------------------------------- public services -------------------------------------------------------
		
		@Override
		public Attachment unwrap()
		{
			return wrapped;
		}


		@Override
		@Deprecated( since = "15.0.0", forRemoval = true )
		public InputStream getData()
		{
			return wrapped.getData();
		}
		
		
		@Override
		@Deprecated( since = "15.0.0", forRemoval = true )
		public InputStream getDataRereadable() throws IOException
		{
			return wrapped.getDataRereadable();
		}
		
		
		@Override
		public InputStream getInputStream() throws IOException
		{
			return wrapped.getInputStream();
		}


		@Override
		public Map<String, String> getHeaderData()
		{
			return wrapped.getHeaderData();
		}


		/**
		 * Ignores any close calls
		 */
		@Override
		public void close() throws IOException
		{
			// wrapping objects should never close!
		}
			
	}
	
	
	

	/**
	 * Contains all response data for a GUI request.
	 */
	public static class Response implements Closeable, TypedCloneable<Response>
	{
		protected final String mimeType;
		protected final int status;

		private RereadableContent data;
		private Map<String, String> header;
		private Cleanup<IOException> cleanup;

		@Deprecated(since="14.0.0", forRemoval = true)
		public static class MimeType
		{
			public static final String MIME_PLAINTEXT = "text/plain";

			public static final String MIME_HTML = "text/html";

			public static final String MIME_XML = "text/xml";

			public static final String MIME_DEFAULT_BINARY = "application/octet-stream";

			public static final String MIME_PDF = "application/pdf";

			public static final String MIME_JSON = "application/json";
		}


		// ------------------------------------------------------- tors / builder -------------------------------------------------------
		
		/**
		 * Creates a response with the given status and text content. It will be set up for the mimetype {@code text/plain; charset=UTF-8}.
		 *
		 * @param status
		 *          The HTTP status code to send. Use the status codes from {@link HttpServletResponse}.
		 * @param data
		 *          The text to send.
		 */
		@SuppressWarnings("resource")
		public Response( int status, String data )
		{
			// A null media type selects text/plain with UTF-8 in the private constructor.
			this( status, null, null, data, null );
		}
		
		
		/**
		 * Creates a response with the given status, mime type and text content.
		 *
		 * @param status
		 *          The HTTP status code to send. Use the status codes from {@link HttpServletResponse}.
		 * @param mimeType
		 *          The MIME type to use, the charset will be set to UTF-8. If {@code null} is passed
		 *          {@code text/plain; charset=UTF-8} will be used.
		 * @param data
		 *          The text to send.
		 */
		@Deprecated( since="14.0.0", forRemoval = true )
		@SuppressWarnings("resource")
		public Response( int status, String mimeType, String data )
		{
			// A null mimeType stays null, so the text/plain UTF-8 default applies.
			this( status, Optional.ofNullable( mimeType ).map( MediaType::parse ).orElse( null ), null, data, null );
		}
		
		/**
		 * Creates a response with the given status, mime type and text content.
		 *
		 * @param status
		 *          The HTTP status code to send. Use the status codes from {@link HttpServletResponse}.
		 * @param mediaType
		 *          The MediaType to use, the charset will be set to UTF-8. If {@code null} is passed
		 *          {@code text/plain; charset=UTF-8} will be used.
		 * @param data
		 *          The text to send.
		 */
		@SuppressWarnings("resource")
		public Response( int status, MediaType mediaType, String data )
		{
			this( status, mediaType, null, data, null );
		}
		

		/**
		 * Creates a response with the given status and binary data. It will be set up for the mime type to be detected from the data.
		 *
		 * @param status
		 *          The HTTP status code to send. Use the status codes from {@link HttpServletResponse}.
		 * @param data
		 *          The data to send. This input stream will be copied during response filling.
		 */
		@SuppressWarnings("resource")
		public Response( int status, InputStream data )
		{
			this( status, data, null );
		}
		
		
		/**
		 * Creates a response with the given status and binary data. It will be set up for the mime type to be detected from the data.
		 *
		 * @param status
		 *          The HTTP status code to send. Use the status codes from {@link HttpServletResponse}.
		 * @param data
		 *          The data to send.
		 * @param fileName
		 *          Optional (may be {@code null}) filename for which the mime type can then be detected. Has no effect if a mime type is provided directly.
		 */
		@SuppressWarnings("resource")
		public Response( int status, InputStream data, String fileName )
		{
			// With no media type given, the type is detected from the data, with fileName as a
			// hint.
			this( status, null, fileName, null, data );
		}
		

		/**
		 * Creates a response with the given status, mime type and binary data
		 *
		 * @param status
		 *          The HTTP status code to send. Use the status codes from {@link HttpServletResponse}.
		 * @param origMimeType
		 *          The MIME type of the data
		 * @param data
		 *          The data to send. This input stream will be copied during response filling.
		 */
		@Deprecated( since="14.0.0", forRemoval = true )
		@SuppressWarnings("resource")
		public Response( int status, String origMimeType, InputStream data )
		{
			this( status, Optional.ofNullable( origMimeType ).map( MediaType::parse ).orElse( null ), null, null, data );
		}
		
		
		/**
		 * Creates a response with the given status, mime type and binary data
		 *
		 * @param status
		 *          The HTTP status code to send. Use the status codes from {@link HttpServletResponse}.
		 * @param mediaType
		 *          The MediaType of the data
		 * @param data
		 *          The data to send. This input stream will be copied during response filling.
		 */
		@SuppressWarnings("resource")
		public Response( int status, MediaType mediaType, InputStream data )
		{
			this( status, mediaType, null, null, data );
		}
		

		/**
		 * Creates a simple response, that only contains a {@link Response#status}, {@link #mimeType} and header.
		 * The data will be {@code null}.
		 * @param status The HTTP status code to send
		 * @param mimeType The MIME type to send
		 * @param headerData The header attributes, these will be copied
		 */
		protected Response( int status, String mimeType, Map<String, String> headerData )
		{
			this.status = status;
			this.mimeType = mimeType;
			// The header map is copied, so later changes by the caller do not affect it. A null
			// headerData throws NullPointerException here. With data null, getInputStream()
			// returns null.
			this.header = new HashMap<>( headerData );

			this.data = null;
			this.cleanup = Cleanup.register( this, IOException.class );
		}
		

		@SuppressWarnings( "resource" )
		private Response( int status, MediaType mediaType, String fileName, String data, InputStream is )
		{
			this.status = status;
			try
			{
				// Text takes precedence: when data is non-null, the stream argument is ignored.
				// The public constructors never pass both.
				if ( data != null )
				{
					// Text is always stored as UTF-8, which is why the media type below is given a
					// UTF-8 charset, so the declared charset matches the bytes.
					byte[] bytes = data.getBytes( StandardCharsets.UTF_8 );
					try ( RereadableContentBuilder rcb = new RereadableContentBuilder( bytes.length ) )
					{
						this.data = rcb.data( new ByteArrayInputStream( bytes ) ).build();
					}

					if ( mediaType == null )
						mediaType = MediaTypes.TEXT_PLAIN_UTF8;
					else
						mediaType = MediaTypes.addCharset( mediaType, StandardCharsets.UTF_8 );
					
					this.mimeType = mediaType.toString();
				}
				else
				{
					if ( is != null )
					{
						try ( RereadableContentBuilder rcb = new RereadableContentBuilder() )
						{
							this.data = rcb.data( is ).build();
						}
					}
					else
						this.data = null;

					// Detection order: first from the content, with fileName as a hint; then from
					// fileName alone; otherwise application/octet-stream.
					if ( mediaType == null )
					{
						if ( this.data != null )
						{
							// Detection reads a separate stream from the rereadable content, so
							// the stored data can still be read from the start afterwards.
							try ( InputStream ris = this.data.getInputStream() )
							{
								mimeType = MediaTypes.detect( ris, fileName );
							}
						}
						else if ( fileName != null )
							mimeType = MediaTypes.detect( fileName );
						else
							mimeType = MediaType.OCTET_STREAM.toString();
					}
					else
						this.mimeType = mediaType.toString();
				}
			}
			catch ( IOException ioe )
			{
				// IOException is rethrown unchecked so that the public constructors do not declare
				// it.
				throw new UncheckedIOException( ioe );
			}
			this.header = new HashMap<>();

			this.cleanup = Cleanup.register( this, IOException.class );
			// The caller's stream was fully read above but is closed only when this response is
			// closed.
			if ( is != null )
				this.cleanup.addTask( "HtmlContextResponseDataClosing", is );
		}


		// ------------------------------------------------------- public services -------------------------------------------------------

		/**
		 * Sets a header attribute.
		 *
		 * @param key
		 *          The key to use. If it already exists the existing value will be overwritten.
		 * @param value
		 *          The value for the given key.
		 */
		public void addHeader( String key, String value )
		{
			// The header map is mutable and is the same map getHeader() returns, so changes
			// through either are visible in both.
			header.put( key, value );
		}


		/**
		 * Returns the HTTP status code that will be send.
		 */
		public int getStatus()
		{
			return status;
		}


		/**
		 * Returns the MIME type of the content that will be send
		 */
		public String getMimeType()
		{
			return mimeType;
		}


		/**
		 * Returns the data of the content that will be send.
		 * May be {@code null} if only a status and mimeType shall be send.
		 *
		 * @deprecated switch to {@link #getInputStream()}
		 */
		@Deprecated( since = "15.0.0", forRemoval = true )
		public InputStream getData()
		{
			try
			{
				return getInputStream();
			}
			catch ( IOException ioe )
			{
				throw new UncheckedIOException( ioe );
			}
		}
		
		
		/**
		 * Returns a InputStream of a rereadable content.
		 * May return {@code null} if only a status and mimeType shall be send.
		 *
		 * @return an InputStream of the data
		 * @throws IOException when creating the InputStream fails
		 */
		public InputStream getInputStream() throws IOException
		{
			// Each call opens a new stream over the stored content, and the caller must close it.
			// Returns null when the response has no data.
			return this.data != null ? this.data.getInputStream() : null;
		}
		

		/**
		 * Returns all set header attributes.
		 */
		public Map<String, String> getHeader()
		{
			// This returns the live map, not a copy.
			return header;
		}



		// -------------------------------------------- Cloneable Implementation --------------------------------------------
		
		@Override
		@SuppressWarnings( "unchecked" )
		public Response clone()
		{
			Response ret;

			try
			{
				ret = (Response) super.clone();

				// deep copy
				RereadableContent rc = data;
				// The content is read into a new rereadable content, so the clone and the original
				// hold separate copies and can be closed independently. A response without data
				// keeps null.
				if ( data != null )
				{
					try (RereadableContentBuilder rcb = new RereadableContentBuilder())
					{
						rc = rcb.data( rc.getInputStream() ).build();
					}
				}
				ret.data = rc;
				// The header map is copied so that addHeader on the clone leaves the original's
				// headers unchanged.
				ret.header = new HashMap<>( ret.header );
				// super.clone() copied the cleanup reference, so the clone gets its own
				// registration. Without it, clone and original would share one cleanup, and
				// closing either would release the other's resources.
				ret.cleanup = Cleanup.register( ret, IOException.class );
				if ( ret.data != null )
					ret.cleanup.addTask( "HtmlContextResponseDataClosing", ret.data );

			}
			catch ( CloneNotSupportedException cnse )
			{
				// A CloneNotSupportedException is turned into an unchecked exception so that
				// clone() declares none.
				String msg = "A superclass threw a CloneNotSupportedException, however, cloning a Response is legal. Something seems wrong with the JRE.";
				throw new RuntimeException( msg, cnse );
			}
			catch ( IOException ioe )
			{
				throw new UncheckedIOException( ioe );
			}

			return ret;
		}
		
		
		
		
		@Override
		public void close() throws IOException
		{
			cleanup.clean();
		}
	}
}
