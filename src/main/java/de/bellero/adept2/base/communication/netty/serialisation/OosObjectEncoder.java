/*
 * Frames outgoing Serializable objects: encode writes four placeholder bytes, streams the
 * serialised object behind them, then overwrites the placeholder with the number of bytes actually
 * written.
 */
package de.bellero.adept2.base.communication.netty.serialisation;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Writes an object with the plain Java object serialisation ({@link ObjectOutputStream}) into a
 * frame of a 4 byte length field followed by the serialised bytes. {@link OosObjectDecoder} reads
 * it back.
 */
@Sharable
public class OosObjectEncoder extends MessageToByteEncoder<Serializable> {

    /**
     * Only ever read, never written, so the shared handler keeps no per-channel state.
     */
    private static final byte[] LENGTH_PLACEHOLDER = new byte[4];

    @Override
    protected void encode(ChannelHandlerContext ctx, Serializable msg, ByteBuf out) throws Exception {
        int start = out.writerIndex();
        out.writeBytes(LENGTH_PLACEHOLDER);
        try (ObjectOutputStream oos = new ObjectOutputStream(new ByteBufOutputStream(out))) {
            oos.writeObject(msg);
            oos.flush();
        }
        int end = out.writerIndex();
        // The length excludes the 4 prefix bytes: starting at writerIndex 10 and ending at 114
        // stores 100.
        out.setInt(start, end - start - 4);
    }
}
