/*
 * Serves remote iterators over pairs of instance IDs by configuring the generic remote iterator
 * web service with constructors for its first and later data objects and with a pass-through
 * mapping of elements.
 */
package de.bellero.ilm.ws.model.processmodel;

import de.bellero.ilm.model.processmodel.InstIdPairInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstIdPairRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;
import java.util.function.Function;

/**
 * WEB-Service for remote iterators for pairs of instance IDs.
 */
public class InstIdPairRemoteIteratorWebService
		extends
		RemoteIteratorWebService< de.bellero.ilm.model.processmodel.InstIdPair, de.bellero.ilm.model.processmodel.InstIdPair, InstIdPairInitialRemoteIteratorData, InstIdPairRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public InstIdPairRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		// Source and result types are the same ILM InstIdPair, so identity mapping suffices and no
		// conversion happens per element.
		super( InstIdPairInitialRemoteIteratorData::new, InstIdPairRemoteIteratorData::new, Function.identity(), parent );
	}
}
