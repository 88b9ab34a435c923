/*
 * Runs a SurveyJS form as the web page of one activity instance. Initialisation builds date
 * formats and a file handler, wraps the activity data in a SurveyJsActData, adapts the survey,
 * fills currentValues and returns the index page. The browser then fetches survey, data and texts
 * through handleCustomResourceSignal and posts answers as a JSON body, which updateCurrentData
 * puts into currentValues. It also sends upload, removal and validation signals. currentValues is
 * the shared state: it is checked for consistency, serialised as saved state and finally written
 * to the output parameters.
 */
package de.bellero.adept2.extensions.surveyjs.component;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.extensions.surveyjs.SurveyJsCompConstants;
import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.extensions.surveyjs.common.SurveyAdapter;
import de.bellero.adept2.extensions.surveyjs.common.SurveyJsActData;
import de.bellero.adept2.extensions.surveyjs.model.Question;
import de.bellero.adept2.model.datamanagement.JsonUdtValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Attachment;
import de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Response;
import de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.io.MediaTypes;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Predicate;
import java.util.logging.Level;

import nl.SurveyJsMessagesLoader;

import org.apache.tika.mime.MediaType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyJsComponent extends AbstractWebComponent
{
	@Deprecated( since="14.0.0", forRemoval=true )
	public final String DEBUG_MODE = "DebugMode";
	
	/**
	 * Set from the DebugMode configuration at initialisation; selects the debug page template.
	 */
	protected boolean debugMode;
	
	protected HtmlContextFileHandler fileHandler;
	
	/**
	 * Replaced as a whole by each accepted JSON body; null until initialisation or
	 * deserialiseState sets it.
	 */
	protected JSONObject currentValues;
	
	/**
	 * Entries under "date" and "time" are read when the bootstrap reply is built.
	 */
	protected Map<String, SimpleDateFormat> dateFormats;
	
	/**
	 * Passed on to SurveyJsActData; the public constructor sets it to false.
	 */
	protected final boolean genQuestions;
	
	public SurveyJsComponent( ActivityInstance actInst )
	{
		this( actInst, false );
	}

	protected SurveyJsComponent( ActivityInstance actInst, boolean genQuestions )
	{
		super( "de.bellero.form.SurveyJS", actInst, "/resources" );
		this.genQuestions = genQuestions;
	}

	@Override
	protected String initialiseAndGetInitialContent()
	{
		// Read through the unwrapped activity data, since the wrapping happens further down.
		debugMode = actData.getConfBoolean( "DebugMode", Boolean.FALSE );
		
		// first create Date and Time formats, we need this already to be able to adapt the Survey in adaptSurvey(...)
		RichAgent agent = sessionContext.getClientSessionFactory().getAuthenticatedAgent();
		Locale locale = agent.getLocale();
		dateFormats = SurveyJsTools.createDateFormats( locale );
		
		// create the file handler and add as listener for closing
		Map<String,Question> qMap = new HashMap<>();
		// The handler keeps this very map, so it checks uploads against whatever entries are put
		// into it later.
		fileHandler = new HtmlContextFileHandler( qMap, locale, logger );
		cleanup.addTask( "SurveyJsCompFileHandlerClosing", fileHandler );
		
		// Loaded before the wrap because the SurveyJsActData constructor takes the raw survey.
		JSONObject survey = getInitialSurvey();
		
		// add file handler to ActData and add as listener for closing:
		try ( ActivityData oldData = actData ) {
			actData = new SurveyJsActData( actData, dateFormats, survey, fileHandler,
					sessionContext.getEBPInstanceReference(), agent, resumed, savepoint, sessionContext.isViewOnly(), genQuestions );
		}
		cleanup.addTask( "SurveyJsComponentActivityDataClosing", actData );
		
		// adapt & store the survey
		survey = handleEmptySurvey( adaptSurvey( survey ) );
		getActData().setAdaptedSurvey( survey );
		
		if ( !sessionContext.isViewOnly() ) {
			this.currentValues = getActData().initCurrentValues( currentValues );
		} else {
			// retrieve the partial data stored in the runtime environment, similar with state:
			RuntimeEnvironment re = sessionContext.getRuntimeEnvironment();
			// View-only sessions do not edit; they rebuild the values from the diff saved under
			// this key.
			byte[] serialisedState = re.getApplicationState( "AdditionalViewOnlyData" );
			JSONObject diff = JsonUdtValue.fromByteArray( serialisedState );
			diff = ((SurveyJsActData) actData).adaptValues( diff );
			getActData().restoreWrittenFileUdts( diff );
			
			// restore the diff (to current values from built-in parameters)
			this.currentValues = getActData().restoreDiff( diff );
			
			// if the data is not marked as complete, additionally restore the stored values:
			if ( null == diff.remove( "BelleRoSurveyDataComplete" ) ) {
				this.currentValues = getActData().restoreStored( diff );
			}
		}
		return getIndexHtml();
	}
	
	protected SurveyJsActData getActData() {
		return (SurveyJsActData) actData;
	}
	
	protected JSONObject getInitialSurvey() {
		return SurveyJsTools.loadSurvey( activityInstance.getConfiguration() );
	}
	
	protected JSONObject adaptSurvey( JSONObject s ) {
		SurveyAdapter.adaptSurvey( getActData(), s );
		return s;
	}

	private String getIndexHtml()
	{
		String indexFile;
		if ( debugMode ) {
			indexFile = "index.dbg.tpl";
		} else {
			indexFile = "index.tpl";
		}
		
		try {
			String indexHtml = getResourceAsString( indexFile, false );
			
			String googleApiKey = null;
			// Without the key, null is passed on.
			if ( getActData().hasConf( "GoogleAPIKey" ) ) {
				googleApiKey = getActData().getConfString( "GoogleAPIKey" );
			}
			return SurveyJsTools.setGoogleMapsApiScript( indexHtml, googleApiKey, true, debugMode );
		} catch ( IOException e ) {
			String msg = String.format( "Could not read '%s' as internal resource.", indexFile );
			// A missing template fails the activity instead of sending an empty page.
			throw new ApplicationFailedException( msg, "Resource", 123003L );
		}
	}
	
	/**
	 * Every page ends up with at least one visible element: a page without one gets an expression
	 * element carrying the localised empty-survey title and description. The survey must contain
	 * "pages", since getJSONArray throws otherwise. For example, a page whose only panel has all
	 * children visible:false gets the expression added.
	 */
	protected JSONObject handleEmptySurvey( JSONObject s )
	{
		// add empty expressions if necessary to show the corresponding page
		JSONArray pages = s.getJSONArray( "pages" );
		for ( int i=0 ; pages.length() > i ; i++ ) {
			JSONObject page = pages.getJSONObject( i );

			// ensure "elements" (the list of questions) is present:
			JSONArray elements;
			if ( !page.has( "elements" ) ) {
				elements = new JSONArray();
				page.put( "elements", elements );
			} else {
				elements = page.getJSONArray( "elements" );
			}
			
			if ( !hasVisibleElements( elements ) ) {
				JSONObject expression = new JSONObject();
				expression.put( "type", "expression" );
				
				Locale locale = sessionContext.getClientSessionFactory().getAuthenticatedAgent().getLocale();
				Messages messages = SurveyJsMessagesLoader.forLocale( locale );
				expression.put( "name", messages.getString( "EmptySurveyTitle" ) );
				expression.put( "description", messages.getString( "EmptySurveyDescription" ) );
				elements.put( expression );
			}
		}
		return s;
	}
	
	/**
	 * An element counts if "visible" is absent or true and it has a type. A panel counts only if
	 * its own elements, checked recursively, contain such an element, and an element without a
	 * type never counts.
	 */
	private boolean hasVisibleElements( JSONArray elements )
	{
		boolean ret = false;
		for ( int i=0 ; elements.length() > i ; i++ ) {
			JSONObject element = elements.getJSONObject( i );
			
			// only consider non-invisible elements
			if ( !element.has( "visible" ) || element.getBoolean( "visible" ) ) {
				String type = element.has( "type" ) ? element.getString( "type" ) : null;
				if ( null != type ) {
					// panels only count as visible if they have a visible element
					if ( !type.equals( "panel" )
							|| ( element.has( "elements" )
									&& hasVisibleElements( element.getJSONArray( "elements" ) ) ) ) {

						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}

	@Override
	protected Response createResponseForInconsistentSend( HTTPReply httpReply )
	{
		JSONObject reply = new JSONObject();
		JSONObject report = getActData().checkParameters( currentValues );
		// valid is true only for an empty report; status 200 leaves the outcome to the body.
		reply.put( "valid", report.isEmpty() );
		reply.put( "report", report );
		return new Response( 200, MediaTypes.APPLICATION_JSON, reply.toString() );
	}
	
	@Override
	protected Response createResponseForInvalidSend( HTTPReply httpReply, Throwable handlingException )
	{
		Locale locale = sessionContext.getClientSessionFactory().getAuthenticatedAgent().getLocale();
		Messages messages = SurveyJsMessagesLoader.forLocale( locale );
		JSONObject reply = new JSONObject();
		// The exception's message is inserted into the localised text.
		String msg = messages.getString( "InvalidSendResponseMessage", handlingException.getMessage() );
		reply.put( "valid", false );
		reply.put( "report", msg );
		return new Response( 200, MediaTypes.APPLICATION_JSON, reply.toString() );
	}
	
	@Override
	protected Response handleUnknownUserSignal( HTTPReply httpReply )
	{
		Response ret;
		String userSignal = httpReply.getParameters().get( "UserSignal" );
		if ( "Validate".equals( userSignal ) ) {
			// Validation runs on the answers just posted; a request without a JSON body keeps the
			// previous values.
			updateCurrentData( httpReply );
			JSONObject report = getActData().checkParameters( currentValues );
			JSONObject reply = new JSONObject();
			reply.put("report", report);
			ret = new Response( 200, MediaTypes.APPLICATION_JSON, reply.toString() );
		} else if ( "Upload".equals( userSignal ) ) {
			ret = fileHandler.handleUploadUserSignal( httpReply );
		} else if ( "RemoveFile".equals( userSignal ) ) {
			ret = fileHandler.handleRemoveFileUserSignal( httpReply );
		} else {
			// default reload
			ret = new Response( 200, MediaType.TEXT_HTML, getIndexHtml() );
		}
		return ret;
	}
	
	@Override
	protected boolean isDirty()
	{
		// @formatter:off
		return !getActData().getInitialValues()
				.similar( currentValues );
		// @formatter:on
	}
	
	@Override
	protected boolean isConsistent()
	{
		boolean ret;
		// An empty value object counts as consistent only when no output needs an answer. Each
		// output parameter must be optional, be the "Survey Data" parameter, or belong to a
		// single-checkbox question written by the activity.
		if ( !currentValues.isEmpty() ) {
			ret =  getActData().checkParameters( currentValues ).isEmpty();
		} else {
			Predicate<? super ProcessModelParameter> optionalOnly = p -> {
				return p.isOptional()
						|| "Survey Data".equals( p.getName() )
						|| getActData().getQAttribute( ActivityConstants.AccessType.WRITE, p, Question::isSingleCheckbox, Boolean.FALSE );
			};
			ret = getActData().getOutputParams().stream().allMatch( optionalOnly );
		}
		return ret;
	}

	@Override
	protected Response handleReload( HTTPReply httpReply )
	{
		throw new UnsupportedOperationException( "UserSignal reload is not yet supported" );
	}
	
	@Override
	protected void handleKeepAliveParameters( HTTPReply httpReply )
	{
		// State and savepoint are stored only when the keep-alive carried a JSON body.
		if ( updateCurrentData( httpReply ) ) {
			sessionContext.getRuntimeEnvironment().setApplicationState( serialiseState( false ) );
			sessionContext.getRuntimeEnvironment().setSavepoint( "SUSPENDED", true );
		}
	}

	@Override
	protected void handleSuspendParameters( HTTPReply httpReply )
	{
		updateCurrentData( httpReply );
	}

	@Override
	protected void handleSendParameters( HTTPReply httpReply )
	{
		updateCurrentData( httpReply );
	}
	
	/**
	 * Returns true only when a body with a JSON content type was read and parsed;
	 * "application/json; charset=UTF-8" matches too, since only the prefix is checked. The "\A"
	 * delimiter makes the scanner return the whole stream as one token, and an empty body gives
	 * "". Parse errors, the empty string included, end in an IllegalStateException carrying the
	 * raw text.
	 */
	protected boolean updateCurrentData(HTTPReply httpReply)
	{
		boolean ret = false;
		
		// survey data is always passed as JSON object in the body
		Attachment body = httpReply.getBody();
		if ( null != body && null != body.getContentType() && body.getContentType().startsWith( "application/json" ) ) {
			String jsonString;
			try ( Scanner s = new Scanner( body.getInputStream() , "UTF-8" ) ) {
				jsonString = s.useDelimiter("\\A").hasNext() ? s.next() : "";
			} catch ( IOException ioe ) {
				throw new UncheckedIOException( ioe );
			}
			
			try {
				currentValues = new JSONObject( jsonString );
				ret = true;
			} catch ( JSONException e ) {
				logger.log( Level.WARNING, e , () -> String.format( "Unable to parse JSON: '%s'", jsonString ) );
				String msg = "The HTTP request did not contain valid survey data: '%s'";
				msg = String.format(msg, jsonString);
				throw new IllegalStateException(msg, e);
			}
		}
		
		return ret;
	}
	
	@Override
	protected Response handleCustomResourceSignal( HTTPReply httpReply )
	{
		Response ret = null;
		
		// Survey is tested first, so a request with both Survey and Attachment gets the bootstrap
		// reply.
		if ( httpReply.getParameters().containsKey( "Survey" ) ) {
			
			JSONObject reply = new JSONObject();
			reply.put( "survey", getActData().getSurvey() );
			
			reply.put( "data", currentValues );
			
			JSONObject l10nJson = new JSONObject();
			// Each supported locale adds its IntL10n texts under the locale's mapped value, so the
			// client receives every language in one reply.
			for ( Map.Entry<Locale, String> locale : SurveyJsCompConstants.SUPPORTED_INTERACTION_LOCALES.entrySet()) {
				
				JSONObject l10n = new JSONObject();
				l10nJson.put( locale.getValue(), l10n );
				
				Messages intMessages = SurveyJsMessagesLoader.forLocale( locale.getKey() ).subMessages( "IntL10n" );
				for ( String intMessage : intMessages ) {
					l10n.put( intMessage, intMessages.getString( intMessage ) );
				}
			}
			reply.put( "interactionL10n", l10nJson );
			
			JSONObject activityInstanceJson = new JSONObject();
			activityInstanceJson.put( "name", activityInstance.getName() );
			
			boolean useWebFormDesign = getActData().getConfBoolean( "Use Web Form Design", Boolean.valueOf( false ) ); 
			activityInstanceJson.put( "useWebFormDesign", useWebFormDesign );
			
			boolean showAbortButton = getActData().getConfBoolean( "Show Abort Button", Boolean.valueOf( false ) ); 
			activityInstanceJson.put( "showAbortButton", showAbortButton );
			
			reply.put( "activityInstance", activityInstanceJson );
			
			reply.put( "isViewOnly", sessionContext.isViewOnly() );
			
			JSONObject agentJson = new JSONObject();
			agentJson.put("locale", sessionContext.getClientSessionFactory().getAuthenticatedAgent().getLocale().toString() );
			// Sends the agent's SimpleDateFormat patterns.
			agentJson.put("dateFormat", dateFormats.get( "date" ).toPattern() );
			agentJson.put("timeFormat", dateFormats.get( "time" ).toPattern() );
			reply.put( "agent", agentJson );
			
			ret = new Response( 200, MediaTypes.APPLICATION_JSON, reply.toString() );			
		} else if (httpReply.getParameters().containsKey( "Attachment" )) {
			ret = fileHandler.handleAttachmentRessourceSignal( httpReply );
		} else {
			ret = new Response( 404, "not found" );
		}
		return ret;
	}
	
	@Override 
	protected byte[] serialiseState( boolean closing )
	{
		byte[] ret;
		// The value object is closed once its bytes are taken.
		try ( UDTValue udtValue = getCurrentValues( closing ) ) {
			ret = udtValue.getBytes();
		} catch ( IOException ioe ) {
				String msg = "Problems serialising the state (the current values) of execution '%1$s' (%2$s)"
					+ " to a byte[] for internal storing."
					+ " Storing empty data instead which may loose data.";
			msg = String.format( msg, sessionContext.getSessionID(), sessionContext.getEBPInstanceReference() );
			// The IOException becomes an unchecked environment exception naming session and
			// instance.
			throw new ApplicationEnvironmentException( msg, 1000003L, ioe );
		}
		return ret;
	}
	
	/**
	 * While running, writeFileUdts is applied to the values before wrapping. On closing, the
	 * marker is added only for the serialised copy and removed in finally, so currentValues never
	 * keeps it, even if serialising throws. The view-only restore reads this marker.
	 */
	private UDTValue getCurrentValues( boolean closing ) throws IOException
	{
		UDTValue ret;
		if ( !closing ) {
			getActData().writeFileUdts( currentValues );
			ret = new JsonUdtValue( currentValues, false );			
		} else {
			// mark the data as complete when closing the activity
			currentValues.put( "BelleRoSurveyDataComplete", closing );
			try {
				ret = new JsonUdtValue( currentValues, false );
			} finally {
				currentValues.remove( "BelleRoSurveyDataComplete" );
			}
		}
		return ret;
	}
	
	@Override
	protected void deserialiseState( byte[] serialisedState )
	{
		JSONObject restored = JsonUdtValue.fromByteArray( serialisedState );
		// When values already exist, the stored data is treated as a diff over them; otherwise it
		// becomes the values directly.
		if ( null != currentValues ) {
			restored = getActData().restoreDiff( restored );
		}
		this.currentValues = restored;
	}
	
	@Override
	protected void writeOutput()
	{
		// Output parameters are written from currentValues as it stands at this moment.
		getActData().writeParameters( currentValues );
	}
	
	@Override
	protected String createCloseMessage()
	{
		return "closed";
	}
}
