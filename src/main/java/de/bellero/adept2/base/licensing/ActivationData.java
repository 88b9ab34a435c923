package de.bellero.adept2.base.licensing;

import java.io.Serializable;

/**
 * The signed answer of the activation server to the activation of a licence.
 */
public interface ActivationData extends Serializable {

    /**
     * @return The ID of this activation.
     */
    String getActivationID();

    /**
     * @return The ID of the licence that was activated.
     */
    int getLicenceID();

    /**
     * @return The activation as XML document, for storing it.
     */
    String getXMLDocument();
}
