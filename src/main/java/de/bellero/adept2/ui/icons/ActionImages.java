package de.bellero.adept2.ui.icons;

import de.bellero.adept2.ui.icons.worklist.WorklistImages;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This class holds an image descriptor for every available action.
 */
public final class ActionImages implements WorklistImages
{
    /**
     * The finish action.
     */
    public static final ImageDescriptor IMG_FINISH_ACTION    = getDescriptor("finish.png");
    /**
     * The abort action.
     */
    public static final ImageDescriptor IMG_ABORT_ACTION     = getDescriptor("abort.png");
    /**
     * The abort instance action.
     */
    public static final ImageDescriptor IMG_ABORT_INSTANCE_ACTION  = getDescriptor("abortinstance.png");
    /**
     * The kill action.
     */
    public static final ImageDescriptor IMG_KILL_ACTION     = getDescriptor("kill.png");
    /**
     * The kill instance action.
     */
    public static final ImageDescriptor IMG_KILL_INSTANCE_ACTION  = getDescriptor("killinstance.png");    
    /**
     * The select action.
     */
    public static final ImageDescriptor IMG_SELECT_ACTION    = getDescriptor("select.png");
    /**
     * The start action.
     */
    public static final ImageDescriptor IMG_START_ACTION     = getDescriptor("start.png");
    /**
     * The reset action.
     */
    public static final ImageDescriptor IMG_RESET_ACTION     = getDescriptor("reset.png");
    /**
     * The suspend action.
     */
    public static final ImageDescriptor IMG_SUSPEND_ACTION   = getDescriptor("suspend.png");
    /**
     * The refresh action.
     */
    public static final ImageDescriptor IMG_REFRESH_ACTION     = getDescriptor("refresh.png");

    /**
     * The delegate action.
     */
    public static final ImageDescriptor IMG_DELEGATE_ACTION     = getDescriptor("delegate.png");
       
    /**
     * The task delegated back action.
     */
    public static final ImageDescriptor IMG_DELEGATE_BACK_ACTION     = getDescriptor("delegateback.png");

    /**
     * The task enquired action.
     */
    public static final ImageDescriptor IMG_ENQUIRY_ACTION     = getDescriptor("enquiry.png");

    /**
     * The reply action.
     */
    public static final ImageDescriptor IMG_REPLY_ACTION     = getDescriptor("reply.png");

    /**
     * The show instance action.
     */
    public static final ImageDescriptor IMG_SHOW_INSTANCE_ACTION     = getDescriptor("showinstance.png");
    
    /**
     * The resubmission of a step action.
     */
    public static final ImageDescriptor IMG_RESUBMISSION_ACTION     = getDescriptor("resubmission.png");
    
    /**
     * Returns the image descriptor for the given file name (file must exist in the
     * folder de.bellero.adept2.ui.icons.worklist).
     * @param name - the file name
     * @return the image descriptor
     */
    private static ImageDescriptor getDescriptor(String name)
    {
    	// The name is resolved against the package of WorklistImages, not of this class, so every
    	// file listed above must sit beside that interface. The file is not read here, so a
    	// misspelt name only shows when an image is created from the descriptor. Each call builds
    	// a new descriptor, and each constant holds the one made for it once, when the class is
    	// initialized.
    	return ImageDescriptor.createFromFile(WorklistImages.class, name);
    }
}
