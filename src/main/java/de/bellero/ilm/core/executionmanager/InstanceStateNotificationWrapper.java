/*
 * Forwards one process instance's state events from the local execution manager to an
 * InstanceStateCallback, converting data containers, activity references and agents into their ILM
 * model types on the way. Each wrapper is registered in the shared listeners map and with the
 * LocalInstanceStateNotifier. cleanup drops both registrations after a finished or failed event,
 * and after a resume unless this callback was marked to continue through setCallbackAfterResume.
 * init must run before getUris or setCallbackAfterResume can return URIs. The ignoreResumed flag
 * lets exactly one resume event pass unreported.
 */
package de.bellero.ilm.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.InstanceStateNotification;
import de.bellero.adept2.core.executionmanager.LocalInstanceStateNotifier;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.model.datamanagement.InvalidDataContainerException;
import de.bellero.ilm.model.processmodel.Transformation;

import java.net.URI;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstanceStateNotificationWrapper implements InstanceStateNotification {

	protected final InstanceStateCallback isc;
	/**
	 * When true, the next instanceResumed call is dropped and the flag is reset, so only one
	 * resume is ever skipped.
	 */
	protected boolean ignoreResumed;
	/**
	 * Id of the callback that should stay registered past a resume; it is also passed on to the
	 * callback with the resume event.
	 */
	protected UUID callbackAfterResume;

	protected final SessionToken session;
	protected final ConcurrentMap<UUID, InstanceStateNotificationWrapper> listeners;
	protected final LocalInstanceStateNotifier lisn;
	protected final Logger logger;

	/**
	 * Null until init runs, so getUris throws NullPointerException before then.
	 */
	protected URI[] regUris;

	public InstanceStateNotificationWrapper( InstanceStateCallback isc,
			boolean ignoreResumed,
			SessionToken session,
			ConcurrentMap<UUID, InstanceStateNotificationWrapper> listeners,
			LocalInstanceStateNotifier lisn,
			Logger logger ) {

		this.isc = ArgChecks.notNull( isc, "isc" );
		this.ignoreResumed = ignoreResumed;
		callbackAfterResume = null;

		this.session = ArgChecks.notNull( session, "session" );
		this.listeners = ArgChecks.notNull( listeners, "listeners" );
		this.lisn = ArgChecks.notNull( lisn, "lisn" );

		this.logger = ArgChecks.notNull( logger, "logger" );
	}

	public void init( URI[] uris ) {
		// Cloned so that later changes to the caller's array do not alter the stored registration
		// URIs.
		this.regUris = ArgChecks.notEmpty( uris, "uris" ).clone();
	}

	public URI[] getUris() {
		return regUris.clone();
	}

	public UUID getId() {
		return isc.getId();
	}

	/**
	 * Stores the id and returns a copy of the URIs only when the id is this wrapper's own callback
	 * id. For example, with a callback id A, passing B returns null, while passing A returns the
	 * URIs.
	 */
	public URI[] setCallbackAfterResume( UUID id ) {
		URI[] ret = null;

		callbackAfterResume = id;
		if( isc.getId().equals( id ) ) {
			ret = getUris();
		}

		return ret;
	}

	@Override
	public void instanceFinished( UUID instId, DataContainer dc ) {
		// A finished instance is terminal, so the finally block deregisters even if the callback
		// throws.
		try {
			isc.instanceFinished( instId, toIlmDc( instId, dc ) );
		} finally {
			cleanup( instId );
		}
	}

	@Override
	public void instanceSuspended( UUID instId ) {
		isc.instanceSuspended( instId );
	}

	@Override
	public void instanceResumed( UUID instId, URI[] newListener ) {
		if( !ignoreResumed ) {
			try {
				// A null listener array is passed on as null rather than as an empty list.
				isc.instanceResumed( instId, ObjectTools.transformNullSafe( newListener, uris -> Arrays.asList( uris ) ), callbackAfterResume );
			} finally {
				// When callbackAfterResume is null or another callback's id, the comparison is
				// false and this wrapper is removed.
				if( !isc.getId().equals( callbackAfterResume ) ) {
					cleanup( instId );
				}
			}
		} else {
			this.ignoreResumed = false;
		}
	}

	@Override
	public void instanceFailed( UUID instId, DataContainer dc, String errorMessage, String state, long errorCode ) {
		try {
			isc.instanceFailed( instId, toIlmDc( instId, dc ), errorCode, errorMessage, state );
		} finally {
			cleanup( instId );
		}
	}

	@Override
	public void autoStartPending( EBPInstanceReference act, long termTime, QualifiedAgent agent, URI[] rtMgr, boolean rtmResolved ) {
		// A null runtime manager array is forwarded as null.
		isc.autoStartPending( Transformation.toIlm( act ), termTime, de.bellero.ilm.base.sessionmanagement.Transformation.toIlm( agent ),
				rtMgr != null ? ArrayTools.toList( rtMgr ) : null, rtmResolved );
	}

	/**
	 * Returns null for a null container, or when the conversion throws
	 * InvalidDataContainerException; in that case the callback simply receives null.
	 */
	protected de.bellero.ilm.model.datamanagement.DataContainer toIlmDc( UUID instId, DataContainer dc ) {
		de.bellero.ilm.model.datamanagement.DataContainer ret = null;

		if( dc != null ) {
			try {
				ret = de.bellero.ilm.model.datamanagement.Transformation.toIlm( dc, logger );
			} catch( InvalidDataContainerException idce ) {
				if( logger.isLoggable( Level.WARNING ) ) {
					StringBuilder msg = new StringBuilder();
					msg.append( "Cannot transform the data container to ILM" );
					msg.append( " due to the implementation class of the data container of instance '%s'." );
					// The instance id fills the %s placeholder in the assembled message.
					msg = new StringBuilder( String.format( msg.toString(), instId ) );
					logger.log( Level.WARNING, msg.toString(), idce );
				}
			}
		}

		return ret;
	}

	protected void cleanup( UUID instId ) {
		// The two-argument remove deletes the entry only while it still maps to this wrapper, so a
		// newer wrapper registered for the same instance stays in place.
		listeners.remove( instId, this );
		lisn.unregisterInstanceStateListener( session, instId, this );
	}
}
