package de.bellero.adept2.ui.processvisualisation;

import de.bellero.adept2.AbstractActivator;

import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractActivator
{

    /**
     * A shared flag to indicate if advanced graphics (e.g., antialiasing) are
     * used for rendering.
     */
    public static boolean useAdvancedGraphics = true;

    public static final String PROP_USE_ANTIALIASING = "AntiAliasing";

    /**
     * Checks whether the graphics should be drawn at a high quality (e.g.,
     * anti-aliased). This checks the preference and the system property
     * "antialiasing", the latter taking precedence.
     *
     * @return <code>true</code> if the graphics should be drawn using advanced
     *         techniques, <code>false</code> otherwise.
     */
    private boolean checkGraphics()
    {
        // Both sources unset leaves advanced graphics enabled.
        boolean enable = true;
        if (getPreferenceStore().contains(PROP_USE_ANTIALIASING))
        {
            String value = getPreferenceStore().getString(PROP_USE_ANTIALIASING);
            // Only the exact strings "true" and "false" change the result. Any other stored value
            // keeps the default of true.
            if ("true".equals(value))
                enable = true;
            if ("false".equals(value))
                enable = false;
        }
        // The system property overrides the preference. Any value other than "true" (case ignored)
        // turns advanced graphics off.
        if (System.getProperty("antialiasing") != null)
        {
            enable = Boolean.parseBoolean(System.getProperty("antialiasing"));
        }
        logger.info(String.format("Using advanced graphics: '%s'.", enable));
        return enable;
    }

    @Override
    public void start(BundleContext context) throws Exception
    {
        super.start(context);
        // The shared flag keeps its initial true until each bundle start recomputes it.
        useAdvancedGraphics = checkGraphics();
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static AbstractActivator getDefault()
    {
        return getActivatorOrFallback(Activator.class);
    }

}
