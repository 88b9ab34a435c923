package de.bellero.adept2.base.communication.netty.xs;

import de.bellero.adept2.base.communication.serialisation.XStreamTools;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * This class is used by the netty communication stack to encode {@link Object
 * Objects} via XStream and compress them.
 * 
 */
@ChannelHandler.Sharable
public class XStreamEncoder extends MessageToByteEncoder<Serializable> {

	/**
	 * Reserved slot that is overwritten with the real length once the compressed size is known.
	 */
	private static final byte[] LENGTH_PLACEHOLDER = new byte[4]; // 4 zero-bytes

	protected final XStreamTools<Serializable, Serializable> xStream;

	/**
	 * Creates a new {@link XStreamEncoder} using the given {@link XStreamTools}.
	 * 
	 * @param xStream
	 *            the {@link XStreamTools} to use
	 */
	public XStreamEncoder(XStreamTools<Serializable, Serializable> xStream) {
		this.xStream = xStream;
	}

	/**
	 * @see io.netty.handler.codec.MessageToByteEncoder#encode(io.netty.channel.ChannelHandlerContext,
	 *      java.lang.Object, io.netty.buffer.ByteBuf)
	 */
	@Override
	protected void encode(ChannelHandlerContext ctx, Serializable msg, ByteBuf out) throws Exception {
		// Remembered because out may already hold bytes before this message.
		final int startIdx = out.writerIndex();
		try (ByteBufOutputStream bout = new ByteBufOutputStream(out)) {
			bout.write(LENGTH_PLACEHOLDER);
			// Closing this stream writes the final deflate block, so the whole payload is in out
			// before the size is computed.
			try (OutputStream os = new DeflaterOutputStream(bout, new Deflater(Deflater.BEST_SPEED))) {
				xStream.serialise(msg, os);
				os.flush();
			}
			bout.flush();
		}

		// Payload size excludes the prefix. A 120-byte deflated body moves the writer index by
		// 124, so 120 is written big-endian at startIdx.
		final int size = out.writerIndex() - startIdx - 4;
		out.setInt(startIdx, size);
	}
}
