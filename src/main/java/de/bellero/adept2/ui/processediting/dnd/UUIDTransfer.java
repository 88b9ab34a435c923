/*
 * Carries a single UUID through SWT drag and drop under a named native type. Each subclass passes
 * its type name, which is registered once in the constructor and then reported by getTypeIds and
 * getTypeNames. javaToNative serializes the UUID to bytes and hands them to ByteArrayTransfer.
 * nativeToJava reads those bytes back through an object stream that resolves only the UUID class.
 */
package de.bellero.adept2.ui.processediting.dnd;

import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;

/**
 * Convenience class for transferring UUID objects.
 */
public abstract class UUIDTransfer extends ByteArrayTransfer {
    protected final Logger logger = LoggerTools.getLogger(this);

    private final String type;

    private final int typeId;

    protected UUIDTransfer(String type) {
        this.type = type;
        // registerType maps the name to the platform's type id; both are stored, so the
        // single-entry id and name arrays below stay paired at index 0.
        this.typeId = registerType(type);
    }


    @Override
    protected int[] getTypeIds() {
        return new int[] { this.typeId };
    }

    @Override
    protected String[] getTypeNames() {
        return new String[] { this.type };
    }

    @Override
    public void javaToNative(Object object, TransferData transferData) {

        // For null, a non-UUID object or an unsupported TransferData, DND.error throws an
        // SWTException, so the code below runs only for a UUID.
        if (object == null || !(object instanceof UUID) || !isSupportedType(transferData)) {
            DND.error(DND.ERROR_INVALID_DATA);
        }

        assert object != null;

        try {
            // If serialization throws an IOException, the error is logged and nothing is written
            // to transferData.
            byte[] buffer = StreamTools.toByteArray((Serializable) object);
            super.javaToNative(buffer, transferData);
        } catch (IOException e) {
            this.logger.log(Level.SEVERE, "EBPTransfer:javaToNative", e);
        }
    }


    @Override
    public Object nativeToJava(TransferData transferData) {
        if (isSupportedType(transferData)) {
            byte[] buffer = (byte[]) super.nativeToJava(transferData);

            // When the platform supplies no bytes for this type, the result is null.
            if (buffer == null) {
                return null;
            }

            UUID myData = null;
            try {
                ByteArrayInputStream in = new ByteArrayInputStream(buffer);
                // The stream resolves only java.util.UUID and refuses every proxy class. Any other
                // class in the data raises InvalidClassException, an IOException that is logged
                // below and yields a null result.
                ObjectInputStream readIn = new ObjectInputStream(in) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!UUID.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in UUID transfer data");
                        }
                        return super.resolveClass(desc);
                    }

                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                        throw new InvalidClassException("Proxy classes are not expected in UUID transfer data");
                    }
                };
                try {
                    myData = (UUID) readIn.readObject();
                } catch (ClassNotFoundException e) {
                    // If the class lookup fails, this assertion fires when assertions are enabled;
                    // otherwise myData stays null and null is returned.
                    assert false : "UUID class not found!";
                }
                readIn.close();
                return myData;
            } catch (IOException ex) {
                this.logger.log(Level.SEVERE, "EBPTransfer:nativeToJava", ex);
            }
        }

        return null;
    }

}
