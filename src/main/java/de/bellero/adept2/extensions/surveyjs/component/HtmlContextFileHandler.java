/*
 * Handles the file traffic of a survey form over HTTP. Uploads are checked against the constraints
 * of the question named by QuestionPath and then stored under a unique key in the inherited
 * fileUdts map. Removals drop names from fileUdts and initialFileNames, and downloads stream a
 * stored file back with Content-Disposition and browser headers. The question map comes from the
 * creator of the handler and is read only during upload checks.
 */
package de.bellero.adept2.extensions.surveyjs.component;

import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.surveyjs.common.AbstractFileHandler;
import de.bellero.adept2.extensions.surveyjs.model.Question;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Attachment;
import de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Response;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.MediaTypes;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class HtmlContextFileHandler extends AbstractFileHandler
{
	
	/**
	 * maps questionPath to Question  
	 */
	protected final Map<String,Question> fileQuestions;
	
	@Deprecated(since="14.0.0", forRemoval=true)
	public HtmlContextFileHandler( Logger logger )
	{
		super( logger );
		// With an empty map every QuestionPath lookup misses, so uploads through this constructor
		// skip the constraint checks.
		this.fileQuestions = Collections.emptyMap();
	}
	
	protected HtmlContextFileHandler( Map<String,Question> fileQuestions, Locale locale, Logger logger )
	{
		super( locale, logger );
		// The given map is stored, not copied, so entries added to it later are seen by later
		// uploads.
		this.fileQuestions = fileQuestions;
	}
	
	public Response handleUploadUserSignal( HTTPReply httpReply )
	{
		JSONObject checkReport = new JSONObject();

		// A missing parameter and an unknown path both leave q null.
		Question q = Optional.ofNullable( httpReply.getParameters().get( "QuestionPath" ) )
				.map( fileQuestions::get ).orElse( null );
		if ( null != q ) {
			// retrieve attachments and check them
			Map<String, Attachment> attachments = httpReply.getAttachments();
			for ( Attachment attachment : attachments.values() ) {
				checkFileConstraints( q, attachment.getFileName(), attachment.getContentType(), attachment.getSize(), checkReport );
			}
		}
		
		Response ret;
		// An empty report means either that nothing failed or that no question was found; both
		// cases go on to store the files.
		if ( checkReport.isEmpty() ) {
			ret = internalHandleUploadUserSignal( httpReply );
		} else {
			// generate and return error message for client:
			JSONObject reply = new JSONObject();
			reply.put( "valid", false );
			StringBuilder sb =  new StringBuilder();
			// q is non-null here, since the report can only fill when checks ran. The report is
			// read as question name, then file name, then an object holding "message". Two
			// rejected files give "\nfirst\nsecond". Status 200 lets the client read valid:false
			// itself.
			checkReport = checkReport.getJSONObject( q.getName() );
			for ( String fileName : checkReport.keySet() ) {
				sb.append( '\n' ).append( checkReport.getJSONObject( fileName ).getString( "message" ) );
			}
			reply.put( "msg", sb.toString() );
			ret = new Response( 200, MediaTypes.APPLICATION_JSON, reply.toString() );
		}
		return ret;
	}
	
	protected Response internalHandleUploadUserSignal( HTTPReply httpReply )
	{
		Map<String, Attachment> attachments = httpReply.getAttachments();
		
		Response ret;
		try {
			JSONObject reply = new JSONObject();
			
			// prepare JSON arrays for return values
			JSONArray nameArr =  new JSONArray();
			JSONArray contentArr =  new JSONArray();
			for ( Attachment attachment : attachments.values() ) {
				// convert to FileUDT
				FileUDT fileUdt = attachmentToFileUdt( attachment );

				// assure that we have a unique new name (do not assume that client chooses a correct name)
				String fileName = FileTools.getUniqueFileName( fileUdt.getFileName(), fileUdts.keySet() );

				// add to return values and map to internal names
				fileUdts.put( fileName, fileUdt );
				// Both arrays are filled index by index: nameArr holds the internal key used later
				// for removal and download, and contentArr holds the name the client sent.
				nameArr.put( fileName );
				contentArr.put( fileUdt.getFileName() );
			}
			
			reply.put( "msg", "ok" );
			// With no attachments the reply is just msg "ok".
			if ( !nameArr.isEmpty() ) {
				reply.put( "name", nameArr );
				reply.put( "content", contentArr );
			}
			ret = new Response( 200, MediaTypes.APPLICATION_JSON, reply.toString() );
		} catch ( IOException e ) {
			logger.log( Level.WARNING, "IOException while retrieving file" , e );
			JSONObject errorJson = new JSONObject();
			errorJson.put( "msg", "IOException while retrieving file: " + e.getLocalizedMessage() );
			ret = new Response( 500, MediaTypes.APPLICATION_JSON, errorJson.toString() );
		}
		return ret;
	}
	
	
	public Response handleRemoveFileUserSignal( HTTPReply httpReply )
	{
		String fileName = httpReply.getParameters().get( "Attachment" );
		// A single Attachment parameter wins; otherwise FileName is tried as a parameter list,
		// then as a single parameter. Unknown names are ignored, and the reply is "ok" either way.
		if (StringTools.hasValue( fileName )) {
			fileUdts.remove( fileName );
			initialFileNames.remove( fileName );
		} else {
			Collection<String> fileNames = httpReply.getParameterLists().get( "FileName" );
			if ( null == fileNames ) {
				Map<String, String> params = httpReply.getParameters();
				if ( params.containsKey( "FileName" ) ) {
					fileNames = Collections.singleton( params.get( "FileName" ) );
				}
			}
			if ( null != fileNames ) {
				for ( String name : fileNames ) {
					fileUdts.remove( name );
					initialFileNames.remove( name );
				}
			}
		}
		JSONObject reply = new JSONObject();
		reply.put( "msg", "ok" );
		return new Response( 200, MediaTypes.APPLICATION_JSON, reply.toString() );
	}
	
	public Response handleAttachmentRessourceSignal( HTTPReply httpReply )
	{
		FileUDT fileUdt = null;
		
		String fileName = httpReply.getParameters().get( "Attachment" );
		if ( StringTools.hasValue( fileName ) ) {
			fileUdt  = fileUdts.get( fileName );
		}

		Response ret;
		if ( null != fileUdt ) {
			try {
				ret =  new Response( 200, fileUdt.getMimeType(), fileUdt.getInputStream() );
				// The presence of Inline, whatever its value, makes the file display in the
				// browser instead of downloading.
				String inlineOrAttachment = httpReply.getParameters().containsKey( "Inline" ) ? "inline" : "attachment";
				ret.addHeader( "Content-Disposition", inlineOrAttachment + "; " + contentDispositionFileName( fileUdt.getFileName() ) );
				// nosniff keeps the browser to the stated MIME type, and the policy forbids
				// scripts in a file shown inline.
				ret.addHeader( "X-Content-Type-Options", "nosniff" );
				ret.addHeader( "Content-Security-Policy", "script-src 'none'" );
			} catch ( IOException ioe ) {
				if ( logger.isLoggable( Level.WARNING ) ) {
					String msg = "File with requested unique name '%1$s' not found.";
					logger.warning( String.format( msg, fileName ) );
				}
				ret = new Response( 500, String.format( "problems reading file '%1$s'", fileUdt.getFileName() ) );
			}
		} else {
			if ( logger.isLoggable( Level.WARNING ) ) {
				String msg = "File with requested unique name '%1$s' not found.";
				logger.warning( String.format( msg, fileName ) );
			}
			ret = new Response( 404, "not found" );
		}
		return ret;
	}

	/**
	 * Builds both name forms. The quoted ASCII fallback turns control, non-ASCII, quote and
	 * backslash characters into '_', and the second form is percent-encoded UTF-8. "a ü.pdf" gives
	 * filename="a _.pdf"; filename*=UTF-8''a%20%C3%BC.pdf, with URLEncoder's '+' turned into %20.
	 */
	private static String contentDispositionFileName( String fileName )
	{
		String name = null == fileName ? "" : fileName;
		StringBuilder ascii = new StringBuilder( name.length() );
		for ( int i = 0; i < name.length(); i++ ) {
			char c = name.charAt( i );
			ascii.append( c < 0x20 || c > 0x7e || c == '"' || c == '\\' ? '_' : c );
		}
		String encoded = URLEncoder.encode( name, StandardCharsets.UTF_8 ).replace( "+", "%20" );
		return "filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded;
	}

	/**
	 * The stream is handed over unread; this method is protected so subclasses can change the
	 * conversion.
	 */
	protected FileUDT attachmentToFileUdt( Attachment file ) throws IOException
	{
		return new FileUDT(
				file.getFileName(),
				null,
				file.getContentType(),
				file.getSize(),
				file.getInputStream()
				);
	}
	
}
