/*
 * Adds to the sub-resource base the operations every exported root service answers: ping, release,
 * instance name and URIs. Each call goes to the wrapped service or to the shared meta data. A
 * generic pair or triple that comes back is copied into a named result object that can be sent
 * over the wire.
 */
package de.bellero.ilm.ws.base.service;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.SerialisableTriple;
import de.bellero.ilm.base.service.ServiceInstanceName;
import de.bellero.ilm.base.service.ServiceRelease;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

/**
 * Base class of the web services wrapping an exported {@link ADEPT2Service}. It answers the
 * operations every root resource offers.
 *
 * @param <S> The wrapped service
 */
public abstract class AbstractRootResourceWebService<S extends ADEPT2Service> extends AbstractSubResourceWebService<S> {

	/**
	 * @param service the wrapped service
	 * @param smd the meta data of the export
	 */
	public AbstractRootResourceWebService(S service, ServiceMetaData smd) {
		super(service, smd);
	}

	/**
	 * @return the start time of the service as answered by {@link ADEPT2Service#ping()}
	 */
	public Long ping() {
		// Passes the wrapped service's answer through unchanged.
		return getService().ping();
	}

	/**
	 * @return the release of the service
	 */
	public ServiceRelease getRelease() {
		// In the pair, the first element is the version and the second is the build; swapping the
		// getters would swap the two fields in the result.
		SerialisablePair<String, String> rel = getService().getRelease();
		ServiceRelease ret = new ServiceRelease();
		ret.version = rel.getFirst();
		ret.build = rel.getSecond();
		return ret;
	}

	/**
	 * @return the name of the service instance
	 */
	public ServiceInstanceName getServiceInstanceName() {
		// In the triple, the order is cluster name first, then node name, then instance name.
		SerialisableTriple<String, String, String> name = getService().getServiceInstanceName();
		ServiceInstanceName ret = new ServiceInstanceName();
		ret.clusterName = name.getFirst();
		ret.nodeName = name.getSecond();
		ret.instanceName = name.getThird();
		return ret;
	}

	/**
	 * @return the URIs of the exported service
	 */
	public List<URI> getUris() {
		// Arrays.asList returns a fixed-size list view of the array, so callers cannot add URIs to
		// it or remove them.
		return Arrays.asList(getServiceUris());
	}
}
