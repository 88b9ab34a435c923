/*
 * Plug-in activator for the org model editor part. getSpecificDefault looks the instance up by
 * this class, and getDefault goes through getActivatorOrFallback and returns the wider
 * AbstractActivator type. isPrivileged asks the administration service whether a session holds one
 * of three role capabilities.
 */
package de.bellero.adept2.app.orgmodeleditor;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;

public class Activator extends AbstractActivator
{

	public static Activator getSpecificDefault()
	{
		return getActivator(Activator.class);
	}

	public static AbstractActivator getDefault()
	{
		return getActivatorOrFallback(Activator.class);
	}

	public boolean isPrivileged(SessionToken session) throws SecurityTokenIntegrityException
	{
	  AdministrationService service = getAdministrationService();
	  String[] caps = {
			  "SystemRole",
			  "SupervisorRole",
			  "LocalSystemRole",
	  };
	  return service.hasOneCapability(session, caps);
	}
}
