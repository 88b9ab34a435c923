/*
 * Provides remote iteration over work history entries. It supplies the generic remote iterator web
 * service with the initial and follow-up data constructors and the Transformation.toIlm
 * conversion, which maps each adept2 entry to its ILM counterpart.
 */
package de.bellero.ilm.ws.core.logmanager.logs;

import de.bellero.ilm.core.logmanager.logs.WorkHistEntryInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.WorkHistEntryRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * WEB-Service for remote iterators for work history entries.
 */
public class WorkHistEntryRemoteIteratorWebService
		extends
		RemoteIteratorWebService< de.bellero.adept2.core.logmanager.logs.WorkHistoryEntry, de.bellero.ilm.core.logmanager.logs.WorkHistoryEntry, WorkHistEntryInitialRemoteIteratorData, WorkHistEntryRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public WorkHistEntryRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		super( WorkHistEntryInitialRemoteIteratorData::new, WorkHistEntryRemoteIteratorData::new, de.bellero.ilm.core.logmanager.logs.Transformation::toIlm, parent );
	}
}
