/*
 * Runs a workflow activity that sends an HTTP GET or POST built from the activity's configuration
 * and input parameters, then writes the reply into its output parameters. run picks the operation
 * by name and retries it on I/O failure. op_get and op_post both read the URL, open the connection
 * and hand it to readResponse. createQuery turns every read parameter into a URL-encoded query,
 * which becomes the GET query string or the POST body. readResponse stores the status code and the
 * body, as either a string or a user-defined value, through the session's data context.
 */
package de.bellero.adept2.extensions.tools.environments;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.net.OvertrustfulSSLSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;

import javax.net.ssl.HttpsURLConnection;

public class HTTPComponent extends ExecutionEnvironment 
{
	/**
	 * Name under which this execution environment is identified.
	 */
	public static final String EC_NAME = "de.bellero.tools.net.HTTP";
		
	/**
	 * Compared exactly, case included, against the activity's operation name in run.
	 */
	public static final String OP_GET = "Get";
	public static final String OP_POST = "Post";
	
	/**
	 * Keys read from the activity configuration; timeouts are given in seconds.
	 */
	public static final String CONF_URL = "URL";
	public static final String CONF_ATTEMPTS = "Attempts";
	public static final String CONF_READ_TIMEOUT = "ReadTimeout";
	public static final String CONF_AUTO_ACCEPT_SSLCERT = "AutoAcceptSSLCert";
	public static final String CONF_RETURN_ERROR_RESPONSE = "ReturnErrorResponse";
	
	/**
	 * Output parameter names. readResponse writes the body to "response" and, only if the activity
	 * declares it, the status code to "responseCode".
	 */
	public static final String PARAM_OUT_RESPONSE = "response";
	public static final String PARAM_OUT_RESPONSE_CODE = "responseCode";

	
	/**
	 * activityInstance, sessionContext and actData used below are inherited fields of the
	 * superclass.
	 */
	public HTTPComponent(ActivityInstance activityInstance)
	{
		super(activityInstance);
	}

	@Override
	public void run()
	{
		ActivityConfiguration atc = activityInstance.getConfiguration();
		String opName = activityInstance.getOperationName();
		// A missing "Attempts" setting means one try. With a value of 0 or less the loop never
		// runs, and the application is reported closed without any request being sent.
		long attempts = atc.getInteger(HTTPComponent.CONF_ATTEMPTS) == null ? 1 : atc.getInteger(HTTPComponent.CONF_ATTEMPTS);
		
		// For example, with Attempts = 3 there are up to three tries, and the third IOException
		// becomes an ApplicationFailedException.
		while(attempts > 0)
		{
			try
			{
				if(opName.equals(OP_GET))
					op_get();
				else if(opName.equals(OP_POST))
					op_post();
				else
					throw new ApplicationEnvironmentException("Unknown operation encountered: " + opName, 0L);
				
				break;
			}
			catch (MalformedURLException ex)
			{
				String msg = "The provided URL doesn't seem to be valid!";
				throw new ApplicationEnvironmentException(msg, 0L, ex);
			}
			catch (IOException ex)
			{
				attempts--;
				if(attempts <= 0)
				{
					String msg = "An error occured while downloading the resource!";
					throw new ApplicationFailedException(msg, null, 0L, ex);
				}
			}
		}
		
		// Reached only after a successful request (or when no attempt ran), because every failure
		// path throws.
		sessionContext.getRuntimeEnvironment().applicationClosed();
	}

	/**
	 * Each of these control hooks returns false and takes no action.
	 */
	@Override
	public boolean close()
	{
		return false;
	}

	@Override
	public boolean reset()
	{
		return false;
	}

	@Override
	public boolean signal(int signal)
	{
		return false;
	}

	@Override
	public boolean suspend()
	{
		return false;
	}

	@Override
	public boolean kill()
	{
		return false;
	}
	
	private void op_get() throws MalformedURLException, IOException
	{
		ActivityConfiguration conf = activityInstance.getConfiguration();
		// The URL is fetched through actData under the "URL" key as a STRING.
		String urlString = actData.getDualInputValue(HTTPComponent.CONF_URL, ProcessConstants.AdeptDataType.STRING, String.class);
		Boolean autoAcceptSSLCert = conf.getBoolean(HTTPComponent.CONF_AUTO_ACCEPT_SSLCERT);
		
		if(autoAcceptSSLCert == null)
		{
			autoAcceptSSLCert = false;
		}
		
		URL url;
		HttpURLConnection urlConn = null;
		
		try
		{
			// Parameters are appended only if there are read parameters, so a plain URL is
			// requested unchanged when the activity has none.
			if(activityInstance.getParameters(ActivityConstants.AccessType.READ).size() > 0)
			{
				url = new URL(urlString);
				
				if(url.getQuery() == null)
				{
					urlString += "?" + createQuery();
				}
				else
				{
					urlString += "&" + createQuery();
				}
			}
			
			url = new URL(urlString);
			urlConn = (HttpURLConnection)url.openConnection();
			if(autoAcceptSSLCert && urlConn instanceof HttpsURLConnection)
			{
				((HttpsURLConnection)urlConn).setSSLSocketFactory(OvertrustfulSSLSocketFactory.getDefault_2());
			}
			urlConn.setDoInput(true);
			// Disables caching so each attempt reaches the server.
			urlConn.setUseCaches(false);	
			urlConn.setRequestMethod("GET");
			
			// readResponse sets the read timeout before asking for the status code, which is what
			// opens a GET connection.
			readResponse(urlConn);
			urlConn.disconnect();
		}
		finally
		{
			if(urlConn != null)
				urlConn.disconnect();
		}
	}
	
	private void op_post() throws MalformedURLException, IOException
	{
		ActivityConfiguration atc = activityInstance.getConfiguration();
		String urlString = actData.getDualInputValue(HTTPComponent.CONF_URL, ProcessConstants.AdeptDataType.STRING, String.class);
		Boolean autoAcceptSSLCert = atc.getBoolean(HTTPComponent.CONF_AUTO_ACCEPT_SSLCERT);
		
		if(autoAcceptSSLCert == null)
		{
			autoAcceptSSLCert = false;
		}
		
		URL url;
		HttpURLConnection urlConn = null;
		DataOutputStream out = null;
		
		try
		{
			url = new URL(urlString);
			urlConn = (HttpURLConnection)url.openConnection();
			if(autoAcceptSSLCert && urlConn instanceof HttpsURLConnection)
			{
				((HttpsURLConnection)urlConn).setSSLSocketFactory(OvertrustfulSSLSocketFactory.getDefault_2());
			}
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestMethod("POST");
			// Matches the body produced by createQuery, which is form-encoded name=value pairs.
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// getOutputStream connects, and a read timeout set after connecting is not applied.
			Long readTimeout = atc.getInteger(HTTPComponent.CONF_READ_TIMEOUT);
			// The timeout is configured in seconds, for example 30 gives 30000 ms; the default is
			// 10 minutes (600000 ms).
			urlConn.setReadTimeout(readTimeout == null ? 10 * 60 * 1000 : (int)(readTimeout * 1000));
	
			String content = createQuery();
			
			out = new DataOutputStream(urlConn.getOutputStream());
			// writeBytes keeps only the low byte of each char, which is enough because URLEncoder
			// output is plain ASCII.
			out.writeBytes(content);			
			out.flush();
			out.close();
			
			readResponse(urlConn);
			urlConn.disconnect();
		}
		finally
		{
			if(urlConn != null)
				urlConn.disconnect();
			if(out != null)
				out.close();
		}
	}
	
	/**
	 * Creates an URL query string from the activity's input parameters, e.g. "param1=value1&param2=value2".
	 * @return The URL query string.
	 */
	private String createQuery()
	{
		// Names and values are both UTF-8 URL-encoded. For example, parameter "a b" with value
		// "x&y" yields "a+b=x%26y". With no read parameters the result is an empty string.
		StringBuilder query = new StringBuilder();
		DataContext dataContext = sessionContext.getDataContext();
		
		// Collect parameters
		Collection<ProcessModelParameter> inParams = activityInstance.getParameters(ActivityConstants.AccessType.READ);
		
		// Retrieve the parameter values and start creating the query
		boolean first = true;
		for(ProcessModelParameter inParam : inParams)
		{
			try
			{
				String name = inParam.getName();
				String value = dataContext.retrieveStringParameterValue(inParam.getName());
				
				name = URLEncoder.encode(name, "UTF-8");
				value = URLEncoder.encode(value, "UTF-8");
				
				// The first pair gets no leading "&", so no separator is left dangling at either
				// end.
				if(first)
				{
					first = false;
				}
				else
				{
					query.append("&");
				}
				
				query.append(name).append("=").append(value);
			}
			catch (UnsupportedEncodingException ex)
			{
				String msg = "Encoding not supported: %s!";
				msg = String.format(msg, "UTF-8");
				throw new ApplicationEnvironmentException(msg, 0L, ex);
			}
			catch (InvalidDataTypeException ex)
			{
				String msg = "Input parameter '%s' does not have expected data type: %s!";
				msg = String.format(msg, inParam.getName(), ProcessConstants.AdeptDataType.STRING);
				// Data-type and missing-parameter failures carry the code -401000, while the
				// encoding failure uses 0.
				throw new ApplicationEnvironmentException(msg, -401000L, ex);
			}
			catch (NoSuchParameterException ex)
			{
				String msg = "Could not read string from input parameter '%s'! " +	"No such parameter!";
				msg = String.format(msg, inParam.getName());
				throw new ApplicationEnvironmentException(msg, -401000L, ex);
			}
		}
		
		return query.toString();
	}
	
	private void readResponse(HttpURLConnection urlConn) throws IOException
	{
		ActivityConfiguration conf = activityInstance.getConfiguration();
		DataContext dataContext = sessionContext.getDataContext();
		// Output parameters are looked up by name with WRITE access. The code parameter may be
		// absent and is then skipped.
		ProcessModelParameter responseParam = activityInstance.getParameter(HTTPComponent.PARAM_OUT_RESPONSE, ActivityConstants.AccessType.WRITE);
		ProcessModelParameter responseCodeParam = activityInstance.getParameter(HTTPComponent.PARAM_OUT_RESPONSE_CODE, ActivityConstants.AccessType.WRITE);
		InputStream response = null;
		
		try
		{
			Boolean returnErrorResponse = activityInstance.getConfiguration().getBoolean(HTTPComponent.CONF_RETURN_ERROR_RESPONSE);
			if(returnErrorResponse == null)
			{
				returnErrorResponse = Boolean.FALSE;
			}
			
			Long readTimeout = conf.getInteger(HTTPComponent.CONF_READ_TIMEOUT);
			if(readTimeout == null)
			{
				readTimeout = (long)10 * 60 * 1000;	// Default of 10 minutes
			}
			else
			{
				// Converts the configured seconds to milliseconds. The default is already in
				// milliseconds, so it is not multiplied.
				readTimeout *= 1000;
			}
			
			urlConn.setReadTimeout(readTimeout.intValue());
			
			// Get the response code (if parameter responseCode exists)
			if(responseCodeParam != null)
			{
				// getResponseCode is called before the body is read, so the code is stored even
				// when reading the body later fails.
				dataContext.storeIntegerParameterValue(PARAM_OUT_RESPONSE_CODE, urlConn.getResponseCode());
			}
			
			// Get an input stream, which is either an error input stream or a normal input stream
			if(returnErrorResponse)
			{
				try
				{
					// For error status codes getInputStream throws IOException. When error replies
					// are wanted, the error stream is used instead.
					response = urlConn.getInputStream();
				}
				catch(IOException ex)
				{
					InputStream errorStream = urlConn.getErrorStream();
					if (errorStream == null) 
					{
						// Rethrowing with no error stream lets run count this as a failed attempt
						// and retry.
						throw ex;
					}
					else 
					{
						response = errorStream;
					}
				}
			}
			else
			{				
				response = urlConn.getInputStream();
			}
			
			// Get the output data type (one of UDT or String)
			if(responseParam.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED)
			{
				// Reads the whole body in 16 KiB chunks into memory and wraps it as a user-defined
				// value named by the parameter's UDT name.
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[16384];
				int bytesRead;
				
				while((bytesRead = response.read(buffer)) > -1)
				{
					data.write(buffer, 0, bytesRead);
				}
				
				UDTValue udtValue = new ADEPT2UDTValue(responseParam.getUDTName(), data.toByteArray());
				dataContext.storeUDTParameterValue(PARAM_OUT_RESPONSE, udtValue);
			}
			else if(responseParam.getDataType() == ProcessConstants.AdeptDataType.STRING)
			{
				Reader reader = null;
				StringBuilder responseString;
				
				try
				{
					// The body is always decoded as UTF-8, whatever charset the server reports.
					reader = new InputStreamReader(response, "UTF-8");
					
					responseString = new StringBuilder();
					char[] buffer = new char[8192];
					int charsRead;
					
					while((charsRead = reader.read(buffer)) > -1)
					{
						responseString.append(buffer, 0, charsRead);
					}
					
					reader.close();
				}
				finally
				{
					if(reader != null)
						reader.close();
				}
				
				dataContext.storeStringParameterValue(PARAM_OUT_RESPONSE, responseString.toString());
			}			
			else
			{
				// Any data type other than USERDEFINED or STRING is rejected with code 0 after the
				// body stream has been opened. The finally block still closes it.
				String msg = "The output parameter '%s' must either have one of the data types %s and %s! It has the data type %s.";
				msg = String.format(msg, PARAM_OUT_RESPONSE, ProcessConstants.AdeptDataType.USERDEFINED, ProcessConstants.AdeptDataType.STRING, responseParam.getDataType());
				throw new ApplicationEnvironmentException(msg, 0L);
			}
			
			// The result of FileTools.close replaces response before the finally block runs
			// closeQuietly on it.
			response = FileTools.close(response);
		}
		catch (InvalidDataTypeException ex)
		{
			// The expected type comes from the exception, not from the parameter, so the message
			// names the type the data context required.
			String msg = "The output parameter '%s' does not have its expected data type '%s'.";
			msg = String.format(msg, responseParam.getName(), ex.getExpectedDataType());
			throw new ApplicationEnvironmentException(msg, -401000L, ex);
		}
		catch (NoSuchParameterException ex)
		{
			String msg = "Could not write to output parameter '%s'! " +	"No such parameter!";
			msg = String.format(msg, responseParam.getName());
			throw new ApplicationEnvironmentException(msg, -401000L, ex);
		}
		finally
		{
			FileTools.closeQuietly(response);
		}
	}
}
