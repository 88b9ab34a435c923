package de.bellero.adept2.extensions.tools.environments;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.common.ActivityConfiguration;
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
import de.bellero.adept2.util.StreamTools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * <p>
 * The Transfer component transfers files to a remote host. The actual
 * connection handling is provided by the specific implementation.
 */
public abstract class AbstractFileTransferComponent extends ExecutionEnvironment {

    /** number of connection attempts (on problems in connecting with the host). */
    public static final String CONF_ATTEMPTS = "Attempts";
    /** username for authentication with the host. */
    public static final String CONF_USERNAME = "UserName";
    /** password for authentication with the host. */
    public static final String CONF_PASSWORD = "Password";
    /** the name of the remote host. */
    public static final String CONF_REMOTE_HOST = "RemoteHost";
    /** the port to connect to on the remote host. */
    public static final String CONF_REMOTE_PORT = "RemotePort";
    /** the name of the local file to transfer. */
    public static final String CONF_LOCAL_FILE = "LocalFile";
    /** the name of the file under which the file will be stored remotely
     * (upload) */
    public static final String CONF_REMOTE_FILE = "RemoteFile";

    /** Name of configuration item for parameters to specify where to upload the
     * parameter value. */
    public static final String PCONF_REMOTE_FILE = "RemoteFile";

    /**
     * Name of the upload operation.
     */
    public static final String OP_UPLOAD = "Upload";
    /**
     * Name of the download operation.
     */
    public static final String OP_DOWNLOAD = "Download";


    
     /**
     * The implementation class of Environment must provide this constructor to
     * work with ExecutionEnvironment
     *
     * @param activityInstance Link back to the activity instance
     */
    public AbstractFileTransferComponent(ActivityInstance activityInstance) {
        super(activityInstance);
    }

    
    /**
     * Run loop invoked by the ExecutionEnvironment
     */
    @Override
    public void run() {
        
        // Host, port and credentials are read once and reused for every attempt. RemotePort must
        // be configured, because its value is unboxed with no null check.
        final ActivityConfiguration conf = activityInstance.getConfiguration();
        final String remoteHost = conf.getString(CONF_REMOTE_HOST);
        final int remotePort = conf.getInteger(CONF_REMOTE_PORT).intValue();
        final String userName = conf.getString(CONF_USERNAME);
        final String password = conf.getString(CONF_PASSWORD);
        long attempts;

        // Attempts defaults to 1 when it is not configured. A value of 0 or less skips the loop
        // entirely: nothing is transferred, no error is raised, and the application is still
        // reported closed.
        if (conf.getInteger(CONF_ATTEMPTS) == null) {
            attempts = 1;
        } else {
            attempts = conf.getInteger(CONF_ATTEMPTS);
        }

        // Each attempt reconnects and runs the whole operation again. A failure midway through an
        // upload therefore repeats the local file and every parameter from the start.
        while (attempts > 0) {
            try {
                
                connect(remoteHost, remotePort, userName, password);

                String opName = activityInstance.getOperationName();
                if (opName.equals(OP_DOWNLOAD)) {
                    op_download();
                } else if (opName.equals(OP_UPLOAD)) {
                    op_upload();
                } else {
                    // This is thrown inside the try, so an unknown operation name is caught below
                    // and uses up attempts just like a connection failure. The same applies to
                    // Download.
                    throw new ApplicationEnvironmentException("Unknown operation encountered: " 
                            + opName, 0L);
                }

                // Disconnect runs here and again in the finally block, which also runs after a
                // failed connect. Implementations of disconnect() must accept being called on a
                // closed or never-opened connection.
                disconnect();
                break;
                
            } catch (Exception ex) {
                // Every exception type lands here. Only the exception of the last attempt becomes
                // the cause of the thrown ApplicationFailedException.
                ex.printStackTrace();
                attempts--;
                if (attempts <= 0) {
                    throw new ApplicationFailedException("An error occured while transfering the file!", null,
                            0L, ex);
                }
                
            } finally {
                try {
                    // Errors from disconnecting are swallowed so they cannot replace the transfer
                    // result or stop the next attempt.
                    disconnect();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        // Reached only after a successful attempt, or when no attempt was configured. A final
        // failure throws before this line.
        sessionContext.getRuntimeEnvironment().applicationClosed();

    }

    /* 
     * This implementation cannot be closed.
     */
    @Override
    public boolean close() {
        // Returning false reports that closing is not supported.
        return false;
    }

    @Override
    public boolean reset() {
        // Resetting is not supported in this implementation
        return false;
    }

    @Override
    public boolean signal(int signal) {
        // Signal handling is not supported in this implementation
        return false;
    }

    @Override
    public boolean suspend() {
        // Suspend handling is not supported in this implementation
        return false;
    }

    @Override
    public boolean kill() {
        // Killing is likewise unsupported, and this method does not interrupt a running transfer.
        return false;
    }

    /**
     * Downloading is not implemented yet.
     * @throws Exception 
     */
    private void op_download() throws Exception {
        throw new UnsupportedOperationException("operation not yet implemented");
    }

    /**
     * Uploads the configured local file and the values of all input
     * parameters to the remote host.
     */
    private void op_upload() throws Exception {
        // The configured local file goes first. Then each input parameter follows in the order
        // returned for READ access, all over the one connection.
        upload();

        for (ProcessModelParameter inputParam
                :
                activityInstance.getParameters(ActivityConstants.AccessType.READ)) {

            upload(inputParam);
        }
    }

    /**
     * Copies the configured local file to the configured remote file. Both LocalFile and
     * RemoteFile must be set; if either is missing, this step is skipped without error.
     */
    private void upload() {
        final ActivityConfiguration conf = activityInstance.getConfiguration();
        final String localFile = conf.getString(CONF_LOCAL_FILE);
        final String remoteFile = conf.getString(CONF_REMOTE_FILE);
        if (remoteFile != null && localFile != null) {
            OutputStream remoteOutput = null;
            try {
                // A failure to open the target is rethrown as ApplicationFailedException, which
                // run() counts as a failed attempt.
                remoteOutput = openRemoteTarget(remoteFile);
                } catch (Exception ex) {
                    throw new ApplicationFailedException("Could not connect to the remote host!", null, 0L, ex);
                }
            
                try {
                FileInputStream localFileInput = new FileInputStream(localFile);
                try {
                    StreamTools.copyStreamToStream(localFileInput, remoteOutput);
                } finally {
                    localFileInput.close();
                }

                remoteOutput.flush();
                remoteOutput = FileTools.close(remoteOutput);
            }
            catch (IOException ex) {
                throw new ApplicationFailedException("An error occured while uploading the file!", null,
                        0L, ex);
            } finally {
                // Runs on every exit, so the remote stream is released even when copying fails.
                FileTools.closeQuietly(remoteOutput);
            }
        }
    }

    /**
     * Uploads the value of the given input parameter to the remote file
     * configured for this parameter.
     *
     * @param inputParam the input parameter whose value is uploaded
     * @throws ApplicationEnvironmentException
     */
    private void upload(ProcessModelParameter inputParam) {

        // The RemoteFile item is read from this parameter's own configuration, not from the
        // activity's.
        final String remoteFile = inputParam.getConfiguration().getString(PCONF_REMOTE_FILE);
        OutputStream remoteOutput = null;
        try {
            remoteOutput = openRemoteTarget(remoteFile);
        } catch (Exception ex) {
            throw new ApplicationFailedException("Could not connect to the remote host!", null, 0L, ex);
        }
        try {

            DataContext dataContext = sessionContext.getDataContext();

            // Only user-defined, string and URI values are written. For any other data type the
            // target is still opened, then flushed and closed with nothing written.
            if (inputParam.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {

                //getting input data value 
                UDTValue value = dataContext.retrieveUDTParameterValue(inputParam.getName());
                        
                // UDT values are written as their raw byte array, with no encoding applied.
                remoteOutput.write(value.getValueAsArray());

            } else if (inputParam.getDataType() == ProcessConstants.AdeptDataType.STRING) {
                String value = dataContext.retrieveStringParameterValue(inputParam.getName());
                final String encoding = "UTF-8";
                OutputStreamWriter writer = null;
                try {
                    // Strings are always written as UTF-8, regardless of the platform default
                    // charset.
                    writer = new OutputStreamWriter(remoteOutput, encoding);
                    writer.write(value);
                    // Closing the writer flushes its buffered characters into remoteOutput and
                    // closes remoteOutput as well.
                    writer.close();
                } catch (UnsupportedEncodingException ex) {
                    String msg = "Encoding not supported: %s!";
                    msg = String.format(msg, encoding);
                    throw new ApplicationEnvironmentException(msg, 0L, ex);
                } finally {
                    if (writer!=null)
                        writer.close();
                }
            } else if (inputParam.getDataType() == ProcessConstants.AdeptDataType.URI) {

                URI value = dataContext.retrieveURIParameterValue(inputParam.getName());
                try {

                    URL url = value.toURL();
                    // The URI must convert to a URL whose protocol has a handler. The referenced
                    // content is streamed unchanged into the remote file.
                    InputStream urlInput = url.openStream();
                    try {
                        StreamTools.copyStreamToStream(urlInput, remoteOutput);
                    } finally {
                        urlInput.close();
                    }

                } catch (MalformedURLException ex) {
                    String msg = "The provided URL isn't valid or the protocol not supported!";
                    throw new ApplicationEnvironmentException(msg, 0L, ex);
                }
            }

            remoteOutput.flush();
            remoteOutput = FileTools.close(remoteOutput);

        } catch (InvalidDataTypeException ex) {
            String msg = "Input parameter '%s' does not have expected data type: %s!";
            msg = String.format(msg, inputParam.getName(), ProcessConstants.AdeptDataType.STRING);
            // Both data-access failures map to error code -401000 as
            // ApplicationEnvironmentException. run() still catches them as failed attempts.
            throw new ApplicationEnvironmentException(msg, -401000L, ex);
        } catch (NoSuchParameterException ex) {
            String msg = "Could not read string from input parameter '%s'! "
                    + "No such parameter!";
            msg = String.format(msg, inputParam.getName());
            throw new ApplicationEnvironmentException(msg, -401000L, ex);

        } catch (IOException ex) {
            throw new ApplicationFailedException("An error occured while uploading the file!", null,
                    0L, ex);
        } finally {
            FileTools.closeQuietly(remoteOutput);
        }

    }
    
    /**
     * Tries to open a connection to to the given host.
     * 
     * @param host the hoste to connect to
     * @param port the port to connect to
     * @param userName user name to authenticate user on the host
     * @param password password that authenticate that user on the host
     * @throws Exception if connection fails
     */
    protected abstract void connect(String host, int port, String userName, String password) throws Exception;
    /**
     * Disconnect from the host.
     * @throws Exception
     */
    protected abstract void disconnect() throws Exception;
    /**
     * Open the remote target file.
     * @param remoteFile the remote file to open.
     * @return OutputStream to write the data in.
     * @throws Exception
     */
    protected abstract OutputStream openRemoteTarget(final String remoteFile) throws Exception;
}
