package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.resourcemodel.Poi;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.TypedCloneable;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * A simple {@link Poi} implementation.
 */
public class DefaultPoi implements Poi, TypedCloneable<DefaultPoi> {

    /**
     * ID for Java serialization.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Representation of the value behind this {@link Poi}.
     */
    protected UDTValue value;


    /**
     * Responsible for cleanup of resources.
     */
    protected transient Cleanup<IOException> cleanup;


    /**
     * Constructs a new Poi-Object with the given {@link UDTValue value}. The object will be cloned.
     *
     * @param value The point of interest's value. Must not be null.
     * @throws IOException If cloning the given {@link UDTValue} fails.
     * @see ADEPT2UDTValue#clone(UDTValue, boolean)
     */
    public DefaultPoi(UDTValue value) throws IOException {
        // The given value is cloned, so this Poi works on its own copy.
        this.value = ADEPT2UDTValue.clone(value, true);
        this.cleanup = Cleanup.register(this, IOException.class).addTask("DefaultPoiUdtClosing", this.value);
    }


    @Override
    public UDTValue getValue() {
        return value;
    }



    /**
     * Recreates the transient fields after deserialization.
     *
     * @param in The {@link ObjectInputStream} from which data is read.
     * @throws IOException If one of the I/O operations executed in this method fails.
     * @throws ClassNotFoundException If the class of a serialized object cannot be found.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // cleanup is transient and is registered again once the serialized fields are read.
        in.defaultReadObject();
        // Recreate transient fields.
        this.cleanup = Cleanup.register(this, IOException.class).addTask("DefaultPoiUdtClosing", value);
    }


    /**
     * Clones this instance.
     *
     * @return The clone of this instance.
     */
    @Override
    public DefaultPoi clone() {
        try {
            // super.clone copies the fields shallowly, so value and cleanup would be shared. Both
            // are replaced below so that the clone closes its own value independently of the
            // original.
            DefaultPoi ret = (DefaultPoi)super.clone();
            // Deal with the UDT value.
            ret.value = ADEPT2UDTValue.cloneUnchecked(ret.value, false);
            // A fresh registration ties the closing to the clone rather than to the original.
            ret.cleanup = Cleanup.register(ret, IOException.class);
            ret.cleanup.addTask("DefaultPoiUdtClosing", ret.value);
            return ret;
        } catch (CloneNotSupportedException cnse) {
            String msg = "A superclass threw a CloneNotSupportedException, however, cloning a DefaultPoi is  legal. "
                        + "Something seems wrong with the JRE.";
            throw new RuntimeException(msg, cnse);
        }
    }



    @Override
    public void close() throws IOException {
        // When StreamTools.skipClosing() is true, close does nothing and value stays set.
        if(!StreamTools.skipClosing()){
            try {
                cleanup.clean();
            } finally {
                // value is cleared even if cleaning throws, so getValue returns null after close.
                this.value = null;
            }
        }
    }
}
