/*
 * Only an anchor class for resource lookup; the private constructor prevents instances.
 */
package de.bellero.adept2.xml1;

/**
 * Anchor for the WSDL and XML schema resources that lie below this package (<tt>WEB-INF/wsdl/...</tt>): they are
 * looked up relative to this class with {@link Class#getResource(String)}.
 */
public final class WsdlPath {

    private WsdlPath() {
    }
}
