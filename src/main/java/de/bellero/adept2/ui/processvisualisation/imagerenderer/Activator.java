package de.bellero.adept2.ui.processvisualisation.imagerenderer;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.ui.ImageRenderer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * 
 * The activator of the {@link PVPImageRenderer}.
 * 
 */
public class Activator extends AbstractActivator
{

	/** The renderer for process images.*/
	protected PVPImageRenderer renderer;
	
	/**
	 * The OSGI service description of the {@link ImageRenderer}.
	 */
	protected ServiceRegistration rendererService = null;
	

	/**
	 * Create a new {@link Activator}.
	 */
	public Activator()
	{
		renderer = null;
	}

	

	@Override
	public void start(BundleContext context) throws Exception
	{
	
		super.start(context);
		
		// Get update manager...
		UpdateManager updateManager = this.getFullService().getUpdateManager();
		
		// ...and the model module.
		GraphicalModelFactory factory = this.getFullService().getGraphicalModelFactory();
		
		
		// The renderer is created and published only when both services are available. Otherwise
		// the bundle starts without an ImageRenderer service, and rendererService stays null.
		if ((updateManager != null) && (factory != null))
		{
			// Create the new ImageRenderer-service...
			renderer = new PVPImageRenderer(updateManager, factory);
			
			// ...and publish it.
			rendererService = context.registerService(ImageRenderer.class.getName(), renderer, null);
		}
	}
	
	@Override
	public void stop(BundleContext context) throws Exception
	{
		super.stop(context);
		
		// rendererService is non-null exactly when start created a renderer, so this guard also
		// keeps renderer.shutdown from running on null. Unregistering comes first, so the service
		// leaves the registry before its display thread ends.
		if (rendererService != null)
		{
			// Unpublish the service...
			rendererService.unregister();
			rendererService = null;
			
			// ...and shutdown the renderer.
			renderer.shutdown();
			renderer = null;
		}
	}

	/**
	 * Get the {@link Activator} instance.
	 * 
	 * @return the {@link Activator} instance
	 */
	public static AbstractActivator getDefault()
	{
		return getActivatorOrFallback(Activator.class);
	}

}
