/*
 * Holds classpath paths of action icons and serves their descriptors through a single
 * ImageProvider anchored at this class. Each path starts with a slash, so it resolves from the
 * classpath root. A descriptor is cached after its first request. A path whose file is missing
 * yields the JFace missing-image descriptor, and a warning is logged for it.
 */
package de.bellero.adept2.ui.images;

import org.eclipse.jface.resource.ImageDescriptor;

public final class Actions {

	/**
	 * Created during class initialisation. It caches per path string, so every caller shares one
	 * descriptor for each constant.
	 */
	private static final ImageProvider provider = new ImageProvider(Actions.class);

	/**
	 * The constants are plain paths. getDescriptor accepts any path string, not only these.
	 */
	public static final String ABORT_ACTION = "/images/actions/abort.png";

	public static final String ABORT_INSTANCE_ACTION = "/images/actions/abortinstance.png";

	public static final String CHECK_INSTANCE_CONSISTENCY_ACTION = "/images/actions/checknfix-24.png";

	public static final String DELEGATE_ACTION = "/images/actions/delegate.png";

	public static final String DELEGATE_BACK_ACTION = "/images/actions/delegateback.png";

	/**
	 * Refers to a .gif, unlike most neighbouring icons, so any code that assumes .png would not
	 * find it.
	 */
	public static final String DELETE_INSTANCE_ACTION = "/images/actions/delete-16.gif";

	public static final String DOCUMENTATION_ACTION = "/images/actions/documentation.png";

	public static final String DOCUMENTATION_ACTION_OLD = "/images/actions/documentation-old.png";

	public static final String ENQUIRY_ACTION = "/images/actions/enquiry.png";

	public static final String EXPORT_ACTION = "/images/actions/export.png";

	public static final String FINISH_ACTION = "/images/actions/finish.png";

	public static final String KILL_ACTION = "/images/actions/kill.png";

	public static final String KILL_ACTION_OLD = "/images/actions/kill-old.png";

	public static final String KILL_INSTANCE_ACTION = "/images/actions/killinstance.png";

	public static final String REDISTRIBUTION_ACTION = "/images/actions/redistribution.png";

	public static final String REFRESH_ACTION = "/images/actions/refresh.png";

	public static final String REFRESH_ACTION_OLD_16 = "/images/actions/refresh-old16.gif";

	public static final String REFRESH_ACTION_OLD_24 = "/images/actions/refresh-old24.png";

	public static final String REPLY_ACTION = "/images/actions/reply.png";

	public static final String RESET_ACTION = "/images/actions/reset.png";

	public static final String RESUBMISSION_ACTION = "/images/actions/resubmission.png";

	public static final String SELECT_ACTION = "/images/actions/select.png";

	public static final String SHOW_LICENCE_INFO_ACTION = "/images/actions/show_licence_info.png";

	public static final String SHOW_INSTANCE_ACTION = "/images/actions/showInstance.png";

	public static final String START_ACTION = "/images/actions/start.png";

	public static final String START_ACTION_OLD = "/images/actions/start-old.png";

	public static final String SUSPEND_ACTION = "/images/actions/suspend.png";

	public static final String SUSPEND_ACTION_OLD = "/images/actions/suspend-old.png";

	/**
	 * Delegates to the provider's default lookup, which never returns null: for a missing file it
	 * returns the missing-image descriptor.
	 */
	public static ImageDescriptor getDescriptor(String name) {
		return provider.getDescriptor(name);
	}

}
