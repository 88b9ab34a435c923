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

public class PdfBoxExecEnv extends ExecutionEnvironment {

    /** the input PDF (URI or UDT) is mapped to this parameter. */
    public static final String IN_PARAM_PDF = "pdf";

    /** the output text is mapped to this parameter. */
    public static final String OUT_PARAM_TEXT = "text";

    /** invocation errors are mapped to this parameter. */
    public static final String OUT_PARAM_ERROR_CODE = "errorCode";

    /** a human readable message for invocation errors is mapped to this parameter. */
    public static final String OUT_PARAM_ERROR_MESSAGE = "errorMessage";

    /** If set via input parameter or configuration value, this is used as password for the PDF file. */
    public static final String INPUT_PASSWORD = "password";

    // error codes and error states

    /** thrown if the type of the input parameters does not match the expected type. */
    public static final long ERR_CODE_INPUT_PARAM = -1001L;

    /** thrown if the type of the input parameters does not match the expected type. */
    public static final long ERR_CODE_INPUT_PARAM_PASSWORD = -1002L;

    /** thrown if the type of the output parameters does not match the expected type. */
    public static final long ERR_CODE_OUTPUT_PARAM = -2000L;

    /** thrown if an input stream cannot be opened. */
    public static final long ERR_CODE_OPEN_PDF_FILE_UDT = -3101L;

    /**
     * Error state passed together with ERR_CODE_OPEN_PDF_FILE_UDT, both when the FileUDT cannot be
     * built and when its stream cannot be read.
     */
    public static final String ERR_STATE_OPEN_PDF_FILE_UDT = "PdfBoxExecutionEnvironment:PDF:FileUdt:IOException";

    /** thrown if an input stream cannot be opened. */
    public static final long ERR_CODE_OPEN_PDF_UDT = -3102L;

    /**
     * Error state paired with ERR_CODE_OPEN_PDF_UDT for non-file UDT content that cannot be read
     * as a PDF.
     */
    public static final String ERR_STATE_OPEN_PDF_UDT = "PdfBoxExecutionEnvironment:PDF:Udt:IOException";

    /** thrown if the given URI cannot be converted to a URL. */
    public static final long ERR_CODE_CREATE_URL_PDF_FILE_URI = -3201L;

    /**
     * Error state paired with ERR_CODE_CREATE_URL_PDF_FILE_URI; it is always thrown, never written
     * to the outputs.
     */
    public static final String ERR_STATE_CREATE_URL_PDF_FILE_URI = "PdfBoxExecutionEnvironment:PDF:Uri:MalformedURLException";

    /** thrown if an input stream cannot be opened. */
    public static final long ERR_CODE_OPEN_PDF_URI = -3202L;

    /**
     * Error state paired with ERR_CODE_OPEN_PDF_URI when the URL stream cannot be opened or
     * parsed.
     */
    public static final String ERR_STATE_OPEN_PDF_URI = "PdfBoxExecutionEnvironment:PDF:Uri:IOException";

    /** thrown if the text cannot be extracted from the PDF. */
    public static final long ERR_CODE_EXTRACT_TEXT = -3301L;

    /**
     * Error state paired with ERR_CODE_EXTRACT_TEXT when a loaded document yields no text.
     */
    public static final String ERR_STATE_EXTRACT_TEXT = "PdfBoxExecutionEnvironment:PDF:ExtractText:IOException";

    /** This password is used for the PDF if not {@code null}. */
    protected String password;

    /**
     * Creates a new {@link PdfBoxExecEnv} to invoke PdfBox for the given {@link ActivityInstance} {@code actInst}.
     * 
     * @param actInst - the {@link ActivityInstance} that should be invoked.
     */
    public PdfBoxExecEnv(ActivityInstance actInst) {
        super(actInst);
    }

    /**
     * @see de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment#init(SessionContext)
     */
    @Override
    public void init(SessionContext sessContext) {
        super.init(sessContext);

        // check input parameter presence and type
        ProcessModelParameter param = actData.requireInputParam(IN_PARAM_PDF);
        // Only URI and USERDEFINED inputs are accepted; loadPdf treats every non-USERDEFINED input
        // as a URI and relies on this check.
        if ((ProcessConstants.AdeptDataType.URI != param.getDataType())
                && (ProcessConstants.AdeptDataType.USERDEFINED != param.getDataType())) {
            String msg = "The PDF needs to be provided as URI or UDT input parameter. The "
                    + "corresponding input parameter '%s' is of type %s.";
            msg = String.format(msg, IN_PARAM_PDF, param.getDataType());
            throw new ApplicationEnvironmentException(msg, ERR_CODE_INPUT_PARAM);
        }

        // check output parameter presence and type
        param = actData.requireOutputParam(OUT_PARAM_TEXT);
        // The extracted text is written with writeOutputString, so the output must be STRING.
        if (ProcessConstants.AdeptDataType.STRING != param.getDataType()) {
            String msg = "The text extracted from the PDF ist stored in a STRING parameter. "
                    + "The corresponding output parameter '%s' is of type %s.";
            msg = String.format(msg, OUT_PARAM_TEXT, param.getDataType());
            throw new ApplicationEnvironmentException(msg, ERR_CODE_OUTPUT_PARAM);
        }

        // check password presence and type
        param = actData.getInputParam(INPUT_PASSWORD);
        if (param != null) {
            if (ProcessConstants.AdeptDataType.STRING != param.getDataType()) {
                String msg = "The password for the PDF needs to be a STRING input parameter or configuration value. "
                        + "The corresponding input output parameter '%s' is of type %s.";
                msg = String.format(msg, INPUT_PASSWORD, param.getDataType());
                throw new ApplicationEnvironmentException(msg, ERR_CODE_INPUT_PARAM_PASSWORD);
            } else {
                // read password from process instance data
                this.password = actData.readInputString(INPUT_PASSWORD);
            }
        } else if (actData.hasConf(INPUT_PASSWORD)) {
            // read password from configuration data
            this.password = actData.getConfString(INPUT_PASSWORD);
        } else {
            // treat PDF as not encrypted
            this.password = "";
        }
    }

    /**
     * Runs PdfBox.
     */
    public void run() {
        // read the PDF and initialize the stripper to extract text from the PDF
        try (IoTools.Quiet<PDDocument> quiet = IoTools.quiet(logger, this.loadPdf())) {
            PDDocument pdf = quiet.getWrapped();
            // A null document means loadPdf already wrote the error outputs, so no text is written
            // and the activity still reports closing normally.
            if (pdf != null) {
                try {
                    PDFTextStripper pts = new PDFTextStripper();
                    // Orders the extracted text by its position on the page rather than by the
                    // order of the content stream.
                    pts.setSortByPosition(true);

                    // extract and log text extracted from the PDF
                    String content = pts.getText(pdf);
                    // At FINER the whole extracted text is logged, which may be large; at FINE
                    // only the fact of extraction is logged.
                    if (logger.isLoggable(Level.FINER)) {
                        String msg = "Extracted text from PDF:\n%s";
                        // The content is passed as a format argument, so percent signs in the PDF
                        // text do not break formatting.
                        msg = String.format(msg, content);
                        logger.finer(msg);
                    } else if (logger.isLoggable(Level.FINE)) {
                        String msg = "Extracted text from PDF.";
                        logger.fine(msg);
                    }

                    // write the identified text to the output parameter
                    this.writeParam(OUT_PARAM_TEXT, content);
                } catch (IOException ioe) {
                    // error during text extraction
                    String msg = "Problems extracting the text from the PDF. Make sure to provide the "
                            + "appropriate password in case of an encrypted PDF.";
                    // An encrypted PDF opened with a wrong or empty password surfaces here or
                    // during loading as an IOException.
                    this.writeOrFail(msg, ioe, ERR_STATE_EXTRACT_TEXT, ERR_CODE_EXTRACT_TEXT);
                }
            }
        }

        // report closing of application
        sessionContext.getRuntimeEnvironment().applicationClosed();
    }

    /**
     * Loads the {@link PDDocument PDF document} from the input parameter {@link #IN_PARAM_PDF}. In this context the
     * password is also set as per {@link #INPUT_PASSWORD}.
     * 
     * @return - the {@link PDDocument PDF document} represented by the {@link #IN_PARAM_PDF} parameter.
     */
    private PDDocument loadPdf() {
        // our result
        PDDocument ret = null;

        // Read the type of the input parameter IN_PARAM_PDF
        ProcessModelParameter inParam = actData.requireInputParam(IN_PARAM_PDF);
        if (ProcessConstants.AdeptDataType.USERDEFINED == inParam.getDataType()) {
            // The input parameter is an UDT, so read it
            UDTValue udt = this.actData.readInputUDT(IN_PARAM_PDF);

            // Check, if we have a FileUDT or not and act accordingly
            if ("File".equals(inParam.getUDTName())) {
                // We have a FileUDT, so read the PDF from its file
                try (FileUDT fileUdt = new FileUDT(udt, true)) {
                    try (InputStream is = fileUdt.getInputStream()) {
                        ret = PDDocument.load(is, this.password);
                        if (logger.isLoggable(Level.FINER)) {
                            String msg = "Loaded PDF from file UDT (%s).";
                            msg = String.format(msg, fileUdt.getFileName());
                            logger.finer(msg);
                        }
                    } catch (IOException ioe) {
                        // report IOException to BelleRo
                        String msg = "Cannot open PDF file from FileUDT '%s' ('%s').";
                        msg = String.format(msg, udt.getUserDefinedType(), fileUdt.getFileName());
                        this.writeOrFail(msg, ioe, ERR_STATE_OPEN_PDF_FILE_UDT, ERR_CODE_OPEN_PDF_FILE_UDT);
                    }
                } catch (IOException ioe) {
                    // report IO Exception at the initializing of FileUDT to BelleRo
                    String msg = "Cannot parse value of UDT '%1$s' as FileUDT having a PDF file as content.";
                    msg = String.format(msg, udt.getUserDefinedType());
                    this.writeOrFail(msg, ioe, ERR_STATE_OPEN_PDF_FILE_UDT, ERR_CODE_OPEN_PDF_FILE_UDT);
                }
            } else {
                // We have any UDT, so try to use its content as input stream
                try (InputStream is = udt.getInputStream()) {
                    ret = PDDocument.load(is, this.password);
                    if (logger.isLoggable(Level.FINER)) {
                        String msg = "Loaded PDF from UDT content (%s).";
                        msg = String.format(msg, udt.getUserDefinedType());
                        logger.finer(msg);
                    }
                } catch (IOException ioe) {
                    // report IOException to BelleRo
                    String msg = "Cannot open PDF file from UDT '%s'.";
                    msg = String.format(msg, udt.getUserDefinedType());
                    this.writeOrFail(msg, ioe, ERR_STATE_OPEN_PDF_UDT, ERR_CODE_OPEN_PDF_UDT);
                }
            }

        } else {
            // the input parameter is an URI, so read it
            URI uri = this.actData.readInputURI(IN_PARAM_PDF);

            // convert URI to URL
            URL url;
            // A URI that cannot become a URL, for example one with a scheme that has no URL
            // handler, fails the activity at once, unlike the stream errors below, which go
            // through writeOrFail.
            try {
                url = uri.toURL();
            } catch (MalformedURLException mue) {
                // conversion failed
                String msg = "Cannot convert URI '%s' to URL for reading the PDF file.";
                msg = String.format(msg, uri);
                throw new ApplicationFailedException(msg, ERR_STATE_CREATE_URL_PDF_FILE_URI, ERR_CODE_CREATE_URL_PDF_FILE_URI, mue);
            }

            // read the PDF from the URL
            try (InputStream is = url.openStream()) {
                ret = PDDocument.load(is, this.password);
                if (logger.isLoggable(Level.FINER)) {
                    String msg = "Loaded PDF from URI/URL '%s'.";
                    msg = String.format(msg, url);
                    logger.finer(msg);
                }
            } catch (IOException ioe) {
                // report IOException to BelleRo
                String msg = "Cannot open PDF file from URL '%s'.";
                msg = String.format(msg, url);
                this.writeOrFail(msg, ioe, ERR_STATE_OPEN_PDF_URI, ERR_CODE_OPEN_PDF_URI);
            }
        }

        // Null whenever a load failure was reported through the error outputs instead of thrown;
        // run relies on this to skip text extraction.
        return ret;
    }

    /**
     * Outputs error information to the output parameters. If neither of them can be written, throws an
     * {@link ApplicationFailedException} containing the error information.
     * 
     * @param msg - the error message.
     * @param t - the cause of the error, may be {@code null}.
     * @param errState - the error state.
     * @param errCode - the error code.
     */
    private void writeOrFail(String msg, Throwable t, String errState, long errCode) {
        // Both writes are combined with a non-short-circuit OR so the message is written even when
        // the code is, and vice versa. An exception is thrown only if neither error output exists;
        // otherwise the error is reported through the outputs and the caller carries on.
        boolean errorsWritten = false;
        errorsWritten |= this.writeParam(OUT_PARAM_ERROR_CODE, errCode);
        errorsWritten |= this.writeParam(OUT_PARAM_ERROR_MESSAGE, msg);
        if (!errorsWritten) {
            if (t == null) {
                throw new ApplicationFailedException(msg, errState, errCode);
            } else {
                throw new ApplicationFailedException(msg, errState, errCode, t);
            }
        }
    }

    /**
     * Writes the output parameter {@code paramName} if it exists.
     * 
     * @param paramName - the output parameter to write.
     * @param value - the value to write to the output parameter.
     * @return whether the output parameter exists and has been written.
     */
    protected boolean writeParam(String paramName, long value) {
        boolean ret = actData.hasOutputParam(paramName);
        if (ret) {
            // The error code is written as an INTEGER output.
            actData.writeOutputInteger(paramName, value);
        }
        return ret;
    }

    /**
     * Writes the output parameter {@code paramName} if it exists.
     * 
     * @param paramName - the output parameter to write.
     * @param value - the value to write to the output parameter.
     * @return whether the output parameter exists and has been written.
     */
    protected boolean writeParam(String paramName, String value) {
        boolean ret = actData.hasOutputParam(paramName);
        if (ret) {
            actData.writeOutputString(paramName, value);
        }
        return ret;
    }

}
