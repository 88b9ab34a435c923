/*
 * Serves remote iterators over process instances, configuring the generic remote iterator web
 * service to convert each adept2 Instance into the ILM Instance and wrap batches in the instance
 * data objects.
 */
package de.bellero.ilm.ws.model.processmodel;

import de.bellero.ilm.model.processmodel.InstInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * WEB-Service for remote iterators for instances.
 */
public class InstRemoteIteratorWebService
		extends
		RemoteIteratorWebService< de.bellero.adept2.model.processmodel.Instance, de.bellero.ilm.model.processmodel.Instance, InstInitialRemoteIteratorData, InstRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public InstRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		// Transformation.toIlm runs once per element, mapping the adept2 Instance to the ILM model
		// type.
		super( InstInitialRemoteIteratorData::new, InstRemoteIteratorData::new, de.bellero.ilm.model.processmodel.Transformation::toIlm, parent );
	}
}
