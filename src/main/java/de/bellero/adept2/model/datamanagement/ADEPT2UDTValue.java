package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.common.WrappingProxy;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.TypedCloneable;
import de.bellero.adept2.util.io.AttributedInputStream;
import de.bellero.adept2.util.io.RereadableContent;
import de.bellero.adept2.util.io.RereadableContentBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Objects;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Content lives in a RereadableContent held by a Mutable, so the cleanup task can close it through
 * the holder. getInputStream treats a null content as closed.
 */
public class ADEPT2UDTValue implements UDTValue, TypedCloneable<ADEPT2UDTValue> {
	private static final long serialVersionUID = 4835159103100283148L;

	protected String userDefinedTypeName;
	@Deprecated(since = "15.0.0", forRemoval = true)
	private byte[] value;
	protected Mutable<RereadableContent> data;
	protected transient Cleanup<IOException> cleanup;

	@Deprecated(since = "15.0.0", forRemoval = true)
	public ADEPT2UDTValue(String userDefinedTypeName, byte[] value) {
		this.userDefinedTypeName = userDefinedTypeName;
		try (RereadableContentBuilder rcb = new RereadableContentBuilder()) {
			try (OutputStream os = rcb.getOutputStream()) {
				os.write(value);
			}

			data = new MutableObject<>(rcb.build());
		} catch (IOException ioe) {
			String msg = String
					.format("Exception while trying to create a content object for the value of the UDT '%1$s' from a byte[].", this.userDefinedTypeName);

			throw new UncheckedIOException(msg, ioe);
		}

		// Registration comes after data is assigned because the close task is built from the
		// holder.
		cleanup = Cleanup.register(this, IOException.class);
		cleanup.addTask(new CleanupTask.MutableCloseTask("UDTValueClosing", data));
	}

	public ADEPT2UDTValue(byte[] value, String userDefinedTypeName) throws IOException {
		this.userDefinedTypeName = userDefinedTypeName;

		try (RereadableContentBuilder rcb = new RereadableContentBuilder()) {
			try (OutputStream os = rcb.getOutputStream()) {
				os.write(value);
			}

			data = new MutableObject<>(rcb.build());
		}

		cleanup = Cleanup.register(this, IOException.class);
		cleanup.addTask(new CleanupTask.MutableCloseTask("UDTValueClosing", data));
	}

	/**
	 * This eagerly consumes the stream.
	 *
	 * @param inputStream
	 *          to read from.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public ADEPT2UDTValue(String userDefinedTypeName, InputStream inputStream) {
		this.userDefinedTypeName = userDefinedTypeName;

		try (RereadableContentBuilder rcb = new RereadableContentBuilder()) {
			data = new MutableObject<>(rcb.data(inputStream).build());
		} catch (IOException ioe) {
			String msg = String
					.format("Exception while trying to create a content object for the value of the UDT '%1$s' from an InputStream.", this.userDefinedTypeName);

			throw new UncheckedIOException(msg, ioe);
		}

		cleanup = Cleanup.register(this, IOException.class);
		cleanup.addTask(new CleanupTask.MutableCloseTask("UDTValueClosing", data));
	}

	/**
	 * This eagerly consumes the stream.
	 *
	 * @param inputStream
	 *          to read from.
	 */
	public ADEPT2UDTValue(InputStream inputStream, String userDefinedTypeName) throws IOException {
		this.userDefinedTypeName = userDefinedTypeName;

		try (RereadableContentBuilder rcb = new RereadableContentBuilder()) {
			data = new MutableObject<>(rcb.data(inputStream).build());
		}

		cleanup = Cleanup.register(this, IOException.class);
		cleanup.addTask(new CleanupTask.MutableCloseTask("UDTValueClosing", data));
	}

	/**
	 * This eagerly consumes the stream.
	 *
	 * @param inputStream
	 *          to read from.
	 * @param size
	 *          of the UDT value.
	 */
	public ADEPT2UDTValue(InputStream inputStream, long size, String userDefinedTypeName) throws IOException {
		this.userDefinedTypeName = userDefinedTypeName;

		try (RereadableContentBuilder rcb = new RereadableContentBuilder(size)) {
			data = new MutableObject<>(rcb.data(inputStream).build());
		}

		cleanup = Cleanup.register(this, IOException.class);
		cleanup.addTask(new CleanupTask.MutableCloseTask("UDTValueClosing", data));
	}

	/**
	 * Creates a new ADEPT2UDTValue from an existing {@link UDTValue}.
	 *
	 * @param oldUDTValue
	 *          The {@link UDTValue} to create this object from.
	 * @throws IOException
	 *           In case the given {@link UDTValue} throws an exception when read.
	 */
	public ADEPT2UDTValue(UDTValue oldUDTValue) throws IOException {
		// The null check is on the first argument, so it fails before getSize or
		// getUserDefinedType are called on the value.
		this(ArgChecks.notNull(oldUDTValue, "udt").getInputStream(), oldUDTValue.getSize(-1L),
				oldUDTValue.getUserDefinedType());
	}

	@Deprecated(since = "15.0.0", forRemoval = true)
	public ADEPT2UDTValue(String userDefinedTypeName, InputStream inputStream, boolean optIn) {
		this(userDefinedTypeName, inputStream);
	}

	/**
	 * Consumes only the first length bytes.
	 *
	 * @param inputStream
	 *          to read from.
	 * @param length
	 *          indicating how many bytes are contained in the UDT value
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public ADEPT2UDTValue(String userDefinedTypeName, InputStream inputStream, int length) {
		this.userDefinedTypeName = userDefinedTypeName;

		try (RereadableContentBuilder rcb = new RereadableContentBuilder(length)) {
			try (OutputStream os = rcb.getOutputStream()) {
				// readNBytes stops at end of stream, so a shorter stream gives fewer than length
				// bytes without an error.
				os.write(inputStream.readNBytes(length));
			}

			data = new MutableObject<>(rcb.build());
		} catch (IOException ioe) {
			String msg = String
					.format("Exception while trying to create a content object for the value of the UDT '%1$s' from limited data from an InputStream.",
							userDefinedTypeName);

			throw new UncheckedIOException(msg, ioe);
		}

		cleanup = Cleanup.register(this, IOException.class);
		cleanup.addTask(new CleanupTask.MutableCloseTask("UDTValueClosing", data));
	}

	@Override
	public String getUserDefinedType() {
		return userDefinedTypeName;
	}

	@Override
	public AttributedInputStream getValueAsStream() {
		try {
			return getInputStream();
		} catch (IOException ioe) {
			String msg = String.format("Exception while trying to get the value of the UDT '%1$s' as as input stream .",
					userDefinedTypeName);

			throw new UncheckedIOException(msg, ioe);
		}
	}

	@Override
	public AttributedInputStream getInputStream() throws IOException {
		RereadableContent rc = data.getValue();
		if (rc == null) {
			throw new IOException("Cannot get input stream, RereadableContent has been closed.");
		}

		return rc.getInputStream();
	}

	@Override
	public byte[] getValueAsArray() {
		try {
			return getBytes();
		} catch (IOException ioe) {
			String msg = String.format("Exception while trying to get the value of the UDT '%1$s' as array.",
					userDefinedTypeName);

			throw new UncheckedIOException(msg, ioe);
		}
	}

	@Override
	public Long getSize() {
		RereadableContent rc = data.getValue();
		return rc != null ? Long.valueOf(rc.getSize()) : null;
	}

	@Override
	public byte[] getBytes() throws IOException {
		try (InputStream is = new BufferedInputStream(getInputStream())) {
			// getInputStream already threw if the content is closed, so getValue is non-null here.
			long count = data.getValue().getSize();
			// The limit keeps the int cast below in range and stays just under the largest array
			// length.
			if (2147483639 < count) {
				String msg = String
						.format("The value of the UDT '%1$s' is %2$,d long. This is too big for an array.",
								userDefinedTypeName, Long.valueOf(count));
				throw new IOException(msg);
			}

			try (ByteArrayOutputStream baos = new ByteArrayOutputStream((int) count)) {
				is.transferTo(baos);
				return baos.toByteArray();
			}
		}
	}

	/* Serialization related methods */

	private void writeObject(ObjectOutputStream oos) throws IOException {
		ObjectOutputStream.PutField fields = oos.putFields();
		fields.put("userDefinedTypeName", userDefinedTypeName);

		// Both fields get the same bytes, so a reader looking for either "data" or "value" finds
		// the content.
		byte[] arr = getBytes();
		fields.put("value", arr);
		fields.put("data", arr);

		oos.writeFields();
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {

		ObjectInputStream.GetField fields = ois.readFields();
		userDefinedTypeName = (String) fields.get("userDefinedTypeName", "");

		byte[] arr = new byte[0];
		// The "data" field is preferred when the stream declares it. Otherwise the code falls back
		// to "value", and an empty array is the default when neither holds anything.
		if (fields.getObjectStreamClass().getField("data") != null) {
			arr = (byte[]) fields.get("data", arr);
		}
		else {
			arr = (byte[]) fields.get("value", arr);
		}

		try (RereadableContentBuilder rcb = new RereadableContentBuilder()) {
			try (OutputStream os = rcb.getOutputStream()) {
				os.write(arr);
			}

			data = new MutableObject<>(rcb.build());
		}

		// Deserialized instances need their own cleanup because the field is transient and was not
		// restored.
		cleanup = Cleanup.register(this, IOException.class);
		cleanup.addTask(new CleanupTask.MutableCloseTask("UDTValueClosing", data));
	}

	@Override
	public ADEPT2UDTValue clone() {
		try {
			// super.clone shares data and cleanup with this instance. Without the new holder and
			// registration below, closing the clone would close this value's content.
			ADEPT2UDTValue ret = (ADEPT2UDTValue) super.clone();
			RereadableContent rc = data.getValue();
			// A closed original gives a clone whose content is also null, so the clone reports
			// itself as closed.
			if (rc != null) {
				try (RereadableContentBuilder rcb = new RereadableContentBuilder()) {
					rc = rcb.data(rc.getInputStream()).build();
				}
			}

			ret.data = new MutableObject<>(rc);

			ret.cleanup = Cleanup.register(ret, IOException.class);
			ret.cleanup.addTask(new CleanupTask.MutableCloseTask("UDTValueClosing", ret.data));

			return ret;
		} catch (CloneNotSupportedException cnse) {
			String msg = "A superclass threw a CloneNotSupportedException,"
					+ " however, cloning an ADEPT2UDTValue is legal. Something seems wrong with the JRE.";
			throw new RuntimeException(msg, cnse);
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder("");
		if (data.getValue() == null) {
			ret.append("Closed UDT of type ").append(userDefinedTypeName).append(".");
		}

		else {
			long d = data.getValue().getSize();
			// Example: 5,000 bytes gives 4 KB (5000 / 1024). 3,000,000 bytes gives 2,929 KB, which
			// is above 2047, so it gives 2 MB.
			if (d < 2048) {
				ret.append(" Bytes of Data");
			} else {
				d = d / 1024;

				if (d < 2048) {
					ret.append(" KB of Data");
				} else {
					d = d / 1024;

					ret.append(" MB of Data");
				}
			}

			// The number goes in front of the unit text appended above.
			ret.insert(0, d);
		}

		return ret.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Unwrapping lets a proxy around an ADEPT2UDTValue compare equal to the value itself.
		if (obj instanceof WrappingProxy)
			obj = ((WrappingProxy) obj).unwrap(ADEPT2UDTValue.class);

		boolean ret = obj != null && obj instanceof ADEPT2UDTValue;

		if (!ret)
			return ret;

		ADEPT2UDTValue other = (ADEPT2UDTValue) obj;

		ret &= Objects.equals(this.userDefinedTypeName, other.userDefinedTypeName);

		ret &= Objects.equals(this.data, other.data);

		return ret;
	}

	@Override
	public int hashCode() {
		HashCalc c = new HashCalc(this.getClass());

		c.feed(this.userDefinedTypeName);
		c.feed(this.data);

		return c.hashCode();
	}

	@Override
	public void close() throws IOException {
		try {
			cleanup.clean();
		} finally {
			// The legacy array is dropped even when a cleanup task throws.
			value = null;
		}
	}

	/**
	 * Returns a clone of the given {@link UDTValue}.<br/>
	 * <br/>
	 * This method also accepts null values and {@link PlaceholderValue#UDT_VALUE_PLACEHOLDER} and
	 * will return back the given value in these cases.<br/>
	 * <br/>
	 * If the given value is cloneable and recreation is not forced, its own clone is returned.
	 * Otherwise a new instance of an {@link ADEPT2UDTValue} will be created by reading the given
	 * {@link UDTValue} and writing its content to a newly created one. This may throw an exception.
	 *
	 * @param udt
	 *          The {@link UDTValue} to clone or null or PH
	 * @param invalidateMQ
	 *          Whether to always re-create the value instead of using its own clone.
	 * @return A new instance, the value itself or null.
	 * @throws IOException
	 *           In case an instance creation happens by reading the given udt and writing this to a
	 *           new one.
	 */
	public static UDTValue clone(UDTValue udt, boolean invalidateMQ) throws IOException {
		UDTValue ret = null;

		// The placeholder is returned unchanged and never copied.
		if (PlaceholderValue.UDT_VALUE_PLACEHOLDER.equals(udt))
			ret = udt;

		else if (!invalidateMQ && udt instanceof Cloneable) {
			try {
				// If the value refuses cloning, ret stays null and the content is copied into a
				// new ADEPT2UDTValue below.
				ret = udt.clone();
			} catch (CloneNotSupportedException cnse) {
				// ok, the value will be re-created below
			}
		}

		// Null input falls through and is returned as null.
		if (ret == null && udt != null) {
			ret = new ADEPT2UDTValue(udt);
		}

		return ret;
	}

	/**
	 * Does the same as {@link #clone(UDTValue, boolean)}, but throws an {@link UncheckedIOException}
	 * instead of an {@link IOException}.
	 *
	 * @param udt
	 *          The {@link UDTValue} to clone or null or PH
	 * @param invalidateMQ
	 *          Whether to always re-create the value instead of using its own clone.
	 * @return A new instance, the value itself or null.
	 * @throws UncheckedIOException
	 *           for any {@link IOException}.
	 */
	public static UDTValue cloneUnchecked(UDTValue udt, boolean invalidateMQ) {
		try {
			return clone(udt, invalidateMQ);
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

}
