package de.bellero.adept2.ui.activityrepositorybrowser.browsers;

/**
 * Bundles constants with references to specific icon images.
 * 
 */
public final class Images {

	/**
	 * Predefined root path for activity repository icons.
	 */
	public static final String ICONPATH = "icons/";

	/**
	 * Predefined icon for component - status <code>new</code>.
	 */
	public static final String COMPONENT_NEW = ICONPATH + "component_new.gif";

	/**
	 * Predefined icon for component - status <code>production</code>.
	 */
	public static final String COMPONENT_PRODUCTION = ICONPATH + "component_production.gif";

	/**
	 * Predefined icon for component - status <code>removal</code>.
	 */
	public static final String COMPONENT_REMOVAL = ICONPATH + "component_removal.gif";

	/**
	 * Predefined icon for component - status <code>under construction</code>.
	 */
	public static final String COMPONENT_CONSTRUCTION = ICONPATH + "component_under_construction.gif";

	/**
	 * Predefined icon for a new component configuration.
	 */
	public static final String COMPONENT_CONFIGURATION_NEW = ICONPATH + "component_configuration_new.gif";

	/**
	 * Predefined icon for a component configuration that is not new.
	 */
	public static final String COMPONENT_CONFIGURATION = ICONPATH + "component_configuration.gif";

	/**
	 * Predefined icon for a new operation. Every path here is built on ICONPATH, so changing that
	 * prefix moves all icons together.
	 */
	public static final String OPERATION_NEW = ICONPATH + "operation_new.gif";

	public static final String OPERATION = ICONPATH + "operation.gif";

	/**
	 * Predefined icon for a new activity template definition.
	 */
	public static final String ACTIVITY_TEMPLATE_DEFINITION_NEW = ICONPATH + "activity_template_definition_new.gif";

	public static final String ACTIVITY_TEMPLATE_DEFINITION = ICONPATH + "activity_template_definition.gif";

	public static final String REFRESH_REMOTE = ICONPATH + "refresh_remote.gif";

	public static final String REPOSITORY = ICONPATH + "repository.gif";

	/**
	 * Predefined icon for deleting an object. The file name is "delete_obj.gif" and does not
	 * follow the constant name.
	 */
	public static final String DELETE_OBJECT = ICONPATH + "delete_obj.gif";

	public static final String DIRTY_OVERLAY = ICONPATH + "dirty_overlay.gif";
}
