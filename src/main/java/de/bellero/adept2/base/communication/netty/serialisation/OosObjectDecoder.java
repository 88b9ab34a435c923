/*
 * Turns length-prefixed frames back into Java objects. The Netty base decoder cuts one complete
 * frame out of the incoming bytes and strips its length field. decode then reads exactly one
 * serialised object from that frame. While too few bytes have arrived, nothing is produced and the
 * base decoder waits for more data.
 */
package de.bellero.adept2.base.communication.netty.serialisation;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads the frames written by {@link OosObjectEncoder}: a 4 byte length field followed by an
 * object in plain Java object serialisation. Classes are resolved with the thread context class
 * loader first, then with the loader of this class and finally the default way.
 */
public class OosObjectDecoder extends LengthFieldBasedFrameDecoder {

    /**
     * @param maxObjectSize the maximum size in bytes of one serialised object
     */
    public OosObjectDecoder(int maxObjectSize) {
        // Arguments are the largest frame, a length field at offset 0 that is 4 bytes long, no
        // length adjustment, and 4 bytes stripped, so the frame handed on holds only the object
        // bytes. The 4 length bytes count towards the maximum: a limit of 100 admits at most 96
        // object bytes, and larger frames make the base decoder fail with a TooLongFrameException.
        super(maxObjectSize, 0, 4, 0, 4);
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        ByteBuf frame = (ByteBuf) super.decode(ctx, in);
        // Null means the frame is still incomplete; returning null tells the caller to wait for
        // more bytes.
        if (frame == null) {
            return null;
        }
        // The stream is opened with release-on-close, so try-with-resources releases the frame
        // even when readObject throws.
        try (ObjectInputStream ois = new ClassLoaderObjectInputStream(new ByteBufInputStream(frame, true))) {
            return ois.readObject();
        }
    }

    /**
     * Only the content is read, so no copy of the frame is needed.
     */
    @Override
    protected ByteBuf extractFrame(ChannelHandlerContext ctx, ByteBuf buffer, int index, int length) {
        // The slice shares memory with the cumulated input and holds one extra reference, which
        // the closing ByteBufInputStream in decode gives back.
        return buffer.retainedSlice(index, length);
    }

    private static class ClassLoaderObjectInputStream extends ObjectInputStream {

        ClassLoaderObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        /**
         * Tries the loaders in order and skips the context loader when the thread has none.
         * Classes are loaded without running their static initialisers. Only the
         * ClassNotFoundException of the last, default attempt reaches the caller.
         */
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            String name = desc.getName();
            ClassLoader ccl = Thread.currentThread().getContextClassLoader();
            if (ccl != null) {
                try {
                    return Class.forName(name, false, ccl);
                } catch (ClassNotFoundException e) {
                    // try the next loader
                }
            }
            try {
                return Class.forName(name, false, OosObjectDecoder.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}
