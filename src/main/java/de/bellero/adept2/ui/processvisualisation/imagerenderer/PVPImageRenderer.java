package de.bellero.adept2.ui.processvisualisation.imagerenderer;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.model.graphical.ProcessImageData;
import de.bellero.adept2.model.graphical.RenderOptions;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.ImageRenderer;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

/**
 * The class representing the image renderer on the PVP.
 * 
 */
public class PVPImageRenderer implements ImageRenderer
{
	/** The corresponding logger. */
	protected final Logger logger;

	/**
	 * The update manager.
	 */
	protected final UpdateManager updateManager;
	
	/**
	 * The GraphicalModelFactory to create ProcessImageData .
	 */
	protected final GraphicalModelFactory factory;

	/** The display thread of this renderer. */
	protected DisplayThread displayThread;

	/**
	 * The SWT display for this renderer.
	 */
	protected Display display;
	
	/**
	 * Initialise the process image renderer. This starts a display thread which controls the SWT related activities from that
	 * point in time.
	 * 
	 * @param updateManager
	 *            the current process update manager
	 * 
	 * @param factory
	 *            the factory for images
	 * 
	 * @throws AbortServiceException
	 *             if no display could be retrieved or the thread has been interrupted while waiting for it
	 */
	public PVPImageRenderer(UpdateManager updateManager, GraphicalModelFactory factory) throws AbortServiceException
	{
		// Check parameter.
		ArgChecks.notNull(updateManager, "updateManager");

		logger = LoggerTools.getLogger(this);
		this.updateManager = updateManager;
		this.factory = factory;

		// Create a specifically named thread for display handling so that its event loop does not block the
		// current thread.
		displayThread = new DisplayThread("PVPImageRendererDisplayThread", logger);
		// The thread must be started before getDisplay is called, because getDisplay blocks until
		// run has counted down the latch.
		displayThread.start();

		try
		{
			// Get that display. If it is null we cannot use it.
		    display = this.displayThread.getDisplay();
			if (display == null)
			{
				// No display? We have no chance to launch the service. Terminate with cleanup.
				String msg = "Cannot retrieve a display. Obviously there have been problems creating or retrieving the display. "
						+ "Aborting.";

				// The display thread is stopped and joined before failing, so an aborted service
				// leaves no event loop behind.
				shutdown();

				throw new AbortServiceException(msg);
			}
		}
		catch (InterruptedException ie)
		{
			// The current thread has been interrupted while waiting. We have no chance to launch the service. Terminate with cleanup.
			String msg = "Interrupted while waiting for the display thread to create or set a display. "
					+ "Terminating display thread and aborting.";

			// shutdown ignores further interrupts while joining, so this call blocks until the
			// display thread has ended.
			shutdown();

			throw new AbortServiceException(msg, ie);
		}
		catch (SWTException swtex)
		{
			// We do not have a display. We have no chance to launch the service.
			// No need to shutdown anything, the displayThread terminates after run()
			throw new AbortServiceException(swtex);
		}
		catch (SWTError swterr)
		{
			// We do not have a display. We have no chance to launch the service.
			// No need to shutdown anything, the displayThread terminates after run()
			throw new AbortServiceException(swterr);
		}
	}

	/**
	 * Terminate the module and free attached resources. This method blocks until the active display thread terminates.
	 */
	public void shutdown()
	{
		boolean terminated = false;

		// We notify the display thread that we would like to terminate it.

		displayThread.terminate();

		// join is retried after every InterruptedException, so shutdown returns only once the
		// display thread has died. The interrupt status is not restored.
		while (!terminated)
		{
			try
			{
				// Wait until the display thread has terminated.
				displayThread.join();

				// Nothing more to be done on this module.
				display = null;
				// displayThread is null afterwards, so shutdown may run at most once per renderer.
				displayThread = null;
				
				terminated = true;
			}
			catch (InterruptedException e)
			{
				// Do nothing, just continue waiting for the display thread to terminate.
			}
		}
	}

	@Override
	public ProcessImageData renderTemplate(SessionToken session, Template template, RenderOptions options)
	{
		// The session token is not passed on; rendering depends only on the template and the
		// options.
		return renderProcess(template, null, options);
	}

	@Override
	public ProcessImageData renderInstance(SessionToken session, Instance instance, RenderOptions options)
	{
		return renderProcess(null, instance, options);
	}

	/**
	 * Render either a given template or instance, but not both.
	 * 
	 * @param template
	 *            a {@link Template} to render.
	 * 
	 * @param instance
	 *            an {@link Instance} to render
	 * 
	 * @param options
	 *            the {@link RenderOptions} describing details of the rendering process
	 * 
	 * @return the rendered image data, i.e., the image data itself and a set of further information about the image
	 */
	protected ProcessImageData renderProcess(Template template, Instance instance, RenderOptions options)
	{
		UISettings uiSettings = new UISettings(options);

		// ProcessRenderer creates SWT widgets, so it must run on the display's thread. syncExec
		// blocks until run has finished, and only then is the image available.
		ProcessRenderer renderer = new ProcessRenderer(template, instance, options, uiSettings, display, updateManager);
		display.syncExec(renderer);

		// This byte array stream is only backed by a byte array.
		ByteArrayOutputStream ret = new ByteArrayOutputStream();

		ImageData image;

		try
		{
			image = renderer.getImage();
			// The image loader for saving the image.
			ImageLoader imageLoader = new ImageLoader();

			// Set the image to save.
			imageLoader.data = new ImageData[] { image };

			// Do the writing.
			imageLoader.save(ret, mapFileType(options.getType()));
		}
		finally
		{
			// Closing a ByteArrayOutputStream does not discard its content, so toByteArray below
			// still works after close.
			try
			{
				// Close the stream to release resources.
				ret.close();
			}
			catch (IOException e)
			{
				// Ignore since using a byte array makes this uncritical but of course give a hint in the log.
				String msg;
				
				// Get the id and type of the object for which the image shall be rendered.
				if (template != null)
				{
					// renderTemplate and renderInstance always pass exactly one of template and
					// instance, and that one supplies the ID for the log message.
					msg = String.format("template (ID: '%s')", template.getID());
				}
				else
				{
					msg = String.format("instance (ID: '%s')", instance.getID());
				}
				
				msg = String.format("Closing the byte array stream for serialising the process image of %s failed. "
						+ "Ignoring since this kind of stream is uncritical.", msg);
				
				logger.info(msg);
			}
		}
		
		// Width and height come from the rendered image, that is after scaling. For example,
		// option width 400 on a figure 800 wide yields image width 400.
		return (factory.createProcessImageData(options.getType(), ret.toByteArray(), image.width, image.height, renderer.getNodeArea(),
				renderer.getDataElementArea()));
	}

	/**
	 * The mapping from string file type names to an SWT-understandable format.
	 * 
	 * @param fileType
	 *            The name of the file type, e.g. "PNG"
	 * 
	 * @return an SWT file format int
	 */
	protected static int mapFileType(String fileType)
	{
		// Matching is exact and case-sensitive. For example, "png" or null maps to
		// SWT.IMAGE_UNDEFINED, and that value is passed to ImageLoader.save unchanged.
		int ret;

		if ("BMP".equals(fileType))
		{
			ret = SWT.IMAGE_BMP;
		}
		else if ("BMP_RLE".equals(fileType))
		{
			ret = SWT.IMAGE_BMP_RLE;
		}
		else if ("GIF".equals(fileType))
		{
			ret = SWT.IMAGE_GIF;
		}
		else if ("JPEG".equals(fileType))
		{
			ret = SWT.IMAGE_JPEG;
		}

		else if ("PNG".equals(fileType))
		{
			ret = SWT.IMAGE_PNG;
		}
		else if ("TIFF".equals(fileType))
		{
			ret = SWT.IMAGE_TIFF;
		}
		else
		{
			ret = SWT.IMAGE_UNDEFINED;
		}

		return (ret);
	}
}
