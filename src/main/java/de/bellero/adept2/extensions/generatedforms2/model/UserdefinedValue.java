/*
 * Wraps a UDTValue, the byte content of a user-defined data type, as an ADEPT USERDEFINED value
 * tagged with the type's name. parseValue builds UDT values from byte arrays, streams, file
 * descriptors, UTF-8 strings and other UDT values, and routes file descriptors for the types
 * "FileUDT" and "File" through a FileUDT. AutoCloseable values are closed when they are replaced
 * or when this object is disposed, and these listeners are registered again after deserialization.
 */
package de.bellero.adept2.extensions.generatedforms2.model;

import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.generatedforms2.databinding.ParseException;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.FileUDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.MediaTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.eclipse.core.databinding.validation.ValidationStatus;

/** 
 * Implementation for user-defined type values.
 */
public class UserdefinedValue extends ADEPTValue<UDTValue> {

	private static final long serialVersionUID = -1389766684992739922L;
	
	/**
	 * Name of the user-defined type, used when building new UDT values and in equals, hashCode and
	 * serialization.
	 */
	protected String userDefinedTypeName;
	
	public UserdefinedValue(String userDefinedTypeName, UDTValue v, boolean isNull, boolean nullAllowed, Logger logger) {
		super(UDTValue.class, ProcessConstants.AdeptDataType.USERDEFINED, v, isNull, nullAllowed, logger);
		// The log preview is built from at most the first 40 content bytes, decoded with the
		// platform default charset. When isNull is false, v must be non-null.
		String value;
		if (isNull) {
			value = "";
		} else {
			byte[] initValue;
			try {
				initValue = v.getBytes();
			} catch (IOException ioe) {
				String msg = "Reading the value as array from the initial UDT value of type '%1$s' failed.";
				msg = String.format(msg, v.getUserDefinedType());
				throw new UncheckedIOException(msg, ioe);
			}
			int length = 40;
			
			if (initValue.length < 40) {
				length = initValue.length;
			}
	
			byte[] truncated = new byte[length];
			System.arraycopy(initValue, 0, truncated, 0, length); 
			value = new String(truncated);
		}
		logger.finer(String.format("Created UDT value: %snull, %s", (isNull ? "" : "not "), (isNull ? "" : value)));
		
		this.userDefinedTypeName = userDefinedTypeName;
		
		// On dispose, closes the initial value and the current value; the current value is passed
		// as null when it is not AutoCloseable.
		this.addDisposeListener(e -> {
			Object current = this.doGetValue();
			if (!(current instanceof AutoCloseable)) {
				current = null;
			}

			IoTools.closeLogged(logger, (AutoCloseable) this.getInitialValue(), (AutoCloseable) current);
		});
		
		// When a new value replaces an AutoCloseable one, the old value is closed so its resources
		// are released.
		this.addValueChangeListener(e -> {
			Object oldValue = e.diff.getOldValue();
			if (oldValue instanceof AutoCloseable) {
				IoTools.closeLogged(logger, (AutoCloseable) oldValue);
			}
		});
	}
	
	public String getUserDefinedType() {
		return this.userDefinedTypeName;
	}

	/**
	 * Besides a null reference, a value with zero content bytes counts as null, so the empty
	 * default value below does too. A failure while reading the bytes is rethrown unchecked.
	 */
	@Override
	protected boolean isNull(UDTValue value) {
		boolean ret = super.isNull(value);
		if (!ret) {
			try {
				ret = (value.getBytes().length <= 0);
			} catch (IOException ioe) {
				String msg = "Checking for whether the UDT value of type '%1$s' is null failed.";
				msg = String.format(msg, value.getUserDefinedType());
				throw new UncheckedIOException(msg, ioe);
			}
		}
		return ret;
	}

	@Override
	protected UDTValue getDefaultNullValue() {
		try {
			return new ADEPT2UDTValue(new byte[0], this.userDefinedTypeName);
		} catch (IOException ioe) {
			String msg = "Creating the null UDT value failed.";
			throw new UncheckedIOException(msg, ioe);
		}
	}

	@Override
	public UDTValue parseValue(Object value) throws ParseException {
		logger.finest(String.format("Trying to parse UDT value %s.", value));

		UDTValue ret;
		try {
			if (value == null || value instanceof UDTValue) {
				ret = ADEPT2UDTValue.clone((UDTValue) value, false);
			} else if (value instanceof byte[]) {
				ret = new ADEPT2UDTValue((byte[]) value, this.userDefinedTypeName);
			} else if (value instanceof ByteArrayOutputStream) {
				ret = new ADEPT2UDTValue(((ByteArrayOutputStream) value).toByteArray(), userDefinedTypeName);
			} else if (value instanceof InputStream) {
				ret = new ADEPT2UDTValue((InputStream) value, userDefinedTypeName);
			} else if (value instanceof FileUDTValue.FileDescriptor) {
				// A descriptor with an empty file name yields empty content, which isNull treats
				// as null.
				if (((FileUDTValue.FileDescriptor) value).getFileName().length() > 0) {
					// For these two type names the file is wrapped in a FileUDT built from the
					// bare file name, a text/plain media type carrying the descriptor's charset
					// when one is set, and the content stream. The try-with-resources closes the
					// FileUDT once its UDT value has been taken.
					if ("FileUDT".equals(this.userDefinedTypeName) || "File".equals(this.userDefinedTypeName)) {
						FileUDTValue.FileDescriptor fd = (FileUDTValue.FileDescriptor) value;
						Charset cs = fd.getCharset();
						String mimeType = null;
						if (cs != null) {
							mimeType = MediaTypes.getTextPlainCharset(cs).toString();
						}

						try (FileUDT fu = new FileUDT(FileTools.getFileName(fd.getFileName()), null, mimeType, -1,
								FileUDTValue.getContentStream(fd))) {
							ret = fu.toUdtValue();
						}
					} else {
						try {
							// Other type names get a FileUDTValue, and I/O or argument problems
							// become a CANCEL status.
							ret = new FileUDTValue(this.userDefinedTypeName, (FileUDTValue.FileDescriptor) value);
						} catch (IOException ioe) {
							throw new ParseException(ValidationStatus.cancel(ioe.getLocalizedMessage()));
						} catch (IllegalArgumentException iae) {
							throw new ParseException(ValidationStatus.cancel(iae.getLocalizedMessage()));
						}
					}
				} else {
					ret = new ADEPT2UDTValue(new byte[0], this.userDefinedTypeName);
				}
			} else if (value instanceof String) {
				String stringValue = (String) value;
				// Strings are stored as UTF-8 bytes, e.g. "é" becomes two bytes, independent of
				// the platform charset that the constructor's log preview uses.
				ret = new ADEPT2UDTValue(stringValue.getBytes(StandardCharsets.UTF_8), this.userDefinedTypeName);
			} else if (value instanceof UserdefinedValue) {
				ret = ((UserdefinedValue) value).doGetValue().clone();
			} else {
				String message = String.format("Cannot convert from '%1$s' to 'UDTValue'.",
						value.getClass().getSimpleName());
				throw new ParseException(ValidationStatus.cancel(message));
			}
		} catch (IOException | CloneNotSupportedException e) {
			throw new ParseException(ValidationStatus.cancel(e.getLocalizedMessage()));
		}

		logger.finer(String.format("Successfully parsed UDT value '%s' to '%s'.", value, (ret != null ? ret.toString() : "null")));
		return ret;
	}

	@Override
	public Class<?>[] getSupportedSourceTypes() {
		Class<?>[] ret = new Class<?>[] { 
				UDTValue.class, byte[].class, ByteArrayOutputStream.class, InputStream.class, FileUDTValue.FileDescriptor.class, String.class, UserdefinedValue.class };
		return ret;
	}
	
	@Override
	public boolean equals(Object other) {
		// The type names are compared, null-safely, only when the superclass already reports
		// equality, and both must match for the result to be true.
		boolean ret = super.equals(other);
		if (ret) {
			UserdefinedValue otherValue = (UserdefinedValue) other;
			boolean valueEquals;
			if (this.userDefinedTypeName == null) {
				valueEquals = (otherValue.userDefinedTypeName == null);
			} else {
				valueEquals = this.userDefinedTypeName.equals(otherValue.userDefinedTypeName);
			}			
			ret = (ret && valueEquals);
		}
		return ret;
	}
	
	@Override
	public int hashCode() {
		int ret = super.hashCode();
		// XORs in the type name's hash, so objects that are equal, and therefore share the type
		// name, hash alike.
		ret ^= this.userDefinedTypeName.hashCode();
		return ret;
	}
	
	//Serialization
	
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		// Writes only the type name into this class's serialized fields.
		ObjectOutputStream.PutField fields = out.putFields();
		fields.put("userDefinedTypeName", this.userDefinedTypeName);
		out.writeFields();
	}
	
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
		ObjectInputStream.GetField fields = in.readFields();
		// A stream that lacks the field yields an empty type name.
		this.userDefinedTypeName = (String) fields.get("userDefinedTypeName", "");
		
		// Deserialization does not run this class's constructor, so the dispose and value-change
		// listeners are registered here again, with the same closing logic as in the constructor.
		this.addDisposeListener(e -> {
			Object current = this.doGetValue();
			if (!(current instanceof AutoCloseable)) {
				current = null;
			}

			IoTools.closeLogged(logger, (AutoCloseable) this.getInitialValue(), (AutoCloseable) current);
		});
		
		this.addValueChangeListener(e -> {
			Object oldValue = e.diff.getOldValue();
			if (oldValue instanceof AutoCloseable) {
				IoTools.closeLogged(logger, (AutoCloseable) oldValue);
			}
		});
	}
}
