/*
 * Provides remote iteration over rich agents. It supplies the generic remote iterator web service
 * with the constructors of the initial and follow-up iterator data and the conversion from the
 * adept2 rich agent to the ILM one. It shares the parent's meta data.
 */
package de.bellero.ilm.ws.base.sessionmanagement;

import de.bellero.ilm.base.sessionmanagement.RaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.RaRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * WEB-Service for remote iterators for rich agents.
 */
public class RaRemoteIteratorWebService
		extends
		RemoteIteratorWebService< de.bellero.adept2.base.sessionmanagement.RichAgent, de.bellero.ilm.base.sessionmanagement.RichAgent, RaInitialRemoteIteratorData, RaRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public RaRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		super( RaInitialRemoteIteratorData::new, RaRemoteIteratorData::new, de.bellero.ilm.base.sessionmanagement.Transformation::toIlm, parent );
	}
}
