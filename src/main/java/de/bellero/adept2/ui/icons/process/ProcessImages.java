package de.bellero.adept2.ui.icons.process;

/**
 * File names of the node state icons for the process editor. This interface holds names only and
 * loads nothing. ICON_EMPTY is empty.png, a separate file from MiscImages.EMPTY_OV, which is
 * empty.gif.
 */
public interface ProcessImages {

	/** Icon for signaled false nodes in process editor. */
	public static final String ICON_FALSE_SIGNALED = "false_signaled.png"; //$NON-NLS-1$

	/** Icon for signaled true nodes in process editor. */
	public static final String ICON_TRUE_SIGNALED = "true_signaled.png"; //$NON-NLS-1$

	/** Icon for activated nodes in process editor. */
	public static final String ICON_ACTIVATED = "activated.png"; //$NON-NLS-1$

	/** Icon for completed nodes in process editor. */
	public static final String ICON_COMPLETED = "completed.png"; //$NON-NLS-1$

	/** Icon for enquired nodes in process editor. */
	public static final String ICON_ENQUIRED = "enquired.png"; //$NON-NLS-1$

	/** Icon for failed nodes in process editor. */
	public static final String ICON_FAILED = "failed.png"; //$NON-NLS-1$

	/** Icon for running nodes in process editor. */
	public static final String ICON_RUNNING = "running.png"; //$NON-NLS-1$

	/** Icon for selected nodes in process editor. */
	public static final String ICON_SELECTED = "selected.png"; //$NON-NLS-1$

	/** Icon for skipped nodes in process editor. */
	public static final String ICON_SKIPPED = "skipped.png"; //$NON-NLS-1$

	/** Icon for suspended nodes in process editor. */
	public static final String ICON_SUSPENDED = "suspended.png"; //$NON-NLS-1$
	
	/** Icon for empty cell. */
	public static final String ICON_EMPTY = "empty.png"; //$NON-NLS-1$	

}
