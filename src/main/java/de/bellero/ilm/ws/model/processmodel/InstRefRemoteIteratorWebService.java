/*
 * Serves remote iterators over instance references. The generic remote iterator web service is
 * given the data object constructors and a mapping from the adept2 InstanceReference to its ILM
 * counterpart.
 */
package de.bellero.ilm.ws.model.processmodel;

import de.bellero.ilm.model.processmodel.InstRefInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstRefRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * WEB-Service for remote iterators for instance references.
 */
public class InstRefRemoteIteratorWebService
		extends
		RemoteIteratorWebService< de.bellero.adept2.model.processmodel.InstanceReference, de.bellero.ilm.model.processmodel.InstanceReference, InstRefInitialRemoteIteratorData, InstRefRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public InstRefRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		// Each adept2 InstanceReference is converted by the process model Transformation.toIlm
		// before it is placed into the iterator data.
		super( InstRefInitialRemoteIteratorData::new, InstRefRemoteIteratorData::new, de.bellero.ilm.model.processmodel.Transformation::toIlm, parent );
	}
}
