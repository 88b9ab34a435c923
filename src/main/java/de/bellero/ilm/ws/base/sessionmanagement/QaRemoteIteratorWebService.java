/*
 * Provides remote iteration over qualified agents. It plugs the constructors of the initial and
 * follow-up iterator data and the conversion from the adept2 agent to the ILM agent into the
 * generic remote iterator web service. It shares the parent's meta data.
 */
package de.bellero.ilm.ws.base.sessionmanagement;

import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.QaRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * WEB-Service for remote iterators for qualified agents.
 */
public class QaRemoteIteratorWebService
		extends
		RemoteIteratorWebService< de.bellero.adept2.base.sessionmanagement.QualifiedAgent, de.bellero.ilm.base.sessionmanagement.QualifiedAgent, QaInitialRemoteIteratorData, QaRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public QaRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		super( QaInitialRemoteIteratorData::new, QaRemoteIteratorData::new, de.bellero.ilm.base.sessionmanagement.Transformation::toIlm, parent );
	}
}
