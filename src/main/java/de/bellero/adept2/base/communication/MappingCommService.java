package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.service.ADEPT2Service;

/**
 * A communication service that maps the host names of the URIs a server claims for its services to
 * the address the server is actually reached under.
 */
public interface MappingCommService<KI, KO, TI, TO> extends CommunicationService<KI, KO, TI, TO>
{
	/**
	 * Adds mappings of the hosts the stub's service claims to the host the stub actually connects to.
	 *
	 * @return whether a mapping has been added
	 */
	public boolean addDynamicHostMapping(ADEPT2Service stub);

	/**
	 * Removes the mappings added for the host of the stub.
	 *
	 * @return whether a mapping has been removed
	 */
	public boolean removeDynamicHostMapping(ADEPT2Service stub);
}
