/*
 * Copies the full byte content of a UDT value into an in-memory stream and hands it to
 * ServerInputStream together with the two alive times, so the stream no longer depends on the
 * value after construction.
 */
package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.common.communication.ServerInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A server stream handing out the content of a UDT value incrementally. The content is read when the stream is
 * created, so the given value may be closed right afterwards.
 */
public class ServerUDTInputStream extends ServerInputStream
{
	private static final long serialVersionUID = 6029158134519846311L;

	/**
	 * @param value              the value whose content is streamed
	 * @param initialAliveTime   the time in milliseconds the stream stays alive without access
	 * @param aliveTimeExtension the time in milliseconds each access extends the life of the stream
	 * @throws IOException if the content of the value cannot be read
	 */
	public ServerUDTInputStream(UDTValue value, long initialAliveTime, long aliveTimeExtension) throws IOException
	{
		// All bytes are read here at once, so a read failure surfaces as this constructor's
		// IOException and the whole content stays in memory.
		super(new ByteArrayInputStream(value.getBytes()), initialAliveTime, aliveTimeExtension);
	}
}
