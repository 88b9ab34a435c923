/*
 * Provides remote iteration over configuration namespace names. Namespaces are plain strings on
 * both sides, so the conversion handed to the generic remote iterator web service is
 * Function.identity() and each name passes through unchanged.
 */
package de.bellero.ilm.ws.core.globalprovider;

import de.bellero.ilm.core.globalprovider.NamespaceInitialRemoteIteratorData;
import de.bellero.ilm.core.globalprovider.NamespaceRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

import java.util.function.Function;

/**
 * WEB-Service for remote iterators for configuration namespaces.
 */
public class NamespaceRemoteIteratorWebService
		extends
		RemoteIteratorWebService< String, String, NamespaceInitialRemoteIteratorData, NamespaceRemoteIteratorData > {

	/**
	 * C'tor.
	 *
	 * @param parent
	 *            Parent {@link AbstractSubResourceWebService}.
	 */
	public NamespaceRemoteIteratorWebService( AbstractSubResourceWebService< ? > parent ) {
		super( NamespaceInitialRemoteIteratorData::new, NamespaceRemoteIteratorData::new, Function.identity(), parent );
	}
}
