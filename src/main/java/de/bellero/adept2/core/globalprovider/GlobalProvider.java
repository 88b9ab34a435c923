/*
 * Service interface that hands out the two configuration views; both getters carry ProxyFollow in
 * addition to the ProxyAllow on the interface.
 */
package de.bellero.adept2.core.globalprovider;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyFollow;

/**
 * The global provider holds the configurations that apply system wide: those of the execution
 * components and those of users.
 */
@ProxyAllow
public interface GlobalProvider extends ADEPT2Service {

	@ProxyFollow
	GlobalEcConfiguration getGlobalConfiguration();

	@ProxyFollow
	GlobalUserConfiguration getGlobalUserConfiguration();

}
