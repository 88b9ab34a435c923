package de.bellero.adept2.util.io;

import de.bellero.adept2.util.Attributable;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * An {@link AttributedInputStream} is a {@link FilterInputStream} with attributes.
 */
public class AttributedInputStream extends FilterInputStream implements Attributable {

    /**
     * ConcurrentHashMap rejects null names and values with NullPointerException.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    protected final Cleanup<IOException> cleanup;

    /** Constructs a new AttributedInputStream with the given {@link InputStream}. */
    public AttributedInputStream(InputStream in) {
        this(in, null);
    }

    /**
     * Constructs a new AttributedInputStream with the given {@link InputStream} and {@link CleanupTask} that is invoked
     * before closing the {@link InputStream}. If <code>cleanup</code> is <code>null</code>, closing just closes the
     * {@link InputStream}.
     */
    public AttributedInputStream(InputStream in, CleanupTask<IOException> cleanup) {
        super(in);
        // The given task is added before the wrapped stream, so it runs first and the stream is
        // closed afterwards.
        if (cleanup != null) {
            this.cleanup = Cleanup.register(this, IOException.class);
            this.cleanup.addTask(cleanup).addTask("AttributedInputStreamClosing", in);
        }
        else {
            this.cleanup = null;
        }
    }

    /**
     * @return the wrapped stream
     */
    protected InputStream unwrap() {
        return in;
    }

    @Override
    public final void close() throws IOException {
        // This method is final so subclasses cannot bypass the registered cleanup. Without a task,
        // closing only closes the wrapped stream.
        if (cleanup != null) {
            cleanup.clean();
        }
        else {
            super.close();
        }
    }

    @Override
    public boolean contains(String name) {
        return attributes.containsKey(name);
    }

    @Override
    public boolean containsType(String name, Class<?> valueType) {
        // An absent attribute gives false, as isInstance(null) is false for every type.
        return valueType.isInstance(attributes.get(name));
    }

    @Override
    public Object get(String name) {
        return attributes.get(name);
    }

    @Override
    public Object putIfAbsent(String name, Object value) {
        return attributes.putIfAbsent(name, value);
    }

    @Override
    public Object computeIfAbsent(String name, Function<? super String, Object> compFunc) {
        return attributes.computeIfAbsent(name, compFunc);
    }

    @Override
    public Object remove(String name) {
        return attributes.remove(name);
    }

    @Override
    public Object replace(String name, Object newValue) {
        return attributes.replace(name, newValue);
    }

    @Override
    public boolean replace(String name, Object oldValue, Object newValue) {
        return attributes.replace(name, oldValue, newValue);
    }
}
