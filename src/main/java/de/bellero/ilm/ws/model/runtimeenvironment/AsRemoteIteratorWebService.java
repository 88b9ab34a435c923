/*
 * Serves remote iterators over activities paired with their activity states. The generic remote
 * iterator web service maps each adept2 SerialisablePair of EBPInstanceReference and ActivityState
 * into one ILM ActivityWithActState and wraps results in the As data objects.
 */
package de.bellero.ilm.ws.model.runtimeenvironment;

import de.bellero.ilm.model.runtimeenvironment.AsInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.AsRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * WEB-Service for remote iterators for activities with their activity states.
 */
public class AsRemoteIteratorWebService
		extends
		RemoteIteratorWebService< de.bellero.adept2.util.types.SerialisablePair<de.bellero.adept2.model.processmodel.EBPInstanceReference, de.bellero.adept2.model.runtimeenvironment.ActivityState>, de.bellero.ilm.model.runtimeenvironment.ActivityWithActState, AsInitialRemoteIteratorData, AsRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public AsRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		// Uses the runtime environment Transformation.toIlm, not the process model one, because
		// the element is a reference-and-state pair.
		super( AsInitialRemoteIteratorData::new, AsRemoteIteratorData::new, de.bellero.ilm.model.runtimeenvironment.Transformation::toIlm, parent );
	}
}
