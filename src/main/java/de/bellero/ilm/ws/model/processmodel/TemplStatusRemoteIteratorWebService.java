/*
 * Serves remote iterators over template statuses. The generic remote iterator web service is given
 * the template status data constructors and a conversion from the adept2 TemplateStatus to the ILM
 * TemplateStatus.
 */
package de.bellero.ilm.ws.model.processmodel;

import de.bellero.ilm.model.processmodel.TemplStatusInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplStatusRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * WEB-Service for remote iterators for template statuses.
 */
public class TemplStatusRemoteIteratorWebService
		extends
		RemoteIteratorWebService< de.bellero.adept2.model.processmodel.TemplateStatus, de.bellero.ilm.model.processmodel.TemplateStatus, TemplStatusInitialRemoteIteratorData, TemplStatusRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public TemplStatusRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		// Each element is mapped through the process model Transformation.toIlm overload that
		// takes an adept2 TemplateStatus.
		super( TemplStatusInitialRemoteIteratorData::new, TemplStatusRemoteIteratorData::new, de.bellero.ilm.model.processmodel.Transformation::toIlm, parent );
	}
}
