/*
 * Serves remote iterators over template tree data elements and converts each one to its ILM
 * counterpart. No extra data is needed, so it extends the fixed-function base class, and clients
 * use its two-argument init.
 */
package de.bellero.ilm.ws.model.monitor;

import de.bellero.adept2.model.monitor.TemplTreeDataElement;
import de.bellero.ilm.model.monitor.Transformation;
import de.bellero.ilm.model.monitor.TtdeInitialRemoteIteratorData;
import de.bellero.ilm.model.monitor.TtdeRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * WEB-Service for remote iterators for template tree data elements.
 */
public class TtdeRemoteIteratorWebService extends
		RemoteIteratorWebService< TemplTreeDataElement, de.bellero.ilm.model.monitor.TemplTreeDataElement, TtdeInitialRemoteIteratorData, TtdeRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public TtdeRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		// The method reference must match a one-argument toIlm, because the base class expects a
		// plain Function.
		super( TtdeInitialRemoteIteratorData::new, TtdeRemoteIteratorData::new, Transformation::toIlm, parent );
	}
}
