/*
 * Serves remote iterators over process templates, configuring the generic remote iterator web
 * service to convert each adept2 Template into the ILM Template and wrap results in template data
 * objects.
 */
package de.bellero.ilm.ws.model.processmodel;

import de.bellero.ilm.model.processmodel.TemplInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * WEB-Service for remote iterators for templates.
 */
public class TemplRemoteIteratorWebService
		extends
		RemoteIteratorWebService< de.bellero.adept2.model.processmodel.Template, de.bellero.ilm.model.processmodel.Template, TemplInitialRemoteIteratorData, TemplRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public TemplRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		// The per-element conversion is the process model Transformation.toIlm overload for
		// Template.
		super( TemplInitialRemoteIteratorData::new, TemplRemoteIteratorData::new, de.bellero.ilm.model.processmodel.Transformation::toIlm, parent );
	}
}
