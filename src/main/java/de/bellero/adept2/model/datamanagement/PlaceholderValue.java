/*
 * Provides two shared placeholder objects, one standing in for a string value and one for a
 * user-defined value, each tagged with an AdeptDataType. Neither carries any content. Because of
 * that, clone returns the same instance, and readResolve replaces any deserialized copy with the
 * static constant. Equality and hash code depend on the data type alone, so any two placeholders
 * of the same data type compare equal.
 */
package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.TypedCloneable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;

public interface PlaceholderValue extends Serializable {
  public static final String UDT_NAME = "PlaceholderUdtValue";
  public static final Serializable STRING_VALUE_PLACEHOLDER = new PlaceholderCharSequence();
  public static final UDTValue UDT_VALUE_PLACEHOLDER = new PlaceholderUdtValue();

  public static abstract class AbstractPlaceholderValue implements PlaceholderValue {

    private static final long serialVersionUID = 1L;

    private final AdeptDataType dataType;

    protected AbstractPlaceholderValue(final AdeptDataType dataType) {
      this.dataType = dataType;
    }

    @Override
    public AdeptDataType getDataType() {
      return dataType;
    }

    @Override
    public String toString() {
      return this.getClass().getSimpleName();
    }

    @Override
    public boolean equals(final Object obj) {
      // Any PlaceholderValue with the same data type counts as equal, whatever its concrete class;
      // hashCode uses the same field, which keeps the two consistent.
      if (obj instanceof PlaceholderValue && (this.getDataType() == ((PlaceholderValue)obj).getDataType())) {
        return true;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return dataType.hashCode();
    }
  }

  public final static class PlaceholderUdtValue extends AbstractPlaceholderValue implements UDTValue, TypedCloneable<PlaceholderUdtValue> {
    private static final long serialVersionUID = 1L;
    /**
     * The type name is "PlaceholderUdtValue", so code that requires a different type name, such as
     * JsonUdtValue.fromUdtValue, rejects this value with IllegalArgumentException.
     */
    private final String userDefinedTypeName;
    private final byte[] value;

    PlaceholderUdtValue() {
      super(AdeptDataType.USERDEFINED);
      this.userDefinedTypeName = UDT_NAME;
      // With an empty array, getSize returns 0 and the inherited isEmpty reports true; each
      // getInputStream call builds a new stream that is immediately at its end.
      this.value = new byte[0];
    }

    @Override
    public String getUserDefinedType() {
      return userDefinedTypeName;
    }

    @Override
    public InputStream getValueAsStream() {
      return getInputStream();
    }

    @Override
    public InputStream getInputStream() {
      return new ByteArrayInputStream(value);
    }

    @Override
    public byte[] getValueAsArray() {
      return value;
    }

    @Override
    public Long getSize() {
      return (long)value.length;
    }

    @Override
    public byte[] getBytes() {
      return value;
    }

    @Override
    public void close() {

    }

    @Override
    public PlaceholderUdtValue clone() {
      // Returning the same instance is enough because every field is final and the array has no
      // elements that could change.
      return this;
    }

    /**
    * This is used to deserialize the place holder and return a reference to the static instance.
    *
    * @return the place holder instance
    */
    private Object readResolve() {
      return UDT_VALUE_PLACEHOLDER;
    }
  }

  public final static class PlaceholderCharSequence extends AbstractPlaceholderValue implements CharSequence, TypedCloneable<PlaceholderCharSequence> {
    private static final long serialVersionUID = 1L;

    PlaceholderCharSequence() {
      super(AdeptDataType.STRING);
    }

    @Override
    public int length() {
      return 0;
    }

    @Override
    public char charAt(int index) {
      // With a length of 0 no index is valid, so every call throws.
      throw new IndexOutOfBoundsException(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
      // The only accepted range is 0 to 0; for example, subSequence(0, 1) passes the first check
      // and then throws with index 1.
      if (start != 0) {
        throw new IndexOutOfBoundsException(start);
      }
      if (end != 0) {
        throw new IndexOutOfBoundsException(end);
      }
      return "";
    }

    @Override
    public PlaceholderCharSequence clone() {
      return this;
    }

    /**
    * This is used to deserialize the place holder and return a reference to the static instance.
    *
    * @return the place holder instance
    */
    private Object readResolve() {
      return STRING_VALUE_PLACEHOLDER;
    }
  }

  public AdeptDataType getDataType();

}
