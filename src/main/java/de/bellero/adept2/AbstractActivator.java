package de.bellero.adept2;

import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.client.ExecutionClientService;
import de.bellero.adept2.core.client.LocalExecutionClientService;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.client.RemoteExecutionClientService;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.ui.images.ImageProvider;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Triple;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

import org.apache.commons.configuration2.Configuration;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Abstract parent for activator classes of the individual plugins and UIs.
 */
public class AbstractActivator extends AbstractUIPlugin
{
    /** Collection of all activators. See {@link #getActivator(Class)}. */
    private static Map<Class<? extends AbstractActivator>, AbstractActivator> instances =
            Collections.synchronizedMap(new HashMap<>());

    /** Logger. */
    protected final Logger logger = LoggerTools.getLogger(this);

    /** Modelling service of the platform */
    private volatile ModellingClientService mcs;

    /** Activity manager service of the platform */
    private volatile ActivityManagerService ams;

    /** Administration service of the platform */
    private volatile AdministrationService as;

    /** Execution service of the platform */
    private volatile ExecutionClientService ecs;

    /** Local execution service of the platform */
    private volatile LocalExecutionClientService lecs;

    /** Worklist service of the platform */
    private volatile WorklistClientService wcs;

    /** Remote execution service of the platform */
    private volatile RemoteExecutionClientService recs;

    /** Full client service of the platform */
    private volatile ADEPT2ClientService service;

    /** First: logdir, second: datDir, third: libDir */
    private Triple<String, String, String> globalDirs;


    @Override
    public void start(BundleContext context) throws Exception
    {
        // Registered before super.start, so getActivator already finds this instance while the
        // superclass is starting. The key is the runtime class, so a second start of the same
        // class replaces the earlier entry.
        instances.put(getClass(), this);
        super.start(context);
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
        super.stop(context);
        // Removed only after super.stop, so lookups still succeed while the superclass shuts down.
        instances.remove(getClass());
    }

    /**
     * Returns the Plugin ID for this activators bundle. Overwrite if necessary.
     *
     * @return The PluginID for this activators bundle.
     */
    public String getPluginID()
    {
        return getBundle().getSymbolicName();
    }

    /**
     * Tries to get the requested system image in the requested size. Caches the image if not from cache.
     * 
     * @param systemImageId
     *            The constant ID from {@link SWT} for the requested system image.
     * @param size
     *            An enum value for the requested size.
     * @return The system image in the requested size or null is the identifier is unknown.
     */
    public Image getSystemImage(int systemImageId, ImageProvider.IconSize size)
    {
        ImageRegistry ir = getImageRegistry();
        // Each size gets its own entry, e.g. systemImageId 1 at size 16 gives "SystemImage_1_16",
        // and the same id at 32 is cached separately.
        String key = String.format("SystemImage_%d_%d", systemImageId, size.getSize());
        Image ret = ir.get(key);
        if (ret == null)
        {
            // retrieve the bigger variant. This prevents a scaling that actually looks bad
            ret = Display.getCurrent().getSystemImage(systemImageId);
            // scale the image to the expected size
            ret = new Image(ret.getDevice(), ret.getImageData().scaledTo(size.getSize(), size.getSize()));
            try
            {
                // the underlying call does return the given image, if the key was not already used
                ir.put(key, ret);
            }
            catch (IllegalArgumentException iae)
            {
                // the key was already used (probably also concurrently), dispose the newly created image and return the
                // previous one for the key
                ret.dispose();
                // After a rejected put, the image that won the key is returned instead of the one
                // just created.
                ret = ir.get(key);

                String msg = "An image for '%s' already exists in the image registry. It did not exist before. Disposing the newly created image "
                        + "and returning the one (%s) from the image registry.";
                msg = String.format(msg, key, ret);
                logger.log(Level.INFO, msg, iae);
            }
        }
        return ret;
    }

    /**
     * Tries to retrieve the requested image from the image registry. If it is not available, and a different, not-null
     * image was given, that one is added to the registry and returned.
     *
     * @param key
     *            The key for the requested image.
     * @param img
     *            An optional, different image for the given key, that is to be returned, if the image registry does not
     *            hold an image for that key instead.
     * @return The image for the given key or null, if there is no valid key or no image for it.
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    public Image getImage(String key, Image img)
    {
        ArgChecks.notNull(key, "key");

        ImageRegistry ir = getImageRegistry();
        // With a null img this is a pure lookup. A non-null img always passes to the registry or
        // gets disposed, so callers must not use it afterwards.
        Image ret = ir.get(key);
        if (img != null)
        {
            if (ret == null)
            {
                ret = img;
                ir.put(key, img);
            }
            else
            {
                // The registry already holds an image for this key, so the offered duplicate is
                // disposed.
                img.dispose();
            }
        }
        return ret;
    }

    /**
     * Tries to retrieve the requested image from the image registry. If it is not available, the supplier is asked to
     * provide an image, which is added to the registry and returned.
     *
     * @param key
     *            The key for the requested image.
     * @param supp
     *            The supplier to create the image, if it cannot be retrieved from the registry.
     * @return The image for the given key or null, if there is no valid key or no image for it.
     */
    public Image getImage(String key, Supplier<Image> supp)
    {
        ImageRegistry ir = getImageRegistry();
        // With a null supplier nothing is created and only the registry lookup counts.
        Image ret = ir.get(ArgChecks.notNull(key, "key"));
        if (ret == null && supp != null)
        {
            ret = supp.get();
            if (ret != null)
            {
                // From here on the registry holds the supplied image. A supplier returning null
                // leaves the registry unchanged and null is returned.
                ir.put(key, ret);
            }
        }
        return ret;
    }

    /**
     * Tries to retrieve the requested image from the image registry. If it cannot be retrieved, it is tried to obtain
     * an image descriptor from the given file in the given class' package.
     *
     * @param cls
     *            The class defining the package, where the resource is assumed. Not null.
     * @param fileName
     *            The path and filename of the image in the resources of the package of cls. Not null.
     * @return The image or null, if neither that exists in the registry nor can be created from the file.
     */
    public Image getImage(Class<?> cls, String fileName)
    {
        ImageRegistry ir = getImageRegistry();
        // The key is fileName alone, without cls. The same fileName used with different classes
        // resolves to whichever image was stored first.
        Image ret = ir.get(ArgChecks.notNull(fileName, "fileName"));
        if (ret == null)
        {
            ret = getImageOrFromDesc(fileName, () -> ImageDescriptor.createFromFile(cls, fileName));
        }
        return ret;
    }

    /**
     * Tries to retrieve the image from the image registry. If it is not there and a new one is supplied, that one is
     * returned instead.
     * 
     * @param fileName
     *            The path and filename of the image. Not null.
     * @param imgDesc
     *            The descriptor for the image to return, if it is not in the registry. Null is allowed.
     * @return The image for the given fileName or null, if neither that exists in the registry nor can be created from
     *         the file.
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    public Image getImage(String fileName, ImageDescriptor imgDesc)
    {
        ArgChecks.notNull(fileName, "fileName");

        ImageRegistry ir = getImageRegistry();
        Image ret = ir.get(fileName);

        if (ret == null && imgDesc != null)
        {
            // the image may still not be available if that key is already used, but
            // for a different image descriptor
            ir.put(fileName, imgDesc);

            // The registry creates the image from the stored descriptor on this get.
            ret = ir.get(fileName);
        }

        return ret;
    }

    /**
     * Retrieves the requested image from the registry. If it is not available, the supplier is asked for an
     * ImageDescriptor which is then added to the registry. Null is returned, if no image can be created.
     * 
     * @param key
     *            The key used for this image in the registry. Not null.
     * @param supp
     *            The supplier for the image descriptor. Null is allowed.
     * @return The image within the registry or null, if not exists in the registry and also if no valid
     *         ImageDescriptor is available.
     */
    public Image getImageOrFromDesc(String key, Supplier<ImageDescriptor> supp)
    {
        ImageRegistry ir = getImageRegistry();
        Image ret = ir.get(ArgChecks.notNull(key, "key"));

        if (ret == null && supp != null)
        {
            ImageDescriptor id = supp.get();
            if (id != null)
            {
                ir.put(key, id);

                // The image is created from the descriptor on this get and can still be null when
                // the descriptor yields no image.
                ret = ir.get(key);
            }
        }

        return ret;
    }

    /**
     * Retrieves the requested image from the registry. If it is not available, the function is asked for an
     * ImageDescriptor for the key which is then added to the registry. Null is returned, if no image can be created.
     * 
     * @param key
     *            The key used for this image in the registry. Not null.
     * @param func
     *            The function providing the image descriptor for the key.
     * @return The image within the registry or null, if not exists in the registry and also if no valid
     *         ImageDescriptor is available.
     */
    public Image getImageOrFromDesc(String key, Function<String, ImageDescriptor> func)
    {
        // The function receives the same key that is used for the registry entry.
        return getImageOrFromDesc(key, () -> func.apply(key));
    }

    /**
     * Returns the requested image from the registry. If that is not available, the given ImageData is used to create an
     * image and that one is stored in the registry and returned.
     * 
     * @param fileName
     *            The key for the ImageData in the registry. Not null.
     * @param imgData
     *            The available ImageData describing the requested image, if it is not in the registry. Null causes null
     *            to be returned.
     * @return The requested image from the registry or null, if not available in the registry and imgData is null.
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    public Image getImage(String fileName, ImageData imgData)
    {
        ArgChecks.notNull(fileName, "fileName");

        ImageRegistry ir = getImageRegistry();
        Image ret = ir.get(fileName);

        if (ret == null && imgData != null)
        {
            // Unlike getImageOrFromData, the image is bound to Display.getCurrent(), so this must
            // be called on the UI thread.
            ret = new Image(Display.getCurrent(), imgData);
            ir.put(fileName, ret);
        }

        return ret;
    }

    /**
     * Retrieves the requested image from the registry. If it is not available, the supplier is asked for ImageData
     * which is then used to create an image and store it into the registry. Null is returned, if no image can be
     * created or is returned from the supplier.
     * 
     * @param fileName
     *            The key used for this image in the registry. Not null.
     * @param supp
     *            The supplier for the ImageData. Null is allowed.
     * @return The image within the registry or null, if not exists in the registry and also if no valid ImageData is
     *         available.
     */
    public Image getImageOrFromData(String fileName, Supplier<ImageData> supp)
    {
        ImageRegistry ir = getImageRegistry();
        Image ret = ir.get(ArgChecks.notNull(fileName, "fileName"));

        if (ret == null && supp != null)
        {
            ImageData id = supp.get();
            if (id != null)
            {
                // The data is wrapped in a descriptor, so the registry itself creates the image on
                // its own display when get is called.
                ir.put(fileName, ImageDescriptor.createFromImageData(id));

                ret = ir.get(fileName);
            }
        }

        return ret;
    }

    /**
     * <p>
     * Tries to get an image from a given ImageData and rescaled it to the size of the given widget. A default of 800x500
     * is assumed for the widget has no size yet.
     * </p>
     * <p>
     * The scaled image is not stored in any registry or cached and probably would be recreated on multiple calls
     * with exactly the same data. Callers need to know this and reuse those images.
     * </p>
     * 
     * @param imgData
     *            The data from which to create the real image. Not null.
     * @param widget
     *            The widget used to retrieve the expected size of the image
     * @return The newly created image.
     */
    public Image getScaledImage(ImageData imgData, Scrollable widget)
    {
        ArgChecks.notNull(widget, "widget");
        // default size, which is used, if the window is active, but not initialized yet
        int width = 800;
        int height = 500;

        // try to get the initial size of the widget
        Rectangle rect = widget.getClientArea();

        // Before layout the client area can be 0x0. Both sides must be positive, otherwise both
        // defaults apply, e.g. a 0x300 area gives 800x500.
        if (rect.width > 0 && rect.height > 0)
        {
            width = rect.width;
            height = rect.height;
        }

        // The widget's display is used so the image matches the device the widget draws on.
        return getScaledImage(imgData, width, height, widget.getDisplay());
    }

    /**
     * Tries to get an image from an ImageData and rescaled it to be in the borders of width and height, always
     * suspecting the biggest border. No view is needed to retrieve the information about the expected size of the image
     * here.
     * 
     * These images are not cached.
     * 
     * @param imgData
     *            The data from which to create the real image.
     * @param width
     *            The given maximum width to fit the image into. Must be bigger than 0.
     * @param height
     *            The given maximum height to fit the image into. Must be bigger than 0.
     * @param device
     *            The device to set the image on. Not null and has to fit to a possibly given widget to work with image
     *            in that widget!
     * @return The newly created image.
     */
    public Image getScaledImage(ImageData imgData, int width, int height, Device device)
    {
        ArgChecks.notNull(imgData, "imgData");
        ArgChecks.notNull(device, "device");

        // now scale the image to the size of the window
        // - the image will be misaligned when the canvas is too large for it, but that is the users choice?
        // - otherwise, it can be limited to the shrinking-image-case by checking for <1 and returning <x,y> otherwise

        float relWidth = (float) width / imgData.width;
        float relHeight = (float) height / imgData.height;
        // The smaller ratio keeps the aspect ratio and fits both borders. For example, 1600x1000
        // into 800x800 gives ratios 0.5 and 0.8, so zoom is 0.5.
        float zoom = Math.min(relWidth, relHeight);

        // compute the scaled size
        width = (int) (imgData.width * zoom);
        // The int cast truncates. With zoom 0.5 the result is 800x500, and a 400x250 image into
        // 800x500 gives zoom 2.0, also 800x500.
        height = (int) (imgData.height * zoom);

        // create the scaled image
        return new Image(device, imgData.scaledTo(width, height));
    }

    /**
     * Getter for the {@link ModellingClientService} of this plugin.
     * 
     * @return The {@link ModellingClientService} of this plugin.
     */
    public ModellingClientService getModellingClientService()
    {
        // Looked up once and cached. The field is volatile so other threads see the cached
        // service, and terminatePlatform resets it to null so the next call looks it up again. A
        // failed lookup throws and leaves the field null.
        if (mcs == null)
        {
            mcs = getServiceFromBundle(ModellingClientService.class);
        }
        return mcs;
    }

    /**
     * Getter for the {@link ActivityManagerService} of this plugin.
     * 
     * @return The {@link ActivityManagerService} of this plugin.
     */
    public ActivityManagerService getActivityManagerService()
    {
        if (ams == null)
        {
            ams = getServiceFromBundle(ActivityManagerService.class);
        }
        return ams;
    }

    /**
     * Getter for the {@link AdministrationService} of this plugin.
     * 
     * @return The {@link AdministrationService} of this plugin.
     */
    public AdministrationService getAdministrationService()
    {
        // Cached like the other services and reset to null by terminatePlatform.
        if (as == null)
        {
            as = getServiceFromBundle(AdministrationService.class);
        }
        return as;
    }

    /**
     * Getter for the {@link ExecutionClientService} of this plugin.
     * 
     * @return The {@link ExecutionClientService} of this plugin.
     */
    public ExecutionClientService getExecutionClientService()
    {
        if (ecs == null)
        {
            ecs = getServiceFromBundle(ExecutionClientService.class);
        }
        return ecs;
    }

    /**
     * Getter for the {@link LocalExecutionClientService} of this plugin.
     * 
     * @return The {@link LocalExecutionClientService} of this plugin.
     */
    public LocalExecutionClientService getLocalExecutionClientService()
    {
        if (lecs == null)
        {
            lecs = getServiceFromBundle(LocalExecutionClientService.class);
        }
        return lecs;
    }

    /**
     * Getter for the {@link WorklistClientService} of this plugin.
     * 
     * @return The {@link WorklistClientService} of this plugin.
     */
    public WorklistClientService getWorklistClientService()
    {
        if (wcs == null)
        {
            wcs = getServiceFromBundle(WorklistClientService.class);
        }
        return wcs;
    }

    /**
     * Getter for the {@link RemoteExecutionClientService} of this plugin.
     * 
     * @return The {@link RemoteExecutionClientService} of this plugin.
     */
    public RemoteExecutionClientService getRemoteExecutionClientService()
    {
        if (recs == null)
        {
            recs = getServiceFromBundle(RemoteExecutionClientService.class);
        }
        return recs;
    }

    /**
     * Returns the {@link ADEPT2ClientService}. See {@link #getServiceFromBundle(Class)}.
     * 
     * @return The {@link ADEPT2ClientService} or throws an exception.
     */
    public ADEPT2ClientService getFullService()
    {
        // Same lazy lookup as the other getters, but for the full client service.
        if (service == null)
        {
            service = getServiceFromBundle(ADEPT2ClientService.class);
        }
        return service;
    }

    /**
     * Retrieves the {@link BelleRoPlatform} service from the bundle.
     * 
     * @return The {@link BelleRoPlatform} service. Throws a {@link RuntimeException}, if it is not available.
     */
    protected BelleRoPlatform getAfPlatform()
    {
        // Unlike the client services, this one is not cached and is looked up on every call.
        return getServiceFromBundle(BelleRoPlatform.class);
    }

    /**
     * See {@link #retrieveGlobalDirs()}.
     * 
     * @return {@link #retrieveGlobalDirs()}.First
     */
    public String getLogDir()
    {
        Triple<String, String, String> triple = retrieveGlobalDirs();
        // Null while the root configuration is not available, and in that case every call retries.
        return triple != null ? triple.getFirst() : null;
    }

    /**
     * See {@link #retrieveGlobalDirs()}.
     * 
     * @return {@link #retrieveGlobalDirs()}.Second
     */
    public String getDataDir()
    {
        Triple<String, String, String> triple = retrieveGlobalDirs();
        return triple != null ? triple.getSecond() : null;
    }

    /**
     * See {@link #retrieveGlobalDirs()}.
     * 
     * @return {@link #retrieveGlobalDirs()}.Third
     */
    public String getLibDir()
    {
        Triple<String, String, String> triple = retrieveGlobalDirs();
        return triple != null ? triple.getThird() : null;
    }

    /**
     * Convenience method to get the configuration for this plugin directly from the BelleRo Platform
     * configuration. If no configuration is available for the plugin, or there is no BelleRoPlatform, null is
     * returned.
     * 
     * @return The {@link Configuration} object for this plugin (from the platform) or null, if either is not
     *         available.
     */
    public Configuration getPluginConfiguration()
    {
        // Commons Configuration's subset keeps only keys prefixed with the plugin ID and a dot,
        // and strips that prefix. For a plugin "a.b", the key "a.b.x" becomes "x".
        return Optional.ofNullable(getAfPlatform()).map(p -> p.getRootConfiguration())
                .map(c -> c.subset(getPluginID())).orElse(null);
    }

    /**
     * Terminates the platform using {@link BelleRoPlatform#terminate()}. Also sets all copies of
     * {@link ClientService}s to null.
     */
    public void terminatePlatform()
    {
        BelleRoPlatform platform = getAfPlatform();
        if (platform != null)
        {
            // The caches are cleared only if the platform was found. Afterwards each getter looks
            // its service up again.
            platform.terminate();
            mcs = null;
            ams = null;
            as = null;
            ecs = null;
            lecs = null;
            wcs = null;
            recs = null;
            service = null;
        }
    }

    /**
     * Returns the unique activator instance by its class.
     * 
     * @param cls
     *            The class of the activator to retrieve the instance for. Not null.
     * @param <T>
     *            The type of the activator.
     * @return The activator instance denoted by its class or null, if none is found or the one found is of a different
     *         type.
     * 
     * @see #getActivatorOrFallback(Class)
     */
    @SuppressWarnings("unchecked")
    protected static <T extends AbstractActivator> T getActivator(Class<T> cls)
    {
        ArgChecks.notNull(cls, "cls");
        // Matches the exact runtime class only. An instance of a subclass is not found by asking
        // for its parent class.
        return cls.cast(instances.get(cls));
    }

    /**
     * Returns the unique activator instance by its class or falls back to the WTP Activator instance.<br>
     * <br>
     * The WTP Activator instance is mostly used for utility functions like the image registry. When the rich client was
     * not launched by the provided launcher, the activation of the WTP activator can be omitted. In that case, the
     * original one is used instead. The application will not run properly anyway, as soon as a client service in tried
     * to retrieve from the plugin spanning service registry.
     * 
     * @param cls
     *            The class of the activator to retrieve the instance for. Not null.
     * @return The activator instance denoted by its class, if available. Otherwise, the instance of the WTP activator,
     *         if available. Otherwise, null.
     * 
     * @see #getActivator(Class)
     */
    protected static AbstractActivator getActivatorOrFallback(Class<? extends AbstractActivator> cls)
    {
        ArgChecks.notNull(cls, "cls");
        AbstractActivator ret = instances.get(cls);

        if (ret == null)
        {
            // The fallback may itself be absent, in which case null is returned. The info message
            // is logged on every call that falls back.
            ret = instances.get(Activator.class);
            Logger staticLogger = LoggerTools.getLogger(cls);

            String msg = "Could not retrieve activator instance for '%s'. Probably the corresponding plugin has not "
                    + "been activated. Using the activator instance '%s' of '%s' instead.";
            msg = String.format(msg, cls, ret, Activator.class);
            staticLogger.info(msg);
        }

        return ret;
    }

    /**
     * Returns the requested class from the {@link BundleContext} of this activator instance. See
     * {@link #getBundle()}.
     * 
     * @param cls
     *            The class of the service to retrieve from the bundle context.
     * @return The object retrieved from the bundle context. Throws a {@link RuntimeException}, if none is found.
     */
    @SuppressWarnings("unchecked")
    protected <T> T getServiceFromBundle(Class<T> cls)
    {
        BundleContext context = getBundle().getBundleContext();
        ServiceReference<?> ref = context.getServiceReference(cls.getName());
        try
        {
            // Any NullPointerException during lookup or retrieval is reported as the server being
            // unavailable. The message carries no cause.
            return cls.cast(context.getService(ref));
        }
        catch (@SuppressWarnings("unused") NullPointerException e)
        {
            String cn = GlobalMessagesLoader.forLocale(null).getString("CompanyName");
            String msg = "The %s server is currently not available:\n%s\n%s";
            String details = "No more details available, please check the log files.";
            // The message shows the company name, a line of 100 dashes and a generic hint.
            msg = String.format(msg, cn, StringTools.repeat("-", 100), details);

            throw new RuntimeException(msg);
        }
    }

    /**
     * Retrieves the values for global variables for logging, data and lib directories of the BelleRo Platform. This
     * is done lazily, as this makes no sense, without the platform having been started. If the values cannot be
     * obtained (because no root configuration is available yet), the result is null.<br>
     * <br>
     * This methods retrieves the configuration and registers all global variables of the platform. As the platform is
     * not available, the variables cannot be resolved by this method. Instead, it must push them through the
     * configuration, which then will resolve the variables to actual values. Unfortunately, no means are available to
     * retrieve the resolved values in any other way, that may be more performant.
     * 
     * @return The result will have values for all those directories, that globally exist. If for any reason, the
     *         root configuration is not available (yet), null is returned. <br>
     *         First: logdir, second: datDir, third: libDir
     */
    protected Triple<String, String, String> retrieveGlobalDirs()
    {
        // The result is cached only once it is non-null, so calls made before a configuration
        // exists retry later.
        if (globalDirs == null)
        {
            // platform has been started and a configuration is available at all:
            // push a global var through the configuration, let it resolve the variable and get the value.

            String[] varKeys =
            {
                "${arflow:arflow.logdir}",
                "${arflow:arflow.datadir}",
                "${arflow:arflow.libdir}"
            };
            String[] varValues = new String[3];

            // getAfPlatform throws when the platform is not registered, so null is returned only
            // while the root configuration is missing.
            Configuration conf = getAfPlatform().getRootConfiguration();

            if (conf != null)
            {
                // put any variable throug the configuration, it will be interpolated
                Random r = new Random();
                String key;
                // The key is made of two random longs, e.g. "123-456", and redrawn until unused,
                // so no existing property is overwritten.
                do
                {
                    key = new StringBuilder(Long.toString(r.nextLong())).append(Long.toString(r.nextLong())).toString();
                }
                while (conf.containsKey(key));

                for (int i = 0; i < varKeys.length; i++)
                {
                    // The configuration interpolates the variable on read. The temporary property
                    // is cleared each time, so the root configuration ends up as before.
                    conf.setProperty(key, varKeys[i]);
                    varValues[i] = conf.getString(key);
                    conf.clearProperty(key);
                }

                // The order matches varKeys: first logdir, second datadir, third libdir.
                globalDirs = new Triple<>(varValues[0], varValues[1], varValues[2]);
            }
        }

        return globalDirs;
    }
}
