/*
 * Marks the root web services whose setup reads the wrapped service's configuration. It adds no
 * state or behaviour and hands the service and the meta data straight to its parent class.
 */
package de.bellero.ilm.ws.base.service;

import de.bellero.adept2.base.service.ADEPT2Service;

/**
 * Base class of the web services wrapping a service whose web service reads its settings from
 * the service's configuration while it is created.
 *
 * @param <S> The wrapped service
 */
public abstract class AbstractRootResourceConfigurableWebService<S extends ADEPT2Service>
		extends AbstractRootResourceWebService<S> {

	/**
	 * @param service the wrapped service
	 * @param smd the meta data of the export
	 */
	public AbstractRootResourceConfigurableWebService(S service, ServiceMetaData smd) {
		// Both arguments are null-checked further up the constructor chain.
		super(service, smd);
	}
}
