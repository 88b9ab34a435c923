package de.bellero.adept2.base.communication.netty.xs;

import de.bellero.adept2.base.communication.serialisation.XStreamTools;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.io.InputStream;
import java.io.Serializable;
import java.util.zip.InflaterInputStream;

/**
 * This class is used by the netty communication stack to decode compressed
 * XStream frames.
 * 
 */
public class XStreamDecoder extends LengthFieldBasedFrameDecoder {

	protected final XStreamTools<Serializable, Serializable> xStream;

	/**
	 * Creates a new {@link XStreamDecoder}.
	 * 
	 * @param maxObjectSize
	 *            the maximum object size
	 * @param xStream
	 *            the {@link XStreamTools} to use
	 */
	public XStreamDecoder(int maxObjectSize, XStreamTools<Serializable, Serializable> xStream) {
		// Frame layout: a 4-byte length at offset 0 with no adjustment, and those 4 bytes are
		// stripped. This matches XStreamEncoder's prefix, so the frame holds only the deflated
		// payload. Lengths above maxObjectSize are rejected by the base decoder.
		super(maxObjectSize, 0, 4, 0, 4);
		this.xStream = xStream;
	}

	/**
	 * @see io.netty.handler.codec.LengthFieldBasedFrameDecoder#decode(io.netty.channel.ChannelHandlerContext,
	 *      io.netty.buffer.ByteBuf)
	 */
	@Override
	protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
		final ByteBuf frame = (ByteBuf) super.decode(ctx, in);
		// Null means the frame is not complete yet; decoding is tried again when more bytes
		// arrive.
		if (frame == null) {
			return null;
		} else {
			// Closing the stream with release set to true releases the frame buffer, including
			// when deserialisation throws.
			try (InputStream bbis = new ByteBufInputStream(frame, true)) {
				try (InputStream is = new InflaterInputStream(bbis)) {
					return xStream.deserialise(is);
				}
			}
		}
	}
}
