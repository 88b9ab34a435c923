/*
 * Moves ClipboardObject instances through the SWT clipboard and drag-and-drop as Java-serialized
 * bytes under one registered native type. javaToNative serializes the object and hands the bytes
 * to ByteArrayTransfer, and nativeToJava reads them back and deserializes them through a package
 * filter. Callers share the single instance from getInstance.
 */
package de.bellero.adept2.ui.dnd;

import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;

public class CPObjectTransfer extends ByteArrayTransfer {

  protected final Logger logger = LoggerTools.getLogger(this);

  private static final String TYPE_NAME = "CPObjectTransfer";
  /**
   * Registers the name once, when the class loads, to get the platform's id for this format.
   */
  private static final int TYPE_ID = registerType(TYPE_NAME);

  /** Clipboard objects wrap activity repository objects, built of platform and JDK classes only. */
  private static final ObjectInputFilter CLIPBOARD_FILTER = ObjectInputFilter.Config.createFilter("de.bellero.**;java.**;!*");

  private static CPObjectTransfer _instance = new CPObjectTransfer();

  private CPObjectTransfer() {
    /*
     * nothing to do
     */
  }

  public static CPObjectTransfer getInstance() {
    return _instance;
  }

  @Override
  protected int[] getTypeIds() {
    return new int[] { TYPE_ID };
  }

  @Override
  protected String[] getTypeNames() {
    return new String[] { TYPE_NAME };
  }

  @Override
  public void javaToNative(Object object, TransferData transferData) {
    // DND.error throws an SWTException, so no bytes are written for null, non-ClipboardObject or
    // unsupported input.
    if ((object == null) || !(object instanceof ClipboardObject) || !isSupportedType(transferData)) {
      DND.error(DND.ERROR_INVALID_DATA);
    }
    assert (object != null);

    try {
      byte[] buffer = StreamTools.toByteArray((Serializable) object);
      super.javaToNative(buffer, transferData);
    } catch (IOException e) {
      // On a serialization failure the error is only logged and transferData receives nothing.
      logger.log(Level.SEVERE, "CPObjectTransfer:javaToNative", e);
    }
  }

  @Override
  public Object nativeToJava(TransferData transferData) {
    // Returns null when the native data is not this type or holds no bytes.
    if (!isSupportedType(transferData)) {
      return null;
    }

    byte[] buffer = (byte[]) super.nativeToJava(transferData);
    if (buffer == null) {
      return null;
    }

    ClipboardObject myData = null;
    try {
      ByteArrayInputStream in = new ByteArrayInputStream(buffer);
      ObjectInputStream readIn = new ObjectInputStream(in);
      // The filter must be set before readObject. Classes outside the de.bellero and java package
      // trees are rejected with an IOException, so the method returns null.
      readIn.setObjectInputFilter(CLIPBOARD_FILTER);
      try {
        myData = (ClipboardObject) readIn.readObject();
      } catch (ClassNotFoundException e) {
        // With assertions disabled, myData stays null and null is returned.
        assert(false) : "ClipboardObject class not found!";
      }
      readIn.close();
    } catch (IOException ex) {
      logger.log(Level.SEVERE, "CPObjectTransfer:nativeToJava", ex);
      return null;
    }
    return myData;
  }
}
