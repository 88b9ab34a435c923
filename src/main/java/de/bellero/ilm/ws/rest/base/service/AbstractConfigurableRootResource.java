package de.bellero.ilm.ws.rest.base.service;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.ilm.ws.base.service.AbstractRootResourceConfigurableWebService;

/**
 * The base of the ARESt root resources whose web service is an
 * {@link AbstractRootResourceConfigurableWebService}.
 *
 * @param <S> The service to wrap
 * @param <W> The web service to wrap
 */
public abstract class AbstractConfigurableRootResource<S extends ADEPT2Service, W extends AbstractRootResourceConfigurableWebService<S>>
		extends AbstractRootResource<S, W> {
}
