/*
 * Serves the content of a ServerInputStream as UTF-8 strings in chunks, acting as a remote
 * iterator. init reads the first chunk and, only if more remains, registers the stream in the
 * shared iterators map under a fresh UUID. getNext(UUID, Integer) then reads further chunks for
 * that id and closes and unregisters the stream once its end is reached. The protected getNext and
 * readContentAsString do the reading and end detection; keepAlive extends a registered stream's
 * lifetime.
 */
package de.bellero.ilm.model.common;

import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.common.communication.ServerInputStream;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.logging.Level;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

public class ServerStreamStringHandler extends AbstractIteratorHandler<ServerInputStream, InitialStringRemoteIteratorData, StringRemoteIteratorData>
{
	/**
	 * Creates a new {@link ServerStreamStringHandler}.
	 * 
	 * @param logService the log service to use
	 */
	public ServerStreamStringHandler(LogService logService)
	{
		super(InitialStringRemoteIteratorData::new, StringRemoteIteratorData::new, "String Remote Iterator", "IlmStringIteratorHandler", logService);
	}
	
	@Valid
	public InitialStringRemoteIteratorData init(@NotNull ServerInputStream sis, String udtName, @Positive Integer count) throws IOException
	{
		UUID sspId = UUIDTools.createRandomUUID();
		StringRemoteIteratorData next = getNext(sspId, sis, count);
		// Iteration ends when the stream is exhausted, when the first read yields no text, or when
		// count is null, because in that case the whole content was read at once.
		boolean close = next.closed || next.stringValue == null || count == null;
		InitialStringRemoteIteratorData ret;
		if(next.stringValue != null)
		{
			ret = initDataCreator.get();
			ret.closed = close;
			ret.udtName = udtName;
			ret.stringValue = next.stringValue;
			if(close == false)
			{
				ret.iteratorId = next.iteratorId;
				ret.remAliveTime = next.remAliveTime;
				// Only a stream that still has content is registered, so later getNext and
				// keepAlive calls can find it by id.
				iterators.put(sspId, sis);
			} else ret.remAliveTime = 0L;
		} else ret = null;
		closeOrDefer(close, sspId, sis);
		return ret;
	}
	
	@Valid
	public StringRemoteIteratorData getNext(@NotNull UUID sisId, @Positive Integer count) throws IOException
	{
		StringRemoteIteratorData ret = getNext(sisId, getIterator(sisId), count);
		if(ret.closed)
		{
			try
			{
				close(sisId);
			} catch(IOException | ServiceConnectionException e)
			{
				if(logger.isLoggable(Level.INFO))
				{
					String msg = "There have been problems closing the server input stream '%1$s' after retrieving the remaining content. It may occupy resources.";
					msg = String.format(msg, sisId);
					logger.log(Level.INFO, msg, e);
				}
			}
			// An exhausted stream whose last read produced no text yields null rather than an
			// empty data object.
			if(ret.stringValue == null) ret = null;
		}
		return ret;
	}
	
	protected StringRemoteIteratorData getNext(UUID sisId, ServerInputStream sis, Integer count) throws IOException
	{
		boolean close = false;
		String content = null;
		if(count == null)
		{
			// A null count reads everything; readContentAsString lowers the length to
			// Integer.MAX_VALUE - 10.
			content = readContentAsString(sis, Integer.MAX_VALUE).getFirst();
			close = true;
		} else
		{
			Pair<String, Boolean> pair = readContentAsString(sis, count);
			content = pair.getFirst();
			// A null second value, meaning the end could not be probed, keeps the iterator open.
			if(pair.getSecond() != null) close = pair.getSecond().booleanValue();
		}
		if(content != null)
		{
			// An empty read is normalised to null, so stringValue is never an empty string.
			if(content.length() <= 0) // nothing has been read
			{
				content = null;
			}
		}
		StringRemoteIteratorData ret = dataCreator.get();
		ret.stringValue = content;
		ret.closed = close;
		if(close) ret.remAliveTime = 0l;
		else
		{
			ret.iteratorId = sisId;
			ret.remAliveTime = sis.getRemainingAliveTime();
		}
		return ret;
	}
	
	public long keepAlive(@NotNull UUID iteratorId, @NotNull Long aliveTime) throws IOException
	{
		return getIterator(iteratorId).keepAlive(aliveTime.longValue());
	}
	
	@Override
	public void close(@NotNull UUID sisId) throws IOException
	{
		ServerInputStream sis = iterators.remove(sisId);
		if(sis != null) sis.close();
	}
	
	protected Pair<String, Boolean> readContentAsString(ServerInputStream sis, int len) throws IOException
	{
		String ret = null;
		Boolean empty = null;
		// Caps the requested length; for example 2147483647 becomes 2147483637, while smaller
		// values pass unchanged.
		if(Integer.MAX_VALUE - 10 < len) len = Integer.MAX_VALUE - 10;
		byte[] bytes = sis.read(len);
		if(bytes != null)
		{
			ret = new String(bytes, StandardCharsets.UTF_8);
			// A short read means the end was reached: asking for 100 bytes and getting 40 sets
			// empty. When exactly len bytes arrive, one more byte is probed with mark/reset, and
			// reset puts it back if present. Without mark support, empty stays null.
			if(len > bytes.length) empty = Boolean.TRUE;
			else if(sis.markSupported())
			{
				sis.mark(2);
				empty = -1 == sis.read();
				if(!empty) sis.reset();
			} // else would block
		} else empty = Boolean.TRUE;
		return new Pair<>(ret, empty);
	}
}
