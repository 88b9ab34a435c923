package de.bellero.adept2.extensions.tools.environments;

import com.enterprisedt.net.ftp.FileTransferClient;

import de.bellero.adept2.model.execution.ActivityInstance;

import java.io.OutputStream;

/**
 * A simple ADEPT2 component that allows users to store ADEPT2 files in a remote FTP destination.
 */
public class FTPComponent extends AbstractFileTransferComponent
{
  /** Unique name of this component. */
  public static final String EC_NAME = "de.bellero.tools.net.FTP";

  /** The underlying FTP client instance. */
  private FileTransferClient ftp;

  
  /**
   * Creates a new runner for the specified activity instance.
   * 
   * @param activityInstance  the activity instance to run for.
   */
  public FTPComponent(ActivityInstance activityInstance)
  {
    super(activityInstance);
  }


  @Override
  protected void connect(String remoteHost, int remotePort, String userName, String password) throws Exception
  {
    // Each connect builds a fresh client. User, password, host and port must all be set before
    // connect() opens the session.
    ftp = new FileTransferClient();
    ftp.setUserName(userName);
    ftp.setPassword(password);
    ftp.setRemoteHost(remoteHost);
    ftp.setRemotePort(remotePort);

    // connect to FTP server
    ftp.connect();
  }

  @Override
  protected void disconnect() throws Exception
  {
    // close FTP connection
    if (ftp != null)
    {
      ftp.disconnect();
      // Clearing the field makes a second disconnect a no-op.
      ftp = null;
    }
  }

  @Override
  protected OutputStream openRemoteTarget(String remoteFile) throws Exception
  {
    // This needs a preceding successful connect. The returned stream uploads to remoteFile.
    return ftp.uploadStream(remoteFile);
  }
}
