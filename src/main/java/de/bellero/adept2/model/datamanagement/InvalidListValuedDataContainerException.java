/*
 * Reports that a list-valued parameter of a container could not be read as a list, keeping the
 * container, the parameter name and the underlying cause. The constructor passes all three to the
 * superclass unchanged.
 */
package de.bellero.adept2.model.datamanagement;

/**
 * Thrown if a list-valued parameter of a data container cannot be read as list, for example for
 * indexed access to its elements.
 */
public class InvalidListValuedDataContainerException extends InvalidDataContainerException {

    private static final long serialVersionUID = 1L;

    /**
     * @param invalidDataContainer The data container holding the parameter.
     * @param invalidParameterName The name of the list-valued parameter.
     * @param cause The reason why the parameter cannot be read as list.
     */
    public InvalidListValuedDataContainerException(final DataContainer invalidDataContainer,
            final String invalidParameterName, final Throwable cause) {
        super(invalidDataContainer, invalidParameterName, cause);
    }
}
