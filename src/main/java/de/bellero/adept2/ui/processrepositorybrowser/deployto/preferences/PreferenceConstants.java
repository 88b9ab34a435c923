package de.bellero.adept2.ui.processrepositorybrowser.deployto.preferences;

/**
 * Constant definitions for plugin-specific preferences.
 * 
 */
public class PreferenceConstants {

    /** The deployment targets. */
    public static final String PREF_DEPLOYMENT_TARGETS = "deploymentTargets";

}
