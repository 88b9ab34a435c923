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

import lombok.SneakyThrows;
import net.sourceforge.lept4j.Leptonica1;
import net.sourceforge.lept4j.Pix;
import net.sourceforge.lept4j.util.LeptUtils;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;
import net.sourceforge.tess4j.util.ImageIOHelper;

/**
 * MRZ(<b>M</b>achine-Readable-<b>Z</b>ones) Recognition Tess4j Execution Environment.
 *
 */
public class MrzTess4jExecEnv extends ExecutionEnvironment {

    /**
      * Constructor for creating a new MrzTess4jExecEnv instance.
      * @param actInst Activity instance for initializing activity data.
      */
    public MrzTess4jExecEnv(ActivityInstance actInst) {
        super(actInst);
    }

    /**
     * The default path in which Tesseract expects the training data.
     */
    protected static final String DATA_PATH = "/tessdata/";
    /**
     * The Tesseract training data file extension.
     */
    protected static final String DATA_FILE_EXTENSION = ".traineddata";
    /**
     * The name of the intermediate training data.
     * Tesseract will use this by default for better performance with acceptable recognition rates.
     */
    protected static final String FAST_DATA = "ocrb_int";
    /**
     * The name of the best training data available for ocrb recognition.
     * It takes a little longer than {@link #FAST_DATA} though.
     */
    protected static final String BEST_DATA = "ocrb";

    /** Constant for retrieving config setting indicating whether to use a trained file for optimal recognition. */
    public static final String CONF_BEST_RECOGNITION = "UseBestRecognition";

    /**
     * Constant for retrieve the gamma level for pre-processing (gamma correction).
     */
    public static final String CONF_LEPT4J_GAMMA = "Lept4jGamma";
    /**
     * Constant for retrieve the the minimum intensity value for gamma correction.
     */
    public static final String CONF_LEPT4J_GAMMA_MIN_VAL = "Lept4jGammaMinVal";
    /**
     * Constant for retrieve the the maximum intensity value for gamma correction.
     */
    public static final String CONF_LEPT4J_GAMMA_MAX_VAL = "Lept4jGammaMaxVal";

    /** Constant for referencing an <b>input</b> {@code URI}/{@code UDT} parameter containing the image to be parsed as MRZ. */
    public static final String IN_PARAM_IMAGE = "Image";
    /** Constant for referencing an <b>input</b> {@code STRING} parameter containing the configuration of the image type. */
    public static final String PARAM_CONF_IMAGE_TYPE = "ImageType";

    /** Constant for referencing an <b>output</b> {@code STRING} parameter containing the Type of the parsed MRZ record. */
    public static final String OUT_PARAM_TYPE = "Type";
    /** Constant for referencing an <b>output</b> {@code STRING} parameter containing the issuing country code of the parsed MRZ record. */
    public static final String OUT_PARAM_COUNTRY = "Country";
    /** Constant for referencing an <b>output</b> {@code STRING} parameter containing the document number of the parsed MRZ record. */
    public static final String OUT_PARAM_DOC_NUMBER = "DocumentNumber";
    /** Constant for referencing an <b>output</b> {@code STRING} parameter containing the surname of the parsed MRZ record. */
    public static final String OUT_PARAM_SURNAME = "Surname";
    /** Constant for referencing an <b>output</b> {@code STRING} parameter containing the given names of the parsed MRZ record. */
    public static final String OUT_PARAM_GIVEN_NAMES = "GivenNames";
    /** Constant for referencing an <b>output</b> {@code DATE} parameter containing the date of birth of the parsed MRZ record. */
    public static final String OUT_PARAM_DATE_OF_BIRTH = "DateOfBirth";
    /** Constant for referencing an <b>output</b> {@code STRING} parameter containing the sex of the parsed MRZ record. */
    public static final String OUT_PARAM_SEX = "Sex";
    /** Constant for referencing an <b>output</b> {@code DATE} parameter containing the date of expiry of the parsed MRZ record. */
    public static final String OUT_PARAM_DATE_OF_EXPIRY = "DateOfExpiry";
    /** Constant for referencing an <b>output</b> {@code STRING} parameter containing the nationality code of the parsed MRZ record. */
    public static final String OUT_PARAM_NATIONALITY = "Nationality";
    /** Constant for referencing an <b>output</b> {@code STRING} parameter containing the raw MRZ of the image. */
    public static final String OUT_PARAM_MRZ = "MRZ";

    /** Constant for referencing an <b>output</b> {@code INT} parameter containing an error code in case an error occurred. */
    public static final String OUT_PARAM_ERROR_CODE = "ErrorCode";
    /** Constant for referencing an <b>output</b> {@code STRING} parameter containing an error message in case an error occurred. */
    public static final String OUT_PARAM_ERROR_MESSAGE = "ErrorMessage";

    /** Error code indicating that a required input parameter is missing. */
    public static final long ERR_CODE_INPUT_PARAM = -1000;

    /** Error code indicating that the temporary directory for Tesseract could not be created. */
    public static final long ERR_CODE_CREATE_TEMP_DIR = ERR_CODE_INPUT_PARAM-2001;
    /** Error state indicating that the temporary directory for Tesseract could not be created. */
    public static final String ERR_STATE_CREATE_TEMP_DIR = "MrzTess4jExecutionEnvironment:TempDir:Create:IOException";

    /** Error code indicating that the trained data could not be retrieved. */
    public static final long ERR_CODE_RETRIEVE_TRAIN_DATA = ERR_CODE_INPUT_PARAM-2011;
    /** Error state indicating that the trained data could not be retrieved. */
    public static final String ERR_STATE_RETRIEVE_TRAIN_DATA = "MrzTess4jExecutionEnvironment:TrainData:Retrieve:IOException";
    /** Error code indicating that the directory for Tesseract trained data could not be created. */
    public static final long ERR_CODE_CREATE_TRAIN_DATA_DIR = ERR_CODE_INPUT_PARAM-2012;
    /** Error state indicating that the directory for Tesseract trained data could not be created. */
    public static final String ERR_STATE_CREATE_TRAIN_DATA_DIR = "MrzTess4jExecutionEnvironment:TrainDataDir:Create:IOException";
    /** Error code indicating that the trained data could not be copied. */
    public static final long ERR_CODE_COPY_TRAIN_DATA = ERR_CODE_INPUT_PARAM-2012;
    /** Error state indicating that the trained data could not be copied. */
    public static final String ERR_STATE_COPY_TRAIN_DATA = "MrzTess4jExecutionEnvironment:TrainData:Copy:IOException";

    /** Error code indicating that the temporary image file for Tesseract could not be created from FileUDT value. */
    public static final long ERR_CODE_CREATE_IMG_FILE_FILE_UDT = ERR_CODE_INPUT_PARAM-2021;
    /** Error state indicating that the temporary image file for Tesseract could not be created from FileUDT value. */
    public static final String ERR_STATE_CREATE_IMG_FILE_FILE_UDT = "MrzTess4jExecutionEnvironment:ImgFile:FileUdt:Create:IOException";
    /** Error code indicating that the image file from FileUDT could not be copied to the temporary image file for Tesseract. */
    public static final long ERR_CODE_COPY_IMG_FILE_FILE_UDT = ERR_CODE_INPUT_PARAM-2022;
    /** Error state indicating that the image file from FileUDT could not be copied to the temporary image file for Tesseract. */
    public static final String ERR_STATE_COPY_IMG_FILE_FILE_UDT = "MrzTess4jExecutionEnvironment:ImgFile:FileUdt:Copy:IOException";

    /** Error code indicating that the temporary image file for Tesseract could not be copied from UDT value. */
    public static final long ERR_CODE_COPY_IMG_FILE_UDT = ERR_CODE_INPUT_PARAM-2030;
    /** Error state indicating that the temporary image file for Tesseract could not be copied from UDT value. */
    public static final String ERR_STATE_COPY_IMG_FILE_UDT = "MrzTess4jExecutionEnvironment:ImgFile:Udt:Copy:IOException";

    /** Error code indicating that the image URI could not be transformed into an URL. */
    public static final long ERR_CODE_CREATE_URL_IMG_FILE_URI = ERR_CODE_INPUT_PARAM-2101;
    /** Error state indicating that the image URI could not be transformed into an URL. */
    public static final String ERR_STATE_CREATE_URL_IMG_FILE_URI = "MrzTess4jExecutionEnvironment:ImgFile:Uri:MalformedURLException";
    /** Error code indicating that the temporary image file for Tesseract could not be copied from URI location. */
    public static final long ERR_CODE_COPY_IMG_FILE_URI = ERR_CODE_INPUT_PARAM-2102;
    /** Error state indicating that the temporary image file for Tesseract could not be copied from URI location. */
    public static final String ERR_STATE_COPY_IMG_FILE_URI = "MrzTess4jExecutionEnvironment:ImgFile:Uri:IOException";

    /** Error code indicating that there exists no image reader for the image format. */
    public static final long ERR_CODE_NO_IMG_READER = ERR_CODE_INPUT_PARAM-4001;
    /** Error state indicating that there exists no image reader for the image format. */
    public static final String ERR_STATE_NO_IMG_READER = "MrzTess4jExecutionEnvironment:ImgFile:ImageReader:Unavailable";
    /** Error code indicating that the number of images in the image file could not be determined. */
    public static final long ERR_CODE_READING_IMG_FILES = ERR_CODE_INPUT_PARAM-4011;
    /** Error state indicating that the number of images in the image file could not be determined. */
    public static final String ERR_STATE_READING_IMG_FILES= "MrzTess4jExecutionEnvironment:ImgFile:ImageReader:Images:IOException";
    /** Error code indicating that no image could be found in the image file. */
    public static final long ERR_CODE_NO_IMAGE = ERR_CODE_INPUT_PARAM-4021;
    /** Error state indicating that no image could be found in the image file. */
    public static final String ERR_STATE_NO_IMAGE = "MrzTess4jExecutionEnvironment:ImgFile:ImageReader:NoImage";
    /** Error code indicating that loading the image of the file.*/
    public static final long ERR_CODE_LOADING_IMG_FILE = ERR_CODE_INPUT_PARAM-4031;
    /** Error state indicating that loading the image of the file.*/
    public static final String ERR_STATE_LOADING_IMG_FILE = "MrzTess4jExecutionEnvironment:ImgFile:ImageReader:IOException";

    /** Error code indicating an issue while applying the image pre-processing (gamma-correction) with Leptonica. */
    public static final long ERR_CODE_LEPTONICA = ERR_CODE_INPUT_PARAM-7001;
    /** Error state indicating an issue while applying the image pre-processing (gamma-correction) with Leptonica. */
    public static final String ERR_STATE_LEPTONICA = "MrzTess4jExecutionEnvironment:Leptonica:IOException";
    /** Error code indicating an unexpected runtime exception while applying the image pre-processing (gamma-correction) with Leptonica. */
    public static final long ERR_CODE_RE_LEPTONICA = ERR_CODE_INPUT_PARAM-7010;
    /** Error state indicating an unexpected runtime exception while applying the image pre-processing (gamma-correction) with Leptonica. */
    public static final String ERR_STATE_RE_LEPTONICA = "MrzTess4jExecutionEnvironment:Leptonica:RuntimeException";
    /** Error code indicating an unexpected error while applying the image pre-processing (gamma-correction) with Leptonica. */
    public static final long ERR_CODE_ERR_LEPTONICA = ERR_CODE_INPUT_PARAM-7020;
    /** Error state indicating an unexpected error while applying the image pre-processing (gamma-correction) with Leptonica. */
    public static final String ERR_STATE_ERR_LEPTONICA = "MrzTess4jExecutionEnvironment:Leptonica:Error";

    /** Error code indicating an issue while applying recognising the MRZ with Tesseract. */
    public static final long ERR_CODE_TESSERACT = ERR_CODE_INPUT_PARAM-9000;
    /** Error state indicating an issue while applying recognising the MRZ with Tesseract. */
    public static final String ERR_STATE_TESSERACT = "MrzTess4jExecutionEnvironment:Tesseract:TesseractException";
    /** Error code indicating an unexpected runtime exception while applying recognising the MRZ with Tesseract. */
    public static final long ERR_CODE_RE_TESSERACT = ERR_CODE_INPUT_PARAM-9010;
    /** Error state indicating an unexpected runtime exception while applying recognising the MRZ with Tesseract. */
    public static final String ERR_STATE_RE_TESSERACT = "MrzTess4jExecutionEnvironment:Tesseract:RuntimeException";
    /** Error code indicating an unexpected error while applying recognising the MRZ with Tesseract. */
    public static final long ERR_CODE_ERR_TESSERACT = ERR_CODE_INPUT_PARAM-9020;
    /** Error state indicating an unexpected error while applying recognising the MRZ with Tesseract. */
    public static final String ERR_STATE_ERR_TESSERACT = "MrzTess4jExecutionEnvironment:Tesseract:Error";

    /** Error code indicating that the MRZ could not be found from the recognised MRZ text. */
    public static final long ERR_CODE_MRZ_NOT_FOUND = ERR_CODE_INPUT_PARAM-19000;
    /** Error state indicating that the MRZ could not be found from the recognised MRZ text. */
    public static final String ERR_STATE_MRZ_NOT_FOUND = "MrzTess4jExecutionEnvironment:MRZ:MrzNotFoundException";
    /** Error code indicating an unexpected runtime exception while applying parsing the found MRZ. */
    public static final long ERR_CODE_RE_MRZ_PARSE = ERR_CODE_INPUT_PARAM-19010;
    /** Error state indicating an unexpected runtime exception while applying parsing the found MRZ. */
    public static final String ERR_STATE_RE_MRZ_PARSE = "MrzTess4jExecutionEnvironment:Tesseract:RuntimeException";
    /** Error code indicating an unexpected error while applying parsing the found MRZ. */
    public static final long ERR_CODE_ERR_MRZ_PARSE = ERR_CODE_INPUT_PARAM-19020;
    /** Error state indicating an unexpected error while applying parsing the found MRZ. */
    public static final String ERR_STATE_ERR_MRZ_PARSE = "MrzTess4jExecutionEnvironment:Tesseract:Error";

    /** Error code indicating that the found MRZ is no valid MRZ (no MRZ type found). */
    public static final long ERR_CODE_MRZ_PARSE = ERR_CODE_INPUT_PARAM-24000;
    /** Error state indicating that the found MRZ is no valid MRZ (no MRZ type found). */
    public static final String ERR_STATE_MRZ_PARSE = "MrzTess4jExecutionEnvironment:MRZ:MrzParseException";
    /** Error code indicating that parsed MRZ composite check digit is invalid. */
    public static final long ERR_CODE_MRZ_COMPOSITE_INVALID = ERR_CODE_INPUT_PARAM-24050;
    /** Error state indicating that parsed MRZ composite check digit is invalid. */
    public static final String ERR_STATE_COMPOSITE_INVALID = "MrzTess4jExecutionEnvironment:MRZ:Invalid:Composite";
    /** Error code indicating that parsed MRZ date of birth check digit is invalid. */
    public static final long ERR_CODE_MRZ_DATE_OF_BIRTH_INVALID = ERR_CODE_INPUT_PARAM-24055;
    /** Error state indicating that parsed MRZ date of birth check digit is invalid. */
    public static final String ERR_STATE_MRZ_DATE_OF_BIRTH_INVALID = "MrzTess4jExecutionEnvironment:MRZ:Invalid:DateOfBirth";
    /** Error code indicating that parsed MRZ document number check digit is invalid. */
    public static final long ERR_CODE_MRZ_DOCUMENT_NUMBER_INVALID = ERR_CODE_INPUT_PARAM-24060;
    /** Error state indicating that parsed MRZ document number check digit is invalid. */
    public static final String ERR_STATE_MRZ_DOCUMENT_NUMBER_INVALID = "MrzTess4jExecutionEnvironment:MRZ:Invalid:DocumentNumber";
    /** Error code indicating that parsed MRZ expiration date check digit is invalid. */
    public static final long ERR_CODE_MRZ_EXPIRATION_DATE_INVALID = ERR_CODE_INPUT_PARAM-24065;
    /** Error state indicating that parsed MRZ expiration date check digit is invalid. */
    public static final String ERR_STATE_MRZ_EXPIRATION_DATE_INVALID = "MrzTess4jExecutionEnvironment:MRZ:Invalid:ExpirationDate";

    /** Image file from which to read the MRZ. */
    protected File imgFile;

    /** Local directory of Tesseract trained data. */
    protected File dataDir;
    /**
     * Language code (of trained data) used for character recognition.<br>
     * If {@link #CONF_BEST_RECOGNITION} is configured to {@code true} this is set to "ocrb",
     * otherwise the default is used which is "ocrb_int".
     */
    protected String language;
    /** Log file for Tesseract. */
    protected File logFile;

    /** Pre-processing parameter gamma for the gamma correction. */
    protected float gamma;
    /** Pre-processing parameter minimum output color value for gamma output scaling. */
    protected int gammaMinVal;
    /** Pre-processing parameter maximum output color value for gamma output scaling. */
    protected int gammaMaxVal;

    /**
     * Prepares everything run() needs, in this order: it checks the image parameter type, creates
     * a temp directory, copies the image into it, copies the trained data into a "tessdata"
     * subdirectory, prepares a log file and reads the gamma settings. Any failure before the
     * trained-data copy ends init with an exception.
     */
    @Override
    @SneakyThrows
    public void init(SessionContext sessContext) {
        super.init(sessContext);

        ProcessModelParameter inParam = this.actData.requireInputParam(IN_PARAM_IMAGE);
        // Only URI and user-defined inputs are accepted, and this is checked before any temp file
        // is created.
        if (ProcessConstants.AdeptDataType.URI != inParam.getDataType() && ProcessConstants.AdeptDataType.USERDEFINED != inParam.getDataType()) {
            String msg = "The image data needs to be provided as URI or UDT input parameter. The corresponding input parameter '%s' is of type %s.";
            msg =  String.format(msg, IN_PARAM_IMAGE, inParam.getDataType());
            throw new ApplicationEnvironmentException(msg, ERR_CODE_INPUT_PARAM);
        }

        // create a temporary directory for giving Tesseract some place to store some files locally
        File tempDir;
        try {
            tempDir = FileTools.createTempFile(null, "tesseractActivity", true);
        } catch(IOException ioe) {
            String msg = "Cannot create directory '%s' within the temp directory for Tesseract. Tesseract needs a place to store some files locally.";
            msg = String.format(msg, "tesseractActivity");
            throw new ApplicationFailedException(msg, ERR_STATE_CREATE_TEMP_DIR, ERR_CODE_CREATE_TEMP_DIR, ioe);
        }

        // create an image file as a temporary file of the image data
        if ( ProcessConstants.AdeptDataType.USERDEFINED == inParam.getDataType()) {
            // we have to cast the generic UDT to the corresponding type to create the vartius Java wrapper classes
            UDTValue udt = this.actData.readInputUDT(IN_PARAM_IMAGE);
            // Only a UDT named "File" is read through FileUDT and keeps its own file name. Any
            // other UDT needs the image type configured on the parameter.
            if ("File".equals(inParam.getUDTName())) {
                try (FileUDT fileUdt = new FileUDT(udt, true)) {
                    // The session ID prefix keeps image copies of different sessions apart within
                    // the temp directory.
                    String fileName = String.format("%s_%s", sessContext.getSessionID(), lastPathSegment(fileUdt.getFileName()));
                    if (this.logger.isLoggable(Level.FINER)) {
                        String msg = "Found file UDT, trying to write content to the temporary file '%s/%s'.";
                        msg = String.format(msg, tempDir, fileName);
                        this.logger.finer(msg);
                    }

                    try {
                        this.imgFile = FileTools.createTempFile(tempDir, fileName, false);
                    } catch(IOException ioe) {
                        String msg = "Cannot create image file '%s/%s' from FileUDT. Tesseract needs the image locally.";
                        msg = String.format(msg, tempDir, fileUdt.getFileName());
                        throw new ApplicationFailedException(msg, ERR_STATE_CREATE_IMG_FILE_FILE_UDT, ERR_CODE_CREATE_IMG_FILE_FILE_UDT, ioe);
                    }

                    // copy the file from UDT to the local temporary file
                    try (InputStream is = fileUdt.getInputStream();
                         OutputStream os = new FileOutputStream(this.imgFile);) {
                        is.transferTo(os);
                    } catch (IOException ioe) {
                        String msg = "Cannot copy image file '%s' from FileUDT. Tesseract needs the image locally.";
                        msg = String.format(msg, this.imgFile);
                        throw new ApplicationFailedException(msg, ERR_STATE_COPY_IMG_FILE_FILE_UDT, ERR_CODE_COPY_IMG_FILE_FILE_UDT, ioe);
                    }
                } catch (IOException ioe) {
                    String msg = "Cannot parse FileUDT for image of value of UDT '%1$s'.";
                    msg = String.format(msg, udt.getUserDefinedType());
                    throw new ApplicationFailedException(msg, ERR_STATE_COPY_IMG_FILE_FILE_UDT, ERR_CODE_COPY_IMG_FILE_FILE_UDT, ioe);
                }
            } else {
                // read the UDT content into an output stream and copy it over to the temporary file
                String ext = this.actData.requireParamConfString(ActivityConstants.AccessType.READ, IN_PARAM_IMAGE, PARAM_CONF_IMAGE_TYPE);
                // The configured image type becomes the extension, for example "<session>.png".
                // Path separators in it are stripped the same way.
                String fileName = String.format("%s.%s", sessContext.getSessionID(), lastPathSegment(ext));
                if (this.logger.isLoggable(Level.FINER)) {
                    String msg = "Found UDT with image type/file extension '%s'. Trying to write content to the temporary file '%s/%s'.";
                    msg = String.format(msg, ext, tempDir, fileName);
                    this.logger.finer(msg);
                }

                // The UDT stream is opened before the temp file is created, so a failing stream
                // leaves no image file behind.
                try (InputStream is = udt.getInputStream();) {
                    this.imgFile = FileTools.createTempFile(tempDir, fileName, false);

                    // copy the file from UDT to the local temporary file
                    try (OutputStream os = new FileOutputStream(this.imgFile);) {
                        is.transferTo(os);
                    }
                } catch (IOException ioe) {
                    String msg = "Cannot copy image file '%s' from UDT. Tesseract needs the image locally.";
                    // imgFile is still null in this message if creating the temp file failed.
                    msg = String.format(msg, this.imgFile);
                    throw new ApplicationFailedException(msg, ERR_STATE_COPY_IMG_FILE_UDT, ERR_CODE_COPY_IMG_FILE_UDT, ioe);
                }
            }
        } else {
            // create image file by copying from URI/URL
            URI uri = this.actData.readInputURI(IN_PARAM_IMAGE);
            URL url;
            try {
                url = uri.toURL();
            } catch(MalformedURLException mue) {
                String msg = "Cannot convert URI '%s' to URL for copying the image file. Tesseract needs the image locally.";
                msg = String.format(msg, uri);
                throw new ApplicationFailedException(msg, ERR_STATE_CREATE_URL_IMG_FILE_URI, ERR_CODE_CREATE_URL_IMG_FILE_URI, mue);
            }

            String fileName = String.format("%s_%s", sessContext.getSessionID(), lastPathSegment(FileTools.getSimpleFileName(url)));
            if (this.logger.isLoggable(Level.FINER)) {
                String msg = "Found URI '%s', trying to write content to the temporary file '%s/%s'.";
                msg = String.format(msg, uri, tempDir, fileName);
                this.logger.finer(msg);
            }
            // The outer catch covers opening the URL and creating the temp file; the inner one
            // covers copying. Both report the same state and code.
            try (InputStream is = url.openStream();) {
                this.imgFile = FileTools.createTempFile(tempDir, fileName, false);
                try (OutputStream os = new FileOutputStream(this.imgFile);) {
                    is.transferTo(os);
                } catch (IOException ioe) {
                    String msg = "Cannot copy image file '%s' from URL '%s'. Tesseract needs the image locally.";
                    msg = String.format(msg, this.imgFile, url);
                    throw new ApplicationFailedException(msg, ERR_STATE_COPY_IMG_FILE_URI, ERR_CODE_COPY_IMG_FILE_URI, ioe);
                }
            } catch (IOException ioe) {
                String msg = "Cannot copy image file '%s' from URL '%s'. Tesseract needs the image locally.";
                msg = String.format(msg, this.imgFile, url);
                throw new ApplicationFailedException(msg, ERR_STATE_COPY_IMG_FILE_URI, ERR_CODE_COPY_IMG_FILE_URI, ioe);
            }
        }

        // create a local directory for trained data
        boolean useBestData = this.actData.getConfBoolean(CONF_BEST_RECOGNITION, Boolean.FALSE);
        // The language name also names the data file. For example, the default "ocrb_int" becomes
        // "ocrb_int.traineddata", which must match what Tesseract loads in run().
        this.language = useBestData ? BEST_DATA : FAST_DATA;
        String dataFileName = this.language + DATA_FILE_EXTENSION;
        try {
            this.dataDir = FileTools.createTempFile(tempDir, "tessdata", true);
        } catch(IOException ioe) {
            String msg = "Cannot create directory '%s/%s' for Tesseract trained data. Tesseract needs this data locally";
            msg = String.format(msg, tempDir, "tessdata");
            // ERR_CODE_CREATE_TRAIN_DATA_DIR and ERR_CODE_COPY_TRAIN_DATA both equal -3012, so
            // only the error state tells these two failures apart.
            throw new ApplicationFailedException(msg, ERR_STATE_CREATE_TRAIN_DATA_DIR, ERR_CODE_CREATE_TRAIN_DATA_DIR, ioe);
        }

        // copy the trained data file from the resources to the temporary directory
        try {
            // first create the target file
            File dataFile = FileTools.createTempFile(this.dataDir, dataFileName, false);

            // copy the trained data from resource location to target file
            try (InputStream is = this.getClass().getResourceAsStream(DATA_PATH + dataFileName);) {
                if (this.logger.isLoggable(Level.FINER)) {
                    String msg = "Trying to copy training data to '%s/tessdata/%s'.";
                    msg = String.format(msg, tempDir, dataFileName);
                    this.logger.finer(msg);
                }

                try (OutputStream os = new FileOutputStream(dataFile);) {
                    is.transferTo(os);
                } catch (IOException ioe) {
                    String msg = "Cannot copy trained data to '%s'. Tesseract needs this data locally";
                    msg = String.format(msg, dataFile);
                    throw new ApplicationFailedException(msg, ERR_STATE_COPY_TRAIN_DATA, ERR_CODE_COPY_TRAIN_DATA, ioe);
                }
            } catch (IOException ioe) {
                String msg = "Cannot retrieve trained data '%s%s'. Is this data available from the execution environment?";
                msg = String.format(msg, DATA_PATH, dataFileName);
                throw new ApplicationFailedException(msg, ERR_STATE_RETRIEVE_TRAIN_DATA, ERR_CODE_RETRIEVE_TRAIN_DATA, ioe);
            }
        } catch(IOException ioe) {
            if (this.logger.isLoggable(Level.FINE)) {
                String msg = "Cannot create copy of trained data '%s/%s' Expecting the target file to exist already.";
                msg = String.format(msg, this.dataDir, dataFileName);
                this.logger.fine(msg);
            }
        }

        // create/retrieve log file for Tesseract
        String fileName = String.format("%s.log", sessContext.getSessionID());
        try {
                // As with the data file, failing to create the log file is only logged and the
                // existing path is reused.
                this.logFile = FileTools.createTempFile(tempDir, fileName, false);
        } catch(IOException ioe) {
            if (this.logger.isLoggable(Level.FINE)) {
                String msg = "Cannot create log file '%s/%s' Expecting it to exist already.";
                msg = String.format(msg, tempDir, fileName);
                this.logger.fine(msg);
            }

            // simply create the file object
            this.logFile = new File(tempDir, fileName);
        }

        // get configuration for image pre-processing

        this.gamma = this.actData.getConfFloat(CONF_LEPT4J_GAMMA, 1.0).floatValue();
        // Defaults are gamma 1.0 with input range 0..127. Leptonica maps minVal to 0 and maxVal to
        // 255, so by default input 63 becomes about 126 and anything at or above 127 becomes
        // white.
        this.gammaMinVal = this.actData.getConfInteger(CONF_LEPT4J_GAMMA_MIN_VAL, 0L).intValue();
        this.gammaMaxVal = this.actData.getConfInteger(CONF_LEPT4J_GAMMA_MAX_VAL, 127L).intValue();
    }

    /**
     * Runs OCR on the local image copy, writes the parsed MRZ fields or the error outputs, and
     * closes the application instance. The image copy is always deleted.
     */
    @SneakyThrows
    public void run() {
        // run the recognition
        String msg = null;

        // The finally deletes the local image copy on every outcome, including an exception thrown
        // from writeOrFail.
        try {
            // configure Tesseract

            Tesseract tesseract = new Tesseract();

            // configure recognition and logging

            tesseract.setDatapath(this.dataDir.getAbsolutePath());
            // This must match the trained data file name copied into dataDir during init.
            tesseract.setLanguage(this.language);
            // Tesseract writes its debug output to the per-session log file instead of the
            // console.
            tesseract.setTessVariable("debug_file", this.logFile.getAbsolutePath());

            // get the image/OCRB text through Tesseract and parse MRZ

            ParseResult res = null;

            File imageFile = null;
            ImageReader reader = null;
            int imgTotal = 0;
            try {
                // Tesseract does not accepts all kind of files containing images (e.g. TIF), therefore we need to find out the real format
                // by reading the file magic indication
                imageFile = ImageIOHelper.getImageFile(this.imgFile);
                String imageFileFormat = ImageIOHelper.getImageFileFormat(imageFile);

                // try to get a reader for the image file format
                Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(imageFileFormat);
                if (!readers.hasNext()) {
                    msg = "No image reader found for image '%s'. Please verify the file/image type.";
                    msg = String.format(msg, this.imgFile);
                    res = new ParseResult(msg, ERR_STATE_NO_IMG_READER, ERR_CODE_NO_IMG_READER);
                } else {
                    // Only the first reader registered for the detected format is used.
                    reader = readers.next();

                    // read the image(s) of the input file
                    try (ImageInputStream iis = ImageIO.createImageInputStream(imageFile);) {
                        // ImageReader requires setInput before getNumImages. With allowSearch true
                        // the real count is returned rather than -1, and that may scan the whole
                        // file.
                        reader.setInput(iis);
                        imgTotal = reader.getNumImages(true);

                        if (this.logger.isLoggable(Level.FINER)) {
                            msg = "Successfully read image '%s' (%s) of format '%s' with reader '%s'. The file contains %,d (sub-)images.";
                            msg = String.format(msg, this.imgFile, imageFile, imageFileFormat, reader, imgTotal);
                            this.logger.finer(msg);
                        }

                        // Zero images is reported as its own error, without any OCR attempt.
                        if (imgTotal > 0) {
                            // try to parse the image/OCRB text into an mrz record, continue with next image on failure (which is considered being a sub-image)
                            res = loopOcr(tesseract, reader, imgTotal);
                        } else {
                            msg = "No image found in image file '%s'. Please verify the file/image type.";
                            msg = String.format(msg, this.imgFile);
                            res = new ParseResult(msg, ERR_STATE_NO_IMAGE, ERR_CODE_NO_IMAGE);
                        }
                    }
                }
            } catch (IOException ioe) {
                msg = "Could not determine the number of images in the file '%s'. Please verify the file/image type.";
                msg = String.format(msg, this.imgFile);
                res = new ParseResult(msg, ERR_STATE_READING_IMG_FILES, ERR_CODE_READING_IMG_FILES);
                res.err = ioe;
            }

            if (res.hasFailed()) {
                writeOrFail(res);

                // A result that failed only its check digits has no exception and still has a
                // parsed record. In that case the error outputs are written and the fields below
                // are filled anyway.
                if (res.err != null || res.parsedMrz == null) {
                    // close the application instance, there is no MRZ to write back
                    this.sessionContext.getRuntimeEnvironment().applicationClosed();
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
            // The second character 0 is dropped, so only the sex character is written; a sex
            // character of 0 yields an empty string.
            writeParam(OUT_PARAM_SEX, mr.getSex().getMrz(), (char) 0);
            // The expiry date may be absent; the output is then left untouched.
            if (mr.getExpirationDate() != null) {
                writeParam(OUT_PARAM_DATE_OF_EXPIRY, mr.getExpirationDate(), false);
            }
            writeParam(OUT_PARAM_NATIONALITY, mr.getNationality());
        } finally {
            // delete image file
            if (this.imgFile != null) {
                try {
                    FileTools.deleteTree(this.imgFile.toPath(), false);
                } catch (IOException ioe) {
                    msg = "Could not delete image file '%s'. It will be deleted when terminating the JVM.";
                    msg = String.format(msg, this.imgFile);
                    this.logger.log(Level.FINE, msg, ioe);
                }
            }
        }

        // successfully close application instance
        this.sessionContext.getRuntimeEnvironment().applicationClosed();
    }

    /**
      * Returns the part of the given name following the last path separator ('/' or '\').
      * @param name The name which may contain path separators, may be null.
      * @return The last segment of the given name or null if the name is null.
      */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        // Taking the larger index handles both separator kinds; -1 when there is none returns the
        // whole name. For example, "a/b\c.png" gives "c.png". This keeps temp file names from
        // pointing outside tempDir.
        int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(idx + 1);
    }

    /**
      * Iterates over the images up to the specified image total trying to find a MRZ and parse it.
      * @param instance Tesseract instance
      * @param reader Image reader
      * @param imgTotal The total number of images in the image file this reader reads
      * @return Result of applying the parsed MRZ or any failure along with an error message, error state and error code.
      * */
    protected ParseResult loopOcr(Tesseract instance, ImageReader reader, int imgTotal) {
        // firstRes holds the first recognition outcome; firstReadProblemRes holds the first image
        // that could not be loaded.
        ParseResult firstRes = null;
        ParseResult firstReadProblemRes = null;
        int index = 0;

        ParseResult res;
        boolean retry;
        do {
            // Empty means the original image is being processed. "gamma-corrected" marks the
            // second pass and also serves as a prefix in log text. For example, descImg reads
            // "img.png gamma-corrected image at index 0".
            String gammaCorrected = "";
            try {
                // A load failure for one index is recorded and the next index is still tried.
                BufferedImage bi = reader.read(index, reader.getDefaultReadParam());
                do {
                    if (this.logger.isLoggable(Level.FINER)) {
                        String msg = "About to recognise the MRZ from %simage '%s' (index %,d) using language '%s' with Tesseract. Data directory is '%s', log file is '%s'.";
                        msg = String.format(msg, gammaCorrected, this.imgFile, index, this.language, this.dataDir, this.logFile);
                        this.logger.finer(msg);
                    }

                    String descImg = String.format("%s %simage at index %,d", this.imgFile.toString(), gammaCorrected, index);
                    res = recogniseAndParse(instance, bi, descImg);

                    // check the check digits of a parsed MRZ and write back the MRZ

                    MrzRecord mr = res.parsedMrz;
                    if (mr != null) {
                        // Only the first failing check digit is reported, in this order: expiry,
                        // birth date, document number, composite. Setting errState makes the
                        // result count as failed, which triggers gamma correction and the retry of
                        // further images.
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

                        // only if we only have an invalid MRZ write it back, otherwise we don't want an invalid MRZ to have precedence over an absent one
                        if (firstRes == null || res.errMsg == null) {
                            writeParam(OUT_PARAM_MRZ, mr.toMrz());
                        }
                    } else if (res.recognisedMrz != null && firstRes == null) {
                        // write back the MRZ if it does contain a MRZ
                        writeParam(OUT_PARAM_MRZ, res.recognisedMrz);
                    }

                    // store the first result
                    if (firstRes == null) { firstRes = res; }

                    // Gamma correction is applied only after the original image failed; a
                    // successful first pass ends the inner loop at once.
                    if (gammaCorrected.isEmpty()) { // first attempt, check whether image it needs to be pre-processed
                        if (res.hasFailed()) {
                            if (this.logger.isLoggable(Level.FINER)) {
                                String msg = "Recognition/parsing of image '%s' (index: %,d) failed. "
                                    + "Applying gamma-correction and retrying:\n"
                                    + "result-msg: %s\nresult-state: %s\nresult-code: %,d";
                                msg = String.format(msg, this.imgFile, index, res.errMsg, res.errState, res.errCode);
                                this.logger.finer(msg);
                            }

                            try {
                                // pre-process the image by applying gamma correction with Leptonica

                                Pix pix = LeptUtils.convertImageToPix(bi);
                                try {
                                    // pixGammaTRC takes 8 bpp gray or 32 bpp RGB (or colormapped)
                                    // input, so 24 bpp pixels are widened first.
                                    if (24 == pix.d) {
                                        pix = Leptonica1.pixConvert24To32(pix);
                                    }
                                    // Passing pix as both source and destination corrects it in
                                    // place. Its result must be converted back to an image before
                                    // the finally disposes it.
                                    pix = Leptonica1.pixGammaTRC(pix, pix, this.gamma, this.gammaMinVal, this.gammaMaxVal);
                                    bi = LeptUtils.convertPixToImage(pix);
                                    // A non-empty marker makes the inner loop run exactly once
                                    // more, on the corrected image. The second pass resets it, so
                                    // each image gets at most two recognition attempts.
                                    gammaCorrected = "gamma-corrected";
                                } finally {
                                    LeptUtils.disposePix(pix);
                                }
                            } catch(IOException ioe) {
                                if (this.logger.isLoggable(Level.INFO)) {
                                    String msg = "Problems applying gamma correction with Leptonica to image '%s' (index: %,d). ";
                                    msg = String.format(msg, this.imgFile, index);
                                    this.logger.log(Level.INFO, msg, ioe);
                                }

                                // This failure only replaces res to drive the retry decision.
                                // gammaCorrected is still empty here, so the inner loop ends and
                                // the next image, if any, is tried.
                                res = new ParseResult(ioe.getMessage(), ERR_STATE_LEPTONICA, ERR_CODE_LEPTONICA);
                                res.err = ioe;
                                gammaCorrected = "";
                            } catch(RuntimeException re) {
                                if (this.logger.isLoggable(Level.WARNING)) {
                                    String msg = "A unexpected runtime exception occurred while applying gamma correction with Leptonica to image '%s' (index: %,d).";
                                    msg = String.format(msg, this.imgFile, index);
                                    this.logger.log(Level.WARNING, msg, re);
                                }

                                // gammaCorrected was never set because the exception came before
                                // it, so the inner loop ends here as well.
                                res = new ParseResult(re.getMessage(), ERR_STATE_RE_LEPTONICA, ERR_CODE_RE_LEPTONICA);
                                res.err = re;
                            } catch(Error err) {
                                if (this.logger.isLoggable(Level.WARNING)) {
                                    String msg = "A unexpected error occurred while applying gamma correction with Leptonica to image '%s' (index: %,d).";
                                    msg = String.format(msg, this.imgFile, index);
                                    this.logger.log(Level.WARNING, msg, err);
                                }

                                res = new ParseResult(err.getMessage(), ERR_STATE_ERR_LEPTONICA, ERR_CODE_ERR_LEPTONICA);
                                res.err = err;
                            }
                        }
                    } else { // pre-processed image failed
                        // Resetting the marker ends the inner loop. Whatever res holds now,
                        // success or failure, is judged by the retry check below.
                        gammaCorrected = "";

                        if (res.hasFailed()) {
                            if (this.logger.isLoggable(Level.FINE)) {
                                String msg = "Recognition/parsing failed with Gamma corrected image '%s' (index: %,d)."
                                                + " Trying image at next index if available, otherwise failing or setting exceptional result:\n"
                                                + "result-msg: %s\n"
                                                + "result-state: %s\n"
                                                + "result-code: %,d";
                                msg = String.format(msg, this.imgFile, index, res.errMsg, res.errState, res.errCode);
                                this.logger.fine(msg);
                            }
                        }
                    }
                } while (!gammaCorrected.isEmpty());
            } catch (IOException ioe) {
                String msg = "Problems loading the image from '%s (index: %,d)'. Please verify the file/image type and/or the file system.";
                msg = String.format(msg, this.imgFile, index);
                res = new ParseResult(msg, ERR_STATE_LOADING_IMG_FILE, ERR_CODE_LOADING_IMG_FILE);

                if (firstReadProblemRes == null) { firstReadProblemRes = res; }
            }

            // The pre-increment moves on to the next image only after a failure. With imgTotal 3,
            // the indices tried are 0, 1 and 2, and the loop stops at the first success.
            retry = res.hasFailed() && imgTotal > ++index;
            if (retry) {
                if (this.logger.isLoggable(Level.FINE)) {
                    String msg = "Recognising/parsing MRZ from image '%s' (index: %,d) failed. Retrying image from next index.\n"
                                    + "result-msg: %s\n"
                                    + "result-state: %s\n"
                                    + "result-code: %,d";
                    // index was already advanced by the retry check, so index-1 is the image that
                    // just failed.
                    msg = String.format(msg, this.imgFile, index-1, res.errMsg, res.errState, res.errCode);
                    this.logger.fine(msg);
                }
            } else if (res.hasFailed()) {
                // if we have a first result take it, otherwise if we have an image reading error take it, otherwise use the last recorded error
                res = (firstRes != null) ? firstRes : ((firstReadProblemRes != null) ? firstReadProblemRes : res);

                if (this.logger.isLoggable(Level.FINE)) {
                    String msg = "Recognising/parsing MRZ from image '%s' (index: %,d) failed. No more image available,"
                                    + " failing or setting exceptional result.";
                    msg = String.format(msg, this.imgFile, index-1);
                    this.logger.fine(msg);
                }
            }
        } while (retry);

        return res;
    }

    /** Helper class for parsing an image into a MRZ and keeping the processing result along with error information if there is any one. */
    protected static class ParseResult {
        /** The recognised MRZ text or MRZ in case of error. */
        public String recognisedMrz = null;
        /** The parsed MRZ entity object, which is NULL if there are any errors. */
        public MrzRecord parsedMrz = null;
        /** The error message in case an error occurred. */
        public String errMsg = null;
        /** The error in case an error occurred. */
        public Throwable err = null;
        /** The error state in case an error occurred. */
        public String errState = null;
        /** The error code in case an error occurred. */
        public long errCode = 0;

        /** Creates a result without any error information. */
        protected ParseResult() {
        }

        /** Creates an erroneous result with the given error message, error state and error code. */
        protected ParseResult(String errMsg, String errState, long errCode) {
            // errState must be non-null for hasFailed to report this result as a failure.
            this.errMsg = errMsg;
            this.errState = errState;
            this.errCode = errCode;
        }

        /** Indicates whether this result is  an erroneous result indicating failure. */
        public boolean hasFailed() { return this.errState != null ? true : false; }
    }

    /**
      * Recognises and into a MRZ from an image using Tesseract. The result contains the internal states of the recognition process or potential failure along with error messages.
      * @param instance Tesseract instance
      * @param image Image to be recognised/parsed
      * @param imgName Name of the image for publishing readable messages. Frequently this will be recognised as file name and the index within it.
      * @return Result of applying the parsed MRZ or any failure along with an error message, error state and error code.
      * */
    protected ParseResult recogniseAndParse(Tesseract instance, BufferedImage image, String imgName) {
        // A result counts as failed only once errState is set; hasFailed checks nothing else.
        ParseResult ret = new ParseResult();

        try {
            ret.recognisedMrz = instance.doOCR(image);
        } catch (TesseractException te) {
            if (this.logger.isLoggable(Level.INFO)) {
                String msg = "A problem occurred while recognising the MRZ of image '%s' using language '%s' with Tesseract.";
                msg = String.format(msg, imgName, this.language);
                this.logger.log(Level.INFO, msg, te);
            }

            ret.errMsg = te.getMessage();
            ret.err = te;
            ret.errState = ERR_STATE_TESSERACT;
            ret.errCode = ERR_CODE_TESSERACT;
        } catch(RuntimeException re) {
            if (this.logger.isLoggable(Level.WARNING)) {
                String msg = "A unexpected runtime exception occurred while recognising the MRZ of image '%s' using language '%s' with Tesseract.";
                msg = String.format(msg, imgName, this.language);
                this.logger.log(Level.WARNING, msg, re);
            }

            ret.errMsg = re.getMessage();
            ret.err = re;
            ret.errState = ERR_STATE_RE_TESSERACT;
            ret.errCode = ERR_CODE_RE_TESSERACT;
        } catch(Error err) {
            if (this.logger.isLoggable(Level.WARNING)) {
                String msg = "A unexpected error occurred while recognising the MRZ of image '%s' using language '%s' with Tesseract.";
                msg = String.format(msg, imgName, this.language);
                this.logger.log(Level.WARNING, msg, err);
            }

            ret.errMsg = err.getMessage();
            ret.err = err;
            ret.errState = ERR_STATE_ERR_TESSERACT;
            ret.errCode = ERR_CODE_ERR_TESSERACT;
        }

        if (this.logger.isLoggable(Level.FINER)) {
            String msg = "About to find the MRZ from recognised text of image '%s':\n%s";
            msg = String.format(msg, imgName, ret.recognisedMrz);
            this.logger.finer(msg);
        }

        try {
            // This step runs even when OCR failed and left recognisedMrz null. Any exception
            // raised here replaces the OCR error fields in ret.
            ret.recognisedMrz = MrzFinderUtil.findMrz(ret.recognisedMrz);

            if (this.logger.isLoggable(Level.FINER)) {
                String msg = "About to parse the MRZ from found MRZ text of image '%s':\n%s";
                msg = String.format(msg, imgName, ret.recognisedMrz);
                this.logger.finer(msg);
            }

            ret.parsedMrz = MrzParser.parse(ret.recognisedMrz);

            if (this.logger.isLoggable(Level.FINER)) {
                String msg = "Successfully parsed MRZ from image '%s':\n%s";
                msg = String.format(msg, imgName, ret.parsedMrz);
                this.logger.finer(msg);
            }
        } catch (MrzNotFoundException mnfe) {
            String msg = "The MRZ could not be found in the recognised text of image '%s' using language '%s':\n:%s";
            msg = String.format(msg, imgName, this.language, ret.recognisedMrz);
            if (this.logger.isLoggable(Level.INFO)) {
                msg = "The MRZ could not be found in the recognised text of image '%s' using language '%s':\n:%s";
                msg = String.format(msg, imgName, this.language, ret.recognisedMrz);
                this.logger.log(Level.INFO, msg, mnfe);
            }

            // The library message comes first, followed by the context with the recognised text.
            ret.errMsg = String.format("%s\n\n%s", mnfe.getMessage(), msg);
            ret.err = mnfe;
            ret.errState = ERR_STATE_MRZ_NOT_FOUND;
            ret.errCode = ERR_CODE_MRZ_NOT_FOUND;
        } catch (MrzParseException mpe) {
            String msg = "The MRZ could not be parsed properly from image '%s' using language '%s':\n:%s";
            msg = String.format(msg, imgName, this.language, ret.recognisedMrz);
            if (this.logger.isLoggable(Level.INFO)) {
                this.logger.log(Level.INFO, msg, mpe);
            }

            ret.errMsg = String.format("%s\n\n%s", mpe.getMessage(), msg);
            ret.err = mpe;
            ret.errState = ERR_STATE_MRZ_PARSE;
            ret.errCode = ERR_CODE_MRZ_PARSE;
        } catch(RuntimeException re) {
            if (this.logger.isLoggable(Level.WARNING)) {
                String msg = "A unexpected runtime exception occurred while parsing the MRZ of image '%s' using language '%s'.";
                msg = String.format(msg, imgName, this.language);
                this.logger.log(Level.WARNING, msg, re);
            }

            ret.errMsg = re.getMessage();
            ret.err = re;
            ret.errState = ERR_STATE_RE_TESSERACT;
            ret.errCode = ERR_CODE_RE_MRZ_PARSE;
        } catch(Error err) {
            if (this.logger.isLoggable(Level.WARNING)) {
                String msg = "A unexpected error occurred while parsing the MRZ of image '%s' using language '%s'.";
                msg = String.format(msg, imgName, this.language);
                this.logger.log(Level.WARNING, msg, err);
            }

            ret.errMsg = err.getMessage();
            ret.err = err;
            ret.errState = ERR_STATE_ERR_MRZ_PARSE;
            ret.errCode = ERR_CODE_ERR_MRZ_PARSE;
        }

        return ret;
    }

    /**
      * Writes back the error message, error state and error code of the given result object even if there are a message and/or exception.
      * If these can not be written back to the process, then an {@link ApplicationFailedException} is thrown.<br>
      * <b>Note:</b> If the given result has no message, exception, error state, etc., nothing might be communicated back at all.
      * @param res Result for which to write back the error description
      * @exception ApplicationFailedException if the instance should be terminated because parameters for writing back failure information are missing.
      */
    private void writeOrFail(ParseResult res) {
        writeOrFail(res.errMsg, res.err, res.errState, res.errCode);
    }

    /**
      * Writes back the error message, error state and error code even if there are a message and/or exception.
      * If these can not be written back to the process, then an {@link ApplicationFailedException} is thrown.<br>
      * <b>Note:</b> If the message, exception, error state, etc., are null, nothing might be communicated back at all.
      * @param msg User-Displayable message to be displayed/logged if a problem occurs during the parsing.
      * @param t Checked or Unchecked exception for creating an {@link ApplicationFailedException} if writing the input string to the output parameter fails.
      * @param errState Error state to be used for creating an {@link ApplicationFailedException} if writing the input string to the output parameter fails.
      * @param errCode Error code to be used for creating an {@link ApplicationFailedException} if writing the input string to the output parameter fails.
      * @exception ApplicationFailedException if the instance should be terminated because parameters for writing back failure information are missing.
      */
    private void writeOrFail(String msg, Throwable t, String errState, long errCode) {
        // The non-short-circuit & makes sure both outputs are written when both exist; with && the
        // message would be skipped whenever ErrorCode exists. An exception is thrown only when
        // neither ErrorCode nor ErrorMessage is an output parameter.
        if (!writeParam(OUT_PARAM_ERROR_CODE, errCode) & !writeParam(OUT_PARAM_ERROR_MESSAGE, msg)) {
            // Without a cause, the constructor without a Throwable is used.
            if (t == null) {
                throw new ApplicationFailedException(msg, errState, errCode);
            }
            throw new ApplicationFailedException(msg, errState, errCode, t);
        }
    }

    /**
      * Tries to write the given value back to the output parameter with given name.
      * @param paramName Name of the output parameter to which the given value is to be written back.
      * @param value Integral value to be written back to the output parameter.
      * @return True if the output parameter name exists, False otherwise.
      */
    protected boolean writeParam(String paramName, long value) {
        // A missing output parameter is skipped silently; the false return value lets callers such
        // as writeOrFail react.
        boolean ret = this.actData.hasOutputParam(paramName);
        if (ret) { this.actData.writeOutputInteger(paramName, value); }
        return ret;
    }

    /**
      * Tries to write the given characters back as a string to the output parameter with given name.
      * @param paramName Name of the output parameter to which the given characters are to be written back.
      * @param c1 First character to be written back to the output parameter.
      * @param c2 Second character to be written back to the output parameter.
      * @return True if the output parameter name exists, False otherwise.
      */
    protected boolean writeParam(String paramName, char c1, char c2) {
        StringBuilder sb = new StringBuilder(2);
        // Zero characters are omitted, and '<' is treated as filler in the second position. A
        // leading space keeps a lone second character in its place. For example, ('P','<') gives
        // "P", ('I','D') gives "ID" and (0,'D') gives " D".
        if ((char)0 != c1) { sb.append(c1); }
        if (((char)0 != c2) && ('<' != c2)) {
            if ((char)0 == c1) { sb.append(' '); }
            sb.append(c2);
        }
        return writeParam(paramName, sb.toString());
    }

    /**
      * Tries to write back the given string to the output parameter with given name.
      * @param paramName Name of the output parameter to which the given string is to be written back.
      * @param value String value to be written back to the output parameter.
      * @return True if the output parameter name exists, False otherwise.
      */
    protected boolean writeParam(String paramName, String value) {
        boolean ret = this.actData.hasOutputParam(paramName);
        if (ret) { this.actData.writeOutputString(paramName, value); }
        return ret;
    }

    /**
      * Tries to write the given MRZ date back to the output parameter with given name.
      * The day/month/year of the MRZ date will be written back to the date according to the daytime zone UTC.
      * As MRZ dates don't provide a century, the workaround is to use the following century heuristics:<br>
      * if the input date is a date of birth then the 21st century is returned unless that year lies in the future, in which case the 20th century is returned,
      * otherwise the most prominent century for expiry dates in the present is selected, which is the 21st century.<br>
      * The latter value of the century determination must be adjusted when the turn of the year 2100 is reached.
      * @param paramName Name of the output parameter to which the given date is to be written back.
      * @param value MRZ date to be written back to the output parameter expressed in a daytime zone.
      * @param dateOfBirth Indicates whether the given date is a Date of Birth (True) or otherwise an Expiry Date (False)
      * @return True if the output parameter name exists, False otherwise.
      */
    protected boolean writeParam(String paramName, MrzDate value, boolean dateOfBirth) {
        boolean ret = this.actData.hasOutputParam(paramName);
        if (ret) {
            final int century;
            if (dateOfBirth) {
                // A two-digit birth year is read as 20yy unless that year lies after the current
                // year; then 1900 is used. For example, in 2025 05 becomes 2005 and 85 becomes 1985.
                century = (2000 + value.getYear() > LocalDate.now().getYear()) ? 1900 : 2000;
            } else {
                // Expiry dates are always placed in the 2000s.
                century = 2000;
            }

            Calendar cal = CalendarTools.createUtcCalendar(true);
            // Calendar months are zero-based, so the MRZ month 1..12 becomes 0..11.
            cal.set(century+value.getYear(), value.getMonth()-1, value.getDay());
            this.actData.writeOutputDate(paramName, cal.getTime());
        }
        return ret;
    }
}
