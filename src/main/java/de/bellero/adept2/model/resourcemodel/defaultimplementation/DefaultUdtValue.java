package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.TypedCloneable;
import de.bellero.adept2.util.xml.NameRules;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * The default implementation of {@link IdentifiedUdtValue}.
 */
public class DefaultUdtValue implements IdentifiedUdtValue, TypedCloneable<DefaultUdtValue> {

	/**
	 * The cleanup is transient and is not serialised. readObject registers it again.
	 */
	private static final long serialVersionUID = 1L;

	/** The name used when registering with {@link Cleanup}. */
	protected static final String CLEANUP_NAME = "DefaultUdtValueClosing";

	/** Reference to the UDT value. */
	protected final String udtValueRef;
	/** The name of the user-defined type. */
	protected final String udtName;

	/** The value itself. May be stored elsewhere if <code>null</code>. */
	protected UDTValue udtValue;

	/** Handles {@link #udtValue value} on cleanup. */
	protected transient Cleanup<IOException> cleanup;

	/**
	 * Constructor that gets only a reference and does not set a value.
	 * 
	 * @param udtValueRef
	 *            the reference to the value. May not be <code>null</code>.
	 * @param udtName
	 *            the name of the user-defined type.
	 */
	public DefaultUdtValue(String udtValueRef, String udtName) {
		// The reference must be a non-null NCName. No value is set and no cleanup is registered,
		// so the value accessors throw a NullPointerException on such an instance.
		this.udtValueRef = ArgChecks.testNn(udtValueRef, "udtValueRef", NameRules::isNCName, "XML Schema ID datatype");
		this.udtName = udtName;
		this.udtValue = null;
		this.cleanup = null;
	}

	/**
	 * Constructor that sets the value as stream.
	 * 
	 * @param udtValueRef
	 *            the reference to the value. May not be <code>null</code>.
	 * @param udtName
	 *            the name of the user-defined type.
	 * @param value
	 *            the value of the UDT. May not be <code>null</code>.
	 * @throws IOException
	 *             If {@link ADEPT2UDTValue#ADEPT2UDTValue(InputStream, String) creating} the new value fails, because the stream
	 *             cannot be read.
	 */
	public DefaultUdtValue(String udtValueRef, String udtName, InputStream value) throws IOException {
		// The stream is read into a new value that carries the given type name. Reading failures
		// surface as IOException.
		this(udtValueRef, new ADEPT2UDTValue(value, udtName), false);
	}

	/**
	 * Constructor that sets a copy of the given value.
	 * 
	 * @param udtValueRef
	 *            the reference to the value. May not be <code>null</code>.
	 * @param udtValue
	 *            the value to observe.
	 * @throws IOException
	 *             If {@link ADEPT2UDTValue#clone(UDTValue, boolean) cloning} the new value fails, because a stream cannot be
	 *             read.
	 */
	public DefaultUdtValue(String udtValueRef, UDTValue udtValue) throws IOException {
		// The value is copied, so this object owns and closes its copy and not the caller's value.
		this(udtValueRef, ADEPT2UDTValue.clone(udtValue, true), false);
	}

	/**
	 * Constructor that uses the given UDT value directly and registers it for cleanup.
	 * 
	 * @param udtValueRef
	 *            the reference to the value. May not be <code>null</code>.
	 * @param udtValue
	 *            the value of the UDT. May not be <code>null</code>.
	 * @param clone
	 *            ignored.
	 * @throws IOException
	 *             Declared for the calling constructors.
	 */
	private DefaultUdtValue(String udtValueRef, UDTValue udtValue, boolean clone) throws IOException {
		this.udtValueRef = ArgChecks.testNn(udtValueRef, "udtValueRef", NameRules::isNCName, "XML Schema ID datatype");
		this.udtValue = udtValue;
		// The type name is taken from the value itself, so it always matches the stored value.
		this.udtName = udtValue.getUserDefinedType();

		// The value is closed when this object is cleaned up or explicitly closed.
		this.cleanup = Cleanup.register(this, CLEANUP_NAME, IOException.class);
		this.cleanup.addTask("IdentifiedUdtClosing", this.udtValue);
	}

	@Override
	public String getId() {
		return this.udtValueRef;
	}

	@Override
	public String getUserDefinedType() {
		return this.udtName;
	}

	@Override
	public InputStream getValueAsStream() {
		return this.udtValue.getValueAsStream();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return this.udtValue.getInputStream();
	}

	@Override
	public byte[] getValueAsArray() {
		return this.udtValue.getValueAsArray();
	}

	@Override
	public byte[] getBytes() throws IOException {
		return this.udtValue.getBytes();
	}

	@Override
	public Long getSize() {
		return this.udtValue.getSize();
	}

	/**
	 * Registers this object again with the {@link #cleanup}.
	 * 
	 * @param in
	 *            the stream to read the object from.
	 * @throws IOException
	 *             Thrown by the default deserialisation.
	 * @throws ClassNotFoundException
	 *             Thrown by the default deserialisation.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Deserialisation skips the constructors, so the cleanup registration has to be repeated
		// here.
		this.cleanup = Cleanup.register(this, CLEANUP_NAME, IOException.class);
		this.cleanup.addTask("IdentifiedUdtClosing", this.udtValue);
	}

	@Override
	public DefaultUdtValue clone() {
		try {
			DefaultUdtValue ret = (DefaultUdtValue) super.clone();
			// A reference-only instance has no value to copy.
			if (ret.udtValue != null) {
				// The clone gets its own copy of the value and its own cleanup. Closing the clone
				// then does not close the original's value.
				ret.udtValue = ret.udtValue.clone();
				// change the cleanup to the new value
				ret.cleanup = Cleanup.register(ret, CLEANUP_NAME, IOException.class).addTask(ret.udtValue);
			}
			return ret;
		} catch (CloneNotSupportedException cnse) {
			String msg = "A superclass threw a CloneNotSupportedException, however, cloning a DefaultUdtValue is legal. Something seems wrong with the JRE.";
			throw new RuntimeException(msg, cnse);
		}
	}

	@Override
	public void close() throws IOException {
		// A reference-only instance has no cleanup, so closing it does nothing.
		if (this.cleanup != null) {
			cleanup.clean();
		}
	}

}
