/*
 * Both constructors end in one superclass call that binds the SFTP component name to this check's
 * ID.
 */
package de.bellero.adept2.extensions.tools.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;

import org.apache.commons.configuration2.Configuration;

/**
 * Check for the SFTP component; all checks come from AbstractFileTransferComponentCheck, and
 * configuration and registry are ignored.
 */
public class SFTPComponentCheck
  extends AbstractFileTransferComponentCheck
{
  public final static String ID = "de.bellero.tools.net.SFTP#Check";

  public SFTPComponentCheck(Configuration configuration, AllExecutableComponentChecks checkProvider)
  {
    // Unlike the direct AbstractExecutableComponentCheck subclasses, which pass name, ID, then
    // provider, this superclass takes the provider first, then the component name, then the ID.
    super(checkProvider, "de.bellero.tools.net.SFTP", ID);
  }
  
  public SFTPComponentCheck(Configuration configuration, AllExecutableComponentChecks checkProvider,
                            Registry registry)
  {
    this(configuration, checkProvider);
  }
  
}
