/*
 * Binds the shared file transfer check logic to one component type through fixed identifiers given
 * to the superclass constructor.
 */
package de.bellero.adept2.extensions.tools.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;

import org.apache.commons.configuration2.Configuration;

/**
 * Applies the file transfer configuration checks to "de.bellero.tools.net.FTP" activities under
 * the ID "de.bellero.tools.net.FTP#Check".
 */
public class FTPComponentCheck extends AbstractFileTransferComponentCheck
{
	public static final String ID = "de.bellero.tools.net.FTP#Check";

	public FTPComponentCheck(Configuration configuration, AllExecutableComponentChecks checkProvider)
	{
		// Both arguments are strings, so swapping the component type and check ID would still
		// compile.
		super(checkProvider, "de.bellero.tools.net.FTP", ID);
	}

	public FTPComponentCheck(Configuration configuration, AllExecutableComponentChecks checkProvider,
			Registry registry)
	{
		// Delegates so both constructors set up identical state.
		this(configuration, checkProvider);
	}
}
