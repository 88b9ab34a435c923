/*
 * Runs a part's bundle activator inside the application bundle, at most once, whichever of two
 * extension points triggers it first. The platform creates one instance per configured extension
 * and passes it the activator's class name through setInitializationData. Then either
 * initializeDefaultPreferences or earlyStartup reaches the shared start logic. A static set,
 * shared by all instances and guarded by its own monitor, records which class names have started,
 * so every later call for the same name returns at once.
 */
package de.bellero.adept2;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.ui.IStartup;
import org.osgi.framework.BundleActivator;

/**
 * Starts the activator of one part in the application's bundle. Each part's activator ran when its
 * own bundle started; an application's bundle holds all parts and starts only {@link Activator}. So
 * the bundle's plugin.xml names each part activator whose start does work as
 * <tt>de.bellero.adept2.PartActivator:ACTIVATOR_CLASS</tt> under <tt>org.eclipse.ui.startup</tt>,
 * and it is started here in the bundle's context once the workbench (after the log-in) runs. The
 * preferences are read earlier: an activator that a preference initializer uses is named under
 * <tt>org.eclipse.core.runtime.preferences</tt> too, before that initializer, and started as the
 * bundle's defaults are initialised. Each activator starts once.
 */
public class PartActivator extends AbstractPreferenceInitializer implements IStartup, IExecutableExtension
{
	/** Class names of the activators started */
	private static final Set<String> started = new HashSet<>();

	/** Class name of the part's activator */
	private String activatorClass;

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
	{
		// The platform passes the text after the colon of the extension's class attribute as data;
		// earlyStartup loads the class by this name.
		activatorClass = (String) data;
	}

	@Override
	public void initializeDefaultPreferences()
	{
		// Preference initialisation serves only as an earlier trigger for the start; no defaults
		// are set here.
		earlyStartup();
	}

	@Override
	public void earlyStartup()
	{
		synchronized (started)
		{
			// The name is recorded before the start is attempted, so a start that throws is never
			// retried by later calls.
			if (!started.add(activatorClass))
			{
				return;
			}
		}
		try
		{
			BundleActivator activator = (BundleActivator) Class.forName(activatorClass).getDeclaredConstructor()
					.newInstance();
			// The application bundle's Activator must already be active here, because the part is
			// started with its bundle context.
			activator.start(Activator.getDefault().getBundle().getBundleContext());
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Could not start the activator " + activatorClass, e);
		}
	}
}
