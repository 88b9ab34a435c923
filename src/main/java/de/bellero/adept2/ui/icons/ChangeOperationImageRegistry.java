package de.bellero.adept2.ui.icons;

import de.bellero.adept2.ui.icons.changeoperations.ChangeOperationImages;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * This class manages a registry for all <i>Change Operation</i> images.
 */
public class ChangeOperationImageRegistry implements ChangeOperationImages
{
	/** The registry that maps image names to descriptors. */
	private static final ImageRegistry imageRegistry = new ImageRegistry();

	static
	{
		registerImage("ChangeOp_deleteBranch_active.gif");
		registerImage("ChangeOp_deleteBranch_passive.gif");

		registerImage("ChangeOp_deleteNode_active.gif");
		registerImage("ChangeOp_deleteNode_passive.gif");

		registerImage("ChangeOp_insertANDBlock_active.gif");
		registerImage("ChangeOp_insertANDBlock_passive.gif");

		registerImage("ChangeOp_insertBranch_active.gif");
		registerImage("ChangeOp_insertBranch_passive.gif");

		registerImage("ChangeOp_insertLOOPBlock_active.gif");
		registerImage("ChangeOp_insertLOOPBlock_passive.gif");

		registerImage("ChangeOp_insertNode_active.gif");
		registerImage("ChangeOp_insertNode_passive.gif");

		registerImage("ChangeOp_insertORBlock_active.gif");
		registerImage("ChangeOp_insertORBlock_passive.gif");

		registerImage("ChangeOp_placeHolder_active.gif");
		registerImage("ChangeOp_placeHolder_passive.gif");

		// These repeated pairs add nothing: registerImage skips names already present, so only the
		// pair registered just above takes effect.
		registerImage("ChangeOp_placeHolder_active.gif");
		registerImage("ChangeOp_placeHolder_passive.gif");

		registerImage("ChangeOp_placeHolder_active.gif");
		registerImage("ChangeOp_placeHolder_passive.gif");

		registerImage("ChangeOp_placeHolder_active.gif");
		registerImage("ChangeOp_placeHolder_passive.gif");

		registerImage("ChangeOp_placeHolder_active.gif");
		registerImage("ChangeOp_placeHolder_passive.gif");

		registerImage("ChangeOp_placeHolder_active.gif");
		registerImage("ChangeOp_placeHolder_passive.gif");

		registerImage("ChangeOp_placeHolder_active.gif");
		registerImage("ChangeOp_placeHolder_passive.gif");

		registerImage("ChangeOp_placeHolder_active.gif");
		registerImage("ChangeOp_placeHolder_passive.gif");

		registerImage("ChangeOp_placeHolder_active.gif");
		registerImage("ChangeOp_placeHolder_passive.gif");

		registerImage("ChangeOp_placeHolder_active.gif");
		registerImage("ChangeOp_placeHolder_passive.gif");

		// Registered under a key with no extension, so it cannot clash with a registered file
		// name.
		imageRegistry.put("missing", ImageDescriptor.getMissingImageDescriptor());

		// PlatformUI.getWorkbench throws if no workbench is running, so this class must not be
		// loaded before the workbench is up.
		imageRegistry.put("info", PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK));
		imageRegistry.put("warning", PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_WARN_TSK));
	}

	/**
	 * Registers an image with the registry and creates a descriptor for it.
	 */
	private static void registerImage(String image)
	{
		// Check if already registered
		if (imageRegistry.getDescriptor(image) == null)
		{

			ImageDescriptor imageDescriptor = ImageDescriptor.createFromFile(ChangeOperationImages.class, image);

			// put rejects an existing key, so without the check above the repeated placeholder
			// names would make class initialization fail.
			imageRegistry.put(image, imageDescriptor);
		}
	}

	/**
	 * Returns an image descriptor for a given key.
	 * 
	 * @param key
	 *            A key.
	 * @return The image descriptor.
	 */
	public static ImageDescriptor getImageDescriptor(String key)
	{
		return imageRegistry.getDescriptor(key);
	}

	/**
	 * Returns an image for a given key.
	 * 
	 * @param key
	 *            A key.
	 * @return The image
	 */
	public static Image getImage(String key)
	{
		return imageRegistry.get(key);
	} // end getImage(String)

	/**
	 * Returns the image that indicates a missing image.
	 * 
	 * @return - an image
	 */
	public static Image getMissingImage()
	{
		// Always present, because the static block registers it unconditionally.
		return imageRegistry.get("missing");
	}

	/**
	 * Returns the image descriptor that indicates a missing image.
	 * 
	 * @return - the image descriptor
	 */
	public static ImageDescriptor getMissingImageDescriptor()
	{
		return imageRegistry.getDescriptor("missing");
	}
}
