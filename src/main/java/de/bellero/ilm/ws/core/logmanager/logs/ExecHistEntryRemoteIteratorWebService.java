/*
 * Provides remote iteration over execution history entries. It supplies the generic remote
 * iterator web service with the initial and follow-up data constructors and the
 * Transformation.toIlm conversion, which maps each adept2 entry to its ILM counterpart.
 */
package de.bellero.ilm.ws.core.logmanager.logs;

import de.bellero.ilm.core.logmanager.logs.ExecHistEntryInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ExecHistEntryRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * WEB-Service for remote iterators for execution history entries.
 */
public class ExecHistEntryRemoteIteratorWebService
		extends
		RemoteIteratorWebService< de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry, de.bellero.ilm.core.logmanager.logs.ExecutionHistoryEntry, ExecHistEntryInitialRemoteIteratorData, ExecHistEntryRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public ExecHistEntryRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		super( ExecHistEntryInitialRemoteIteratorData::new, ExecHistEntryRemoteIteratorData::new, de.bellero.ilm.core.logmanager.logs.Transformation::toIlm, parent );
	}
}
