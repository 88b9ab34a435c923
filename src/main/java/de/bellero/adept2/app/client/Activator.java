package de.bellero.adept2.app.client;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;

import org.osgi.framework.BundleContext;

@SuppressWarnings("javadoc")
public class Activator extends AbstractActivator {

	/**
	 *
	 */
	public Activator() {
		super();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see de.bellero.adept2.AbstractActivator#stop
	 * (org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		System.out.println("[WEB] SHUTDOWN " + this);
	}

	/**
	 * Gets the one true default instance.
	 *
	 * @return the plugin instance.
	 */
	public static Activator getSpecificDefault() {
		return getActivator(Activator.class);
	}

	/**
	 * Gets the default plugin instance.
	 *
	 * @return the plugin or a fallback activator.
	 */
	public static AbstractActivator getDefault() {
		return getActivatorOrFallback(Activator.class);
	}

	/**
	 * Checks whether the user is an administrator.
	 * 
	 * @param sessionToken The user's session token.
	 * @return <code>true</code> if the user has one of the capabilities
	 *         SystemRole, SupervisorRole or LocalSystemRole.
	 * @throws SecurityTokenIntegrityException 
	 */
	public boolean isPrivileged(SessionToken sessionToken) throws SecurityTokenIntegrityException {
		AdministrationService admS = getAdministrationService();

		return admS.hasOneCapability(sessionToken, new String[] {"SystemRole", "SupervisorRole",
		      "LocalSystemRole"});
	}
}
