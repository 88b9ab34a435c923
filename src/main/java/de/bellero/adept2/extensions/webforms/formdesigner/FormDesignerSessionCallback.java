package de.bellero.adept2.extensions.webforms.formdesigner;

/**
 * A callback implementation for the form designer.
 */
public interface FormDesignerSessionCallback {

    /**
     * @param dirty <code>true</code> to set dirty state, <code>false</code> to
     * clear it
     */
    public void setDirty(boolean dirty);
}
