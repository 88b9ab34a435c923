package de.bellero.adept2.extensions.openofficesupport;

import ag.ion.bion.officelayer.desktop.IDesktopService;
import ag.ion.bion.officelayer.desktop.IFrame;
import ag.ion.bion.officelayer.document.DocumentException;
import ag.ion.bion.officelayer.document.IDocument;
import ag.ion.bion.officelayer.document.IDocumentService;
import ag.ion.bion.officelayer.filter.IFilter;
import ag.ion.noa.NOAException;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.RereadableContent;
import de.bellero.adept2.util.io.RereadableContentBuilder;
import de.bellero.adept2.util.types.Pair;

import java.awt.Frame;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.UnknownServiceException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * The OpenOfficeEnvironment is a convenience interface that can be used to set up
 * an environment for OpenOffice based applications. This class contains functionality
 * to access and manipulate the associated OpenOffice document. The document will be loaded
 * from an URI or UDT when creating this environment, and can be saved
 * to an URI or UDT (if supplied as process model parameter). Should the environment
 * decide to be responsible for saving the document back to the corresponding targets, then
 * {@link #writeDataContext()} should be called after saving to store the document in
 * the UDT.
 */
public class OpenOfficeEnvironment implements Closeable {

    /** Desktop Service Manager */
    private final IDesktopService desktopService;
    /** The frame to show Open Office */
    private final IFrame frame;
    /** The document service provides access to documents. */
    private final IDocumentService documentService;
    /** The activity data. */
    private final ActivityData activityData;

    /** The stream that the URI or UDT document found in the activity data provides. */
    private final InputStream inDocumentStream;
    /** The URI that the document is read from. */
    private final URI inDocumentURI;
    /** Whether we should store the document to an output stream. */
    private final boolean hasOutputDocument;
    /**
     * The target to store the document to. Is <code>null</code> if no target should be set,
     * and in this case the document will be stored to the data context UDT.
     */
    private final URI outDocumentURI;

    /** The office document. */
    private final Mutable<IDocument> document;

    /** The UDT holding the OpenOffice document content */
    private final Mutable<UDTValue> udtValue;

    /** Logger for this environment. */
    protected final Logger logger;

    /** AWT Frame of this ADEPT2 environment (the embedded mode). */
    private final Frame awtFrame;

    /**
     * Holds the cleanup tasks registered at the end of the constructor: the input stream, the
     * document and the UDT value. close() runs them.
     */
    protected final Cleanup<RuntimeException> cleanup;

    /**
     * Initialises a new OpenOfficeEnvironment.
     * @param desktopService The desktop service provided by the process engine.
     * @param awtFrame An AWT frame used to display the Open Office GUI (embedded mode).
     * @param frame An Open Office IFrame visible in the target AWT frame, used to display
     *   the GUI.
     * @param documentService The Open Office document service of the application. Allows
     *   to create/open documents.
     * @param activityData The activity data of this activity.
     * @param logger The logger to be used by the environment.
     */
    protected OpenOfficeEnvironment(IDesktopService desktopService, Frame awtFrame,
            IFrame frame, IDocumentService documentService, ActivityData activityData,
            Logger logger) {

        this.logger = logger;

        this.desktopService = desktopService;
        this.awtFrame = awtFrame;
        this.frame = frame;
        this.documentService = documentService;
        this.activityData = activityData;
        // Kept in holders rather than plain fields so the cleanup tasks share them. The tasks see
        // documents set later by setDocument and UDT values created later by storeDocument.
        document = new MutableObject<IDocument>();
        udtValue = new MutableObject<UDTValue>();

        logger.info("Initialising the OpenOffice environment...");

        // access input parameters and get the stream, and the URI if possible
        Pair<URI, InputStream> inPair = initInParam();
        inDocumentURI = inPair.getFirst();
        inDocumentStream = inPair.getSecond();

        // access output parameter, and get the URI if possible
        Pair<Boolean, URI> outPair = initOutParam();
        // The output setup may throw ApplicationEnvironmentException for a wrongly typed "Document
        // Output" parameter.
        hasOutputDocument = outPair.getFirst();
        outDocumentURI = outPair.getSecond();

        logger.info("OpenOffice environment initialised.");

        // Registered only after both parameter setups have succeeded.
        cleanup = Cleanup.register(this);
        cleanup.addTask(inDocumentStream)
               .addTask(new DocumentCloseTask(this))
               .addTask(new CleanupTask.MutableCloseTask("OoEnvironmentUdtValueClosing", logger, udtValue));
    }

    /**
     * Returns the Open Office desktop service. The desktop service allows to load and terminate
     * Open Office.
     * @return The desktop service.
     */
    public IDesktopService getDesktopService() {
        return desktopService;
    }

    /**
     * Returns the Open Office document service. The document service allows to open existing
     * documents or crate new ones.
     * @return The document service.
     */
    public IDocumentService getDocumentService() {
        return documentService;
    }

    /**
     * Returns the Open Office frame in which the Open Office GUI is shown. Might
     * be displayed in the ADEPT2 environment in its own AWT Frame or embedded
     * into it.
     * @return The Open Office frame.
     */
    public IFrame getFrame() {
        return frame;
    }

    /**
     * Initialises the input parameters of this environment.
     * @return The URI (if given) and the input stream of the document input parameter
     *   (<code>null</code>, if no value is provided).
     */
    private Pair<URI, InputStream> initInParam() {

        // The URI stays null for UDT input, so getDocumentInputURI() returns null for that case.
        URI inDocUri = null;
        InputStream inDocStream = null;
        ProcessModelParameter inDocParameter = activityData.getInputParam("Document Input");
        if (inDocParameter != null) {

            // get the stream to the input document, either from an URI or from an UDT
            switch (inDocParameter.getDataType()) {
                case URI:
                    inDocUri = activityData.readInputURI("Document Input");
                    if (inDocUri != null) {
                        logger.info("Got an URI document input parameter with the value '"
                            + inDocUri.toString() + "'.");
                        try {
                            inDocStream = inDocUri.toURL().openStream();
                        } catch (MalformedURLException e) {
                            String msg = "The URI/URL of the document input parameter was invalid.";
                            throw new ApplicationFailedException(msg, "", 0, e);
                        } catch (IOException e) {
                            String msg = "Exception opening a stream to the URL of the provided URI.";
                            throw new ApplicationFailedException(msg, "", 0, e);
                        }
                    }
                    break;
                case USERDEFINED:
                    UDTValue value = activityData.readInputUDT("Document Input");
                    if (value != null) {
                        // The UDT type must match "OpenOffice Document" exactly; any other type is
                        // rejected before its stream is opened.
                        if (!"OpenOffice Document".equals(value.getUserDefinedType())) {
                            String msg = "Expected UDT type is '%s', but got '%s'!";
                            msg = String.format(msg, "OpenOffice Document", value.getUserDefinedType());
                            throw new ApplicationEnvironmentException(msg, -401200);
                        }
                        try {
                            inDocStream = value.getInputStream();
                        } catch (IOException ioe) {
                            String msg = "An IOException occurred when reading the value "
                                + "of UDT '%1$s' of input parameter '%2$s':\n%3$s";
                            msg = String.format(msg, value.getUserDefinedType(),
                                "Document Input", ioe.getMessage());
                            throw new ApplicationFailedException(msg,
                                "ADEPT2:ExecEnvironment:UDTInputStreamReadingFailed", 810000);
                        }
                        logger.info("Got an UDT document input parameter.");
                    }
                    break;
                // Only URI and USERDEFINED are accepted for the document input.
                default:
                    // an invalid data type was set
                    String msg = "The environment expects the input parameter '%s' to be either "
                        + "of type URI or of type USERDEFINED.";
                    msg = String.format(msg, "Document Input");
                    logger.severe(msg);
                    throw new ApplicationEnvironmentException(msg, -401001);
            }
        }

        return new Pair<URI, InputStream>(inDocUri, inDocStream);
    }

    /**
     * Initialises the output parameter of this environment and returns the value if it is
     * contained in an URI input parameter.
     * @return Whether a document output parameter exists, and the output URI is stored in
     *   the pair, if available.
     */
    private Pair<Boolean, URI> initOutParam() {

        // access output parameter, and get the URI if possible
        boolean hasOutDoc = false;
        // An output parameter named "Document Output" takes precedence over an input parameter of
        // that name. In the output case the URI stays null, so storeDocument keeps the content as
        // a UDT value.
        URI outDocUri = null;
        ProcessModelParameter outDocParameter = activityData.getOutputParam("Document Output");
        if (outDocParameter != null) {
            // The output parameter must be USERDEFINED with the UDT name "OpenOffice Document".
            if (outDocParameter.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED
                    || !outDocParameter.getUDTName().equals("OpenOffice Document")) {

                String msg = "The output parameter '%s' must be of type 'USERDEFINED' "
                    + "and have the user-defined type '%s'.";
                msg = String.format(msg, "Document Output", "OpenOffice Document");
                throw new ApplicationEnvironmentException(msg, -401001);
            }
            logger.info("Got a document output parameter with the type UDT.");
            hasOutDoc = true;
        } else {
            // otherwise look for an URI input parameter for the output
            outDocParameter = activityData.getInputParam("Document Output");
            if (outDocParameter != null) {
                if (outDocParameter.getDataType() != ProcessConstants.AdeptDataType.URI) {
                    String msg = "The input parameter '%s' must be of type 'URI'.";
                    msg = String.format(msg, "Document Output");
                    throw new ApplicationEnvironmentException(msg, -401001);
                }
                outDocUri = activityData.readInputURI("Document Output");
                if (outDocUri != null) {
                    logger.info("Got an input parameter with an URI for document output: '"
                        + outDocUri.toString() + "'.");
                    hasOutDoc = true;
                }
            }
        }
        return new Pair<Boolean, URI>(hasOutDoc, outDocUri);
    }

    /**
     * Checks whether an existing document was opened in this environment.
     * @return Whether there is an opened document in this environment.
     */
    public boolean hasInputDocument() {
        // True only when a stream was actually opened. A declared input parameter without a value
        // counts as no input document.
        if (inDocumentStream != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the input URI from which the input document will be read, or <code>null</code> if
     * the document was supplied via a UDT.
     * @return The document input URI.
     */
    public URI getDocumentInputURI() {
        return inDocumentURI;
    }

    /**
     * Returns the input stream to a (currently used) document, given by the process environment.
     * @return The input stream to the document of this environment instance.
     */
    public InputStream getDocumentInputStream() {
        if (!hasInputDocument()) {
            String message = "The input stream of the document was requested, but the activity has no input!";
            logger.severe(message);
            throw new ApplicationFailedException(message,
                "ADEPT2:OpenOfficeIntegration:NoInputStream", 0);
        }
        return inDocumentStream;
    }

    /**
     * Returns whether this activity has an output document. Having an output document does
     * not necessarily mean that the output document exists, but that the document can be
     * stored either to an URI or to the data context as an output parameter value.
     * @return Whether this activity has an output document.
     */
    public boolean hasOutputDocument() {
        return hasOutputDocument;
    }

    /**
     * Returns the document output URI, or <code>null</code> if the document should be
     * written to the data context UDT.
     * @return The document output URI.
     */
    public URI getDocumentOutputURI() {
        return outDocumentURI;
    }

    /**
     * Stores the document of this environment in the specified target, if given.
     * The document will be stored in the default document type.<br>
     * If no output target (URI) was given, then the content will be kept as
     * UDT value for the document output parameter.<br>
     * <br>
     * Please note that the data context where the activity data is stored is not modified
     * by this method, but has to be written by calling
     * {@link #writeDataContext()} after storing the document.
     * @throws ApplicationFailedException Thrown if the document is not stored successfully.
     */
    public void storeDocument() {
        storeDocument(null);
    }

    /**
     * Stores the document of this environment in the specified target, if given and in the
     * document type given by <code>filter</code>.
     * If no output target (URI) was given, then the content will be kept as
     * UDT value for the document output parameter.<br>
     * Please note that the data context where the activity data is stored is not modified
     * by this method, but has to be written by calling
     * {@link #writeDataContext()} after storing the document.
     * @param filter Defines the filter to be (optionally) used to store the document. If set
     *   to <code>null</code>, then the document will be stored in its document type.
     * @throws ApplicationFailedException Thrown if there is no output target or no
     *   document. Also thrown if the document
     *   could not be exported or stored using the configured output.
     */
    public void storeDocument(IFilter filter) {

        // The target is checked before the document, so a missing target is reported even when no
        // document is set either.
        if (!this.hasOutputDocument) {
            String message = "Store document called, but there is no target to store the document.";
            logger.severe(message);
            throw new ApplicationFailedException(message,
                "ADEPT2:OpenOfficeIntegration:NoOutputStream", 0);
        }

        if (getDocument() == null) {
            String message = "Store document called, but there is no document to be stored.";
            logger.severe(message);
            throw new ApplicationFailedException(message,
                "ADEPT2:OpenOfficeIntegration:NoDocument", 0);
        }

        // store the document (either to the specified output, or to the UDT)
        try (Closeable target = getOutputStream()) {

            // A RereadableContentBuilder hands out a separate stream to write to. For a URI target
            // the stream is the target itself.
            try (OutputStream os = target instanceof RereadableContentBuilder ?
                    ((RereadableContentBuilder) target).getOutputStream() : (OutputStream) target) {

                if (filter != null) {
                    // store by using the specified filter
                    try {
                        getDocument().getPersistenceService().export(os, filter);
                    } catch (NOAException e) {
                        String message = "Exporting the document failed.";
                        logger.log(Level.SEVERE, message, e);
                        throw new ApplicationFailedException(message, "", 0, e);
                    }
                } else {
                    // store in document type (no filter defined)
                    try {
                        getDocument().getPersistenceService().store(os);
                    } catch (DocumentException e) {
                        String message = "Storing the document failed.";
                        logger.log(Level.SEVERE, message, e);
                        throw new ApplicationFailedException(message, "", 0, e);
                    }
                }
            }

            // Runs only after the inner try has closed the write stream, so build() sees the
            // complete content. Each successful store to a UDT replaces the held value that
            // writeDataContext() later writes.
            if (target instanceof RereadableContentBuilder) {
                try (RereadableContent rc = ((RereadableContentBuilder) target).build()) {
                    udtValue.setValue(new ADEPT2UDTValue(rc.getInputStream(), "OpenOffice Document"));
                }
            }

        } catch (IOException e) {
            // closing the streams failed
            String message = "Closing the document output stream failed.";
            logger.log(Level.SEVERE, message, e);
            throw new ApplicationFailedException(message, "", 0, e);
        }

        // mark document as unmodified
        try {
            // Reached only after the content was written. A failure here is logged and the store
            // still counts as successful.
            document.getValue().setModified(false);
        } catch (DocumentException e) {
            String message = "Setting the document to be unmodified, failed. Continuing anyway.";
            logger.log(Level.SEVERE, message, e);
        }
    }

    /**
     * Gets the output stream of the target of this environment.
     * The stream will point to the URI set for this environment instance. If no URI was
     * defined, then an internal {@link RereadableContentBuilder} will be returned, whose
     * content, once the document has been stored, becomes the data context UDT value.
     * @return The output stream of this environment instance.
     * @throws ApplicationEnvironmentException Thrown if the provided URI is invalid (malformed),
     *   if the stream cannot be opened.
     */
    private Closeable getOutputStream() {

        Closeable stream;

        // A null output URI means the UDT case, where the content is kept in memory.
        if (outDocumentURI != null) {
            logger.info(String.format("Storing document, opening stream to '%s'.",
                outDocumentURI.toString()));

            // store to URI
            try {
                // "file" URIs are written through the local file system using only the URI path. A
                // missing file is created first, and an existing one is overwritten.
                if (outDocumentURI.getScheme().equals("file")) {

                    File file = new File(outDocumentURI.getPath());
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    stream = new FileOutputStream(file);

                } else {
                    // Other schemes are written through the URL connection of the URI.
                    URLConnection connection = outDocumentURI.toURL().openConnection();
                    connection.setDoOutput(true);
                    stream = connection.getOutputStream();
                }
            } catch (MalformedURLException e) {
                String msg = "The URI provided for output, lead to an invalid URL.";
                logger.log(Level.SEVERE, msg, e);
                throw new ApplicationEnvironmentException(msg, -401100, e);
            } catch (UnknownServiceException e) {
                String msg = "The URI provided for output, can not be written.";
                logger.log(Level.SEVERE, msg, e);
                throw new ApplicationEnvironmentException(msg, -401101, e);
            } catch (IOException e) {
                String msg = "The URI provided for output, can not be written.";
                logger.log(Level.SEVERE, msg, e);
                throw new ApplicationEnvironmentException(msg, -401101, e);
            }
        } else {
            logger.info("Storing document, creating ByteArrayOutputStream for storing in UDT.");

            // store to UDT (the content becomes the UDT value in #storeDocument(IFilter))
            stream = new RereadableContentBuilder();
        }

        return stream;
    }

    /**
     * Writes the data context.
     * The UDT value created when storing the document is written to the document output
     * parameter. If no such value exists (e.g. the document was stored to an URI), nothing
     * is written.
     */
    public void writeDataContext() {

        logger.info("Writing the data context...");

        // Non-null only after storeDocument wrote to a UDT. After a store to a URI, or with no
        // store yet, this method writes nothing.
        UDTValue udt = udtValue.getValue();
        if (udt == null) {
            logger.info("UDT value null, ignoring.");
            return;
        }

        logger.info("Storing the document to a UDT.");

        activityData.writeOutputUDT("Document Output", udt);

        logger.info("Data context written.");
    }

    /**
     * Finds the type of the new document. The document type can be given by a process
     * model parameter, i.e. the input parameter with the name "Document Type" and a
     * string value, or can be contained in the meta data "OpenOffice.NewDocumentType".
     * @return The type of the new document.
     * @throws ApplicationFailedException Thrown if no type of the new document was found using
     *   the input parameter and the meta data.
     */
    public String getNewDocumentType() {

        // An input parameter with a non-null value wins over the configuration value.
        ProcessModelParameter parameter = activityData.getInputParam("Document Type");
        if (parameter != null) {
            String type = activityData.readInputString("Document Type");
            if (type != null) {
                return type;
            }
        }

        logger.info("Using the meta data to determine the type of the new document.");
        String type = activityData.getConfString("OpenOffice.NewDocumentType");
        // An empty configuration value counts as absent and leads to the failure below.
        if (type != null && !type.equals("")) {
            return type;
        }

        String message = "No valid document type found in metadata, failing.";
        logger.severe(message);
        throw new ApplicationFailedException(message,
            "ADEPT2:OpenOfficeIntegration:NoValidTypeDefined", 0);
    }

    /**
     * Returns the template URI for the new document, if defined.
     * The value may be stored in an URI input parameter with the name "Template", or
     * in the meta data <code>OpenOffice.NewDocumentTemplateURI</code>. If neither
     * exist or none of them contains a URI, then an exception is thrown.
     * @return The template URI, if available.
     * @throws ApplicationEnvironmentException Thrown if the meta data contains an invalid
     *   URI (malformed), or if neither an input parameter nor the meta data
     *   <code>OpenOffice.NewDocumentTemplateURI</code> existed or was set.
     */
    public URI getNewDocumentTemplateURI() {

        // A non-null "Template" parameter value wins over the configuration value.
        ProcessModelParameter parameter = activityData.getInputParam("Template");
        if (parameter != null) {
            logger.info("Template URI parameter exists.");
            URI metaDataURI = activityData.readInputURI("Template");
            if (metaDataURI != null) {
                logger.info("Template URI parameter has a value.");
                return metaDataURI;
            }
        }

        logger.info("Trying to find a valid template URI in the meta data.");
        String metaDataURI = activityData.getConfString("OpenOffice.NewDocumentTemplateURI");
        // A configuration value that is not valid URI syntax fails with -401100. A missing value
        // fails with -401000 below.
        if (metaDataURI != null) {
            try {
                return new URI(metaDataURI);
            } catch (URISyntaxException e) {
                String message = "The template URI provided by the meta data is invalid.";
                logger.log(Level.SEVERE, message, e);
                throw new ApplicationEnvironmentException(message, -401100, e);
            }
        }

        String message = "Neither a parameter nor a meta data containing a template URI "
                + "existed, failing.";
        logger.severe(message);
        throw new ApplicationEnvironmentException(message, -401000);
    }

    /**
     * Sets the office document.
     * @param document The office document.
     */
    public void setDocument(IDocument document) {
        this.document.setValue(document);
    }

    /**
     * Returns the office document.
     * @return The office document.
     */
    public IDocument getDocument() {
        return document.getValue();
    }

    /**
     * Returns the AWT frame of this ADEPT2 application. The corresponding object
     * was provided when creating this environment.
     * @return The AWT frame of this ADEPT2 application.
     */
    public Frame getAWTFrame() {
        return awtFrame;
    }

    /**
     * Runs the registered cleanup tasks: input stream, document and UDT value.
     */
    @Override
    public void close() throws IOException {
        cleanup.clean();
    }

    /** Cleanup task closing the office document of an environment. */
    protected static final class DocumentCloseTask
    extends CleanupTask.AbstractCleanupTask<RuntimeException> {

        /**
         * The same holder as the environment's, so the document closed is the one set at cleanup
         * time, not at registration.
         */
        final Mutable<IDocument> document;

        protected DocumentCloseTask(OpenOfficeEnvironment environment) {
            super("OoEnvironmentDocumentClosing", environment.logger);
            this.document = environment.document;
        }

        public void cleanup(boolean explicit) {
            // When StreamTools.skipClosing() returns true, the document is left open.
            if (!StreamTools.skipClosing()) {
                // Wrapped as a Closeable so IoTools.closeLogged can handle the close.
                IoTools.closeLogged(logger, new Closeable() {

                    @Override
                    public void close() {
                        IDocument doc = document.getValue();
                        if (doc != null) {
                            doc.close();
                            // Cleared after closing, so a repeated cleanup finds no document and
                            // does not close it again.
                            document.setValue(null);
                        }
                    }
                });
            }
        }
    }
}
