package de.bellero.adept2.extensions.tess4j.environments;

import com.innovatrics.mrz.MrzFinderUtil;
import com.innovatrics.mrz.MrzNotFoundException;
import com.innovatrics.mrz.MrzParseException;
import com.innovatrics.mrz.MrzParser;
import com.innovatrics.mrz.MrzRecord;
import com.innovatrics.mrz.types.MrzDate;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.time.CalendarTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.logging.Level;

import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;

/**
 * Execution environment recognising the MRZ of an image with Tesseract (using the ocrb or ocrb_int trained data) and
 * parsing the recognised MRZ.
 *
 */
public class MrzTess4jExecEnv extends ExecutionEnvironment {

	/** Path to the Tesseract trained data files inside this JAR. */
	protected static final String DATA_PATH = "/nl/tessdata/";

	protected static final String DATA_FILE_EXTENSION = ".traineddata";

	/**
	 * Selected when UseBestRecognition is FALSE or not configured.
	 */
	protected static final String FAST_DATA = "ocrb_int";

	/**
	 * Selected only when UseBestRecognition is TRUE.
	 */
	protected static final String BEST_DATA = "ocrb";

	// activity configuration

	/** Value needs to be TRUE for the best data, FALSE for the fast data. */
	public static final String CONF_BEST_RECOGNITION = "UseBestRecognition";

	// activity in parameters

	/** Image to be scanned for the MRZ. */
	public static final String IN_PARAM_IMAGE = "Image";

	/**
	 * Parameter configuration of the image input. It is read only for non-File UDTs, to supply the
	 * file extension, for example "jpg".
	 */
	public static final String PARAM_CONF_IMAGE_TYPE = "ImageType";

	// activity out parameters (MRZ data)

	/** MRZ type/format. */
	public static final String OUT_PARAM_TYPE = "Type";

	/** MRZ country code. */
	public static final String OUT_PARAM_COUNTRY = "Country";

	/** Document number. */
	public static final String OUT_PARAM_DOC_NUMBER = "DocumentNumber";

	/** Name/surname. */
	public static final String OUT_PARAM_SURNAME = "Surname";

	/** Given names. */
	public static final String OUT_PARAM_GIVEN_NAMES = "GivenNames";

	/** Date of birth. */
	public static final String OUT_PARAM_DATE_OF_BIRTH = "DateOfBirth";

	/** Sex. */
	public static final String OUT_PARAM_SEX = "Sex";

	/** Date of expiry. */
	public static final String OUT_PARAM_DATE_OF_EXPIRY = "DateOfExpiry";

	/** MRZ nationality code. */
	public static final String OUT_PARAM_NATIONALITY = "Nationality";

	/** Recognised MRZ text. */
	public static final String OUT_PARAM_MRZ = "MRZ";

	// activity out parameters (error data)

	/** Error code. */
	public static final String OUT_PARAM_ERROR_CODE = "ErrorCode";

	/** Error message. */
	public static final String OUT_PARAM_ERROR_MESSAGE = "ErrorMessage";


	// Errors

	public static final long ERR_CODE_INPUT_PARAM = -1000;


	/**
	 * Cannot create the temporary directory.
	 */
	public static final long ERR_CODE_CREATE_TEMP_DIR = -3001;

	public static final String ERR_STATE_CREATE_TEMP_DIR = "MrzTess4jExecutionEnvironment:TempDir:Create:IOException";


	/**
	 * Cannot retrieve data.
	 */
	public static final long ERR_CODE_RETRIEVE_TRAIN_DATA = -3011;

	public static final String ERR_STATE_RETRIEVE_TRAIN_DATA = "MrzTess4jExecutionEnvironment:TrainData:Retrieve:IOException";

	/**
	 * Cannot create the temporary data directory.
	 */
	public static final long ERR_CODE_CREATE_TRAIN_DATA_DIR = -3012;

	public static final String ERR_STATE_CREATE_TRAIN_DATA_DIR = "MrzTess4jExecutionEnvironment:TrainDataDir:Create:IOException";

	/**
	 * Cannot copy data.
	 */
	public static final long ERR_CODE_COPY_TRAIN_DATA = -3012;

	public static final String ERR_STATE_COPY_TRAIN_DATA = "MrzTess4jExecutionEnvironment:TrainData:Copy:IOException";


	/**
	 * Cannot create the temporary image file from file user data type.
	 */
	public static final long ERR_CODE_CREATE_IMG_FILE_FILE_UDT = -3021;

	public static final String ERR_STATE_CREATE_IMG_FILE_FILE_UDT = "MrzTess4jExecutionEnvironment:ImgFile:FileUdt:Create:IOException";

	/**
	 * Cannot copy the image data from file user data type to temporary image file.
	 */
	public static final long ERR_CODE_COPY_IMG_FILE_FILE_UDT = -3022;

	public static final String ERR_STATE_COPY_IMG_FILE_FILE_UDT = "MrzTess4jExecutionEnvironment:ImgFile:FileUdt:Copy:IOException";


	/**
	 * Cannot copy the image data from UDT to temporary image file.
	 */
	public static final long ERR_CODE_COPY_IMG_FILE_UDT = -3030;

	public static final String ERR_STATE_COPY_IMG_FILE_UDT = "MrzTess4jExecutionEnvironment:ImgFile:Udt:Copy:IOException";


	/**
	 * Cannot generate a URL for the image data URI for copying to temporary directory.
	 */
	public static final long ERR_CODE_CREATE_URL_IMG_FILE_URI = -3101;

	public static final String ERR_STATE_CREATE_URL_IMG_FILE_URI =
			"MrzTess4jExecutionEnvironment:ImgFile:Uri:MalformedURLException";

	/**
	 * Cannot copy image data URI to temporary directory.
	 */
	public static final long ERR_CODE_COPY_IMG_FILE_URI = -3102;

	public static final String ERR_STATE_COPY_IMG_FILE_URI = "MrzTess4jExecutionEnvironment:ImgFile:Uri:IOException";


	/**
	 * TesseractException running the OCR on the MRZ.
	 */
	public static final long ERR_CODE_TESSERACT = -10000;

	public static final String ERR_STATE_TESSERACT = "MrzTess4jExecutionEnvironment:Tesseract:TesseractException";


	/**
	 * RuntimeException running the OCR on the MRZ.
	 */
	public static final long ERR_CODE_RE_TESSERACT = -10010;

	public static final String ERR_STATE_RE_TESSERACT = "MrzTess4jExecutionEnvironment:Tesseract:RuntimeException";


	/**
	 * Error running the OCR on the MRZ.
	 */
	public static final long ERR_CODE_ERR_TESSERACT = -10020;

	public static final String ERR_STATE_ERR_TESSERACT = "MrzTess4jExecutionEnvironment:Tesseract:Error";


	/**
	 * MRZ not found in OCR output.
	 */
	public static final long ERR_CODE_MRZ_NOT_FOUND = -20000;

	public static final String ERR_STATE_MRZ_NOT_FOUND = "MrzTess4jExecutionEnvironment:MRZ:MrzNotFoundException";


	/**
	 * RuntimeException running the parse on the MRZ.
	 */
	public static final long ERR_CODE_RE_MRZ_PARSE = -20010;

	public static final String ERR_STATE_RE_MRZ_PARSE = "MrzTess4jExecutionEnvironment:Tesseract:RuntimeException";


	/**
	 * Error running the parse on the MRZ.
	 */
	public static final long ERR_CODE_ERR_MRZ_PARSE = -20020;

	public static final String ERR_STATE_ERR_MRZ_PARSE = "MrzTess4jExecutionEnvironment:Tesseract:Error";


	/**
	 * Parsing of the MRZ failed.
	 */
	public static final long ERR_CODE_MRZ_PARSE = -25000;

	public static final String ERR_STATE_MRZ_PARSE = "MrzTess4jExecutionEnvironment:MRZ:MrzParseException";


	// MRZ validation:

	public static final long ERR_CODE_MRZ_COMPOSITE_INVALID = -25050;

	public static final String ERR_STATE_COMPOSITE_INVALID = "MrzTess4jExecutionEnvironment:MRZ:Invalid:Composite";


	/**
	 * The MRZ validation codes below are reported only for the first check that fails in run.
	 */
	public static final long ERR_CODE_MRZ_DATE_OF_BIRTH_INVALID = -25055;

	public static final String ERR_STATE_MRZ_DATE_OF_BIRTH_INVALID = "MrzTess4jExecutionEnvironment:MRZ:Invalid:DateOfBirth";


	public static final long ERR_CODE_MRZ_DOCUMENT_NUMBER_INVALID = -25060;

	public static final String ERR_STATE_MRZ_DOCUMENT_NUMBER_INVALID = "MrzTess4jExecutionEnvironment:MRZ:Invalid:DocumentNumber";


	public static final long ERR_CODE_MRZ_EXPIRATION_DATE_INVALID = -25065;

	public static final String ERR_STATE_MRZ_EXPIRATION_DATE_INVALID = "MrzTess4jExecutionEnvironment:MRZ:Invalid:ExpirationDate";


	// user environment

	/** The image file on which the Tesseract OCR will be performed. */
	protected File imgFile;

	/** The data directory wherein the trained data lies. */
	protected File dataDir;

	/** Language, to be set to either 'ocrb' or 'ocrb_int' depending on the best recognition setting. */
	protected String language;

	/** Debug log file for Tesseract. */
	protected File logFile;


	/**
	 * Constructor.
	 * @param actInst the activity instance context of the execution environment.
	 */
	public MrzTess4jExecEnv(ActivityInstance actInst) {
		super(actInst);
	}


	/**
	 * Initialization (to be called prior to the run).
	 * @param sessContext to access the session / thread data storage.
	 */
	@Override
	public void init(SessionContext sessContext) {
		super.init(sessContext);

		// input: establish the image file
		ProcessModelParameter inParam = actData.requireInputParam(IN_PARAM_IMAGE);
		File tempDir = null;

		// Only URI and user-defined data types can be copied to a local file. Anything else fails
		// before any temp directory is created.
		if ((ProcessConstants.AdeptDataType.URI != inParam.getDataType())
				&& (ProcessConstants.AdeptDataType.USERDEFINED != inParam.getDataType())) {
			String msg = "The image data needs to be provided as URI or UDT input parameter. "
					+ "The corresponding input parameter '%s' is of type %s.";
			msg = String.format(msg, IN_PARAM_IMAGE, inParam.getDataType());
			throw new ApplicationEnvironmentException(msg, ERR_CODE_INPUT_PARAM);
		} else {

			try {
				tempDir = FileTools.createTempFile(null, "tesseractActivity", true);
			} catch (IOException ioe) {
				String msg = "Cannot create directory '%s' within the temp directory for Tesseract."
						+ " Tesseract needs a place to store some files locally.";
				msg = String.format(msg, "tesseractActivity");
				throw new ApplicationFailedException(msg, ERR_STATE_CREATE_TEMP_DIR, ERR_CODE_CREATE_TEMP_DIR, ioe);
			}

			// copying the image data is required since Tesseract needs the image as local file
			if (ProcessConstants.AdeptDataType.USERDEFINED == inParam.getDataType()) {
				UDTValue udt = actData.readInputUDT(IN_PARAM_IMAGE);

				if ("File".equals(inParam.getUDTName())) {
					FileUDT fu = new FileUDT(udt);
					// The session ID prefix makes the file name differ per session. getBaseName
					// drops any directories carried by the FileUDT file name.
					String fileName = String.format("%s_%s", sessContext.getSessionID(), getBaseName(fu.getFileName()));

					if (logger.isLoggable(Level.FINER)) {
						String msg = "Found file UDT, trying to write content to the temporary file '%s/%s'.";
						msg = String.format(msg, tempDir, fileName);
						logger.finer(msg);
					}

					try {
						imgFile = FileTools.createTempFile(tempDir, fileName, false);
					} catch (IOException ioe) {
						String msg = "Cannot create image file '%s/%s' from FileUDT."
								+ " Tesseract needs the image locally.";
						msg = String.format(msg, tempDir, fu.getFileName());
						throw new ApplicationFailedException(msg, ERR_STATE_CREATE_IMG_FILE_FILE_UDT,
								ERR_CODE_CREATE_IMG_FILE_FILE_UDT, ioe);
					}

					// copy the data
					try (OutputStream os = new FileOutputStream(imgFile)) {
						os.write(fu.getData());
					} catch (IOException ioe) {
						String msg = "Cannot copy image file '%s' from FileUDT. Tesseract needs the image locally.";
						msg = String.format(msg, imgFile);
						throw new ApplicationFailedException(msg, ERR_STATE_COPY_IMG_FILE_FILE_UDT,
								ERR_CODE_COPY_IMG_FILE_FILE_UDT, ioe);
					}
				} else {
					// non file UDT, need to get the image type/file extension, e.g 'jpg' to copy it properly
					String ext = actData.requireParamConfString(ActivityConstants.AccessType.READ, IN_PARAM_IMAGE,
							PARAM_CONF_IMAGE_TYPE);

					// The configured extension is appended after a dot, so it is given without
					// one. Example: "jpg" gives "<sessionID>.jpg".
					String fileName = String.format("%s.%s", sessContext.getSessionID(), ext);
					if (logger.isLoggable(Level.FINER)) {
						String msg = "Found UDT with image type/file extension '%s'."
								+ " Trying to write content to the temporary file '%s/%s'.";
						msg = String.format(msg, ext, tempDir, fileName);
						logger.finer(msg);
					}

					// copy the data
					try (InputStream is = udt.getValueAsStream()) {
						// The file is created inside the stream try, so a creation failure also
						// reports ERR_CODE_COPY_IMG_FILE_UDT. In that case imgFile may still be
						// null in the message.
						imgFile = FileTools.createTempFile(tempDir, fileName, false);
						try (OutputStream os = new FileOutputStream(imgFile)) {
							StreamTools.copyStreamToStream(is, os);
						}
					} catch (IOException ioe) {
						String msg = "Cannot copy image file '%s' from UDT. Tesseract needs the image locally.";
						msg = String.format(msg, imgFile);
						throw new ApplicationFailedException(msg, ERR_STATE_COPY_IMG_FILE_UDT,
								ERR_CODE_COPY_IMG_FILE_UDT, ioe);
					}
				}
			} else {
				URI uri = actData.readInputURI(IN_PARAM_IMAGE);

				// convert URI to URL for obtaining an input stream
				URL url = null;

				try {
					// A relative URI makes toURL throw IllegalArgumentException, which is not
					// caught here. Only MalformedURLException is mapped to an error code.
					url = uri.toURL();
				} catch (MalformedURLException mue) {
					String msg = "Cannot convert URI '%s' to URL for copying the image file. "
							+ "Tesseract needs the image locally.";
					msg = String.format(msg, uri);
					throw new ApplicationFailedException(msg, ERR_STATE_CREATE_URL_IMG_FILE_URI,
							ERR_CODE_CREATE_URL_IMG_FILE_URI, mue);
				}

				String fileName = String.format("%s_%s", sessContext.getSessionID(), FileTools.getSimpleFileName(url));

				if (logger.isLoggable(Level.FINER)) {
					String msg = "Found URI '%s', trying to write content to the temporary file '%s/%s'.";
					msg = String.format(msg, uri, tempDir, fileName);
					logger.finer(msg);
				}

				// copy the data
				try (InputStream is = url.openStream()) {
					// As with the UDT branch, creation and copy failures share
					// ERR_CODE_COPY_IMG_FILE_URI.
					imgFile = FileTools.createTempFile(tempDir, fileName, false);
					try (OutputStream os = new FileOutputStream(imgFile)) {
						StreamTools.copyStreamToStream(is, os);
					}
				} catch (IOException ioe) {
					String msg = "Cannot copy image file '%s' from URL '%s'. Tesseract needs the image locally.";
					msg = String.format(msg, imgFile, url);
					throw new ApplicationFailedException(msg, ERR_STATE_COPY_IMG_FILE_URI, ERR_CODE_COPY_IMG_FILE_URI,
							ioe);
				}
			}
		}

		// select best or fast trained data
		boolean useBestData = actData.getConfBoolean(CONF_BEST_RECOGNITION, Boolean.FALSE).booleanValue();
		// If the configuration is absent it defaults to FALSE, which selects the fast data.
		language = useBestData ? BEST_DATA : FAST_DATA;

		// Example: "ocrb" gives "ocrb.traineddata".
		String dataFileName = language + DATA_FILE_EXTENSION;

		// trained data directory
		try {
			// This directory is passed to Tesseract as its data path in run, so the trained data
			// file must be placed directly inside it.
			dataDir = FileTools.createTempFile(tempDir, "tessdata", true);
		} catch (IOException ioe) {
			String msg = "Cannot create directory '%s/%s' for Tesseract trained data."
					+ " Tesseract needs this data locally";
			msg = String.format(msg, tempDir, "tessdata");
			throw new ApplicationFailedException(msg, ERR_STATE_CREATE_TRAIN_DATA_DIR, ERR_CODE_CREATE_TRAIN_DATA_DIR,
					ioe);
		}

		// copy trained data to the data directory
		try {
			File dataFile = FileTools.createTempFile(dataDir, dataFileName, false);

			// The resource path is DATA_PATH plus the file name, for example
			// "/nl/tessdata/ocrb.traineddata".
			try (InputStream is = getClass().getResourceAsStream(DATA_PATH + dataFileName)) {
				if (logger.isLoggable(Level.FINER)) {
					String msg = "Trying to copy training data to '%s/tessdata/%s'.";
					msg = String.format(msg, tempDir, dataFileName);
					logger.finer(msg);
				}

				// copy the data
				try (OutputStream os = new FileOutputStream(dataFile)) {
					StreamTools.copyStreamToStream(is, os);
				} catch (IOException ioe) {
					String msg = "Cannot copy trained data to '%s'. Tesseract needs this data locally";
					msg = String.format(msg, dataFile);
					throw new ApplicationFailedException(msg, ERR_STATE_COPY_TRAIN_DATA, ERR_CODE_COPY_TRAIN_DATA,
							ioe);
				}
			} catch (IOException ioe) {
				String msg = "Cannot retrieve trained data '%s%s'. Is this data available from the execution environment?";
				msg = String.format(msg, DATA_PATH, dataFileName);
				throw new ApplicationFailedException(msg, ERR_STATE_RETRIEVE_TRAIN_DATA, ERR_CODE_RETRIEVE_TRAIN_DATA,
						ioe);
			}
		} catch (IOException ioe) {
			if (logger.isLoggable(Level.FINE)) {
				String msg = "Cannot create copy of trained data '%s/%s'"
						+" Expecting the target file to exist already.";
				msg = String.format(msg, dataDir, dataFileName);
				logger.fine(msg);
			}
		}

		// try to create the Tesseract debug log file
		String fileName = String.format("%s.log", sessContext.getSessionID());
		try {
			logFile = FileTools.createTempFile(tempDir, fileName, false);
		} catch (IOException ioe) {
			if (logger.isLoggable(Level.FINE)) {
				String msg = "Cannot create log file '%s/%s' Expecting it to exist already.";
				msg = String.format(msg, tempDir, fileName);
				logger.fine(msg);
			}

			// try to use it anyhow
			logFile = new File(tempDir, fileName);
		}
	}


	/**
	 * Detect and parse a MRZ.
	 */
	public void run() {

		// Tesseract with MRZ training data
		String mrz = null;
		String msg = null;

		try {
			Tesseract tesseract = new Tesseract();
			// dataDir and language come from init, which must have run first. The directory must
			// hold language plus ".traineddata", for example "ocrb_int.traineddata".
			tesseract.setDatapath(dataDir.getAbsolutePath());
			tesseract.setLanguage(language);

			// redirect the Tesseract debug log to the log file
			tesseract.setTessVariable("debug_file", logFile.getAbsolutePath());

			// Tesseract scan image & get MRZ
			if (logger.isLoggable(Level.FINER)) {
				String msg1 = "About to recognise the MRZ from image '%s' using language '%s' with Tesseract."
						+ " Data directory is '%s', log file is '%s'.";
				msg1 = String.format(msg1, imgFile, language, dataDir, logFile);
				logger.finer(msg1);
			}

			try {
				// Errors are caught as well as RuntimeExceptions, so they end up in the error
				// outputs rather than escaping run.
				mrz = tesseract.doOCR(imgFile);
			} catch (RuntimeException re) {
				if (logger.isLoggable(Level.WARNING)) {
					String msg1 = "A unexpected runtime exception occurred while recognising the MRZ of image '%s' using"
							+ " language '%s' with Tesseract.";
					msg1 = String.format(msg1, imgFile, language);
					logger.log(Level.WARNING, msg1, re);
				}

				msg = re.getMessage();
				writeOrFail(msg, re, ERR_STATE_RE_TESSERACT, ERR_CODE_RE_TESSERACT);

				// An early return skips the applicationClosed call at the end of run, so each
				// return path signals it itself. The finally block still deletes the image file.
				sessionContext.getRuntimeEnvironment().applicationClosed();
				return;
			} catch (Error e) {
				if (logger.isLoggable(Level.WARNING)) {
					String msg1 = "A unexpected error occurred while recognising the MRZ of image '%s' using"
							+ " language '%s' with Tesseract.";
					msg1 = String.format(msg1, imgFile, language);
					logger.log(Level.WARNING, msg1, e);
				}

				msg = e.getMessage();
				writeOrFail(msg, e, ERR_STATE_ERR_TESSERACT, ERR_CODE_ERR_TESSERACT);

				sessionContext.getRuntimeEnvironment().applicationClosed();
				return;
			}

			if (logger.isLoggable(Level.FINER)) {
				String msg1 = "About to find the MRZ from recognised text of image '%s':\n%s";
				msg1 = String.format(msg1, imgFile, mrz);
				logger.finer(msg1);
			}

			// write raw recognised text (handy if finding or parsing the MRZ fails)
			writeParam(OUT_PARAM_MRZ, mrz);

			// further analysis from here on

			MrzRecord mr;

			try {
				// If no MRZ is found, MrzNotFoundException is thrown and handled by the outer
				// catch with ERR_CODE_MRZ_NOT_FOUND.
				mrz = MrzFinderUtil.findMrz(mrz);

				if (logger.isLoggable(Level.FINER)) {
					String msg1 = "About to parse the MRZ from found MRZ text of image '%s':\n%s";
					msg1 = String.format(msg1, imgFile, mrz);
					logger.finer(msg1);
				}

				// overwrite with the found MRZ text (handy if the parsing fails)
				writeParam(OUT_PARAM_MRZ, mrz);

				// parse it
				mr = MrzParser.parse(mrz);

				if (logger.isLoggable(Level.FINER)) {
					String msg1 = "Successfully parsed MRZ from image '%s':\n%s";
					msg1 = String.format(msg1, imgFile, mr);
					logger.finer(msg1);
				}
			} catch (RuntimeException re) {
				if (logger.isLoggable(Level.WARNING)) {
					String msg1 = "A unexpected runtime exception occurred while parsing the MRZ of image '%s' using"
							+ " language '%s'.";
					msg1 = String.format(msg1, imgFile, language);
					logger.log(Level.WARNING, msg1, re);
				}

				msg = re.getMessage();
				writeOrFail(msg, re, ERR_STATE_RE_TESSERACT, ERR_CODE_RE_MRZ_PARSE);

				sessionContext.getRuntimeEnvironment().applicationClosed();
				return;
			} catch (Error e) {
				if (logger.isLoggable(Level.WARNING)) {
					String msg1 = "A unexpected error occurred while parsing the MRZ of image '%s' using language '%s'.";
					msg1 = String.format(msg1, imgFile, language);
					logger.log(Level.WARNING, msg1, e);
				}

				msg = e.getMessage();
				writeOrFail(msg, e, ERR_STATE_ERR_TESSERACT, ERR_CODE_ERR_MRZ_PARSE);

				sessionContext.getRuntimeEnvironment().applicationClosed();
				return;
			}

			// overwrite the MRZ OUT parameter with the normalised MRZ of the parsed record
			writeParam(OUT_PARAM_MRZ, mr.toMrz());

			// Only the first failed check is reported, in the order expiry, birth date, document
			// number, composite. The error outputs are written, but the record fields below are
			// still written and the run does not stop.
			if (!mr.isValidExpirationDate()) {
				writeOrFail("", null, ERR_STATE_MRZ_EXPIRATION_DATE_INVALID, ERR_CODE_MRZ_EXPIRATION_DATE_INVALID);
			} else if (!mr.isValidDateOfBirth()) {
				writeOrFail("", null, ERR_STATE_MRZ_DATE_OF_BIRTH_INVALID, ERR_CODE_MRZ_DATE_OF_BIRTH_INVALID);
			} else if (!mr.isValidDocumentNumber()) {
				writeOrFail("", null, ERR_STATE_MRZ_DOCUMENT_NUMBER_INVALID, ERR_CODE_MRZ_DOCUMENT_NUMBER_INVALID);
			} else if (!mr.isValidComposite()) {
				writeOrFail("", null, ERR_STATE_COMPOSITE_INVALID, ERR_CODE_MRZ_COMPOSITE_INVALID);
			}

			// Type is built from both document code characters, as described for
			// writeParam(String, char, char).
			writeParam(OUT_PARAM_TYPE, mr.getCode1(), mr.getCode2());
			writeParam(OUT_PARAM_COUNTRY, mr.getIssuingCountry());
			writeParam(OUT_PARAM_DOC_NUMBER, mr.getDocumentNumber());
			writeParam(OUT_PARAM_SURNAME, mr.getSurname());
			writeParam(OUT_PARAM_GIVEN_NAMES, mr.getGivenNames());
			// TRUE applies the century choice for dates of birth.
			writeParam(OUT_PARAM_DATE_OF_BIRTH, mr.getDateOfBirth(), true);
			// Passing '\0' as the second character writes only the sex character.
			writeParam(OUT_PARAM_SEX, mr.getSex().getMrz(), '\0');
			// FALSE always places the expiry date in the 2000+ century.
			writeParam(OUT_PARAM_DATE_OF_EXPIRY, mr.getExpirationDate(), false);
			writeParam(OUT_PARAM_NATIONALITY, mr.getNationality());
		} catch (TesseractException te) {
			if (logger.isLoggable(Level.INFO)) {
				String msg1 = "A problem occurred while recognising the MRZ of image '%s' using language '%s'"
						+ " with Tesseract.";
				msg1 = String.format(msg1, imgFile, language);
				logger.log(Level.INFO, msg1, te);
			}

			msg = te.getMessage();
			writeOrFail(msg, te, ERR_STATE_TESSERACT, ERR_CODE_TESSERACT);
		} catch (MrzNotFoundException mnfe) {
			msg = "The MRZ could not be found in the recognised text of image '%s' using language '%s':\n:%s";
			msg = String.format(msg, imgFile, language, mrz);

			if (logger.isLoggable(Level.INFO)) {
				msg = "The MRZ could not be found in the recognised text of image '%s' using language '%s':\n:%s";
				msg = String.format(msg, imgFile, language, mrz);
				logger.log(Level.INFO, msg, mnfe);
			}

			// The library message comes first, followed by the image, language and recognised text
			// for context.
			msg = String.format("%s\n\n%s", mnfe.getMessage(), msg);
			writeOrFail(msg, mnfe, ERR_STATE_MRZ_NOT_FOUND, ERR_CODE_MRZ_NOT_FOUND);
		} catch (MrzParseException mpe) {
			msg = "The MRZ could not be parsed properly from image '%s' using language '%s':\n:%s";
			msg = String.format(msg, imgFile, language, mrz);

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, msg, mpe);
			}

			msg = String.format("%s\n\n%s", mpe.getMessage(), msg);
			writeOrFail(msg, mpe, ERR_STATE_MRZ_PARSE, ERR_CODE_MRZ_PARSE);
		} finally {
			// the temporary image file should be explicitly deleted
			if (null != imgFile) {
				try {
					// Only the image file is removed here. The trained data directory and the log
					// file stay in the temp directory.
					FileTools.deleteTree(imgFile.toPath(), false);
				} catch (IOException ioe) {
					msg = "Could not delete image file '%s'. It will be deleted when terminating the JVM.";
					msg = String.format(msg, imgFile);
					logger.log(Level.FINE, msg, ioe);
				}
			}
		}

		// let them know that I'm done
		sessionContext.getRuntimeEnvironment().applicationClosed();
	}

	/**
	 * Gets the last name component of the designated file name, that is without any leading directories.
	 */
	private static String getBaseName(String name) {
		// A null name yields null, which String.format in init renders as "null".
		if (null == name) {
			return null;
		}
		// Both '/' and '\' count as separators. Without either, idx is -1 and the whole name is
		// kept. Example: "C:\img\a.jpg" gives "a.jpg".
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(idx + 1);
	}

	/**
	 * Writes the error code and message to the output parameters; fails if neither output parameter exists.
	 */
	private void writeOrFail(String msg, Throwable t, String errState, long errCode) {
		// The non-short-circuit & is deliberate: both error parameters are always written when
		// present, and the activity fails only if neither output parameter exists.
		if (!writeParam(OUT_PARAM_ERROR_CODE, errCode) & !writeParam(OUT_PARAM_ERROR_MESSAGE, msg)) {
			if (null == t) {
				throw new ApplicationFailedException(msg, errState, errCode);
			} else {
				throw new ApplicationFailedException(msg, errState, errCode, t);
			}
		}
	}


	/**
	 * Convenience method for writing out the long value of a parameter.
	 * @param paramName name of the parameter.
	 * @param value value of the parameter to be written.
	 * @return <code>TRUE</code> if the invoker tries to set this parameter.
	 */
	protected boolean writeParam(String paramName, long value) {
		// The return value tells writeOrFail whether an error output existed. Absent parameters
		// are silently skipped.
		boolean ret = actData.hasOutputParam(paramName);

		if (ret) {
			actData.writeOutputInteger(paramName, value);
		}

		return ret;
	}


	/**
	 * Convenience method for writing out the concatenation of the two character parameter values, producing a String of
	 * max. 2 characters length, whereas NULL characters and a second character '<' are skipped.
	 * @param paramName name of the parameter.
	 * @param c1 The first character value.
	 * @param c2 The second character value.
	 * @return <code>TRUE</code> if the invoker tries to set this parameter.
	 */
	protected boolean writeParam(String paramName, char c1, char c2) {
		StringBuilder sb = new StringBuilder(2);

		if ('\0' != c1) {
			sb.append(c1);
		}

		// A second character of '<' is MRZ filler and is dropped. Examples: ('P','<') gives "P",
		// and ('I','D') gives "ID".
		if (('\0' != c2) && ('<' != c2)) {
			// The space keeps c2 in second position when c1 is missing. Example: ('\0','D') gives
			// " D".
			if ('\0' == c1) {
				// dummy in case NULL character is in front of another character
				sb.append(' ');
			}

			sb.append(c2);
		}

		// If both characters are skipped, an empty string is written.
		return writeParam(paramName, sb.toString());
	}


	/**
	 * Convenience method for writing out the String value of a parameter.
	 * @param paramName name of the parameter.
	 * @param value value of the parameter to be written.
	 * @return <code>TRUE</code> if the invoker tries to set this parameter.
	 */
	protected boolean writeParam(String paramName, String value) {
		boolean ret = actData.hasOutputParam(paramName);

		if (ret) {
			actData.writeOutputString(paramName, value);
		}

		return ret;
	}


	/**
	 * Convenience method for writing out the date value of a parameter.
	 * @param paramName name of the parameter.
	 * @param value value of the parameter to be written.
	 * @param dateOfBirth <code>TRUE</code> if this is a date of birth, <code>FALSE</code> if this is a date of expiry.
	 * @return <code>TRUE</code> if the invoker tries to set this parameter.
	 */
	protected boolean writeParam(String paramName, MrzDate value, boolean dateOfBirth) {
		int offset;
		boolean ret = actData.hasOutputParam(paramName);

		if (ret) {
			if (dateOfBirth) {
				offset = 2000;

				// The two-digit MRZ year is read as 2000+ unless that year lies after the current
				// year (LocalDate.now() = system default time zone); then the 1900+ century is used.
				// Example: in 2025 year 05 gives 2005 and year 60 gives 1960.
				if (offset + value.getYear() > LocalDate.now().getYear()) {
					offset = 1900;
				}
			} else {
				// Expiry dates are always placed in the 2000+ century.
				offset = 2000;
			}

			Calendar cal = CalendarTools.createUtcCalendar(true);
			// Calendar months are zero-based, so MRZ month 1 (January) becomes 0.
			cal.set(offset + value.getYear(), value.getMonth() - 1, value.getDay());
			actData.writeOutputDate(paramName, cal.getTime());
		}

		return ret;
	}

}
