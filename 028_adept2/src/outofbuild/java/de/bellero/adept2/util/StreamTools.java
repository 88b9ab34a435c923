/*
 * Byte-stream helpers. A buffered copy loop moves data between streams, and a wrapper collects a
 * stream into a byte array. Java serialization converts objects to and from byte arrays, and
 * cloneViaByteArray chains the two to deep-copy an object graph.
 */
package de.bellero.adept2.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class StreamTools
{
    /**
     * Copies in 16 KiB chunks until read returns -1, then flushes. Neither stream is closed, so
     * the caller keeps ownership of both.
     */
    public static void copyStreamToStream(InputStream in, OutputStream out) throws IOException
    {
        ArgChecks.notNull(in, "in");
        ArgChecks.notNull(out, "out");

        byte[] buffer = new byte[16 * 1024];
        int bytesRead;
        // The > -1 test also accepts a read of 0 bytes, which writes nothing and loops again.
        while ((bytesRead = in.read(buffer)) > -1)
        {
            out.write(buffer, 0, bytesRead);
        }
        out.flush();
    }

    public static byte[] copyStreamToByteArray(InputStream in) throws IOException
    {
        ArgChecks.notNull(in, "in");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStreamToStream(in, out);
        // Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray still
        // returns everything copied.
        out.close();
        return out.toByteArray();
    }

    /**
     * Transfer object into a byte array.
     * 
     * @param object
     *            The object to be transfered into the byte array.
     * @return The byte array produced from a serialized object.
     * @throws IOException
     * 
     * @category TransferFromObject
     */
    public static final byte[] toByteArray(Serializable object) throws IOException
    {
        ObjectOutputStream oos = null;
        ByteArrayOutputStream baos = null;
        try
        {
            // baos is assigned inside the constructor call so it stays reachable after the finally
            // block. Closing the ObjectOutputStream flushes its buffered data into baos before
            // toByteArray reads it.
            oos = new ObjectOutputStream(baos = new ByteArrayOutputStream());
            oos.writeObject(object);

        }
        finally
        {
            if (oos != null)
            {
                oos.close();
            }
        }
        byte[] ret = baos.toByteArray();

        return ret;
    }

    /**
     * Deserializes the object contained in the given <code>byte</code> array.
     * 
     * @param object
     *            The byte array containing the object.
     * @return The deserialized object contained in the given <code>byte</code> array.
     * @throws IOException
     * @throws ClassNotFoundException
     * 
     * @category TransferFromByteArray
     */
    public static final Serializable fromByteArray(byte[] object) throws IOException,
            ClassNotFoundException
    {
        ObjectInputStream ois = null;
        try
        {
            // A truncated or corrupt array fails here or in readObject with an IOException. A
            // class missing from the classpath raises ClassNotFoundException.
            ois = new ObjectInputStream(new ByteArrayInputStream(object));
            Serializable ret = (Serializable) ois.readObject();
            return ret;
        }
        finally
        {
            if (ois != null)
            {
                ois.close();
            }
        }
    }

    /**
     * Clones an object via its byte array.
     * 
     * @param object
     *            The object to clone.
     * @param clazz
     *            The type of the returned object.
     * @return The cloned object.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static final <T extends Serializable> T cloneViaByteArray(Serializable object, Class<T> clazz)
            throws IOException, ClassNotFoundException
    {
        // Serializes and then deserializes, so the result shares no mutable state with object.
        // clazz.cast throws ClassCastException when the restored object is not a T. A null object
        // round-trips to null.
        return clazz.cast(fromByteArray(toByteArray(object)));
    }
}
