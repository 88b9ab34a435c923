package de.bellero.adept2.ui.icons;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

import org.eclipse.jface.resource.ImageDescriptor;

/** This class is able to load images relative to a given loading class.
 * Loaded images are cached by their file name and can be accessed via
 * {@link #getDescriptor(String)}. That method provides the means that images
 * are only loaded when they are used the first time.
 */
public class ImageProvider {

	protected final ConcurrentMap<String, ImageDescriptor> descriptors;

	protected final Class<?> loadingClass;
	protected final Logger logger;

	/** Creates a new {@link ImageProvider} which will load images using the given
	 * loading class, which is also used to create a specific logger with.
	 * 
	 * @param loadingClass	The class to load the given images from. It is not only used for
	 * 						lookup, but also to set up a logger. Mandatory.
	 */
	public ImageProvider( Class<?> loadingClass ) {
		ArgChecks.notNull( loadingClass, "loadingClass" );

		descriptors = new ConcurrentHashMap<String, ImageDescriptor>();

		this.loadingClass = loadingClass;
		logger = LoggerTools.getLogger( loadingClass );
	}

	/**
	 * A file is looked up relative to the loading class. Both outcomes are cached, so no file is
	 * loaded twice.
	 */
	protected ImageDescriptor loadDescriptorFromFile( String fileName ) {
		ImageDescriptor loaded;
		if( loadingClass.getResource(fileName) != null ) {
			loaded = ImageDescriptor.createFromFile( loadingClass, fileName );
		} else {
			String msg = "Image file '%s' cannot be found by class '%s'. The default image for a missing image will be used.";
			msg = String.format( msg, fileName, loadingClass );
			logger.warning( msg );
			// The placeholder is cached under the requested name, so a missing file is logged once
			// and never looked up again.
			loaded = ImageDescriptor.getMissingImageDescriptor();
		}
		// If another thread stored a descriptor first, that one is returned, so all callers share
		// one instance.
		ImageDescriptor existing = descriptors.putIfAbsent( fileName, loaded );
		return existing != null ? existing : loaded;
	}

	/** Returns or loads and returns an {@link ImageDescriptor}. */
	public ImageDescriptor getDescriptor( String name ) {
		// Load lazily on first access; concurrent loads are resolved by putIfAbsent.
		if( !descriptors.containsKey(name) ) {
			loadDescriptorFromFile(name);
		}
		// Entries are never removed, so after the load above this lookup finds a value.
		return descriptors.get(name);
	}

}
