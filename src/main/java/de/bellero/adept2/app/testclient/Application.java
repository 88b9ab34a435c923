package de.bellero.adept2.app.testclient;

import de.bellero.adept2.BelleRoApplication;

import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * Application class for running the BelleRo test client. It uses the Eclipse
 * RCP framework for UI display.
 * 
 *
 */
public class Application extends BelleRoApplication {

    /**
     * Supplies the advisor that sets this client's initial perspective, window advisor and
     * shutdown checks.
     */
    @Override
    protected WorkbenchAdvisor getWorkbenchAdvisor() {
        return new ApplicationWorkbenchAdvisor();
    }

}
