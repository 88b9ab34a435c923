/*
 * Exposes streaming of strings from a server input stream as a web sub-resource, passing each call
 * on to a ServerStreamStringHandler. The handler is built from the parent's log service. init
 * takes the stream, a UDT name and a batch size. getNext, keepAlive and close each address an
 * iterator by its UUID. Bean Validation annotations constrain the arguments and results, and every
 * count must be positive.
 */
package de.bellero.ilm.ws.model.common;

import de.bellero.adept2.model.common.communication.ServerInputStream;
import de.bellero.ilm.model.common.InitialStringRemoteIteratorData;
import de.bellero.ilm.model.common.ServerStreamStringHandler;
import de.bellero.ilm.model.common.StringRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.io.IOException;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

public class ServerStreamStringWebService
		extends AbstractSubResourceWebService< ServerStreamStringHandler > {

	public ServerStreamStringWebService( AbstractSubResourceWebService< ? > parent ) {
		// The handler gets the same log service object as the parent, so both log through it.
		super( new ServerStreamStringHandler( parent.getLogService() ), parent );
	}

	@Valid
	public InitialStringRemoteIteratorData init( @Valid ServerInputStream sis, String udtName, @Positive Integer count )
			throws IOException {
		return getService().init( sis, udtName, count );
	}

	@Valid
	public StringRemoteIteratorData getNext( @NotNull UUID id, @Positive Integer count ) throws IOException {
		return getService().getNext( id, count );
	}

	@NotNull
	public Long keepAlive( @NotNull UUID id, @NotNull Long aliveTime ) throws IOException {
		return getService().keepAlive( id, aliveTime );
	}

	public void close( @NotNull UUID id ) throws IOException {
		getService().close( id );
	}
}
