/*
 * Serves remote iterators over session context responses by configuring the generic remote
 * iterator web service with the Sc data constructors and a pass-through element mapping.
 */
package de.bellero.ilm.ws.model.runtimeenvironment;

import de.bellero.ilm.model.runtimeenvironment.ScInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.ScRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;
import java.util.function.Function;

/**
 * WEB-Service for remote iterators for session context responses.
 */
public class ScRemoteIteratorWebService
		extends
		RemoteIteratorWebService< de.bellero.ilm.model.runtimeenvironment.SessionContextResponse, de.bellero.ilm.model.runtimeenvironment.SessionContextResponse, ScInitialRemoteIteratorData, ScRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public ScRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		// Elements already are ILM SessionContextResponse objects, so identity hands them on
		// unconverted.
		super( ScInitialRemoteIteratorData::new, ScRemoteIteratorData::new, Function.identity(), parent );
	}
}
