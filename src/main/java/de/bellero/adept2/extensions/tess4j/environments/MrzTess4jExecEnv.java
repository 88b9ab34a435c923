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
import de.bellero.adept2.util.time.CalendarTools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.sourceforge.lept4j.Leptonica1;
import net.sourceforge.lept4j.Pix;
import net.sourceforge.lept4j.util.LeptUtils;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;
import net.sourceforge.tess4j.util.ImageIOHelper;

/**
 * <p>
 * Execution environment recognising and parsing the MRZ of an image with Tesseract.
 * </p>
 */
public class MrzTess4jExecEnv extends ExecutionEnvironment {

    /** the data path inside the JAR for the OCR training data. */
    protected static final String DATA_PATH = "/tessdata/";
    /** the file name extension of the OCR training data. */
    protected static final String DATA_FILE_EXTENSION = ".traineddata";
    /** the file name (without extension) of the 'fast' OCR training data. */
    protected static final String FAST_DATA = "ocrb_int";
    /**
     * the file name (without extension) of the 'best' OCR training data.
     */
    protected static final String BEST_DATA = "ocrb";

    /**
     * the activity configuration property of type boolean controlling the use of the 'better' OCR training data (The
     * value of this property is <b>UseBestRecognition</b>). If the property has the value <b>true</b>, then the
     * 'better' training data is used ('ocrb', otherwise 'ocrb_int').
     */
    public static final String CONF_BEST_RECOGNITION = "UseBestRecognition";

    /** Configuration parameter for the gamma-correction functionality of Leptonica, the 'gamma' parameter. */
    public static final String CONF_LEPT4J_GAMMA = "Lept4jGamma";
    /**
     * Configuration parameter for the gamma-correction functionality of Leptonica, the 'min value' parameter expected to
     * be a number between 0 and 255 as integer.
     */
    public static final String CONF_LEPT4J_GAMMA_MIN_VAL = "Lept4jGammaMinVal";
    /**
     * Configuration parameter for the gamma-correction functionality of Leptonica, the 'max value' parameter expected to
     * be a number between 0 and 255 as integer.
     */
    public static final String CONF_LEPT4J_GAMMA_MAX_VAL = "Lept4jGammaMaxVal";

    /**
     * the activity input parameter of type URI or UDT for the image (containing the MRZ).
     */
    public static final String IN_PARAM_IMAGE = "Image";
    /** the parameter configuration providing the image type/file extension of a generic image UDT. */
    public static final String PARAM_CONF_IMAGE_TYPE = "ImageType";

    /**
     * The activity output parameter for the document type, built from the first two characters of the MRZ.
     */
    public static final String OUT_PARAM_TYPE = "Type";
    /**
     * The activity output parameter for the issuing country code.
     */
    public static final String OUT_PARAM_COUNTRY = "Country";
    /**
     * The activity output parameter for the document number as presented in the document.
     */
    public static final String OUT_PARAM_DOC_NUMBER = "DocumentNumber";
    /**
     * The activity output parameter for the surname, i.e. family name.
     */
    public static final String OUT_PARAM_SURNAME = "Surname";
    /**
     * The activity output parameter for the given (first and middle) names as presented in the document.
     */
    public static final String OUT_PARAM_GIVEN_NAMES = "GivenNames";
    /**
     * The activity output parameter of type date for the date of birth.
     */
    public static final String OUT_PARAM_DATE_OF_BIRTH = "DateOfBirth";
    /**
     * The activity output parameter for the gender in single character form.
     */
    public static final String OUT_PARAM_SEX = "Sex";
    /**
     * The activity output parameter of type date for the expiry date.
     */
    public static final String OUT_PARAM_DATE_OF_EXPIRY = "DateOfExpiry";
    /**
     * The activity output parameter for the nationality code.
     */
    public static final String OUT_PARAM_NATIONALITY = "Nationality";

    /**
     * The activity output parameter for the MRZ as string, in the specification defined format.
     */
    public static final String OUT_PARAM_MRZ = "MRZ";

    /**
     * the activity output parameter for the error-code of this activity invocation, not existing, if successful.
     */
    public static final String OUT_PARAM_ERROR_CODE = "ErrorCode";
    /**
     * the activity output parameter for the error-message of this activity invocation, not existing, if successful.
     */
    public static final String OUT_PARAM_ERROR_MESSAGE = "ErrorMessage";

    /** error-code if an (input parameter) is invalid. */
    public static final long ERR_CODE_INPUT_PARAM = -1000;

    /** error-code if a temporary directory for running tesseract cannot be created. */
    public static final long ERR_CODE_CREATE_TEMP_DIR = -3001;
    /** error-state if a temporary directory for running tesseract cannot be created. */
    public static final String ERR_STATE_CREATE_TEMP_DIR = "MrzTess4jExecutionEnvironment:TempDir:Create:IOException";

    /** error-code if locating the trained data for running tesseract fails. */
    public static final long ERR_CODE_RETRIEVE_TRAIN_DATA = -3011;
    /** error-state if locating the trained data for running tesseract fails. */
    public static final String ERR_STATE_RETRIEVE_TRAIN_DATA = "MrzTess4jExecutionEnvironment:TrainData:Retrieve:IOException";

    /** error-code if the directory for the trained data for running tesseract cannot be created. */
    public static final long ERR_CODE_CREATE_TRAIN_DATA_DIR = -3012;
    /** error-state if the directory for the trained data for running tesseract cannot be created. */
    public static final String ERR_STATE_CREATE_TRAIN_DATA_DIR = "MrzTess4jExecutionEnvironment:TrainDataDir:Create:IOException";

    /**
     * error-code if the trained data for running tesseract cannot be copied into the directory created for the trained
     * data.
     */
    public static final long ERR_CODE_COPY_TRAIN_DATA = -3012;
    /**
     * error-state if the trained data for running tesseract cannot be copied into the directory created for the trained
     * data.
     */
    public static final String ERR_STATE_COPY_TRAIN_DATA = "MrzTess4jExecutionEnvironment:TrainData:Copy:IOException";

    /**
     * error-code when creating the temporary file for the image with explicitly provided File UDT data fails.
     */
    public static final long ERR_CODE_CREATE_IMG_FILE_FILE_UDT = -3021;
    /**
     * error-state when creating the temporary file for the image with explicitly provided File UDT data fails.
     */
    public static final String ERR_STATE_CREATE_IMG_FILE_FILE_UDT = "MrzTess4jExecutionEnvironment:ImgFile:FileUdt:Create:IOException";

    /**
     * error-code when copying the image from a File UDT to the file previously created in a temporary directory fails.
     */
    public static final long ERR_CODE_COPY_IMG_FILE_FILE_UDT = -3022;
    /**
     * error-state when copying the image from a File UDT to the file previously created in a temporary directory fails.
     */
    public static final String ERR_STATE_COPY_IMG_FILE_FILE_UDT = "MrzTess4jExecutionEnvironment:ImgFile:FileUdt:Copy:IOException";

    /** error-code when copying the image from a generic UDT to the file previously created in a temporary directory fails.*/
    public static final long ERR_CODE_COPY_IMG_FILE_UDT = -3030;
    /** error-state when copying the image from a generic UDT to the file previously created in a temporary directory fails.*/
    public static final String ERR_STATE_COPY_IMG_FILE_UDT = "MrzTess4jExecutionEnvironment:ImgFile:Udt:Copy:IOException";

    /**
     * error-code when converting the URI provided for the image fails.
     */
    public static final long ERR_CODE_CREATE_URL_IMG_FILE_URI = -3101;
    /**
     * error-state when converting the URI provided for the image fails.
     */
    public static final String ERR_STATE_CREATE_URL_IMG_FILE_URI = "MrzTess4jExecutionEnvironment:ImgFile:Uri:MalformedURLException";

    /**
     * error-code when copying the image from the URL of the provided URI to the file previously created in a temporary
     * directory fails.
     */
    public static final long ERR_CODE_COPY_IMG_FILE_URI = -3102;
    /**
     * error-state when copying the image from the URL of the provided URI to the file previously created in a temporary
     * directory fails.
     */
    public static final String ERR_STATE_COPY_IMG_FILE_URI = "MrzTess4jExecutionEnvironment:ImgFile:Uri:IOException";

    /**
     * error-code if no {@link ImageReader} of Java Image I/O is available for the format of the image file.
     */
    public static final long ERR_CODE_NO_IMG_READER = -5001;
    /**
     * error-state if no {@link ImageReader} of Java Image I/O is available for the format of the image file.
     */
    public static final String ERR_STATE_NO_IMG_READER = "MrzTess4jExecutionEnvironment:ImgFile:ImageReader:Unavailable";

    /**
     * error-code if reading the images from the file fails.
     */
    public static final long ERR_CODE_READING_IMG_FILES = -5011;
    /**
     * error-state if reading the images from the file fails.
     */
    public static final String ERR_STATE_READING_IMG_FILES = "MrzTess4jExecutionEnvironment:ImgFile:ImageReader:Images:IOException";

    /**
     * error-code if the image file contains no images.
     */
    public static final long ERR_CODE_NO_IMAGE = -5021;
    /**
     * error-state if the image file contains no images.
     */
    public static final String ERR_STATE_NO_IMAGE = "MrzTess4jExecutionEnvironment:ImgFile:ImageReader:NoImage";

    /**
     * error-code if loading an image from the file fails.
     */
    public static final long ERR_CODE_LOADING_IMG_FILE = -5031;
    /**
     * error-state if loading an image from the file fails.
     */
    public static final String ERR_STATE_LOADING_IMG_FILE = "MrzTess4jExecutionEnvironment:ImgFile:ImageReader:IOException";

    /**
     * error-code if an IOException occurs calling gamma-correction of Leptonica.
     */
    public static final long ERR_CODE_LEPTONICA = -8001;
    /**
     * error-state if an IOException occurs calling gamma-correction of Leptonica.
     */
    public static final String ERR_STATE_LEPTONICA = "MrzTess4jExecutionEnvironment:Leptonica:IOException";

    /**
     * error-code if a RuntimeException occurs calling gamma-correction of Leptonica.
     */
    public static final long ERR_CODE_RE_LEPTONICA = -8010;
    /**
     * error-state if a RuntimeException occurs calling gamma-correction of Leptonica.
     */
    public static final String ERR_STATE_RE_LEPTONICA = "MrzTess4jExecutionEnvironment:Leptonica:RuntimeException";

    /**
     * error-code if an Error occurs calling gamma-correction of Leptonica.
     */
    public static final long ERR_CODE_ERR_LEPTONICA = -8020;
    /**
     * error-state if an Error occurs calling gamma-correction of Leptonica.
     */
    public static final String ERR_STATE_ERR_LEPTONICA = "MrzTess4jExecutionEnvironment:Leptonica:Error";

    /**
     * error-code if a TesseractException occurs calling tesseract for OCR of the image.
     */
    public static final long ERR_CODE_TESSERACT = -10000;
    /**
     * error-state if a TesseractException occurs calling tesseract for OCR of the image.
     */
    public static final String ERR_STATE_TESSERACT = "MrzTess4jExecutionEnvironment:Tesseract:TesseractException";

    /**
     * error-code if a RuntimeException occurs calling tesseract for OCR of the image.
     */
    public static final long ERR_CODE_RE_TESSERACT = -10010;
    /**
     * error-state if a RuntimeException occurs calling tesseract for OCR of the image.
     */
    public static final String ERR_STATE_RE_TESSERACT = "MrzTess4jExecutionEnvironment:Tesseract:RuntimeException";

    /**
     * error-code if an Error occurs calling tesseract for OCR of the image.
     */
    public static final long ERR_CODE_ERR_TESSERACT = -10020;
    /**
     * error-state if an Error occurs calling tesseract for OCR of the image.
     */
    public static final String ERR_STATE_ERR_TESSERACT = "MrzTess4jExecutionEnvironment:Tesseract:Error";

    /**
     * error-code if the MRZ could not be found in the recognised text.
     */
    public static final long ERR_CODE_MRZ_NOT_FOUND = -20000;
    /**
     * error-state if the MRZ could not be found in the recognised text.
     */
    public static final String ERR_STATE_MRZ_NOT_FOUND = "MrzTess4jExecutionEnvironment:MRZ:MrzNotFoundException";

    /**
     * error-code if a RuntimeException occurs calling the MRZ parsing routine.
     */
    public static final long ERR_CODE_RE_MRZ_PARSE = -20010;
    /**
     * error-state if a RuntimeException occurs calling the MRZ parsing routine.
     */
    public static final String ERR_STATE_RE_MRZ_PARSE = "MrzTess4jExecutionEnvironment:Tesseract:RuntimeException";

    /**
     * error-code if an Error occurs calling the MRZ parsing routine.
     */
    public static final long ERR_CODE_ERR_MRZ_PARSE = -20020;
    /**
     * error-state if an Error occurs calling the MRZ parsing routine.
     */
    public static final String ERR_STATE_ERR_MRZ_PARSE = "MrzTess4jExecutionEnvironment:Tesseract:Error";

    /**
     * error-code if the MRZ could not be parsed.
     */
    public static final long ERR_CODE_MRZ_PARSE = -25000;
    /**
     * error-state if the MRZ could not be parsed.
     */
    public static final String ERR_STATE_MRZ_PARSE = "MrzTess4jExecutionEnvironment:MRZ:MrzParseException";

    /**
     * error-code in case the composite verification code could not be verified.
     */
    public static final long ERR_CODE_MRZ_COMPOSITE_INVALID = -25050;
    /**
     * error-state in case the composite verification code could not be verified.
     */
    public static final String ERR_STATE_COMPOSITE_INVALID = "MrzTess4jExecutionEnvironment:MRZ:Invalid:Composite";

    /**
     * error-code in case the date of birth verification code could not be verified.
     */
    public static final long ERR_CODE_MRZ_DATE_OF_BIRTH_INVALID = -25055;
    /**
     * error-state in case the date of birth verification code could not be verified.
     */
    public static final String ERR_STATE_MRZ_DATE_OF_BIRTH_INVALID = "MrzTess4jExecutionEnvironment:MRZ:Invalid:DateOfBirth";

    /**
     * error-code in case the document number verification code could not be verified.
     */
    public static final long ERR_CODE_MRZ_DOCUMENT_NUMBER_INVALID = -25060;
    /**
     * error-state in case the document number verification code could not be verified.
     */
    public static final String ERR_STATE_MRZ_DOCUMENT_NUMBER_INVALID = "MrzTess4jExecutionEnvironment:MRZ:Invalid:DocumentNumber";

    /**
     * error-code in case the expiration date verification code could not be verified.
     */
    public static final long ERR_CODE_MRZ_EXPIRATION_DATE_INVALID = -25065;
    /**
     * error-state in case the expiration date verification code could not be verified.
     */
    public static final String ERR_STATE_MRZ_EXPIRATION_DATE_INVALID = "MrzTess4jExecutionEnvironment:MRZ:Invalid:ExpirationDate";

    /** the image file. */
    protected File imgFile;

    /** the data path for tesseract. */
    protected File dataDir;

    /** the language for tesseract. */
    protected String language;
    /** the log-file for tesseract. */
    protected File logFile;

    /** the gamma-correction parameters of Leptonica. */
    protected float gamma;
    /** the gamma-correction parameters of Leptonica. */
    protected int gammaMinVal;
    /** the gamma-correction parameters of Leptonica. */
    protected int gammaMaxVal;

    public MrzTess4jExecEnv(ActivityInstance actInst) {
        super(actInst);
    }

    /**
     * Validates the image parameter, copies the image and the training data into a temporary
     * directory, prepares the log file and reads the gamma settings. run() relies on imgFile,
     * dataDir, language and logFile being set here.
     */
    @Override
    public void init(SessionContext sessContext) {
        super.init(sessContext);

        // === check input-parameters of this activity ===
        ProcessModelParameter inParam = actData.requireInputParam(IN_PARAM_IMAGE);
        // Only URI and user-defined types are accepted; anything else fails before any temporary
        // directory or file is created.
        if (ProcessConstants.AdeptDataType.URI != inParam.getDataType()
                && ProcessConstants.AdeptDataType.USERDEFINED != inParam.getDataType()) {
            String msg = "The image data needs to be provided as URI or UDT input parameter. The corresponding "
                    + "input parameter '%s' is of type %s.";
            msg = String.format(msg, IN_PARAM_IMAGE, inParam.getDataType());
            throw new ApplicationEnvironmentException(msg, ERR_CODE_INPUT_PARAM);
        }

        File tempDir;
        try {
            tempDir = FileTools.createTempFile(null, "tesseractActivity", true);
        } catch (IOException ioe) {
            String msg = "Cannot create directory '%s' within the temp directory for Tesseract. "
                    + "Tesseract needs a place to store some files locally.";
            msg = String.format(msg, "tesseractActivity");
            throw new ApplicationFailedException(msg, ERR_STATE_CREATE_TEMP_DIR, ERR_CODE_CREATE_TEMP_DIR, ioe);
        }

        // A UDT named "File" brings its own file name. Any other UDT must supply the ImageType
        // parameter configuration, whose value becomes the file extension.
        if (ProcessConstants.AdeptDataType.USERDEFINED == inParam.getDataType()) {
            UDTValue udt = actData.readInputUDT(IN_PARAM_IMAGE);
            if ("File".equals(inParam.getUDTName())) {
                try (FileUDT fu = new FileUDT(udt, true)) {
                    // Prefixing the session ID keeps the names of different sessions apart within
                    // tempDir.
                    String fileName = String.format("%s_%s", sessContext.getSessionID(), fu.getFileName());
                    if (logger.isLoggable(Level.FINER)) {
                        String msg = "Found file UDT, trying to write content to the temporary file '%s/%s'.";
                        msg = String.format(msg, tempDir, fileName);
                        logger.finer(msg);
                    }
                    try {
                        imgFile = FileTools.createTempFile(tempDir, fileName, false);
                    } catch (IOException ioe) {
                        String msg = "Cannot create image file '%s/%s' from FileUDT. Tesseract needs the image locally.";
                        msg = String.format(msg, tempDir, fu.getFileName());
                        throw new ApplicationFailedException(msg, ERR_STATE_CREATE_IMG_FILE_FILE_UDT,
                                ERR_CODE_CREATE_IMG_FILE_FILE_UDT, ioe);
                    }
                    try (InputStream is = fu.getInputStream(); OutputStream os = new FileOutputStream(imgFile)) {
                        is.transferTo(os);
                    } catch (IOException ioe) {
                        String msg = "Cannot copy image file '%s' from FileUDT. Tesseract needs the image locally.";
                        msg = String.format(msg, imgFile);
                        throw new ApplicationFailedException(msg, ERR_STATE_COPY_IMG_FILE_FILE_UDT,
                                ERR_CODE_COPY_IMG_FILE_FILE_UDT, ioe);
                    }
                } catch (IOException ioe) {
                    // Failures constructing or closing the FileUDT reuse the copy error state and
                    // code.
                    String msg = "Cannot parse FileUDT for image of value of UDT '%1$s'.";
                    msg = String.format(msg, udt.getUserDefinedType());
                    throw new ApplicationFailedException(msg, ERR_STATE_COPY_IMG_FILE_FILE_UDT,
                            ERR_CODE_COPY_IMG_FILE_FILE_UDT, ioe);
                }
            } else {
                String ext = actData.requireParamConfString(ActivityConstants.AccessType.READ, IN_PARAM_IMAGE,
                        PARAM_CONF_IMAGE_TYPE);
                // The file is named after the session ID with the configured extension, e.g.
                // extension png gives the session ID followed by ".png".
                String fileName = String.format("%s.%s", sessContext.getSessionID(), ext);
                if (logger.isLoggable(Level.FINER)) {
                    String msg = "Found UDT with image type/file extension '%s'. Trying to write content to "
                            + "the temporary file '%s/%s'.";
                    msg = String.format(msg, ext, tempDir, fileName);
                    logger.finer(msg);
                }
                try (InputStream is = udt.getInputStream()) {
                    imgFile = FileTools.createTempFile(tempDir, fileName, false);
                    try (OutputStream os = new FileOutputStream(imgFile)) {
                        is.transferTo(os);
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

            URL url;
            try {
                url = uri.toURL();
            } catch (MalformedURLException mue) {
                String msg = "Cannot convert URI '%s' to URL for copying the image file. Tesseract needs "
                        + "the image locally.";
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
            try (InputStream is = url.openStream()) {
                imgFile = FileTools.createTempFile(tempDir, fileName, false);
                try (OutputStream os = new FileOutputStream(imgFile)) {
                    is.transferTo(os);
                }
            } catch (IOException ioe) {
                String msg = "Cannot copy image file '%s' from URL '%s'. Tesseract needs the image locally.";
                msg = String.format(msg, imgFile, url);
                throw new ApplicationFailedException(msg, ERR_STATE_COPY_IMG_FILE_URI, ERR_CODE_COPY_IMG_FILE_URI,
                        ioe);
            }
        }

        // Without this configuration the fast "ocrb_int" data is used.
        boolean useBestData = actData.getConfBoolean(CONF_BEST_RECOGNITION, Boolean.FALSE);
        language = useBestData ? BEST_DATA : FAST_DATA;
        String dataFileName = language + DATA_FILE_EXTENSION;
        try {
            // Strips the slashes from DATA_PATH, so "/tessdata/" gives "tessdata". The file copied
            // into it is named language plus ".traineddata", which matches the name setLanguage in
            // run() asks for.
            dataDir = FileTools.createTempFile(tempDir, DATA_PATH.substring(1, DATA_PATH.length() - 1), true);
        } catch (IOException ioe) {
            String msg = "Cannot create directory '%s/%s' for Tesseract trained data. Tesseract needs this data locally";
            msg = String.format(msg, tempDir, DATA_PATH.substring(1, DATA_PATH.length() - 1));
            throw new ApplicationFailedException(msg, ERR_STATE_CREATE_TRAIN_DATA_DIR, ERR_CODE_CREATE_TRAIN_DATA_DIR,
                    ioe);
        }
        try {
            File dataFile = FileTools.createTempFile(dataDir, dataFileName, false);
            try (InputStream is = getClass().getResourceAsStream(DATA_PATH + dataFileName)) {
                if (null == is) {
                    throw new FileNotFoundException(DATA_PATH + dataFileName);
                }
                if (logger.isLoggable(Level.FINER)) {
                    String msg = "Trying to copy training data to '%s/tessdata/%s'.";
                    msg = String.format(msg, tempDir, dataFileName);
                    logger.finer(msg);
                }
                try (OutputStream os = new FileOutputStream(dataFile)) {
                    is.transferTo(os);
                } catch (IOException ioe) {
                    // a later run must not take the incomplete copy for the data
                    dataFile.delete();
                    String msg = "Cannot copy trained data to '%s'. Tesseract needs this data locally";
                    msg = String.format(msg, dataFile);
                    throw new ApplicationFailedException(msg, ERR_STATE_COPY_TRAIN_DATA, ERR_CODE_COPY_TRAIN_DATA,
                            ioe);
                }
            } catch (IOException ioe) {
                dataFile.delete();
                String msg = "Cannot retrieve trained data '%s%s'. Is this data available from "
                        + "the execution environment?";
                msg = String.format(msg, DATA_PATH, dataFileName);
                throw new ApplicationFailedException(msg, ERR_STATE_RETRIEVE_TRAIN_DATA, ERR_CODE_RETRIEVE_TRAIN_DATA,
                        ioe);
            }
        } catch (IOException ioe) {
            // A failure to create the data file is only logged; the file is then assumed to be
            // present already.
            if (logger.isLoggable(Level.FINE)) {
                String msg = "Cannot create copy of trained data '%s/%s' Expecting the target file to exist already.";
                msg = String.format(msg, dataDir, dataFileName);
                logger.fine(msg);
            }
        }

        String fileName = String.format("%s.log", sessContext.getSessionID());
        try {
            logFile = FileTools.createTempFile(tempDir, fileName, false);
        } catch (IOException ioe) {
            // can happen, ignore
            if (logger.isLoggable(Level.FINE)) {
                String msg = "Cannot create log file '%s/%s' Expecting it to exist already.";
                msg = String.format(msg, tempDir, fileName);
                logger.fine(msg);
            }
            // Falls back to the expected path so logFile is never null when run() hands it to
            // Tesseract as debug_file.
            logFile = new File(tempDir, fileName);
        }

        // Gamma-correction settings for Leptonica
        gamma = actData.getConfFloat(CONF_LEPT4J_GAMMA, Double.valueOf(1.0)).floatValue();
        gammaMinVal = actData.getConfInteger(CONF_LEPT4J_GAMMA_MIN_VAL, Long.valueOf(0L)).intValue();
        gammaMaxVal = actData.getConfInteger(CONF_LEPT4J_GAMMA_MAX_VAL, Long.valueOf(127L)).intValue();
    }

    /**
     * Reads the image, runs OCR on each page until an MRZ parses, and then writes the record's
     * fields to whichever outputs exist. Errors go to ErrorCode/ErrorMessage, or fail the activity
     * when neither exists. The local image copy is deleted on every exit.
     */
    @Override
    public void run() {

        String msg = null;
        try {
            Tesseract tesseract = new Tesseract();
            // One Tesseract instance, configured with the copied training data and the per-session
            // log file, serves every page and every gamma retry.
            tesseract.setDatapath(dataDir.getAbsolutePath());
            tesseract.setLanguage(language);
            tesseract.setTessVariable("debug_file", logFile.getAbsolutePath());

            ParseResult res = null;
            File imageFile = null;
            ImageReader reader = null;
            int imgTotal = 0;

            try {
                imageFile = ImageIOHelper.getImageFile(imgFile);
                String imageFileFormat = ImageIOHelper.getImageFileFormat(imageFile);
                Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(imageFileFormat);
                // Without a reader for the detected format no page can be read, so this ends with
                // an error result and no OCR.
                if (!readers.hasNext()) {
                    msg = "No image reader found for image '%s'. Please verify the file/image type.";
                    msg = String.format(msg, imgFile);
                    res = new ParseResult(msg, ERR_STATE_NO_IMG_READER, ERR_CODE_NO_IMG_READER);
                } else {
                    // supposing every reader reacts similarly
                    reader = readers.next();
                    // loopOcr is called inside this block because the reader reads from iis; the
                    // stream is closed only after every page has been processed.
                    try (ImageInputStream iis = ImageIO.createImageInputStream(imageFile)) {
                        reader.setInput(iis);
                        // Passing true lets the reader scan the whole input to count the pages; a
                        // count of zero is reported with ERR_CODE_NO_IMAGE below.
                        imgTotal = reader.getNumImages(true);
                        if (logger.isLoggable(Level.FINER)) {
                            msg = "Successfully read image '%s' (%s) of format '%s' with reader '%s'. "
                                    + "The file contains %,d (sub-)images.";
                            msg = String.format(msg, imgFile, imageFile, imageFileFormat, reader, imgTotal);
                            logger.finer(msg);
                        }

                        if (0 < imgTotal) {
                            res = loopOcr(tesseract, reader, imgTotal);
                        } else {
                            msg = "No image found in image file '%s'. Please verify the file/image type.";
                            msg = String.format(msg, imgFile);
                            res = new ParseResult(msg, ERR_STATE_NO_IMAGE, ERR_CODE_NO_IMAGE);
                        }
                    }
                }
            } catch (IOException ioe) {
                msg = "Could not determine the number of images in the file '%s'. Please verify the file/image type.";
                msg = String.format(msg, imgFile);
                res = new ParseResult(msg, ERR_STATE_READING_IMG_FILES, ERR_CODE_READING_IMG_FILES);
                res.err = ioe;
            }

            // res is never null here: every branch above assigns it, and loopOcr runs its body at
            // least once.
            if (res.hasFailed()) {
                writeOrFail(res);
                // With an error output declared, processing stops only when the failure carries a
                // Throwable or nothing was parsed. A parsed MRZ whose check digit failed has no
                // Throwable, so its fields are still written below alongside the error code.
                if (null != res.err || null == res.parsedMrz) {
                    // This early exit closes the application itself because it skips the call at
                    // the end of run(); the finally block still deletes the image file.
                    sessionContext.getRuntimeEnvironment().applicationClosed();
                    return;
                }
            }

            MrzRecord mr = res.parsedMrz;
            writeParam(OUT_PARAM_TYPE, mr.getCode1(), mr.getCode2());
            writeParam(OUT_PARAM_COUNTRY, mr.getIssuingCountry());
            writeParam(OUT_PARAM_DOC_NUMBER, mr.getDocumentNumber());
            writeParam(OUT_PARAM_SURNAME, mr.getSurname());
            writeParam(OUT_PARAM_GIVEN_NAMES, mr.getGivenNames());
            writeParam(OUT_PARAM_DATE_OF_BIRTH, mr.getDateOfBirth(), true);
            // Passing '\0' as the second code makes the two-character overload write the sex as a
            // single character.
            writeParam(OUT_PARAM_SEX, mr.getSex().getMrz(), '\0');
            // The expiry date may be absent from a record and is written only when present; the
            // date of birth is written unconditionally.
            if (null != mr.getExpirationDate()) {
                writeParam(OUT_PARAM_DATE_OF_EXPIRY, mr.getExpirationDate(), false);
            }
            writeParam(OUT_PARAM_NATIONALITY, mr.getNationality());
        } finally {
            if (null != imgFile) {
                try {
                    FileTools.deleteTree(imgFile.toPath(), false);
                } catch (IOException ioe) {
                    msg = "Could not delete image file '%s'. It will be deleted when terminating the JVM.";
                    msg = String.format(msg, imgFile);
                    logger.log(Level.FINE, msg, ioe);
                };
            }
        }
        sessionContext.getRuntimeEnvironment().applicationClosed();
    }

    /**
     * Tries the pages in index order and returns the first successful result. If every page fails,
     * it returns the result of the first page that could be read, which is the plain attempt on
     * that page.
     */
    protected ParseResult loopOcr(Tesseract instance, ImageReader reader, int imgTotal) {
        String msg;
        ParseResult firstRes = null;
        ParseResult res;
        ParseResult firstReadProblemRes = null;
        int index = 0;
        boolean retry;

        do {
            String gammaCorrected = "";
            try {
                // A page that cannot be decoded is recorded as a load failure, and the next index
                // is tried.
                BufferedImage bi = reader.read(index, reader.getDefaultReadParam());
                do {
                    if (logger.isLoggable(Level.FINER)) {
                        msg = "About to recognise the MRZ from %simage '%s' (index %,d) using language '%s' "
                                + "with Tesseract. Data directory is '%s', log file is '%s'.";
                        msg = String.format(msg, gammaCorrected, imgFile, index, language, dataDir, logFile);
                        logger.finer(msg);
                    }
                    res = recogniseAndParse(instance, bi, String.format("%s %simage at index %,d", imgFile.toString(),
                            gammaCorrected, index));

                    MrzRecord mr = res.parsedMrz;
                    if (null != mr) {
                        // verification of MRZ items failed?
                        if (!mr.isValidExpirationDate()) {
                            res.errMsg = "";
                            res.errState = ERR_STATE_MRZ_EXPIRATION_DATE_INVALID;
                            res.errCode = ERR_CODE_MRZ_EXPIRATION_DATE_INVALID;
                        } else if (!mr.isValidDateOfBirth()) {
                            res.errMsg = "";
                            res.errState = ERR_STATE_MRZ_DATE_OF_BIRTH_INVALID;
                            res.errCode = ERR_CODE_MRZ_DATE_OF_BIRTH_INVALID;
                        } else if (!mr.isValidDocumentNumber()) {
                            res.errMsg = "";
                            res.errState = ERR_STATE_MRZ_DOCUMENT_NUMBER_INVALID;
                            res.errCode = ERR_CODE_MRZ_DOCUMENT_NUMBER_INVALID;
                        } else if (!mr.isValidComposite()) {
                            res.errMsg = "";
                            res.errState = ERR_STATE_COMPOSITE_INVALID;
                            res.errCode = ERR_CODE_MRZ_COMPOSITE_INVALID;
                        }

                        // The verification branches set errMsg to "" rather than null, so this
                        // test separates a fully verified record from one with a failed check
                        // digit. The first attempt's MRZ is always written, and a later attempt
                        // overwrites it only when all checks passed.
                        if (null == firstRes || null == res.errMsg) {
                            // remember the MRZ
                            writeParam(OUT_PARAM_MRZ, mr.toMrz());
                        }
                    } else if (null != res.recognisedMrz && null == firstRes) {
                        // just the recognised string - put at least it out
                        writeParam(OUT_PARAM_MRZ, res.recognisedMrz);
                    }

                    if (null == firstRes) {
                        // always keep the 1st result
                        firstRes = res;
                    }

                    // gammaCorrected is empty on the plain attempt and non-empty on the corrected
                    // one, so each page gets at most two OCR passes: the plain image and, on
                    // failure, one gamma-corrected copy.
                    if (gammaCorrected.isEmpty()) {
                        // try gamma-correction
                        if (res.hasFailed()) {
                            if (logger.isLoggable(Level.FINER)) {
                                msg = "Recognition/parsing of image '%s' (index: %,d) failed. Applying "
                                        + "gamma-correction and retrying:\n"
                                        + "result-msg: %s\n"
                                        + "result-state: %s\n"
                                        + "result-code: %,d";
                                msg = String.format(msg, imgFile, index, res.errMsg, res.errState, res.errCode);
                                logger.finer(msg);
                            }

                            try {
                                Pix pix = LeptUtils.convertImageToPix(bi);
                                try {
                                    // pix.d is the bit depth; 24 bpp data is converted to 32 bpp
                                    // first so the gamma step gets a depth it handles.
                                    if (24 == pix.d) {
                                        // convert 24bpp images to 32bpp before the gamma correction
                                        pix = Leptonica1.pixConvert24To32(pix);
                                    }

                                    // Source and destination are the same Pix, so the correction
                                    // works in place. Input values at or below gammaMinVal map to
                                    // 0 and those at or above gammaMaxVal map to 255, with gamma
                                    // shaping the range between. With the defaults 1.0, 0 and 127,
                                    // a grey value of 64 becomes about 128 and anything from 127
                                    // up becomes white.
                                    pix = Leptonica1.pixGammaTRC(pix, pix, gamma, gammaMinVal, gammaMaxVal);
                                    bi = LeptUtils.convertPixToImage(pix);
                                    gammaCorrected = "gamma-corrected";
                                } finally {
                                    // The native Leptonica memory is freed even when conversion or
                                    // correction throws.
                                    LeptUtils.disposePix(pix);
                                }
                            } catch (IOException ioe) {
                                if (logger.isLoggable(Level.INFO)) {
                                    msg = "Problems applying gamma correction with Leptonica to image '%s' "
                                            + "(index: %,d). ";
                                    msg = String.format(msg, imgFile, index);
                                    logger.log(Level.INFO, msg, ioe);
                                }
                                res = new ParseResult(ioe.getMessage(), ERR_STATE_LEPTONICA, ERR_CODE_LEPTONICA);
                                res.err = ioe;
                                // but do not retry
                                gammaCorrected = "";
                            } catch (RuntimeException re) {
                                if (logger.isLoggable(Level.WARNING)) {
                                    msg = "A unexpected runtime exception occurred while applying gamma correction "
                                            + "with Leptonica to image '%s' (index: %,d).";
                                    msg = String.format(msg, imgFile, index);
                                    logger.log(Level.WARNING, msg, re);
                                }
                                // gammaCorrected is still empty here because the assignment was
                                // not reached, so this failure also ends the passes for this page
                                // and the next index is tried.
                                res = new ParseResult(re.getMessage(), ERR_STATE_RE_LEPTONICA, ERR_CODE_RE_LEPTONICA);
                                res.err = re;
                            } catch (Error e) {
                                if (logger.isLoggable(Level.WARNING)) {
                                    msg = "A unexpected error occurred while applying gamma correction with "
                                            + "Leptonica to image '%s' (index: %,d).";
                                    msg = String.format(msg, imgFile, index);
                                    logger.log(Level.WARNING, msg, e);
                                }
                                res = new ParseResult(e.getMessage(), ERR_STATE_ERR_LEPTONICA, ERR_CODE_ERR_LEPTONICA);
                                res.err = e;
                            }
                        } // else success, nothing to do
                    } else {
                        // would do only 2 iterations per index
                        gammaCorrected = "";

                        if (res.hasFailed()) {
                            // did the best - try another index
                            if (logger.isLoggable(Level.FINE)) {
                                msg = "Recognition/parsing failed with Gamma corrected image '%s' "
                                        + "(index: %,d). "
                                        + "Trying image at next index if available, otherwise failing "
                                        + "or setting exceptional result:\n"
                                        + "result-msg: %s\n"
                                        + "result-state: %s\n"
                                        + "result-code: %,d";
                                msg = String.format(msg, imgFile, index, res.errMsg, res.errState, res.errCode);
                                logger.fine(msg);
                            }
                        }
                    }
                } while (!gammaCorrected.isEmpty());
            } catch (IOException ioe) {
                msg = "Problems loading the image from '%s (index: %,d)'. Please verify the file/image type "
                        + "and/or the file system.";
                msg = String.format(msg, imgFile, index);
                res = new ParseResult(msg, ERR_STATE_LOADING_IMG_FILE, ERR_CODE_LOADING_IMG_FILE);

                // Only the first load failure is kept for the final result.
                if (null == firstReadProblemRes) {
                    firstReadProblemRes = res;
                }
            }

            // index is incremented here, so the log messages below use index - 1 for the page just
            // tried. The loop goes on only after a failure and while pages remain; e.g. with
            // imgTotal 3, a failure at index 2 ends the loop.
            retry = res.hasFailed() && imgTotal > ++index;
            if (retry) {
                // retry from next index
                if (logger.isLoggable(Level.FINE)) {
                    msg = "Recognising/parsing MRZ from image '%s' (index: %,d) failed. "
                            + "Retrying image from next index.\n"
                            + "result-msg: %s\n"
                            + "result-state: %s\n"
                            + "result-code: %,d";
                    msg = String.format(msg, imgFile, index - 1, res.errMsg, res.errState, res.errCode);
                    logger.fine(msg);
                }
            } else if (res.hasFailed()) {
                // all indices checked, but none found the MRZ, return first failed result
                res = (null != firstRes) ? firstRes : ((null != firstReadProblemRes) ? firstReadProblemRes : res);

                if (logger.isLoggable(Level.FINE)) {
                    msg = "Recognising/parsing MRZ from image '%s' (index: %,d) failed. "
                            + "No more image available, failing or setting exceptional result.";
                    msg = String.format(msg, imgFile, index - 1);
                    logger.fine(msg);
                }
            } // else, success, and eventually done
        } while (retry);
        return res;
    }

    /**
     * A result has failed exactly when errState is set. errMsg is null on success, "" for a failed
     * check digit, and text otherwise. err stays null for check-digit failures and for results
     * built with the three-argument constructor unless set afterwards.
     */
    protected static class ParseResult {
        public String recognisedMrz = null;
        public MrzRecord parsedMrz = null;

        public String errMsg;
        public Throwable err;
        public String errState;
        public long errCode;

        protected ParseResult() {
            this.errMsg = null;
            this.err = null;
            this.errState = null;
            this.errCode = 0;
        }

        protected ParseResult(String errMsg, String errState, long errCode) {
            this.errMsg = errMsg;
            this.err = null;
            this.errState = errState;
            this.errCode = errCode;
        }

        public boolean hasFailed() {
            return null != errState;
        }
    }

    /**
     * Collects the OCR text, the located MRZ and the parsed record, or the error details. Nothing
     * is thrown to the caller, not even an Error.
     */
    protected ParseResult recogniseAndParse(Tesseract instance, BufferedImage image, String imgName) {
        String msg;
        ParseResult ret = new ParseResult();
        try {
            ret.recognisedMrz = instance.doOCR(image);
        } catch (TesseractException te) {
            if (logger.isLoggable(Level.INFO)) {
                msg = "A problem occurred while recognising the MRZ of image '%s' using language '%s' "
                        + "with Tesseract.";
                msg = String.format(msg, imgName, language);
                logger.log(Level.INFO, msg, te);
            }

            ret.errMsg = te.getMessage();
            ret.err = te;
            ret.errState = ERR_STATE_TESSERACT;
            ret.errCode = ERR_CODE_TESSERACT;
        } catch (RuntimeException re) {
            if (logger.isLoggable(Level.WARNING)) {
                msg = "A unexpected runtime exception occurred while recognising the MRZ of image '%s' "
                        + "using language '%s' with Tesseract.";
                msg = String.format(msg, imgName, language);
                logger.log(Level.WARNING, msg, re);
            }

            ret.errMsg = re.getMessage();
            ret.err = re;
            ret.errState = ERR_STATE_RE_TESSERACT;
            ret.errCode = ERR_CODE_RE_TESSERACT;
        } catch (Error e) {
            if (logger.isLoggable(Level.WARNING)) {
                msg = "A unexpected error occurred while recognising the MRZ of image '%s' "
                        + "using language '%s' with Tesseract.";
                msg = String.format(msg, imgName, language);
                logger.log(Level.WARNING, msg, e);
            }

            ret.errMsg = e.getMessage();
            ret.err = e;
            ret.errState = ERR_STATE_ERR_TESSERACT;
            ret.errCode = ERR_CODE_ERR_TESSERACT;
        }

        if (logger.isLoggable(Level.FINER)) {
            msg = "About to find the MRZ from recognised text of image '%s':\n%s";
            msg = String.format(msg, imgName, ret.recognisedMrz);
            logger.finer(msg);
        }

        try {
            ret.recognisedMrz = MrzFinderUtil.findMrz(ret.recognisedMrz);

            if (logger.isLoggable(Level.FINER)) {
                msg = "About to parse the MRZ from found MRZ text of image '%s':\n%s";
                msg = String.format(msg, imgName, ret.recognisedMrz);
                logger.finer(msg);
            }

            ret.parsedMrz = MrzParser.parse(ret.recognisedMrz);

            if (logger.isLoggable(Level.FINER)) {
                msg = "Successfully parsed MRZ from image '%s':\n%s";
                msg = String.format(msg, imgName, ret.parsedMrz);
                logger.finer(msg);
            }
        } catch (MrzNotFoundException mnfe) {
            msg = "The MRZ could not be found in the recognised text of image '%s' using language '%s':\n:%s";
            msg = String.format(msg, imgName, language, ret.recognisedMrz);
            if (logger.isLoggable(Level.INFO)) {
                msg = "The MRZ could not be found in the recognised text of image '%s' using language '%s':\n:%s";
                msg = String.format(msg, imgName, language, ret.recognisedMrz);
                logger.log(Level.INFO, msg, mnfe);
            }

            // The library's message comes first, followed by the context with the recognised text.
            ret.errMsg = String.format("%s\n\n%s", mnfe.getMessage(), msg);
            ret.err = mnfe;
            ret.errState = ERR_STATE_MRZ_NOT_FOUND;
            ret.errCode = ERR_CODE_MRZ_NOT_FOUND;
        } catch (MrzParseException mpe) {
            msg = "The MRZ could not be parsed properly from image '%s' using language '%s':\n:%s";
            msg = String.format(msg, imgName, language, ret.recognisedMrz);
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, msg, mpe);
            }

            ret.errMsg = String.format("%s\n\n%s", mpe.getMessage(), msg);
            ret.err = mpe;
            ret.errState = ERR_STATE_MRZ_PARSE;
            ret.errCode = ERR_CODE_MRZ_PARSE;
        } catch (RuntimeException re) {
            if (logger.isLoggable(Level.WARNING)) {
                msg = "A unexpected runtime exception occurred while parsing the MRZ of image '%s' "
                        + "using language '%s'.";
                msg = String.format(msg, imgName, language);
                logger.log(Level.WARNING, msg, re);
            }

            ret.errMsg = re.getMessage();
            ret.err = re;
            ret.errState = ERR_STATE_RE_TESSERACT;
            ret.errCode = ERR_CODE_RE_MRZ_PARSE;
        } catch (Error e) {
            if (logger.isLoggable(Level.WARNING)) {
                msg = "A unexpected error occurred while parsing the MRZ of image '%s' " + "using language '%s'.";
                msg = String.format(msg, imgName, language);
                logger.log(Level.WARNING, msg, e);
            }

            ret.errMsg = e.getMessage();
            ret.err = e;
            ret.errState = ERR_STATE_ERR_TESSERACT;
            ret.errCode = ERR_CODE_ERR_MRZ_PARSE;
        }

        return ret;
    }

    /**
     * Called to write error information to the output parameters of the activity and the error-state otherwise.
     *
     * @param res
     */
    private void writeOrFail(ParseResult res) {
        writeOrFail(res.errMsg, res.err, res.errState, res.errCode);
    }

    /**
     * <p>
     * Writes the error-code and error-message to the optional output parameters; an exception is thrown if neither
     * of them exists.
     * </p>
     *
     * @param msg
     * @param t
     * @param errState
     * @param errCode
     */
    private void writeOrFail(String msg, Throwable t, String errState, long errCode) {
        // The non-short-circuit & makes both optional outputs get written even when the first one
        // exists. The activity fails with an exception only when neither ErrorCode nor
        // ErrorMessage is declared.
        if (!writeParam(OUT_PARAM_ERROR_CODE, errCode) & !writeParam(OUT_PARAM_ERROR_MESSAGE, msg)) {
            if (null == t) {
                throw new ApplicationFailedException(msg, errState, errCode);
            } else {
                throw new ApplicationFailedException(msg, errState, errCode, t);
            }
        }
    }

    /**
     * Write a number to an optional activity output parameter of type integer.
     *
     * @param paramName
     * @param value
     * @return true, if writing succeeded, i.e the named activity output exists
     */
    protected boolean writeParam(String paramName, long value) {
        // An undeclared output is not an error here; writeOrFail uses the false return to decide
        // whether to throw.
        boolean ret = actData.hasOutputParam(paramName);

        if (ret) {
            actData.writeOutputInteger(paramName, value);
        }
        return ret;
    }

    /**
     * Write characters to an optional activity output parameter of type string.
     *
     * @param paramName
     * @param c1
     * @param c2
     * @return true, if writing succeeded, i.e the named activity output exists
     */
    protected boolean writeParam(String paramName, char c1, char c2) {
        StringBuilder sb = new StringBuilder(2);

        if ('\0' != c1) {
            sb.append(c1);
        }

        // '\0' and the MRZ filler '<' count as absent. For example 'P','<' gives "P", 'I','D'
        // gives "ID", and '\0','D' gives " D" with a leading space.
        if ('\0' != c2 && '<' != c2) {
            if ('\0' == c1) {
                sb.append(' ');
            }
            sb.append(c2);
        }

        return writeParam(paramName, sb.toString());
    }

    /**
     * Write a string to an optional activity output parameter of type string.
     *
     * @param paramName
     * @param value
     * @return true, if writing succeeded, i.e the named activity output exists
     */
    protected boolean writeParam(String paramName, String value) {
        boolean ret = actData.hasOutputParam(paramName);

        if (ret) {
            actData.writeOutputString(paramName, value);
        }
        return ret;
    }

    /**
     * Write a date (and time) to an optional activity output parameter of type date.
     *
     * @param paramName
     * @param value
     * @param dateOfBirth
     * @return true, if writing succeeded, i.e the named activity output exists
     */
    protected boolean writeParam(String paramName, MrzDate value, boolean dateOfBirth) {
        // dateOfBirth selects the century rule; every other date is placed in the 2000s.
        boolean ret = actData.hasOutputParam(paramName);

        if (ret) {
            int offset;
            if (dateOfBirth) {
                // date of birth is always in the past
                offset = 2000;
                // The MRZ holds only two digits of the year, so a birth year is read as 20yy
                // unless that year lies after the current year, in which case it is read as 19yy.
                // For example, in 2025 yy 05 becomes 2005 and yy 60 becomes 1960.
                if (offset + value.getYear() > LocalDate.now().getYear()) {
                    offset = 1900;
                }
            } else {
                // date of expiry is taken to be in the 2000s
                offset = 2000;
            }

            Calendar cal = CalendarTools.createUtcCalendar(true);
            // Calendar months are zero-based while MrzDate months run 1 to 12, hence the minus
            // one. The year is the two-digit MRZ year plus the chosen century, e.g. 87 plus 1900
            // gives 1987, and 31 plus 2000 gives 2031 for an expiry date.
            cal.set(offset + value.getYear(), value.getMonth() - 1, value.getDay());
            actData.writeOutputDate(paramName, cal.getTime());
        }

        return ret;
    }
}
