/*
 * Wraps JSON text as a user-defined value tagged with the "application/json" type name, and
 * converts between that value and org.json objects or strings. Constructors turn a JSONObject or
 * String into a UTF-8 byte stream and pass it to ADEPT2UDTValue along with the type name. The
 * static readers work in reverse: they first check that the value's type name equals UDT_NAME,
 * then decode its bytes as UTF-8. The deprecated members work on byte arrays, while their
 * replacements work on streams and declare IOException.
 */
package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.input.ReaderInputStream;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUdtValue extends ADEPT2UDTValue {

  private static final long serialVersionUID = 1L;

  public static final String UDT_NAME = "application/json";


  @Deprecated(since = "15.0.0", forRemoval = true)
  public JsonUdtValue(final JSONObject value) {
    this(toUtf8Bytes(value));
  }

  /**
   * The obsolete flags are accepted only so existing calls still compile; they reach the stream
   * constructor, which ignores them.
   */
  public JsonUdtValue(final JSONObject value, final boolean... obsolete) throws IOException {
    this(toUtf8InputStream(value), obsolete);
  }

  @Deprecated(since = "15.0.0", forRemoval = true)
  public static byte[] toUtf8Bytes(final JSONObject value) {
    try {
      return value.toString().getBytes("UTF-8");
    } catch (final UnsupportedEncodingException e) {
      throw new IllegalStateException("UTF-8 encoding unavailable", e);
    }
  }

  public static InputStream toUtf8InputStream(final JSONObject value) throws IOException {
    // The whole JSON text is rendered into memory first; closing a StringWriter has no effect, so
    // the stream built from its contents stays usable after this block.
    try (var jsonSw = new StringWriter();) {
      value.write(jsonSw);
      jsonSw.flush();
      var reader = new StringReader(jsonSw.toString());
      return ReaderInputStream.builder().setReader(reader).setCharset(StandardCharsets.UTF_8).get();
    }
  }

  @Deprecated(since = "15.0.0", forRemoval = true)
  public JsonUdtValue(final byte[] value) {
    super(UDT_NAME, value);
  }

  /**
   * A null trailing argument can only match the boolean-varargs constructor, so this call reaches
   * the non-deprecated stream constructor with a null flag array.
   */
  public JsonUdtValue(final String value) throws IOException {
    this(ReaderInputStream.builder().setReader(new StringReader(value)).setCharset(StandardCharsets.UTF_8).get(), null);
  }

  @Deprecated(since = "15.0.0", forRemoval = true)
  public JsonUdtValue(final InputStream inputStream, final boolean eager) {
    super(UDT_NAME, inputStream, eager);
  }

  @Deprecated(since = "15.0.0", forRemoval = true)
  public JsonUdtValue(final InputStream inputStream, final int length) {
    super(UDT_NAME, inputStream, length);
  }

  @Deprecated(since = "15.0.0", forRemoval = true)
  public JsonUdtValue(final InputStream inputStream) {
    super(UDT_NAME, inputStream);
  }

  public JsonUdtValue(final InputStream inputStream, final boolean... obsolete) throws IOException {
    // Unlike the deprecated constructors, this one passes the stream before the type name, which
    // selects a different ADEPT2UDTValue constructor.
    super(inputStream, UDT_NAME);
  }

  @Deprecated(since = "15.0.0", forRemoval = true)
  public JSONObject getValueAsJsonObject() {
    return fromUDTValue(this);
  }

  public JSONObject getJsonObject() throws IOException {
    return fromUdtValue(this);
  }

  @Deprecated(since = "15.0.0", forRemoval = true)
  public static JSONObject fromUDTValue(final UDTValue value) {
    if (value == null) {
      return null;
    }
    if (!UDT_NAME.equals(value.getUserDefinedType())) {
      throw new IllegalArgumentException("User defined type doesn't match: " + value.getUserDefinedType());
    }

    byte[] jsonBytes = value.getValueAsArray();

    return fromByteArray(jsonBytes);
  }

  /**
   * Returns null for a null value and throws IllegalArgumentException when the type name is not
   * UDT_NAME, for example for the placeholder value named "PlaceholderUdtValue".
   */
  public static JSONObject fromUdtValue(final UDTValue value) throws IOException {
    JSONObject ret = null;
    if (null != value) {
      if (!UDT_NAME.equals(value.getUserDefinedType())) {
        throw new IllegalArgumentException("User defined type doesn't match: " + value.getUserDefinedType());
      }

      // Closing the reader after parsing also closes the value's stream; text that is not a JSON
      // object makes the JSONObject constructor throw.
      try (Reader reader = new InputStreamReader(value.getInputStream(), StandardCharsets.UTF_8)) {
        ret = new JSONObject(new JSONTokener(reader));
      }
    }
    return ret;
  }

  public static JSONObject fromByteArray(final byte[] jsonBytes) {
    // An empty array yields null instead of a parse error, while the bytes of "{}" yield an empty
    // object.
    if (jsonBytes.length == 0) {
      return null;
    }
    return new JSONObject(new String(jsonBytes, StandardCharsets.UTF_8));
  }

  @Deprecated(since = "15.0.0", forRemoval = true)
  public static String rawTextFromUDTValue(final UDTValue udtValue) {
    if (udtValue == null) {
      return null;
    }
    if (!UDT_NAME.equals(udtValue.getUserDefinedType())) {
      throw new IllegalArgumentException("User defined type doesn't match: " + udtValue.getUserDefinedType());
    }

    // The IOException is wrapped in an unchecked exception, so this method declares none.
    try {
      return StringTools.fromStream(udtValue.getValueAsStream(), StandardCharsets.UTF_8);
    } catch (IOException ioe) {
      throw new RuntimeException("Exception while trying to read the raw JsonUdt value.", ioe);
    }
  }

  public static String getJsonString(final UDTValue udtValue) throws IOException {
    String ret = null;
    if (null != udtValue) {
      if (!UDT_NAME.equals(udtValue.getUserDefinedType())) {
        throw new IllegalArgumentException("User defined type does not match: " + udtValue.getUserDefinedType());
      }
      // getContentString reads the whole stream as UTF-8 and closes it, so the text is returned as
      // stored, without being parsed or checked as JSON.
      ret = udtValue.getContentString();
    }
    return ret;
  }

  @Deprecated(since = "15.0.0", forRemoval = true)
  public static UDTValue udtValueFromRawText(final String jsonText) {
    return new ADEPT2UDTValue(UDT_NAME, jsonText.getBytes(StandardCharsets.UTF_8));
  }

}
