package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.util.StringTools;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public interface UDTValue extends Serializable, Closeable {

  static final long serialVersionUID = -5444073750482345999L;

  /**
   *
   *
   * @return the UDT name
   */
  public String getUserDefinedType();

  @Deprecated(since = "15.0.0", forRemoval = true)
  public InputStream getValueAsStream();

  /**
   * Both new accessors delegate to the deprecated ones by default. An implementation that
   * overrides only the deprecated methods still works through the new names.
   */
  public default InputStream getInputStream() throws IOException {
    return getValueAsStream();
  }

  @Deprecated(since = "15.0.0", forRemoval = true)
  public byte[] getValueAsArray();

  public default byte[] getBytes() throws IOException {
    return getValueAsArray();
  }

  /**
   * Reads the entire content of what {@link #getInputStream()} returns and converts it to a string.
   *
   * @return The {@link String}
   * @throws IOException if something went wrong while reading the {@link InputStream}
   */
  public default String getContentString() throws IOException {
    try (var is = getInputStream();) {
      return StringTools.fromStream(is, StandardCharsets.UTF_8);
    }
  }

  /**
   * Get information whether the value is empty, i.e. its size is 0.
   *
   * @return boolean if it is known whether the value is empty, null otherwise
   * @see UDTValue#getSize()
   */
  public default Boolean isEmpty() {
    Long size = getSize();
    // An unknown size gives null, not false. Any size of 0 or less counts as empty: 0 gives true
    // and 5 gives false.
    return size == null ? null : 0l >= size;
  }

  /**
   * Returns the size of the UDT content (number of bytes) or null if not known.
   *
   * @return size of the UDT content in number of bytes, null if not known
   */
  public default Long getSize() {
    return null;
  }

  /**
   * Returns the size of the UDT content (number of bytes) or the given fall back value, if not known.
   *
   * @return size of the UDT content in number of bytes, fall back value otherwise
   */
  public default long getSize(final long def) {
    // For example, getSize(-1) returns -1 while the size is unknown and 12 once getSize() reports
    // 12.
    long ret = def;
    Long size = getSize();
    if (size != null) {
      ret = size;
    }
    return ret;
  }

  /**
   * Cloning is refused unless an implementation overrides this.
   */
  public default UDTValue clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  /**
   * Closes this object; the default implementation does nothing.
   *
   * @throws IOException
   * @see #getInputStream()
   */
  @Override
  public default void close() throws IOException {
  }

}
