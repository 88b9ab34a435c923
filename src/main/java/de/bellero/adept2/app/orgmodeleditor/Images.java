/*
 * Central list of image paths for this plug-in, with two ways to load them. getDescriptor asks an
 * ImageProvider bound to this class for an ImageDescriptor, and getImage asks the default
 * activator for an Image, passing this class along with the path. Callers pass one of the
 * constants below, each an absolute path under /images.
 */
package de.bellero.adept2.app.orgmodeleditor;

import de.bellero.adept2.ui.images.ImageProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public final class Images
{

	private static final ImageProvider provider;
	static
	{
		// Built once when the class loads; every descriptor lookup shares this provider.
		provider = new ImageProvider(Images.class);
	}

	public static ImageDescriptor getDescriptor(String path)
	{
		return provider.getDescriptor(path);
	}

	/**
	 * Goes through the activator rather than the provider field; both pass Images.class, so the
	 * same path resolves against this class either way.
	 */
	public static Image getImage(String path)
	{
		return Activator.getDefault().getImage(Images.class, path);
	}

	/**
	 * Window icons in three sizes, plus a 48 pixel XPM copy of the largest.
	 */
	public final static String OME_ICON_16_GIF = "/images/OrgModelManagerWindow16.gif"; //$NON-NLS-1$
	public final static String OME_ICON_32_GIF = "/images/OrgModelManagerWindow32.gif"; //$NON-NLS-1$
	public final static String OME_ICON_48_GIF = "/images/OrgModelManagerWindow48.gif"; //$NON-NLS-1$
	public final static String OME_ICON_48_XPM = "/images/OrgModelManagerWindow48.xpm"; //$NON-NLS-1$

	public final static String OME_ENTITY_TYPE_VIEW = "/images/entity_type_view.gif"; //$NON-NLS-1$
	public final static String OME_ATTRIBUTE_ADD = "/images/attribute_add.gif"; //$NON-NLS-1$
	public final static String OME_ATTRIBUTE_MODIFY = "/images/attribute_modify.gif"; //$NON-NLS-1$
	/**
	 * Actions with an on and off state come in pairs: the plain path holds the enabled image and
	 * the _disabled path holds the greyed one.
	 */
	public final static String OME_ATTRIBUTE_MODIFY_DISABLED = "/images/attribute_modify_disabled.gif"; //$NON-NLS-1$
	public final static String OME_ATTRIBUTE_DELETE = "/images/attribute_delete.gif"; //$NON-NLS-1$
	public final static String OME_ATTRIBUTE_DELETE_DISABLED = "/images/attribute_delete_disabled.gif"; //$NON-NLS-1$
	/**
	 * The read-only marker uses the file named protected, and the mandatory read-only marker
	 * combines both markers in one image.
	 */
	public final static String OME_ATTRIBUTE_READONLY = "/images/attribute_protected.gif"; //$NON-NLS-1$
	public final static String OME_ATTRIBUTE_MANDATORY = "/images/attribute_mandatory.gif"; //$NON-NLS-1$
	public final static String OME_ATTRIBUTE_MANDATORY_READONLY = "/images/attribute_mandatory-protected.gif"; //$NON-NLS-1$

	public final static String OME_ENTITY_LIST_VIEW = "/images/entity_list_view.gif"; //$NON-NLS-1$
	/**
	 * The sync constant points at a plain sync.gif, without the entity_ prefix the other entity
	 * images share.
	 */
	public final static String OME_ENTITY_TYPE_SYNC = "/images/sync.gif"; //$NON-NLS-1$
	public final static String OME_ENTITY_ADD = "/images/entity_add.gif"; //$NON-NLS-1$
	public final static String OME_ENTITY_DELETE = "/images/entity_delete.gif"; //$NON-NLS-1$
	public final static String OME_ENTITY_DELETE_DISABLED = "/images/entity_delete_disabled.gif"; //$NON-NLS-1$
	public final static String OME_ENTITY_REDISTRIBUTE = "/images/entity_redistribute.gif"; //$NON-NLS-1$
	public final static String OME_ENTITY_REDISTRIBUTE_DISABLED = "/images/entity_redistribute_disabled.gif"; //$NON-NLS-1$
	public final static String OME_ENTITY_SAVE = "/images/entity_save.gif"; //$NON-NLS-1$
	public final static String OME_ENTITY_SAVE_DISABLED = "/images/entity_save_disabled.gif"; //$NON-NLS-1$
	public final static String OME_ENTITY_REVERT = "/images/entity_revert.gif"; //$NON-NLS-1$
	public final static String OME_ENTITY_REVERT_DISABLED = "/images/entity_revert_disabled.gif"; //$NON-NLS-1$
	/**
	 * Two editor icons, the second for when the entity editor is pinned.
	 */
	public final static String OME_ENTITY_EDITOR = "/images/entity_editor.gif"; //$NON-NLS-1$
	public final static String OME_ENTITY_EDITOR_PINNED = "/images/entity_editor_pinned.gif"; //$NON-NLS-1$

	/**
	 * These two reuse the entity revert images, so reverting a single attribute value shows the
	 * same icon as reverting a whole entity.
	 */
	public final static String OME_ATTRIBUTE_VALUE_REVERT = "/images/entity_revert.gif"; //$NON-NLS-1$
	public final static String OME_ATTRIBUTE_VALUE_REVERT_DISABLED = "/images/entity_revert_disabled.gif"; //$NON-NLS-1$
	public final static String OME_ATTRIBUTE_VALUE_UNSET = "/images/attribute_value_unset.gif"; //$NON-NLS-1$
	public final static String OME_ATTRIBUTE_VALUE_UNSET_DISABLED = "/images/attribute_value_unset_disabled.gif"; //$NON-NLS-1$

	public final static String OME_RELATION_ADD = "/images/relation_add.gif"; //$NON-NLS-1$
	public final static String OME_RELATION_ADD_DISABLED = "/images/relation_add_disabled.gif"; //$NON-NLS-1$
	public final static String OME_RELATION_DELETE = "/images/relation_delete.gif"; //$NON-NLS-1$
	public final static String OME_RELATION_DELETE_DISABLED = "/images/relation_delete_disabled.gif"; //$NON-NLS-1$

	/**
	 * A pair for the protected and unprotected state, not an enabled and disabled pair.
	 */
	public final static String OME_PROTECTED = "/images/protected.gif"; //$NON-NLS-1$
	public final static String OME_NOT_PROTECTED = "/images/not_protected.gif"; //$NON-NLS-1$

	public final static String OME_REFRESH_REMOTE = "/images/refresh_remote.gif"; //$NON-NLS-1$

}
