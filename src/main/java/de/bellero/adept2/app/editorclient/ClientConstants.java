package de.bellero.adept2.app.editorclient;

/**
 * Various constants of the application-client.
 * 
 */
public class ClientConstants {

    /**
     * the title of this client
     */
    public static final String CLIENT_WINDOW_TITLE = "BelleRo Editor-Client";
}
