/*
 * Serves remote iterators over execution context responses. The generic remote iterator web
 * service is given constructors for the initial and follow-up iterator data objects, plus an
 * element mapping, and is attached to a parent sub-resource.
 */
package de.bellero.ilm.ws.model.execution;

import de.bellero.ilm.model.execution.EcInitialRemoteIteratorData;
import de.bellero.ilm.model.execution.EcRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;
import java.util.function.Function;

/**
 * WEB-Service for remote iterators for execution context responses.
 */
public class EcRemoteIteratorWebService
		extends
		RemoteIteratorWebService< de.bellero.ilm.model.execution.ExecutionContextResponse, de.bellero.ilm.model.execution.ExecutionContextResponse, EcInitialRemoteIteratorData, EcRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public EcRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		// Function.identity() because source and result element types are both the ILM
		// ExecutionContextResponse, so elements pass through unchanged.
		super( EcInitialRemoteIteratorData::new, EcRemoteIteratorData::new, Function.identity(), parent );
	}
}
