package de.bellero.adept2.ui.processvisualisation.widgets;

import de.bellero.adept2.util.LoggerTools;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Static lookups of graphFigureProvider contributions in the Eclipse extension registry. A
 * provider is identified by its "class" attribute, the qualified class name, which serves as its
 * ID. Every call reads the registry again.
 */
public class GraphFigureProviderTools {

    private static final String GRAPH_FIGURE_PROVIDER_EXTENSION_POINT_ID = "de.bellero.adept2.ui.processvisualisation.graphFigureProvider";

    /**
     * Returns a list of existing GraphFigure providers by the classname.
     * @return a list of ids of an existing GraphFigures
     */
    public static List<String> getProviderIDs()
    {
        // One entry per contribution, in registry order. A contribution without the attribute adds
        // a null entry.
        List<String> graphFigureProviderIDs = new ArrayList<String>();
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        for (IConfigurationElement provider : reg.getConfigurationElementsFor(GRAPH_FIGURE_PROVIDER_EXTENSION_POINT_ID))
        {
            graphFigureProviderIDs.add(provider.getAttribute("class"));
        }
        return graphFigureProviderIDs;
    }

    /**
     * Returns a list of existing GraphFigure providers by their name.
     * @return a list of names of an existing GraphFigures
     */
    public static List<String> getProviderNames()
    {
        List<String> graphFigureProviderNames = new ArrayList<String>();
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        for (IConfigurationElement provider : reg.getConfigurationElementsFor(GRAPH_FIGURE_PROVIDER_EXTENSION_POINT_ID))
        {
            graphFigureProviderNames.add(provider.getAttribute("name"));
        }
        return graphFigureProviderNames;
    }

    /**
     * Returns the name of an registered provider by the classname.
     * @param providerID the qualified classname as id of the registered provider
     * @return the human readable name of the provider.
     */
    public static String getProviderName(String providerID)
    {
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        for (IConfigurationElement provider : reg.getConfigurationElementsFor(GRAPH_FIGURE_PROVIDER_EXTENSION_POINT_ID))
        {
            // The first contribution whose class matches wins; null if none matches.
            if ( provider.getAttribute("class").equals(providerID))
            {
                return provider.getAttribute("name");
            }
        }
        return null;
    }

    /**
     * Returns an instances of an GraphFigureProvider by classname.
     * @param providerID
     * @return A GraphFigureProvider of type <code>providerID</code> or <code>null</code> if this not exists
     */
    public static GraphFigureProvider getGraphFigure(String providerID)
    {
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        for (IConfigurationElement provider : reg.getConfigurationElementsFor(GRAPH_FIGURE_PROVIDER_EXTENSION_POINT_ID))
        {
            if ( provider.getAttribute("class").equals(providerID))
            {
                try
                {
                    // Each call creates a new provider instance. If instantiation fails, a warning
                    // is logged and null is returned, the same result as an unknown ID.
                    return (GraphFigureProvider) provider.createExecutableExtension("class");
                }
                catch (CoreException e)
                {
                    LoggerTools.getLogger(GraphFigureProviderTools.class).log(Level.WARNING, "Graph Figure provider could not be instantiated.", e);
                    return null;
                }
            }
        }
        return null;
    }
}
