/*
 * Serves remote iteration over template kinds; the core and ilm element types are the same
 * TemplateKind, so elements pass through unchanged.
 */
package de.bellero.ilm.ws.core.processmanager;

import de.bellero.ilm.core.processmanager.TemplKindInitialRemoteIteratorData;
import de.bellero.ilm.core.processmanager.TemplKindRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;
import java.util.function.Function;

/**
 * WEB-Service for remote iterators for template kinds.
 */
public class TemplKindRemoteIteratorWebService
		extends
		RemoteIteratorWebService< de.bellero.adept2.core.processmanager.TemplateManager.TemplateKind, de.bellero.adept2.core.processmanager.TemplateManager.TemplateKind, TemplKindInitialRemoteIteratorData, TemplKindRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public TemplKindRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		// Function.identity() is the element conversion, since no transformation is needed; the
		// two constructor references build the initial and the follow-up iterator data.
		super( TemplKindInitialRemoteIteratorData::new, TemplKindRemoteIteratorData::new, Function.identity(), parent );
	}
}
