/*
 * Serves remote iterators over template IDs as UUIDs by configuring the generic remote iterator
 * web service with the template ID data constructors and a pass-through mapping.
 */
package de.bellero.ilm.ws.model.processmodel;

import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplIdRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;
import java.util.function.Function;

/**
 * WEB-Service for remote iterators for template IDs.
 */
public class TemplIdRemoteIteratorWebService
		extends
		RemoteIteratorWebService< java.util.UUID, java.util.UUID, TemplIdInitialRemoteIteratorData, TemplIdRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public TemplIdRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		// Template IDs are UUIDs on both sides, so identity leaves every element unchanged.
		super( TemplIdInitialRemoteIteratorData::new, TemplIdRemoteIteratorData::new, Function.identity(), parent );
	}
}
