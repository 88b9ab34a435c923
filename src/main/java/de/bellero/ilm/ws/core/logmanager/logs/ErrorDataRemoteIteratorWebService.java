/*
 * Provides remote iteration over error data. The wrapped iterator yields adept2 log entries, and
 * each one is turned into an ILM ErrorData by hierErrDataToIlm rather than by a plain toIlm as in
 * the history iterators.
 */
package de.bellero.ilm.ws.core.logmanager.logs;

import de.bellero.ilm.core.logmanager.logs.ErrorDataInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ErrorDataRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * WEB-Service for remote iterators for error data; each element is the root entry of hierarchical error data.
 */
public class ErrorDataRemoteIteratorWebService
		extends
		RemoteIteratorWebService< de.bellero.adept2.model.logmanagement.LogEntry, de.bellero.ilm.core.logmanager.logs.ErrorData, ErrorDataInitialRemoteIteratorData, ErrorDataRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public ErrorDataRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		super( ErrorDataInitialRemoteIteratorData::new, ErrorDataRemoteIteratorData::new, de.bellero.ilm.core.logmanager.logs.Transformation::hierErrDataToIlm, parent );
	}
}
