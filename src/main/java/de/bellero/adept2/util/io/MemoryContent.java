package de.bellero.adept2.util.io;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StreamTools;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Provides an in-memory version of the {@link RereadableContent} interface.
 * <p>
 * May only be created from a prior {@linkplain SwitchingOutputStream#getBytes()} call, i.e. not
 * from a file-based stream that exceeded the threshold for this version to function.
 */
public class MemoryContent extends RereadableContent {

    private final Mutable<byte[]> byteArray;

    /**
     * Creates a new instance of {@link MemoryContent} initialised by the byte array from the
     * given {@link SwitchingOutputStream}.
     *
     * @param sos the data source
     * @throws IOException if an IO issue occurs, e.g. the {@link SwitchingOutputStream} has not
     *            been closed yet
     */
    public MemoryContent(SwitchingOutputStream sos)
            throws IOException {

        // The nuller is created empty because super() must run before the array holder exists. It
        // is linked right after the holder is set.
        super(ArgChecks.notNull(sos, "sos").getByteCount(),
                sos.getSHA512Hash(),
                new MutableNuller());

        // sos must be closed, otherwise getBytes throws. A file-based stream yields null, which is
        // rejected here.
        this.byteArray = new MutableObject<>(
                ArgChecks.notNull(sos.getBytes(), "byteArray"));

        ((MutableNuller) (finalCleanup)).setMutable(byteArray);
    }

    /**
     * @see RereadableContent#createInputStream()
     */
    @Override
    protected InputStream createInputStream() {
        return new ByteArrayInputStream(byteArray.getValue());
    }

    /**
     * Final cleanup of the content. It drops the byte array once the content and all its streams
     * are closed, and does nothing before setMutable.
     */
    protected static class MutableNuller
            implements Closeable {
        private Mutable<?> mutable;

        protected void setMutable(Mutable<?> mutable) {
            this.mutable = mutable;
        }

        @Override
        public void close()
                throws IOException {
            if (!StreamTools.skipClosing() && (null != mutable)) {
                mutable.setValue(null);
            }
        }
    }
}
