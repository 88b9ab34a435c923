/*
 * Exposes an InputStream as a server stream whose lifetime is tracked through the time-tracking
 * proxy. Each read and reset enters and exits through the busy-thread map, and exit extends the
 * close time. Public operations are synchronized, so reads are serialized. The in field doubles as
 * the open flag and is cleared by close; being transient, it is not carried into a deserialized
 * copy.
 */
package de.bellero.adept2.model.common.communication;

import de.bellero.adept2.model.communication.TimeTrackingSsProxy;
import de.bellero.adept2.util.ArgChecks;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link ServerStream} reading from an input stream. Each call extends the alive time by the
 * alive time extension.
 */
public class ServerInputStream implements ServerStream, TimeTrackingSsProxy, Serializable
{
	private static final long serialVersionUID = 1L;

	/** The wrapped stream, <code>null</code> once closed. */
	private transient InputStream in;
	/**
	 * An absolute close time in epoch milliseconds, read and written through getCloseTime and
	 * setCloseTime.
	 */
	private long closeTime;
	private final long aliveTimeExtension;
	/**
	 * Keyed by thread with a counter each; isBusy reports true while any thread is inside a read
	 * or reset.
	 */
	private final transient Map<Thread, AtomicInteger> busyThreads = new ConcurrentHashMap<>();

	/**
	 * @param in
	 *          the stream to read from
	 * @param initialAliveTime
	 *          the alive time in milliseconds until the first call
	 * @param aliveTimeExtension
	 *          the alive time in milliseconds after each call
	 */
	public ServerInputStream(InputStream in, long initialAliveTime, long aliveTimeExtension)
	{
		this.in = ArgChecks.notNull(in, "in");
		this.closeTime = TimeTrackingSsProxy.closeIn(initialAliveTime);
		this.aliveTimeExtension = aliveTimeExtension;
	}

	private void enter()
	{
		enter(busyThreads);
	}

	private void exit()
	{
		// Once closed, 0 is passed as the extension instead of aliveTimeExtension.
		exit(busyThreads, in == null ? 0 : aliveTimeExtension);
	}

	private InputStream stream() throws IOException
	{
		if (in == null)
			throw new IOException("The server stream has already been closed.");
		return in;
	}

	@Override
	public synchronized byte[] read(int len) throws IOException
	{
		enter();
		try
		{
			// A negative len is treated as 0 and yields an empty array, not null.
			byte[] buffer = new byte[Math.max(len, 0)];
			int read = 0;
			// Loops because one InputStream.read may return fewer bytes than asked; a len of 100
			// arriving as 60 and then 40 fills the buffer in two passes.
			while (read < buffer.length)
			{
				int n = stream().read(buffer, read, buffer.length - read);
				if (n < 0)
					break;
				read += n;
			}
			// null signals end of stream only when bytes were requested and none came; a short
			// read at the end returns a trimmed copy, so 30 of 100 bytes gives a 30-byte array.
			if (read == 0 && len > 0)
				return null;
			return read == buffer.length ? buffer : Arrays.copyOf(buffer, read);
		}
		finally
		{
			exit();
		}
	}

	/**
	 * Reads a single byte.
	 *
	 * @return the byte read, -1 at the end of the stream
	 * @throws IOException if reading fails or the stream has been closed
	 */
	public synchronized int read() throws IOException
	{
		enter();
		try
		{
			return stream().read();
		}
		finally
		{
			exit();
		}
	}

	@Override
	public synchronized boolean markSupported()
	{
		// mark and markSupported do nothing once closed and skip enter and exit, so they neither
		// extend the alive time nor mark the stream busy.
		return in != null && in.markSupported();
	}

	@Override
	public synchronized void mark(int readLimit)
	{
		if (in != null)
			in.mark(readLimit);
	}

	@Override
	public synchronized void reset() throws IOException
	{
		enter();
		try
		{
			stream().reset();
		}
		finally
		{
			exit();
		}
	}

	@Override
	public synchronized long getRemainingAliveTime()
	{
		return TimeTrackingSsProxy.super.getRemainingAliveTime();
	}

	@Override
	public synchronized long keepAlive(long aliveTime) throws IOException
	{
		return TimeTrackingSsProxy.super.keepAlive(aliveTime);
	}

	@Override
	public long getCloseTime()
	{
		// Long.MIN_VALUE reports a closed stream whatever close time is stored.
		return in == null ? Long.MIN_VALUE : closeTime;
	}

	@Override
	public long setCloseTime(long closeTime)
	{
		this.closeTime = closeTime;
		return this.closeTime;
	}

	@Override
	public boolean isBusy()
	{
		return !busyThreads.isEmpty();
	}

	@Override
	public synchronized void close() throws IOException
	{
		// in is cleared before the wrapped stream is closed, so the object reads as closed even if
		// that close throws, and repeated closes do nothing.
		InputStream toClose = in;
		in = null;
		if (toClose != null)
			toClose.close();
	}
}
