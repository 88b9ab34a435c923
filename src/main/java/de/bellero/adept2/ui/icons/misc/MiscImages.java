/*
 * Holds file names for general-purpose icons as string constants: problem severities and
 * categories, template and instance markers, sender type markers, descriptions, actions, and a set
 * of _OV overlay images for repository and template states. Only names are defined here; whatever
 * loads them resolves each name against its own resource location.
 */
package de.bellero.adept2.ui.icons.misc;

public interface MiscImages {
	
	/**
	 * The error, warning and info task icons are the images that match the three problem
	 * severities.
	 */
	public static final String ERROR = "error_tsk.gif"; //$NON-NLS-1$

	public static final String WARNING = "warning_tsk.gif"; //$NON-NLS-1$

	public static final String INFO = "info_tsk.gif"; //$NON-NLS-1$

	public static final String CATEGORY = "problem_category.gif"; //$NON-NLS-1$

	public static final String TEMPLATE = "template.gif"; //$NON-NLS-1$

	public static final String INSTANCE = "instance.gif"; //$NON-NLS-1$

	public static final String AD_HOC = "adhoc.gif"; //$NON-NLS-1$

	public static final String DATA_ELEMENT = "dataelement.gif"; //$NON-NLS-1$

	public static final String PLUS = "plus.gif"; //$NON-NLS-1$

	public static final String MINUS = "minus.gif"; //$NON-NLS-1$

	public static final String RECYCLE = "recycle.gif"; //$NON-NLS-1$

	/**
	 * The three SAR constants hold the icons for a human, system or absent entry, and all three
	 * are .png files.
	 */
	public static final String HUMAN_SAR = "person.png"; //$NON-NLS-1$

	public static final String SYSTEM_SAR = "system.png"; //$NON-NLS-1$

	public static final String NO_SAR = "nosar.png"; //$NON-NLS-1$

	/**
	 * DESC and NO_DESC differ in format as well as name: one is .gif and the other .png.
	 */
	public static final String DESC = "desc.gif"; //$NON-NLS-1$

	public static final String NO_DESC = "nodesc.png"; //$NON-NLS-1$

	public static final String CALENDAR = "calendar.png"; //$NON-NLS-1$

	public static final String REFRESH = "refresh.gif"; //$NON-NLS-1$

	public static final String START = "start.png"; //$NON-NLS-1$

	public static final String REPOSITORY = "repository.gif"; //$NON-NLS-1$

	/**
	 * The _OV names from here on are overlays, apart from TEMPLATE2.
	 */
	public static final String REPOSITORY_OV = "repository_ov.gif"; //$NON-NLS-1$

	public static final String TEMPLATE2 = "template2.gif"; //$NON-NLS-1$

	public static final String EDITED_OV = "edited_ov.gif"; //$NON-NLS-1$

	public static final String VALID_OV = "valid_ov.gif"; //$NON-NLS-1$

	public static final String LOCKED_OV = "locked_ov.gif"; //$NON-NLS-1$

	/**
	 * EMPTY_OV points to empty.gif, which lacks the _ov suffix the other overlays use.
	 */
	public static final String EMPTY_OV = "empty.gif"; //$NON-NLS-1$

	public static final String RELEASED_OV = "released_ov.gif"; //$NON-NLS-1$

	/**
	 * OUTDATED_OV maps to deleted_ov.gif, so the constant name and the file name differ.
	 */
	public static final String OUTDATED_OV = "deleted_ov.gif"; //$NON-NLS-1$

	public static final String NOT_INSTANTIABLE_OV = "not_instantiable_ov.gif"; //$NON-NLS-1$

	public static final String ADD_OV = "add_ov.gif"; //$NON-NLS-1$	

	/** Delete text content image. */
	public static final String DELETE_TEXT_CONTENT = "deleteTextContent.png"; //$NON-NLS-1$
}
