package de.bellero.adept2.model.common.communication;

import de.bellero.adept2.model.communication.ServerSideProxy;
import de.bellero.adept2.model.communication.ServerSideProxyAllow;

import java.io.IOException;

/**
 * A stream of bytes kept on the server and read by clients chunk by chunk. It is closed
 * automatically when its alive time has elapsed.
 */
@ServerSideProxyAllow
public interface ServerStream extends ServerSideProxy
{
	/**
	 * Reads up to the given number of bytes; fewer bytes are returned only at the end of the stream.
	 *
	 * @return the bytes read or <code>null</code> if the end of the stream has been reached
	 */
	public byte[] read(int len) throws IOException;

	/**
	 * @return whether {@link #mark(int)} and {@link #reset()} are supported
	 */
	public boolean markSupported();

	/**
	 * Marks the current position, see {@link java.io.InputStream#mark(int)}.
	 */
	public void mark(int readLimit);

	/**
	 * Goes back to the marked position, see {@link java.io.InputStream#reset()}.
	 */
	public void reset() throws IOException;
}
