/*
 * Moves process data between files and activity parameters: readFromFile fills each parameter the
 * activity writes from a file, and writeToFile writes each parameter the activity reads to a file.
 * STRING parameters are decoded or encoded as text with a configurable charset, while USERDEFINED
 * parameters are copied as raw bytes into or out of a UDT value. Each parameter's own
 * configuration supplies its file location, encoding and append mode through the private getters
 * at the end. run dispatches on the operation name and then tells the runtime environment the
 * application has closed.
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
import de.bellero.adept2.util.FileTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Collection;

public class FileIOComponent extends ExecutionEnvironment
{

	public static final String EC_NAME = "de.bellero.tools.FileIO";

	/**
	 * These keys are looked up in each parameter's own configuration, not the activity's; FileURI
	 * takes precedence over FileURIParameter, and Append only matters for writing.
	 */
	public static final String	PCONF_INOUT_ENCODING				= "Encoding";
	public static final String	PCONF_INOUT_FILEURI					= "FileURI";
	public static final String	PCONF_INOUT_FILEURI_PARAMETER		= "FileURIParameter";
	public static final String	PCONF_IN_APPEND						= "Append";


	/**
	 * Matched with equals in run, so the operation name must match exactly, including case.
	 */
	public static final String	OP_READ_FROM_FILE					= "readFromFile";
	public static final String	OP_WRITE_TO_FILE					= "writeToFile";

	
	public FileIOComponent(ActivityInstance activityInstance)
	{
		super(activityInstance);
	}

	/**
	 * applicationClosed is reached only when the chosen operation returns normally; an unknown
	 * name or any exception thrown by an operation leaves it uncalled.
	 */
	@Override
	public void run() 
	{	
		// 1.) select and execute the operation chosen by the user
		if(activityInstance.getOperationName().equals(OP_READ_FROM_FILE))
			op_readFromFile();
		else if(activityInstance.getOperationName().equals(OP_WRITE_TO_FILE))
			op_writeToFile();
		else
			throw new ApplicationEnvironmentException("Unknown operation encountered: " + activityInstance.getOperationName(), 0L);

		// 2.) close this application environment
		sessionContext.getRuntimeEnvironment().applicationClosed();
	}	
	
	/**
	 * These control requests all return false without acting; the component does its whole job
	 * inside run.
	 */
	@Override
	public boolean close() {return false;}
	
	@Override
	public boolean reset() {return false;}
	
	@Override
	public boolean signal(int signal) {return false;}

	@Override
	public boolean suspend() {return false;}
	
	@Override
	public boolean kill() {return false;}

	
	/**
	 * The file location is resolved before the type check, so every written parameter needs a
	 * resolvable URI even if its type is neither STRING nor USERDEFINED and it is then skipped.
	 */
	private void op_readFromFile()
	{	
		// Collect parameters
		Collection<ProcessModelParameter> outParams = activityInstance.getParameters(ActivityConstants.AccessType.WRITE);
		
		for(ProcessModelParameter outParam : outParams)
		{
			URI fileURI = getFileURI(outParam, ActivityConstants.AccessType.WRITE);
			// new File(URI) accepts only an absolute hierarchical "file:" URI and throws
			// IllegalArgumentException otherwise, which this method does not catch.
			File inputFile = new File(fileURI);
			
			if(outParam.getDataType() == ProcessConstants.AdeptDataType.STRING)
			{	
				FileInputStream fis = null;

				try
				{
					fis = new FileInputStream(inputFile);
					// A reader built from a Charset replaces malformed input with the replacement
					// character instead of failing, so badly encoded bytes never reach the
					// IOException handler.
					InputStreamReader isr = new InputStreamReader(fis, getCharset(outParam));
					
					// The byte length is only a capacity hint: a 1000-byte UTF-8 file with
					// multi-byte characters decodes to fewer than 1000 chars, and the builder
					// grows if it ever needs more.
					StringBuilder sb = new StringBuilder((int)inputFile.length());
					char[] buffer = new char[16384];
					int charsRead;
					
					while((charsRead = isr.read(buffer)) > -1)
					{
						sb.append(buffer, 0, charsRead);
					}
					
					isr = FileTools.close(isr);
					
					// Store the data to the process data context
					try
					{
						sessionContext.getDataContext().storeStringParameterValue(outParam.getName(), sb.toString());
					}
					catch (InvalidDataTypeException ex)
					{
						// Type mismatches are reported with code 1100004 and missing parameters
						// with -401000; getFileURI and writeToFile use the same pair.
						String msg = "Could not store string to output parameter '%s'!" + "Invalid data type '%s', expected '%s'!";
						msg = String.format(msg, outParam.getName(), ex.getActualDataType(), ex.getExpectedDataType());
						throw new ApplicationEnvironmentException(msg, 1100004L, ex);
					}
					catch (NoSuchParameterException ex)
					{
						String msg = "Could not store string to output parameter '%s'!" + "No such parameter!";
						msg = String.format(msg, outParam.getName());
						throw new ApplicationEnvironmentException(msg, -401000L, ex);
					}
				}
				catch (IOException ex)
				{
					String msg = "The was an error reading the file '%s'!";
					msg = String.format(msg, fileURI);
					throw new ApplicationFailedException(msg, null, 0L, ex);
				}
				finally
				{
					// Runs on every path, so the stream is also closed when storing the value
					// throws.
					FileTools.closeQuietly(fis);
				}
			}
			else if(outParam.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED)
			{
				FileInputStream fis = null;
				
				try
				{
					fis = new FileInputStream(inputFile);
					
					// The whole file is read into one array sized from its length; a 0-byte file
					// gives an empty array, the loop is skipped, and an empty UDT value is stored.
					int bytesTotal = (int)inputFile.length();
					byte[] buffer = new byte[bytesTotal];
					int bytesRead;
					int bytesReadTotal = 0;
					
					// A single read may return fewer bytes than requested, so reading continues at
					// the current offset until the array is full.
					while(bytesReadTotal < bytesTotal)
					{
						bytesRead = fis.read(buffer, bytesReadTotal, bytesTotal - bytesReadTotal);
						// TODO Now may run into endless loop if bytesRead is -1, e.g. end of file
						// reached... Need some more elegant handling!
						bytesReadTotal += bytesRead;
					}
					
					fis = FileTools.close(fis);
					
					// Store the data to the process data context
					UDTValue udtValue = new ADEPT2UDTValue(outParam.getUDTName(), buffer);
					
					try
					{
						sessionContext.getDataContext().storeUDTParameterValue(outParam.getName(), udtValue);
					}
					catch (Exception e)
					{
						String msg = "Could not store UDT to output parameter '%s'!";
						msg = String.format(msg, outParam.getName());
						throw new ApplicationEnvironmentException(msg, 0L);
					}
				}
				catch (IOException ex)
				{
					String msg = "The was an error reading the file '%s'!";
					msg = String.format(msg, fileURI);
					throw new ApplicationFailedException(msg, null, 0L, ex);
				}
				finally
				{
					FileTools.closeQuietly(fis);
				}
			}
		}
	}
	
	/**
	 * Only STRING and USERDEFINED parameters are handled; any other read parameter is skipped
	 * before its URI is resolved.
	 */
	private void op_writeToFile()
	{
		// Collect parameters
		Collection<ProcessModelParameter> inParams = activityInstance.getParameters(ActivityConstants.AccessType.READ);
		
		// Retrieve the file values start writing
		for(ProcessModelParameter inParam : inParams)
		{
			if(inParam.getDataType() == ProcessConstants.AdeptDataType.STRING)
			{
				URI fileURI = getFileURI(inParam, ActivityConstants.AccessType.READ);
				File outputFile = new File(fileURI);
				FileOutputStream fos = null;
				
				try
				{
					// With append false the file is truncated if it exists; it is created if it
					// does not.
					fos = new FileOutputStream(outputFile, getWriteAppend(inParam));
					// An OutputStreamWriter built from a Charset replaces characters the charset
					// cannot encode instead of throwing.
					OutputStreamWriter osw = new OutputStreamWriter(fos, getCharset(inParam));
					
					String string;					
					try
					{
						string = sessionContext.getDataContext().retrieveStringParameterValue(inParam.getName());
					}
					catch (InvalidDataTypeException e)
					{					
						String msg = "Could not read string from input parameter '%s'!" + 
								"Invalid data type '%s', expected '%s'!";
						msg = String.format(msg, inParam.getName(), e.getActualDataType(), e.getExpectedDataType());
						throw new ApplicationEnvironmentException(msg, 1100004L);
					}
					catch (NoSuchParameterException e)
					{
						String msg = "Could not read string from input parameter '%s'!" + "No such parameter!";
						msg = String.format(msg, inParam.getName());
						throw new ApplicationEnvironmentException(msg, -401000L);						
					}
					
					osw.append(string);
					// The writer itself must be closed, because its encoder holds characters that
					// reach the file only on flush or close, and the finally block closes only
					// fos.
					osw = FileTools.close(osw);
				}
				catch (IOException ex)
				{
					String msg = "There was an error writing the file '%s'!";
					msg = String.format(msg, fileURI);
					throw new ApplicationFailedException(msg, null, 0L, ex);
				}
				finally
				{
					FileTools.closeQuietly(fos);
				}
			}
			else if(inParam.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED)
			{
				URI fileURI = getFileURI(inParam, ActivityConstants.AccessType.READ);
				File outputFile = new File(fileURI);
				FileOutputStream fos = null;
				
				try
				{
					fos = new FileOutputStream(outputFile, getWriteAppend(inParam));
					UDTValue udtValue;
					
					try
					{
						udtValue = sessionContext.getDataContext().retrieveUDTParameterValue(inParam.getName());
					}
					catch (Exception e)
					{
						String msg = "Could not read UDT from input parameter '%s'!";
						msg = String.format(msg, inParam.getName());
						throw new ApplicationEnvironmentException(msg, 0L);
					}
				
					// The UDT value is streamed in 16 KB chunks until read returns -1, so the
					// whole value is never held in one extra array.
					InputStream udtStream = udtValue.getValueAsStream();
					byte[] buffer = new byte[16384];
					int bytesRead;
					
					while((bytesRead = udtStream.read(buffer, 0, buffer.length)) > -1)
					{
						fos.write(buffer, 0, bytesRead);
					}
					
					fos = FileTools.close(fos);
				}
				catch (IOException ex)
				{
					String msg = "The was an error writing the file '%s'!";
					msg = String.format(msg, fileURI);
					throw new ApplicationFailedException(msg, null, 0L, ex);
				}
				finally
				{
					FileTools.closeQuietly(fos);
				}
			}
		}
	}
	
	/**
	 * A literal FileURI in the parameter's configuration wins; otherwise FileURIParameter names a
	 * process parameter whose URI value is fetched from the data context.
	 */
	private URI getFileURI(ProcessModelParameter param, ActivityConstants.AccessType accessType) throws ApplicationEnvironmentException
	{
		ActivityConfiguration pconf = param.getConfiguration();
		URI fileURI;
		
		if(pconf.getString(FileIOComponent.PCONF_INOUT_FILEURI) != null)
		{
			// URI.create throws IllegalArgumentException for malformed syntax, and that is not
			// caught here.
			fileURI = URI.create(pconf.getString(FileIOComponent.PCONF_INOUT_FILEURI));
		}
		else
		{
			String fileURIParam = pconf.getString(FileIOComponent.PCONF_INOUT_FILEURI_PARAMETER);
			
			try
			{
				fileURI = sessionContext.getDataContext().retrieveURIParameterValue(fileURIParam);
			}
			catch (InvalidDataTypeException e)
			{
				// accessType only chooses the word "input" or "output" for the error message.
				String temp = accessType == ActivityConstants.AccessType.READ ? "input" : "output";
				String msg = "Could not retrieve file URI from %s parameter '%s'!" + "Invalid data type '%s', expected '%s'!";
				msg = String.format(msg, temp, fileURIParam, e.getActualDataType(), e.getExpectedDataType());
				throw new ApplicationEnvironmentException(msg, 1100004L);
			}
			catch (NoSuchParameterException e)
			{
				String temp = accessType == ActivityConstants.AccessType.READ ? "input" : "output";
				String msg = "Could not retrieve file URI from %s parameter '%s'!" + "No such parameter!";
				msg = String.format(msg, temp, fileURIParam);
				throw new ApplicationEnvironmentException(msg, -401000L);
			}
		}
		
		return fileURI;
	}
	
	/**
	 * Without an Encoding entry, UTF-8 is used. Illegal or unsupported charset names both arrive
	 * as IllegalArgumentException subclasses and become an ApplicationEnvironmentException.
	 */
	private Charset getCharset(ProcessModelParameter param) throws ApplicationEnvironmentException
	{
		ActivityConfiguration pconf = param.getConfiguration();
		String encoding = pconf.getString(FileIOComponent.PCONF_INOUT_ENCODING);
		if(encoding == null)
		{
			encoding = "UTF-8";
		}
		Charset charset;
		
		try
		{
			charset = Charset.forName(encoding);
		}
		catch (IllegalArgumentException ex)
		{
			String msg = "The encoding '%s' is not available!";
			msg = String.format(msg, encoding);
			throw new ApplicationEnvironmentException(msg, 0L, ex);
		}
		
		return charset;
	}
	
	/**
	 * Without an Append entry the result is false, which makes the FileOutputStream overwrite the
	 * file.
	 */
	private boolean getWriteAppend(ProcessModelParameter param)
	{
		ActivityConfiguration pconf = param.getConfiguration();
		Boolean append = pconf.getBoolean(FileIOComponent.PCONF_IN_APPEND);
		if(append == null)
		{
			append = Boolean.FALSE;
		}
		return append;		
	}	

	
}
