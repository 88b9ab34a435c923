/*
 * Holds icon resource paths as string constants, each built by joining ICONPATH with a GIF file
 * name, so every path is relative and sits under the same folder. The values are compile-time
 * constants, so Java inlines them into any class that reads them; a class using them must be
 * recompiled after a value here changes.
 */
package de.bellero.adept2.app.activityrepositoryeditor.tools;

/**
 * The Class Images.
 */
public final class Images {
	/**
	 * Prefix shared by every constant below; changing it moves all icon paths at once, and each
	 * path needs its trailing slash so the joins form valid paths.
	 */
	public static final String	ICONPATH						= "icons/";

	public static final String	COMPONENT_NEW					= ICONPATH + "component_new.gif";
	public static final String	COMPONENT_PRODUCTION			= ICONPATH
																+ "component_production.gif";
	public static final String	COMPONENT_REMOVAL			= ICONPATH
																+ "component_removal.gif";
	public static final String	COMPONENT_CONSTRUCTION		= ICONPATH
																+ "component_under_construction.gif";

	public static final String	COMPONENT_CONFIGURATION_NEW	= ICONPATH
																+ "component_configuration_new.gif";
	public static final String	COMPONENT_CONFIGURATION		= ICONPATH
																+ "component_configuration.gif";
	public static final String	OPERATION_NEW				= ICONPATH + "operation_new.gif";

	public static final String	OPERATION					= ICONPATH + "operation.gif";

	public static final String	ACTIVITY_TEMPLATE_DEFINITION_NEW	= ICONPATH
																+ "activity_template_definition_new.gif";
	public static final String	ACTIVITY_TEMPLATE_DEFINITION	= ICONPATH
																+ "activity_template_definition.gif";
	public static final String	ACTIVITY_TYPE_NEW			= ICONPATH
																+ "activity_type_new.gif";
	public static final String	ACTIVITY_TYPE				= ICONPATH + "activity_type.gif";

	public static final String	REFRESH_REMOTE				= ICONPATH + "refresh_remote.gif";

	public static final String	REPOSITORY					= ICONPATH + "repository.gif";

	public static final String	DELETE_OBJECT				= ICONPATH + "delete_obj.gif";

}
