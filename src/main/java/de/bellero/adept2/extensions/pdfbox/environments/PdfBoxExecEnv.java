package de.bellero.adept2.extensions.pdfbox.environments;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.util.io.IoTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.logging.Level;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Execution environment extracting the text of a PDF using PDFBox.
 * 
 */
public class PdfBoxExecEnv extends ExecutionEnvironment
{

	/** Configuration parameter:: whether to sort the text by position. */
	public static final String CONF_SORT_BY_POSITION = "SortByPosition";

	/** Configuration parameter:: whether to add more formatting. */
	public static final String CONF_ADD_MORE_FORMATTING = "AddMoreFormatting";

	/** Configuration parameter:: whether to remove \0 characters. */
	public static final String CONF_REMOVE_0 = "Remove0";

	/** Required input parameter:: the PDF. */
	public static final String IN_PARAM_PDF = "pdf";

	/** Required output parameter:: the extracted text. */
	public static final String OUT_PARAM_TEXT = "text";

	/** Optional output parameter:: the error code. */
	public static final String OUT_PARAM_ERROR_CODE = "errorCode";

	/** Optional output parameter:: the error message. */
	public static final String OUT_PARAM_ERROR_MESSAGE = "errorMessage";

	/**
	 * This name is used both as an optional input parameter and as a configuration key. The input
	 * parameter takes precedence over the configuration value.
	 */
	public static final String INPUT_PASSWORD = "password";

	/*
	 * Application failed.
	 */
	public static final long ERR_CODE_INPUT_PARAM = -1001;

	public static final long ERR_CODE_INPUT_PARAM_PASSWORD = -1002;

	public static final long ERR_CODE_OUTPUT_PARAM = -2000;


	/**
	 * The -3xxx codes arise in run(). Apart from the URI-to-URL conversion, they go through
	 * writeOrFail. The -1xxx and -2xxx codes are thrown from init() as
	 * ApplicationEnvironmentException.
	 */
	public static final long ERR_CODE_OPEN_PDF_FILE_UDT = -3101;

	public static final String ERR_STATE_OPEN_PDF_FILE_UDT = "PdfBoxExecutionEnvironment:PDF:FileUdt:IOException";

	public static final long ERR_CODE_OPEN_PDF_UDT = -3102;

	public static final String ERR_STATE_OPEN_PDF_UDT = "PdfBoxExecutionEnvironment:PDF:Udt:IOException";


	public static final long ERR_CODE_CREATE_URL_PDF_FILE_URI = -3201;

	public static final String ERR_STATE_CREATE_URL_PDF_FILE_URI = "PdfBoxExecutionEnvironment:PDF:Uri:MalformedURLException";

	public static final long ERR_CODE_OPEN_PDF_URI = -3202;

	public static final String ERR_STATE_OPEN_PDF_URI = "PdfBoxExecutionEnvironment:PDF:Uri:IOException";


	public static final long ERR_CODE_EXTRACT_TEXT = -3301;

	public static final String ERR_STATE_EXTRACT_TEXT = "PdfBoxExecutionEnvironment:PDF:ExtractText:IOException";

	/**
	 * In case of an encrypted PDF for which a password is required, it needs to be provided using this optional
	 * configuration value or input parameter.
	 */
	protected String password;

	/** Whether or not to extract the text sorted by position */
	protected boolean sortByPosition;

	/** Whether or not to add more formatting to the extracted text. */
	protected boolean addMoreFormatting;

	/** Whether or not to remove \0 characters from the extracted text. */
	protected boolean remove0;


	/**
	 * Creates a new environment adapter instance for the provided activity data.
	 * 
	 * @param actInst
	 *            the data of the activity instance
	 */
	public PdfBoxExecEnv(ActivityInstance actInst)
	{
		super(actInst);
	}


	@Override
	public void init(SessionContext sessContext)
	{
		super.init(sessContext);

		/*
		 * Read optional configuration values.
		 */
		sortByPosition = actData.getConfBoolean(CONF_SORT_BY_POSITION, Boolean.TRUE);
		addMoreFormatting = actData.getConfBoolean(CONF_ADD_MORE_FORMATTING, Boolean.FALSE);
		remove0 = actData.getConfBoolean(CONF_REMOVE_0, Boolean.TRUE);

		/*
		 * Check input parameters.
		 */

		ProcessModelParameter param = actData.requireInputParam(IN_PARAM_PDF);

		// loadPdf treats every type other than USERDEFINED as a URI, so it relies on this check to
		// reject other types.
		if ((ProcessConstants.AdeptDataType.URI != param.getDataType()) && (ProcessConstants.AdeptDataType.USERDEFINED != param.getDataType()))
		{
			String msg = "The PDF needs to be provided as URI or UDT input parameter."
					+ " The corresponding input parameter '%s' is of type %s.";
			msg = String.format(msg, IN_PARAM_PDF, param.getDataType());

			throw new ApplicationEnvironmentException(msg, ERR_CODE_INPUT_PARAM);
		}


		/*
		 * Check output parameters.
		 */

		param = actData.requireOutputParam(OUT_PARAM_TEXT);

		if (ProcessConstants.AdeptDataType.STRING != param.getDataType())
		{
			String msg = "The text extracted from the PDF ist stored in a STRING parameter."
					+ " The corresponding output parameter '%s' is of type %s.";
			msg = String.format(msg, OUT_PARAM_TEXT, param.getDataType());

			throw new ApplicationEnvironmentException(msg, ERR_CODE_OUTPUT_PARAM);
		}

		/*
		 * Read optional input parameter / configuration value.
		 */

		param = actData.getInputParam(INPUT_PASSWORD);

		// The type is checked only for the input parameter. A configuration value is read as a
		// string without a type check.
		if (null != param)
		{
			if (ProcessConstants.AdeptDataType.STRING != param.getDataType())
			{
				String msg = "The password for the PDF needs to be a STRING input parameter or configuration value."
						+ " The corresponding input output parameter '%s' is of type %s.";
				msg = String.format(msg, INPUT_PASSWORD, param.getDataType());

				throw new ApplicationEnvironmentException(msg, ERR_CODE_INPUT_PARAM_PASSWORD);
			}

			password = actData.readInputString(INPUT_PASSWORD);
		}
		else if (actData.hasConf(INPUT_PASSWORD))
		{
			password = actData.getConfString(INPUT_PASSWORD);
		}
		else
		{
			// Set on every init, so a value from an earlier init never carries over.
			password = "";
		}
	}


	@Override
	public void run()
	{
		// loadPdf runs as the resource expression. The wrapper is closed when the block exits,
		// also when the wrapped document is null.
		try (IoTools.Quiet<PDDocument> quiet = IoTools.quiet(logger, loadPdf()))
		{

			PDDocument pdf = quiet.getWrapped();

			// Null means loading failed and the failure has been written to the error output
			// parameters, so the text parameter is left unwritten.
			if (null != pdf)
			{
				try
				{
					PDFTextStripper pts = new PDFTextStripper();
					pts.setSortByPosition(sortByPosition);
					pts.setAddMoreFormatting(addMoreFormatting);
					String content = pts.getText(pdf);

					if (remove0)
					{
						content = content.replaceAll("\0", "");
					}

					// Only FINER logs the full extracted text, which may be large. FINE logs just
					// a notice.
					if (logger.isLoggable(Level.FINER))
					{
						String msg = "Extracted text from PDF:\n%s";
						msg = String.format(msg, content);
						logger.finer(msg);
					}
					else if (logger.isLoggable(Level.FINE))
					{
						String msg = "Extracted text from PDF.";
						logger.fine(msg);
					}

					writeParam(OUT_PARAM_TEXT, content);
				}
				catch (IOException ioe)
				{
					String msg = "Problems extracting the text from the PDF."
							+ " Make sure to provide the appropriate password in case of an encrypted PDF.";
					// A document that loaded but cannot be stripped, for example an encrypted one
					// with a wrong password, ends up here.
					writeOrFail(msg, ioe, ERR_STATE_EXTRACT_TEXT, ERR_CODE_EXTRACT_TEXT);
				}
			}

		} // of try-with-resources

		// Also reached when a failure was written to the error parameters. It is skipped whenever
		// ApplicationFailedException propagates.
		sessionContext.getRuntimeEnvironment().applicationClosed();
	}


	/**
	 * @return either an opened PDDocument or null if loading the PDF failed and the error has been written to the
	 *         error output parameters.
	 */
	private PDDocument loadPdf()
	{
		PDDocument ret = null;

		ProcessModelParameter inParam = actData.requireInputParam(IN_PARAM_PDF);

		// A UDT named "File" is unwrapped through FileUDT. Any other UDT has its raw content read
		// as the PDF.
		if (ProcessConstants.AdeptDataType.USERDEFINED == inParam.getDataType())
		{
			UDTValue udt = actData.readInputUDT(IN_PARAM_PDF);

			if ("File".equals(inParam.getUDTName()))
			{
				// The outer catch covers failures of the FileUDT constructor and of its close. The
				// inner catch covers opening the stream and loading. Both report the same code
				// with different messages.
				try (FileUDT fu = new FileUDT(udt, true) /* includeContent=TRUE */)
				{
					try (InputStream is = fu.getInputStream())
					{
						ret = PDDocument.load(is, password);

						if (logger.isLoggable(Level.FINER))
						{
							String msg = "Loaded PDF from file UDT (%s).";
							msg = String.format(msg, fu.getFileName());
							logger.finer(msg);
						}

					}
					catch (IOException ioe)
					{
						String msg = "Cannot open PDF file from FileUDT '%s' ('%s').";
						msg = String.format(msg, udt.getUserDefinedType(), fu.getFileName());

						writeOrFail(msg, ioe, ERR_STATE_OPEN_PDF_FILE_UDT, ERR_CODE_OPEN_PDF_FILE_UDT);
					}
				}
				catch (IOException ioe)
				{
					// The positional %1$s refers to the single format argument.
					String msg = "Cannot parse value of UDT '%1$s' as FileUDT having a PDF file as content.";
					msg = String.format(msg, udt.getUserDefinedType());
					writeOrFail(msg, ioe, ERR_STATE_OPEN_PDF_FILE_UDT, ERR_CODE_OPEN_PDF_FILE_UDT);
				}

			}
			else
			{
				try (InputStream is = udt.getInputStream())
				{
					ret = PDDocument.load(is, password);

					if (logger.isLoggable(Level.FINER))
					{
						String msg = "Loaded PDF from UDT content (%s).";
						msg = String.format(msg, udt.getUserDefinedType());
						logger.finer(msg);
					}
				}
				catch (IOException ioe)
				{
					String msg = "Cannot open PDF file from UDT '%s'.";
					msg = String.format(msg, udt.getUserDefinedType());

					writeOrFail(msg, ioe, ERR_STATE_OPEN_PDF_UDT, ERR_CODE_OPEN_PDF_UDT);
				}

			}
		}
		else
		{
			// types were already checked in init(.)

			URI uri = actData.readInputURI(IN_PARAM_PDF);
			// Declared outside the try so the later catch can put it in the message. The
			// conversion catch always throws, so url is assigned afterwards.
			URL url;

			try
			{
				url = uri.toURL();
			}
			catch (MalformedURLException mue)
			{
				String msg = "Cannot convert URI '%s' to URL for reading the PDF file.";
				msg = String.format(msg, uri);
				// Unlike the open failures, a failed conversion is always thrown and never written
				// to the error parameters.
				throw new ApplicationFailedException(msg, ERR_STATE_CREATE_URL_PDF_FILE_URI, ERR_CODE_CREATE_URL_PDF_FILE_URI, mue);
			}

			try (
					InputStream is = url.openStream())
			{
				ret = PDDocument.load(is, password);

				if (logger.isLoggable(Level.FINER))
				{
					String msg = "Loaded PDF from URI/URL '%s'.";
					msg = String.format(msg, url);
					logger.finer(msg);
				}
			}
			catch (IOException ioe)
			{
				String msg = "Cannot open PDF file from URL '%s'.";
				msg = String.format(msg, url);

				writeOrFail(msg, ioe, ERR_STATE_OPEN_PDF_URI, ERR_CODE_OPEN_PDF_URI);
			}

		}

		// Null when loading failed but the error was written to at least one error output
		// parameter.
		return ret;
	}


	/**
	 * Throws only when neither error output parameter exists. If at least one exists, the method
	 * returns normally and the caller goes on.
	 */
	private void writeOrFail(String msg, Throwable t, String errState, long errCode)
	{
		// non-short-circuit: both error parameters are written if present
		if ((!writeParam(OUT_PARAM_ERROR_CODE, errCode)) & (!writeParam(OUT_PARAM_ERROR_MESSAGE, msg)))
		{
			if (null == t)
			{
				throw new ApplicationFailedException(msg, errState, errCode);
			}
			else
			{
				throw new ApplicationFailedException(msg, errState, errCode, t);
			}
		}
	}


	/**
	 * Tries to write the value for the given output parameter, if it exists. Otherwise, this has no effect.
	 * 
	 * @param paramName
	 *            parameter name
	 * @param value
	 *            parameter value
	 * 
	 * @return TRUE if the parameter exists and value has been written, FALSE otherwise.
	 */
	protected boolean writeParam(String paramName, long value)
	{
		boolean ret = actData.hasOutputParam(paramName);

		if (ret)
		{
			actData.writeOutputInteger(paramName, value);
		}

		return ret;
	}


	/**
	 * Tries to write the value for the given output parameter, if it exists. Otherwise, this has no effect.
	 * 
	 * @param paramName
	 *            parameter name
	 * @param value
	 *            parameter value
	 * 
	 * @return TRUE if the parameter exists and value has been written, FALSE otherwise.
	 */
	protected boolean writeParam(String paramName, String value)
	{
		boolean ret = actData.hasOutputParam(paramName);

		if (ret)
		{
			actData.writeOutputString(paramName, value);
		}

		return ret;
	}

}
