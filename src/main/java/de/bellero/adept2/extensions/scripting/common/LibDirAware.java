package de.bellero.adept2.extensions.scripting.common;

/** Implemented by script engine adapters that need a library directory set at runtime.
 * */
public interface LibDirAware {
    /**
     * Takes the directory as a plain string path.
     */
    void setLibDir( final String libDir);
}
