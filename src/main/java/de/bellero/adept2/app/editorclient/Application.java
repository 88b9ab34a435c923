package de.bellero.adept2.app.editorclient;

import de.bellero.adept2.BelleRoApplication;

import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The main application which is responsible for opening the workbench window
 * 
 */
public class Application extends BelleRoApplication {

    /**
     * A new advisor is created on each call; none is cached.
     */
    @Override
    protected WorkbenchAdvisor getWorkbenchAdvisor() {
        return new ApplicationWorkbenchAdvisor();
    }

}
