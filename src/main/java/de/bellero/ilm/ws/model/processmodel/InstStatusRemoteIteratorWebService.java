/*
 * Serves remote iterators over instance statuses. The generic remote iterator web service receives
 * the data object constructors for this type and a conversion from the adept2 InstanceStatus to
 * the ILM one.
 */
package de.bellero.ilm.ws.model.processmodel;

import de.bellero.ilm.model.processmodel.InstStatusInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstStatusRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * WEB-Service for remote iterators for instance statuses.
 */
public class InstStatusRemoteIteratorWebService
		extends
		RemoteIteratorWebService< de.bellero.adept2.model.processmodel.InstanceStatus, de.bellero.ilm.model.processmodel.InstanceStatus, InstStatusInitialRemoteIteratorData, InstStatusRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public InstStatusRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		// Elements are converted one by one through the process model Transformation.toIlm
		// overload for InstanceStatus.
		super( InstStatusInitialRemoteIteratorData::new, InstStatusRemoteIteratorData::new, de.bellero.ilm.model.processmodel.Transformation::toIlm, parent );
	}
}
