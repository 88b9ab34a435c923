package de.bellero.adept2.model.resourcemodel;

import de.bellero.adept2.model.datamanagement.UDTValue;

/**
 * Represents a {@link UDTValue} that is contained in the data source.
 */
public interface IdentifiedUdtValue extends UDTValue {

    /**
     * ID for Java serialization.
     */
    static final long serialVersionUID = 1L;


    /**
     * Returns the ID of the underlying UDT value in the data source.
     *
     * @return The ID of the underlying UDT value in the data source.
     */
    String getId();


    /**
     * Cloning is refused by default. Implementations that support copies must override this, or
     * callers get a CloneNotSupportedException.
     */
    @Override
    default IdentifiedUdtValue clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
