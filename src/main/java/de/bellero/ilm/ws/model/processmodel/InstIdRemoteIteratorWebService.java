/*
 * Serves remote iterators over instance IDs as UUIDs, configuring the generic remote iterator web
 * service with the initial and follow-up data constructors for this element type.
 */
package de.bellero.ilm.ws.model.processmodel;

import de.bellero.ilm.model.processmodel.InstIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstIdRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;
import java.util.function.Function;

/**
 * WEB-Service for remote iterators for instance IDs.
 */
public class InstIdRemoteIteratorWebService
		extends
		RemoteIteratorWebService< java.util.UUID, java.util.UUID, InstIdInitialRemoteIteratorData, InstIdRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public InstIdRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		// UUIDs need no conversion between the two models, so each element is handed on as it is.
		super( InstIdInitialRemoteIteratorData::new, InstIdRemoteIteratorData::new, Function.identity(), parent );
	}
}
