package de.bellero.adept2.extensions.webforms.environments;

import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.webforms.environments.controls.Checkbox;
import de.bellero.adept2.extensions.webforms.environments.controls.Control;
import de.bellero.adept2.extensions.webforms.environments.controls.Textbox;
import de.bellero.adept2.extensions.webforms.environments.reload.ReloadManager;
import de.bellero.adept2.extensions.webforms.environments.udts.UDTManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ControlManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DBConnectionManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DateManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ScriptManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ValueConverter;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Attachment;
import de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Response;
import de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.IoTools.Quiet;
import de.bellero.adept2.util.io.MediaTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.WebFormMessagesLoader;

import org.apache.tika.mime.MediaType;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for the web form runtime agent.
 */
public class WebFormComponent
		extends AbstractWebComponent
		implements RuntimeContext
{
	
	/**
	 * Holds constants for possible actions of WebFormComponent.
	 */
	public static interface Actions
	{
		
		
		/**
		 * Constant for form initialisation.
		 */
		static final int INIT = 1;
		
		/**
		 * Constant for form resumption.
		 */
		static final int RESUME = 2;
		
		/**
		 * Constant for form reload.
		 */
		static final int RELOAD = 4;
		
		
	}
	
	
	public static final String				EC_NAME								= "de.bellero.form.WebForm";
	
	public static final String				RESOURCE_PATH						= "/htdocs/";
	
	public static final String				CONF_WRITE_OPTIONAL_PARAMETERS		= "WriteOptionalParameters";
	public static final String				CLOSE_MESSAGE_TEMPLATE				= "<html><head><title></title>"
																						+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>"
																						+ "</head><body>%s</body></html>";
	public static final int					AVERAGE_CONTROL_SIZE				= 800;
	private int								action								= Actions.INIT;
	private ControlManager					controlManager						= new ControlManager(this);
	private DBConnectionManager				dbConnectionManager					= new DBConnectionManager(this);
	private DataManager						dataManager							= new DataManager(this);
	private DateManager						dateManager							= new DateManager(this);
	private ValueConverter					valueConverter						= new ValueConverter(this);
	private WebFormManager					formManager							= new WebFormManager(this, extScripts,
																						extCssFiles);
	private InputParameterManager			inputParameterManager				= new InputParameterManager(this);
	private OutputParameterManager			outputParameterManager				= new OutputParameterManager(this);
	private ScriptManager					scriptManager						= new ScriptManager(this);
	private UDTManager						udtManager							= new UDTManager(this);
	
	/** locale of the form */
	private Locale							formLocale;
	
	/** internationalised messages that are visible to the user in the web form */
	private Messages						messages;
	
	
	
	/**
	 * Constructor for the web form component.
	 *
	 * @param actI
	 *            the localised activity instance context
	 */
	public WebFormComponent( ActivityInstance actI )
	{
		super( EC_NAME, actI, RESOURCE_PATH );
		
		outputParameterManager.addParameters( actI.getParameters( ActivityConstants.AccessType.WRITE ) );
		inputParameterManager.addParameters( actI.getParameters( ActivityConstants.AccessType.READ ) );
		action = Actions.INIT;
	}
	
	
	/**
	 * Init method for the executor to be able to set the execution context.
	 *
	 * @param sc
	 *            context of the web form component
	 */
	@Override
	public void init( SessionContext sc )
	{
		super.init( sc );
	}
	
	
	/**
	 * Initialises the form and builds its default HTML content.
	 *
	 * @return the default HTML representation of the form to use during initialisation
	 */
	@Override
	protected String initialiseAndGetInitialContent()
	{
		byte[] xmlBytes;
		try
		{
			String xmlForm = actData.requireConfString( "xmlForm" );
			
			// XML Form might be Base64 encoded, try to decode. If decoding fails, assume it's the xml itself.
			byte[] formBytes = Base64.decode( xmlForm );
			if( formBytes != null )
			{
				xmlBytes = formBytes;
			}
			else
			{
				xmlBytes = xmlForm.getBytes( "UTF-8" );
			}
		}
		catch( UnsupportedEncodingException uee )
		{
			throw new RuntimeException( "Could not use UTF-8 encoding. This is a serious problem with the JRE.", uee );
		}
		catch( IOException ioe )
		{
			throw new RuntimeException( "IOException occured while reading the xmlForm.", ioe );
		}
		
		// retrieve serialised state for the view-only mode
		if( isViewOnly() )
		{
			byte[] state = sessionContext.getRuntimeEnvironment().getApplicationState( "AdditionalViewOnlyData" );
			if( state == null )
			{
				state = sessionContext.getRuntimeEnvironment().getApplicationState( Integer.toString( Integer.MAX_VALUE ) );
			}
			if( state != null )
			{
				deserialiseState( state );
			}
			action = Actions.RESUME;
		}
		
		try
		{
			// collect the values of all plain input parameters
			inputParameterManager.createValues();
			
			long startDate = System.currentTimeMillis();
			
			// 1. Parse XML
			formManager.initForm( xmlBytes );
			
			// 2. Build the HTML representation based on the freshly initialised controls
			String ret = formManager.buildForm( null );
			
			logger.info( "Time needed to init WebForm: " + (System.currentTimeMillis() - startDate) + " ms" );
			
			return ret;
		}
		catch( Exception ex )
		{
			throw new ApplicationFailedException( "The form could not be initialised!", "", 1, ex );
		}
	}
	
	
	/**
	 * Resumes the executor, called when the activity is being resumed after a savepoint has been selected.
	 *
	 * @param savePoint
	 *            the selected savepoint
	 * @param sessionContext
	 *            the context of the executor
	 */
	@Override
	public void initResume( String savePoint, SessionContext sessionContext )
	{
		action = Actions.RESUME;
		super.initResume( savePoint, sessionContext );
	}
	
	
	/**
	 * Clean up all resources, especially database connections and the temp files of posted files.
	 */
	@Override
	public void cleanup()
	{
		logger.fine( "Closing database connections." );
		dbConnectionManager.closeAll();
		for( TempFileAttachment attachment : dataManager.getPostedFiles().values() )
		{
			attachment.delete();
		}
	}
	
	
	/**
	 * Handle the reload request.
	 *
	 * @param httpReply
	 *            the reply of the browser
	 * @return HTML for the data element
	 */
	@Override
	protected Response handleReload( HTTPReply httpReply )
	{
		action = Actions.RELOAD;
		
		String reloadResponse = ReloadManager.reloadDataElement( httpReply.getParameters(), this );
		Response response = new Response( 200, reloadResponse );
		
		return response;
	}
	
	
	/**
	 * Extracts input parameters from requests due to a keep-alive event.
	 *
	 * @param httpReply
	 *            the reply of the browser
	 */
	@Override
	protected void handleKeepAliveParameters( HTTPReply httpReply )
	{
		Map<String,String> parameters = httpReply.getParameters();
		if( parameters.size() > 1 ) // there is more than the UserSignal parameter
		{
			dataManager.setPostedValues( parameters );
			
			Map<String,Attachment> attachments = httpReply.getAttachments();
			dataManager.setPostedFiles( attachments );
		}
	}
	
	
	/**
	 * Extracts input parameters from requests due to a suspend event.
	 * 
	 * @param httpReply
	 *            the reply of the browser
	 */
	@Override
	protected void handleSuspendParameters( HTTPReply httpReply )
	{
		dataManager.setPostedValues( httpReply.getParameters() );
		Map<String,Attachment> attachments = httpReply.getAttachments();
		dataManager.setPostedFiles( attachments );
	}
	
	
	/**
	 * Extracts input parameters from requests due to a send event.
	 * 
	 * @param httpReply
	 *            the reply of the browser
	 */
	@Override
	protected void handleSendParameters( HTTPReply httpReply )
	{
		action = Actions.RESUME;
		dataManager.setPostedValues( httpReply.getParameters() );
		Map<String,Attachment> attachments = httpReply.getAttachments();
		dataManager.setPostedFiles( attachments );
	}
	
	
	/**
	 * Create an information response to an inconsistent form data submission.
	 * 
	 * @param httpReply
	 *            the reply of the browser
	 * @return HTML for the form with information about inconsistencies
	 */
	@Override
	protected Response createResponseForInconsistentSend( HTTPReply httpReply )
	{
		JSONObject errorFeedback = new JSONObject();
		isConsistent( errorFeedback );
		String htmlContent = formManager.buildForm( errorFeedback );
		return new Response( 200, MediaType.TEXT_HTML, htmlContent );
	}
	
	
	/**
	 * Create an information response to an invalid form data submission.
	 * 
	 * @param httpReply
	 *            the reply of the browser
	 * @param handlingException
	 *            the exception that occurred during extracting the form data
	 * @return HTML for the form with information about the invalid data
	 */
	@Override
	protected Response createResponseForInvalidSend( HTTPReply httpReply, Throwable handlingException )
	{
		JSONObject errorFeedback = new JSONObject();
		// JSON Syntax:
		// { "__form__": {
		// "isValid": false,
		// "problems": "<html message>"
		// } }
		String msg = MessageFormat.format( getBundle().getString( "Send.InvalidData.ResponseMessage" ),
				handlingException.getMessage() );
		errorFeedback.put( "isValid", false );
		errorFeedback.put( "problems", msg );
		// put it inside a "__form__" object, so the whole form is treated as one control
		errorFeedback = new JSONObject().put( "__form__", errorFeedback );
		
		// build the form, insert feedback.
		String htmlContent = formManager.buildForm( errorFeedback );
		return new Response( 200, MediaType.TEXT_HTML, htmlContent );
	}
	
	
	/**
	 * Create a message for closing the form.
	 * 
	 * @return the HTML page showing the close message
	 */
	@Override
	protected String createCloseMessage()
	{
		String closeMessage = CLOSE_MESSAGE_TEMPLATE;
		closeMessage = String.format( closeMessage, getBundle().getString( "CloseMessage" ) );
		return closeMessage;
	}
	
	
	/**
	 * Handle resource requests for Image and Attachment resources.
	 * 
	 * @param httpReply
	 *            the reply of the browser
	 * @return HTML to display the resource
	 */
	@Override
	protected Response handleCustomResourceSignal( HTTPReply httpReply )
	{
		Map<String,String> parameters = httpReply.getParameters();
		if( parameters.containsKey( "Image" ) )
		{
			return handleResourceImage( parameters, httpReply );
		}
		else if( parameters.containsKey( "Attachment" ) )
		{
			return handleResourceAttachment( parameters, httpReply );
		}
		return new Response( 404, "request was not understood" );
	}
	
	
	/**
	 * Provide an image from the image control. The control may either contain a URL/URI or a file path.
	 *
	 * @param parameters
	 *            the request parameters
	 * @param httpReply
	 *            the reply of the browser
	 * @return the response containing the image or a 404 response
	 */
	protected Response handleResourceImage( Map<String,String> parameters, HTTPReply httpReply )
	{
		InputStream resourceContent = null;
		String mimeType = null;
		
		String imageControlName = parameters.get( "Image" );
		
		Control imageControl = controlManager.getControl( imageControlName );
		if( imageControl != null )
		{
			try
			{
				URL imageUrl;
				// first try to interpret the image path as URL.
				try
				{
					imageUrl = new URL( imageControl.getValue() );
				}
				// if that does not work, try to interpret it as a local file path.
				catch( MalformedURLException e )
				{
					imageUrl = new File( imageControl.getValue() ).toURI().toURL();
				}
				
				resourceContent = imageUrl.openStream();
				mimeType = MediaTypes.detect( imageControlName );
			}
			catch( IOException ex )
			{
				String msg = "The image could not be retrieved from '%s'.";
				msg = String.format( msg, imageControl.getValue() );
				logger.log( Level.SEVERE, msg, ex );
			}
		}
		
		if( resourceContent != null )
		{
			return new Response( 200, mimeType, resourceContent );
		}
		else
		{
			return new Response( 404, "file not found" );
		}
	}
	
	
	/**
	 * Provide an attachment to be viewed or download.
	 *
	 * @param parameters
	 *            the request parameters
	 * @param httpReply
	 *            the reply of the browser
	 * @return the response containing the attachment or a 404 response
	 */
	protected Response handleResourceAttachment( Map<String,String> parameters, HTTPReply httpReply )
	{
		Map<String,String> header = new HashMap<String,String>();
		InputStream resourceContent = null;
		String errorMessage = null;
		String mimeType = null;
		
		String controlName = parameters.get( "Attachment" );
		
		try
		{
			// after a form data submission the control value is something like "control:<uri>:<filename>", the
			// easiest way to find out is to check the number of ':'-separated "tokens".
			String[] tokens = controlName.split( ":" );
			
			// access the file
			if( tokens.length == 3 ) // the control is displaying a file from an input parameter
			{
				String uriString = dataManager.getInitialInputValue( controlName );
				URI uri = new URI( uriString );
				URLConnection con = uri.toURL().openConnection();
				resourceContent = con.getInputStream();
				mimeType = con.getContentType();
				
				// determine the proper file name.
				String fileName = (new File( uri )).getName();
				fileName = fileName.split( "\\$" )[2];
				String dispo = "attachment; filename=\"%s\"";
				dispo = String.format( dispo, fileName );
				header.put( "Content-Disposition", dispo );
			}
			else
			{
				String inputParamName = dataManager.getInputParameterOfControl( controlName );
				
				if( inputParamName != null ) // the control is mapped to an input parameter
				{
					// check input parameter type
					ProcessModelParameter inputParam = actData.getInputParam( inputParamName );
					String fileName = null;
					if( (inputParam.getDataType() == ProcessConstants.AdeptDataType.STRING) ||
							(inputParam.getDataType() == ProcessConstants.AdeptDataType.URI) )
					{
						URI uri;
						if( inputParam.getDataType() == ProcessConstants.AdeptDataType.URI )
						{
							uri = actData.readInputURI( inputParamName );
						}
						else
						{
							String value = actData.readInputString( inputParamName );
							uri = (value == null) ? null : new URI( value );
						}
						if( uri != null )
						{
							URLConnection con = uri.toURL().openConnection();
							resourceContent = con.getInputStream();
							mimeType = con.getContentType();
							fileName = (new File( uri )).getName();
						}
						else
						{
							errorMessage = "There was no attached file.";
						}
						
					}
					else if( inputParam.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED )
					{
						UDTValue value = actData.readInputUDT( inputParamName );
						
						if( (value != null) && !value.isEmpty() )
						{
							if( "File".equals( value.getUserDefinedType() ) ||
									"FileUDT".equals( value.getUserDefinedType() ) )
							{
								try (FileUDT fileUDT = new FileUDT( value, true ))
								{
									resourceContent = fileUDT.getInputStream();
									mimeType = fileUDT.getMimeType();
									fileName = FileTools.getFileName( fileUDT.getFileName() );
								}
							}
							else
							{
								resourceContent = value.getInputStream();
								mimeType = "";
								fileName = inputParamName;
							}
						}
						else
						{
							errorMessage = "There was no attached file.";
						}
					}
					else
					{
						errorMessage = "Attachment controls may only be connected to URI, STRING or USERDEFINED"
								+ " parameters.";
					}
					
					if( fileName != null )
					{
						Control control = controlManager.getControl( controlName );
						String dispo;
						if( control.getAttribute( "executiontype" ).equalsIgnoreCase( "Download" ) )
						{
							dispo = "attachment; filename=\"%s\"";
						}
						else
						{
							dispo = "inline; filename=\"%s\"";
						}
						dispo = String.format( dispo, fileName );
						header.put( "Content-Disposition", dispo );
					}
				}
				else // the control is mapped to an output parameter
				{
					TempFileAttachment attachment = getDataManager().getPostedFileForUDT( controlName );
					if( attachment != null )
					{
						String fileName = attachment.getFileName();
						resourceContent = attachment.getData();
						mimeType = attachment.getContentType();
						
						if( fileName != null )
						{
							Control control = controlManager.getControl( controlName );
							String dispo;
							if( control.getAttribute( "executiontype" ).equalsIgnoreCase( "Download" ) )
							{
								dispo = "attachment; filename=\"%s\"";
							}
							else
							{
								dispo = "inline; filename=\"%s\"";
							}
							dispo = String.format( dispo, fileName );
							header.put( "Content-Disposition", dispo );
						}
					}
				}
			}
		}
		catch( RuntimeException ex )
		{
			String msg = "The attached file for control '%s' could not be provided.";
			msg = String.format( msg, controlName );
			logger.log( Level.SEVERE, msg, ex );
		}
		catch( IOException ex )
		{
			String msg = "Could not retrieve the attachment for control '%s'.";
			msg = String.format( msg, controlName );
			logger.log( Level.SEVERE, msg, ex );
		}
		catch( URISyntaxException ex )
		{
			String msg = "The input of an Attachment control was expected to be a file URI: '%s'";
			msg = String.format( msg, controlName );
			logger.log( Level.SEVERE, msg, ex );
		}
		
		if( resourceContent != null )
		{
			Response res;
			if( !StringTools.hasValue( mimeType ) )
			{
				res = new Response( 200, resourceContent );
			}
			else
			{
				res = new Response( 200, mimeType, resourceContent );
			}
			for( String name : header.keySet() )
			{
				res.addHeader( name, header.get( name ) );
			}
			return res;
		}
		else
		{
			if( errorMessage == null )
			{
				errorMessage = "file not found";
			}
			return new Response( 404, errorMessage );
		}
	}
	
	
	/**
	 * Handle unknown signals that are not coded into the base class.
	 * 
	 * @param httpReply
	 *            the reply of the browser
	 * @return HTML response
	 */
	@Override
	protected Response handleUnknownUserSignal( HTTPReply httpReply )
	{
		if( "SendFile".equals( httpReply.getParameters().get( "UserSignal" ) ) )
		{
			Map<String,Attachment> attachments = httpReply.getAttachments();
			dataManager.setPostedFiles( attachments );
			return new Response( 200, "ok" );
		}
		
		// for all other signals rebuild the form
		String htmlContent = formManager.buildForm( null );
		return new Response( 200, MediaType.TEXT_HTML, htmlContent );
	}
	
	
	/**
	 * Write the values from the form into the outputs of the activity.
	 */
	@Override
	protected void writeOutput()
	{
		boolean writeOptionalParameters = actData.getConfBoolean( CONF_WRITE_OPTIONAL_PARAMETERS, false );
		for( ProcessModelParameter pmp : outputParameterManager.getParameters() )
		{
			String pmpName = pmp.getName();
			
			String outputValue = dataManager.getValueForOutputParameter( pmpName, pmp.getDataType().toString(),
					pmp.getUDTName() );
			String controlName = dataManager.getControlMappedToOutputParameter( pmpName );
			boolean controlIsCheckbox = controlManager.controlIsCheckbox( controlName );
			
			logger.log( Level.FINE, "OutputParameter: " + pmpName + ", Value: " + outputValue );
			
			boolean isNullValue = false;
			if( pmp.isOptional() && outputValue.isEmpty() &&
					(pmp.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED) )
			{
				if( pmp.getConfiguration().getString( "NullValue" ) != null )
				{
					outputValue = pmp.getConfiguration().getString( "NullValue" );
					isNullValue = true;
					String msg = "empty optional parameter '%s', using value of NullValue configuration entry instead: %s";
					msg = String.format( msg, pmpName, outputValue );
					logger.log( Level.FINE, msg );
				}
				else if( !writeOptionalParameters )
				{
					logger.log( Level.FINE, "empty optional parameter (don't write): " + pmpName );
					continue;
				}
				else
				{
					isNullValue = true;
				}
			}
			
			switch( pmp.getDataType() )
			{
				/* Integer */
				case INTEGER:
					if( outputValue.length() > 0 )
					{
						long value = valueConverter.parseInteger( controlName, outputValue );
						actData.writeOutputInteger( pmpName, value );
					}
					else if( writeOptionalParameters )
					{
						actData.writeOutputInteger( pmpName, Integer.MIN_VALUE );
					}
					break;
				
				/* Float */
				case FLOAT:
					if( outputValue.length() > 0 )
					{
						double value = valueConverter.parseFloat( controlName, outputValue );
						actData.writeOutputFloat( pmpName, value );
					}
					else if( writeOptionalParameters )
					{
						actData.writeOutputFloat( pmpName, Integer.MIN_VALUE );
					}
					break;
				
				/* String */
				case STRING:
					if( (outputValue.length() > 0) || isNullValue )
					{
						actData.writeOutputString( pmpName, outputValue );
					}
					else if( writeOptionalParameters )
					{
						actData.writeOutputString( pmpName, "" );
					}
					break;
				
				/* Boolean */
				case BOOLEAN:
					if( controlIsCheckbox && outputValue.equals( "" ) )
					{
						actData.writeOutputBoolean( pmpName, false );
					}
					else if( outputValue.length() > 0 )
					{
						boolean value = valueConverter.parseBoolean( controlName, outputValue );
						actData.writeOutputBoolean( pmpName, value );
					}
					else if( writeOptionalParameters )
					{
						actData.writeOutputBoolean( pmpName, false );
					}
					break;
				
				/* Date */
				case DATE:
					if( outputValue.length() > 0 )
					{
						java.util.Date date = valueConverter.parseDate( controlName, outputValue );
						actData.writeOutputDate( pmpName, date );
					}
					else if( writeOptionalParameters )
					{
						actData.writeOutputDate( pmpName, new java.util.Date() );
					}
					break;
				
				/* URI */
				case URI:
					if( outputValue.length() > 0 )
					{
						java.net.URI uri = valueConverter.parseURI( controlName, outputValue );
						actData.writeOutputURI( pmpName, uri );
					}
					else if( writeOptionalParameters )
					{
						actData.writeOutputURI( pmpName, java.net.URI.create( "" ) );
					}
					break;
				
				/* UserDefined Types */
				case USERDEFINED:
					try( Quiet<UDTValue> quiet = IoTools.quiet( logger, getUdt( pmp, controlName, outputValue ) ) )
					{
						UDTValue udtValue = quiet.getWrapped();
						if( udtValue != null )
						{
							try( UDTValue aUdt = (udtValue instanceof ADEPT2UDTValue)
									? udtValue
									: new ADEPT2UDTValue( udtValue.getInputStream(), udtValue.getSize( -1 ),
											udtValue.getUserDefinedType() ) )
							{
								actData.writeOutputUDT( pmpName, aUdt );
							}
							catch( IOException ex )
							{
								String msg = "An error occured while converting the UDT value for output parameter '%1$s' to ADEPT2UDTValue (of type '%2$s').";
								msg = String.format( msg, pmpName, udtValue.getUserDefinedType() );
								throw new ApplicationFailedException( msg, "", 1, ex );
							}
						}
						else if( writeOptionalParameters )
						{
							try( UDTValue empty = new ADEPT2UDTValue( new byte[0], pmp.getUDTName() ) )
							{
								actData.writeOutputUDT( pmpName, empty );
							}
							catch( IOException ex )
							{
								String msg = "An error occured while creating the null value for output parameter '%1$s' as ADEPT2UDTValue.";
								msg = String.format( msg, pmpName );
								throw new ApplicationFailedException( msg, "", 1, ex );
							}
						}
					}
					break;
				
				default:
					break;
			}
		}
	}
	
	
	/**
	 * Obtains the value to give an output parameter of user defined type from the matching control.
	 * 
	 * @param param
	 *            the parameter that is being determined
	 * @param controlName
	 *            name of the control whose value is supposed to determine the parameter value
	 * @param outputValue
	 *            control value (only used for logging)
	 * @return the UDT value or null, if not obtainable
	 */
	private UDTValue getUdt( Parameter param, String controlName, String outputValue )
	{
		String pName = param.getName();
		String udtName = param.getUDTName();
		UDTValue result;
		
		if( "container".equalsIgnoreCase( udtName ) )
		{
			result = udtManager.getContainer( pName );
		}
		else if( "subtable".equalsIgnoreCase( udtName ) )
		{
			result = udtManager.getSubtable( pName );
		}
		else if( "File".equalsIgnoreCase( udtName ) || "FileUDT".equalsIgnoreCase( udtName ) )
		{
			TempFileAttachment attachment = dataManager.getPostedFileForUDT( controlName );
			
			if( (attachment != null) && ((attachment.getFileName().length() != 0) || (attachment.getSize() != 0)) )
			{
				try
				{
					try( FileUDT fileUDT = new FileUDT( attachment.getFileName(), null, attachment.getContentType(),
							attachment.getSize(), attachment.getData() ) )
					{
						result = fileUDT.toUdtValue();
					}
				}
				catch( IOException ex )
				{
					String msg = "An error occured while accessing an uploaded file.";
					throw new ApplicationFailedException( msg, "", 1, ex );
				}
			}
			else if( param.getConfiguration().getString( "NullValue" ) != null )
			{
				String fileName = param.getConfiguration().getString( "NullValue" );
				try( FileUDT fu = new FileUDT( fileName, null, MediaType.TEXT_PLAIN, new byte[0] ) )
				{
					result = fu.toUdtValue();
				}
				catch( IOException ex )
				{
					String msg = "An error occured while creating the null value for output parameter '%1$s' as FileUDT.";
					msg = String.format( msg, pName );
					throw new ApplicationFailedException( msg, "", 1, ex );
				}
				String msg = "empty optional parameter '%s', using value of NullValue configuration entry instead: %s";
				msg = String.format( msg, pName, outputValue );
				logger.log( Level.FINE, msg );
			}
			else
			{
				logger.log( Level.FINE, "empty optional parameter (don't write): " + pName );
				result = null;
			}
		}
		else
		{
			TempFileAttachment attachment = dataManager.getPostedFileForUDT( controlName );
			
			try
			{
				if( (attachment != null) && ((attachment.getFileName().length() != 0) || (attachment.getSize() != 0)) )
				{
					result = new ADEPT2UDTValue( attachment.getData(), attachment.getSize(), udtName );
				}
				else if( param.getConfiguration().getString( "NullValue" ) != null )
				{
					result = new ADEPT2UDTValue( new byte[0], udtName );
					String msg = "empty optional parameter '%s', using value of NullValue configuration entry instead: %s";
					msg = String.format( msg, pName, outputValue );
					logger.log( Level.FINE, msg );
				}
				else
				{
					logger.log( Level.FINE, "empty optional parameter (don't write): " + pName );
					result = null;
				}
			}
			catch( IOException ex )
			{
				String msg = "An error occured while accessing an uploaded file.";
				throw new ApplicationFailedException( msg, "", 1, ex );
			}
		}
		
		return result;
	}
	
	
	/**
	 * Retrieves the dirty state of the form.
	 *
	 * @return if this form is dirty
	 */
	@Override
	protected boolean isDirty()
	{
		// Input parameters and their values are obtained through the JavaScript functions in the HTML-Code.
		// When the form processes a user action (like clicking a button), these values are put into the HTTP request.
		if( dataManager.getPostedValues().size() != 0 )
		{
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Checks the plausibility of the form.
	 *
	 * @return if the values for all output parameters are in an acceptable state
	 */
	@Override
	protected boolean isConsistent()
	{
		return isConsistent( null );
	}
	
	
	/**
	 * @param formFeedback
	 *            a JSON object that will be used to store information about the consistency of the form. The syntax is:
	 *            <code><pre>
	 * {
	 *   "&lt;control name 1&gt;": {
	 *     "isValid": &lt;boolean, true if no problems&gt;,
	 *     "problems": &lt;array of strings, optional&gt;
	 *   },
	 *   "&lt;control name 2&gt;": {
	 *     "isValid": &lt;boolean, true if no problems&gt;,
	 *     "problems": &lt;array of strings, optional&gt;
	 *   }
	 *   ...
	 * }
	 * </pre></code> Can be <code>null</code>.
	 * @return <code>true</code>, if the form is consistent, <code>false</code> otherwise
	 */
	protected boolean isConsistent( JSONObject formFeedback )
	{
		// Look at all output parameters that are not of a user defined type.
		boolean isFormConsistent = true;
		for( ProcessModelParameter pmp : actData.getOutputParams() )
		{
			if( pmp.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED )
			{
				// get the associated control name and value
				String controlName = dataManager.getControlMappedToOutputParameter( pmp.getName() );
				if( controlName.length() == 0 )
				{
					if( pmp.isOptional() )
					{
						String msg = "The optional output parameter '%s' is not mapped to any control.";
						msg = String.format( msg, pmp.getName() );
						logger.warning( msg );
						continue;
					}
					else
					{
						String msg = "The mandatory output parameter '%s' is not mapped to any control.";
						msg = String.format( msg, pmp.getName() );
						throw new ApplicationEnvironmentException( msg, 0 );
					}
				}
				Control control = controlManager.getControl( controlName );
				String controlValue = dataManager.getPostedValue( controlName );
				JSONObject controlFeedback = new JSONObject();
				
				// test the consistency of the input value, especially for mandatory and maxLength properties.
				boolean isControlConsistent = isControlValid( control, controlValue, controlFeedback );
				
				if( formFeedback != null )
				{
					try
					{
						formFeedback.put( controlName, controlFeedback );
					}
					catch( JSONException jse )
					{
						throw new RuntimeException( "Error while validating JSON object", jse );
					}
				}
				
				if( !isControlConsistent )
				{
					String msg = "consistency check failed: control = '%s', value = '%s': %s";
					msg = String.format( msg, controlName, controlValue, controlFeedback.toString() );
					logger.log( Level.INFO, msg );
				}
				isFormConsistent = isFormConsistent && isControlConsistent;
			}
		}
		return isFormConsistent;
	}
	
	
	protected boolean isControlValid( Control control, String controlValue, JSONObject controlFeedback )
	{
		// test if the value of the control is ok:
		// required values, maxlength and parseability for the data type.
		String controlName = control.getName();
		boolean isControlValid = true;
		List<String> problems = new ArrayList<String>();
		
		if( (control.getDataType() != ProcessConstants.AdeptDataType.BOOLEAN) || !(control instanceof Checkbox) )
		{
			if( controlValue.length() > 0 )
			{
				Object parsedValue;
				switch( control.getDataType() )
				{
					case INTEGER:
						parsedValue = valueConverter.parseInteger( controlName, controlValue );
						if( parsedValue == null )
						{
							isControlValid = false;
							problems.add( getBundle().getString( "Validation.INTEGER" ) );
						}
						break;
					case FLOAT:
						parsedValue = valueConverter.parseFloat( controlName, controlValue );
						if( parsedValue == null )
						{
							isControlValid = false;
							problems.add( getBundle().getString( "Validation.FLOAT" ) );
						}
						break;
					case STRING:
						if( control instanceof Textbox )
						{
							// test if maxLength sizes are obeyed.
							Textbox textbox = (Textbox) control;
							if( (textbox.getMaxLength() > 0) && (controlValue.length() > textbox.getMaxLength()) )
							{
								isControlValid = false;
								problems.add( MessageFormat.format(
										getBundle().getString( "Validation.STRING.MaxLength" ), textbox.getMaxLength() ) );
							}
						}
						break;
					case BOOLEAN:
						parsedValue = valueConverter.parseBoolean( controlName, controlValue );
						if( parsedValue == null )
						{
							isControlValid = false;
							problems.add( getBundle().getString( "Validation.BOOLEAN" ) );
						}
						break;
					case DATE:
						parsedValue = valueConverter.parseDate( controlName, controlValue );
						if( parsedValue == null )
						{
							isControlValid = false;
							problems.add( getBundle().getString( "Validation.DATE" ) );
						}
						break;
					case URI:
						parsedValue = valueConverter.parseURI( controlName, controlValue );
						if( parsedValue == null )
						{
							isControlValid = false;
							problems.add( getBundle().getString( "Validation.URI" ) );
						}
						break;
					case USERDEFINED:
						break;
				}
			}
			else if( control.isRequired() && (control.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED) )
			{
				isControlValid = false;
				problems.add( getBundle().getString( "Validation.Required" ) );
			}
			else
			{
				ProcessConstants.AdeptDataType type = control.getDataType();
				if( type == ProcessConstants.AdeptDataType.USERDEFINED )
				{
					// empty values need no further validation
				}
			}
		}
		
		// fill the feedback JSON object.
		// if no problems array was found, the array will be empty per default.
		if( controlFeedback != null )
		{
			try
			{
				controlFeedback.put( "isValid", isControlValid );
				if( !isControlValid )
				{
					for( String problem : problems )
					{
						controlFeedback.append( "problems", problem );
					}
				}
			}
			catch( JSONException jse )
			{
				throw new RuntimeException( "Exception while adding to the feedback JSON object!", jse );
			}
		}
		
		return isControlValid;
	}
	
	
	/**
	 * Method that creates a byte array containing the current state of the activity.
	 *
	 * @param closing
	 *            decides if the agent should shut down after this task or not
	 * @return a byte array holding the state
	 */
	@Override
	protected byte[] serialiseState( boolean closing )
	{
		try
		{
			ByteArrayOutputStream state = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream( state );
			
			// serialize input values
			oos.writeObject( dataManager.getPostedValues() );
			
			// serialise posted files to a serializable structure
			Map<String,TempFileAttachment> postedFiles = dataManager.getPostedFiles();
			Map<String,SerializableAttachment> serializablePostedFiles = new HashMap<String,SerializableAttachment>();
			for( Entry<String,TempFileAttachment> att : postedFiles.entrySet() )
			{
				serializablePostedFiles.put( att.getKey(), new SerializableAttachment( att.getValue() ) );
			}
			oos.writeObject( serializablePostedFiles );
			
			state.close();
			return state.toByteArray();
		}
		catch( IOException ioe )
		{
			String msg = "Serialisation of the activity state failed.";
			logger.log( Level.SEVERE, msg, ioe );
			throw new ApplicationFailedException( msg, null, 1, ioe );
		}
	}
	
	
	/**
	 * Method that restores the state of the activity from a byte array.
	 *
	 * @param serialisedState
	 *            a byte array that describes the state
	 */
	@SuppressWarnings( "unchecked" )
	@Override
	protected void deserialiseState( byte[] serialisedState )
	{
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream( serialisedState );
			ObjectInputStream ois = new ObjectInputStream( bis );
			dataManager.setPostedValues( (Map<String,String>) ois.readObject() );
			
			try
			{
				// deserialise posted files from a serializable structure
				Map<String,SerializableAttachment> attachments = (Map<String,SerializableAttachment>) ois
						.readObject();
				dataManager.setRestoredPostedFiles( attachments );
			}
			catch( IOException e )
			{
				// the state may not contain any posted files
			}
		}
		catch( IOException ex )
		{
			String msg = String.format( "IOException encountered while deserialising the state of activity '%1$s'.",
					activityInstance );
			logger.log( Level.SEVERE, msg, ex );
			throw new ApplicationFailedException( msg, "", 1, ex );
		}
		catch( ClassNotFoundException ex )
		{
			String msg = String.format( "ClassNotFoundException encountered while deserialising the state of activity "
					+ "'%1$s'.",
					activityInstance );
			logger.log( Level.SEVERE, msg, ex );
			throw new ApplicationFailedException( msg, "", 1, ex );
		}
	}
	
	
	@Override
	public boolean isViewOnly()
	{
		return sessionContext.isViewOnly();
	}
	
	
	@Override
	public boolean isResumed()
	{
		return resumed;
	}
	
	
	@Override
	public String getSavepoint()
	{
		return savepoint;
	}
	
	
	@Override
	public String getURL()
	{
		return url;
	}
	
	
	@Override
	public int getAction()
	{
		return action;
	}
	
	
	@Override
	public ActivityData getActivityData()
	{
		return actData;
	}
	
	
	@Override
	public ActivityInstance getActivityInstance()
	{
		return localisedActInst;
	}
	
	
	@Override
	public ControlManager getControlManager()
	{
		return controlManager;
	}
	
	
	@Override
	public DBConnectionManager getDBConnectionManager()
	{
		return dbConnectionManager;
	}
	
	
	@Override
	public DataManager getDataManager()
	{
		return dataManager;
	}
	
	
	@Override
	public DateManager getDateManager()
	{
		return dateManager;
	}
	
	
	@Override
	public ValueConverter getValueConverter()
	{
		return valueConverter;
	}
	
	
	@Override
	public WebFormManager getFormManager()
	{
		return formManager;
	}
	
	
	@Override
	public InputParameterManager getInputParameterManager()
	{
		return inputParameterManager;
	}
	
	
	@Override
	public Logger getLogger()
	{
		return logger;
	}
	
	
	@Override
	public OutputParameterManager getOutputParameterManager()
	{
		return outputParameterManager;
	}
	
	
	@Override
	public ScriptManager getScriptManager()
	{
		return scriptManager;
	}
	
	
	@Override
	public SessionContext getSessionContext()
	{
		return sessionContext;
	}
	
	
	@Override
	public UDTManager getUDTManager()
	{
		return udtManager;
	}
	
	
	@Override
	public boolean isInPrintMode()
	{
		return false;
	}
	
	
	@Override
	public Locale getFormLocale()
	{
		return formLocale;
	}
	
	
	@Override
	public void setFormLocale( Locale locale )
	{
		formLocale = locale;
	}
	
	
	@Override
	public Messages getBundle()
	{
		if( messages == null )
		{
			Locale locale = getFormLocale();
			if( locale == null )
			{
				// if no locale was set, retrieve it from the user agent
				locale = getAgent().getLocale();
			}
			messages = WebFormMessagesLoader.forLocale( locale );
		}
		return messages;
	}
	
	
	@Override
	public String getResourceAsString( String simpleName, boolean external )
			throws FileNotFoundException, IOException
	{
		return super.getResourceAsString( simpleName, external );
	}
	
	
	@Override
	public String getResourceLink( String simpleName, boolean external )
	{
		return super.getResourceLink( simpleName, external );
	}
	
}
