/*
 * Serves remote iterators over template references. The generic remote iterator web service is set
 * up with this type's data constructors and a mapping from the adept2 TemplateReference to the ILM
 * TemplateReference.
 */
package de.bellero.ilm.ws.model.processmodel;

import de.bellero.ilm.model.processmodel.TemplRefInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplRefRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * WEB-Service for remote iterators for template references.
 */
public class TemplRefRemoteIteratorWebService
		extends
		RemoteIteratorWebService< de.bellero.adept2.model.processmodel.TemplateReference, de.bellero.ilm.model.processmodel.TemplateReference, TemplRefInitialRemoteIteratorData, TemplRefRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public TemplRefRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		// Each adept2 TemplateReference goes through the process model Transformation.toIlm before
		// it is returned to the client.
		super( TemplRefInitialRemoteIteratorData::new, TemplRefRemoteIteratorData::new, de.bellero.ilm.model.processmodel.Transformation::toIlm, parent );
	}
}
