package de.bellero.adept2.model.resourcemodel;

import de.bellero.adept2.model.datamanagement.UDTValue;

import java.io.Closeable;
import java.io.Serializable;

/**
 * Models the features of a Hypermedia POI (point of interest).
 */
public interface Poi extends Serializable, Closeable {

    /**
     * ID for Java serialization.
     */
    static final long serialVersionUID = 1L;


    /**
     * Returns the Hypermedia-Value.
     *
     * @return The Hypermedia-Value.
     */
    UDTValue getValue();


    /**
     * Clones this instance. By default, cloning is not supported.
     *
     * @return The clone of this instance.
     * @throws CloneNotSupportedException If this instance cannot be cloned.
     */
    default Poi clone() throws CloneNotSupportedException {
        // Refusing here matters: DefaultAttributeBuilder.setPoi and build clone every Poi and turn
        // this exception into a RuntimeException, so a Poi used in attributes must override clone.
        throw new CloneNotSupportedException();
    }
}
