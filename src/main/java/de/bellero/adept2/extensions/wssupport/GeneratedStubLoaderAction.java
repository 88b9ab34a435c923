package de.bellero.adept2.extensions.wssupport;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.PrivilegedAction;

/**
 * Creates a class loader for loading generated service stubs.
 */
public class GeneratedStubLoaderAction implements PrivilegedAction<URLClassLoader> {

    private final URL[] urlsArray;

    /**
     * Constructor
     * 
     * @param urlsArray
     *            URL for loading ServiceStubs
     */
    public GeneratedStubLoaderAction(URL[] urlsArray) {
        this.urlsArray = urlsArray;
    }

    @Override
    public URLClassLoader run() {
        // The parent is this class's loader, so stubs resolve this plugin's classes, with the
        // parent searched first.
        return new URLClassLoader(urlsArray, getClass().getClassLoader());
    }

}
