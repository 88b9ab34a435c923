package de.bellero.adept2.extensions.webforms.ui;

import org.eclipse.ui.IStartup;

/**
 * Early startup hook of the bundle.
 */
public class Startup implements IStartup {

    /**
     * Intentionally empty; the hook only has to exist.
     */
    @Override
    public void earlyStartup() {
        // Do nothing
    }
}
