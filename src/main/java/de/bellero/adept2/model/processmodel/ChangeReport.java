/*
 * Adds the IDs of the old and new instance and the new instance object to a check report; only the
 * old ID is set at construction.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.Locale;
import java.util.UUID;

/**
 * The check report of an instance change. Besides the check results it holds the ID of the changed
 * instance and, if the change was accepted, the ID and the object of the new instance; a rejected
 * change leaves both <code>null</code>.
 */
public class ChangeReport extends CheckReport
{
	private static final long	serialVersionUID	= -6412879931504624307L;

	/** the ID of the instance that was changed */
	public UUID					oldInstanceID;

	/** the ID of the new instance, <code>null</code> if the change was not accepted */
	public UUID					newInstanceID;

	/** the new instance, <code>null</code> if the change was not accepted */
	public Instance				newInstance;

	public ChangeReport(URI base, Locale locale, UUID oldInstanceID)
	{
		// The base URI and locale pass unchanged to CheckReport; newInstanceID and newInstance
		// stay null until a caller assigns them.
		super(base, locale);
		this.oldInstanceID = oldInstanceID;
	}
}
