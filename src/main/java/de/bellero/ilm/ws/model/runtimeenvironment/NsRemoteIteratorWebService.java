/*
 * Serves remote iterators over activities paired with their node states. The generic remote
 * iterator web service converts each adept2 Pair of EBPInstanceReference and NodeState into an ILM
 * ActivityWithNodeState and wraps results in the Ns data objects.
 */
package de.bellero.ilm.ws.model.runtimeenvironment;

import de.bellero.ilm.model.runtimeenvironment.NsInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.NsRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * WEB-Service for remote iterators for activities with their node states.
 */
public class NsRemoteIteratorWebService
		extends
		RemoteIteratorWebService< de.bellero.adept2.util.types.Pair<de.bellero.adept2.model.processmodel.EBPInstanceReference, de.bellero.adept2.model.globals.ProcessConstants.NodeState>, de.bellero.ilm.model.runtimeenvironment.ActivityWithNodeState, NsInitialRemoteIteratorData, NsRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public NsRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		// The mapping is Transformation.toIlmNs rather than toIlm; it is the method that accepts
		// this pair type.
		super( NsInitialRemoteIteratorData::new, NsRemoteIteratorData::new, de.bellero.ilm.model.runtimeenvironment.Transformation::toIlmNs, parent );
	}
}
