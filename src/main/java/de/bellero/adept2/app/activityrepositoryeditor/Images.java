/*
 * Gives access to the editor's images through fixed resource paths. getDescriptor returns an
 * ImageDescriptor from an ImageProvider bound to this class, for APIs that create images
 * themselves. getImage returns a ready Image through the activator, keyed by this class and the
 * path. The path constants are absolute resource paths. The ARI set comes in 16, 32 and 48 pixel
 * sizes, with gif, high and low colour bmp variants, plus one xpm at 48 pixels. The rest are gif
 * icons for repository entities and commands.
 */
package de.bellero.adept2.app.activityrepositoryeditor;

import de.bellero.adept2.ui.images.ImageProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public final class Images {

	/**
	 * Created once when the class loads and shared by every getDescriptor call.
	 */
	private static final ImageProvider provider = new ImageProvider(Images.class);

	public static final String AR_ICON_16_GIF = "/images/activityrepository16.gif";
	public static final String AR_ICON_16_HI = "/images/activityrepository16hi.bmp";
	public static final String AR_ICON_16_LO = "/images/activityrepository16lo.bmp";

	public static final String AR_ICON_32_GIF = "/images/activityrepository32.gif";
	public static final String AR_ICON_32_HI = "/images/activityrepository32hi.bmp";
	public static final String AR_ICON_32_LO = "/images/activityrepository32lo.bmp";

	public static final String AR_ICON_48_GIF = "/images/activityrepository48.gif";
	public static final String AR_ICON_48_HI = "/images/activityrepository48hi.bmp";
	public static final String AR_ICON_48_LO = "/images/activityrepository48lo.bmp";
	public static final String AR_ICON_48_XPM = "/images/activityrepository48.xpm";
	
	public static final String AR_ACT_TEMPL_DEF = "/images/activity_template_definition.gif";
	public static final String AR_ACT_TEMPL_DEF_NEW = "/images/activity_template_definition_new.gif";
	public static final String AR_ACT_TYPE = "/images/activity_type.gif";
	public static final String AR_ACT_TYPE_NEW = "/images/activity_type_new.gif";
	public static final String AR_COMP_CONF = "/images/component_configuration.gif";
	public static final String AR_COMP_CONF_NEW = "/images/component_configuration_new.gif";
	public static final String AR_COMP_NEW = "/images/component_new.gif";
	public static final String AR_COMP_PROD = "/images/component_production.gif";
	public static final String AR_COMP_REM = "/images/component_removal.gif";
	public static final String AR_COMP_UND_CONST = "/images/component_under_construction.gif";
	public static final String AR_DELETE = "/images/delete_obj.gif";
	public static final String AR_DUPLICATE = "/images/duplicate.gif";
	public static final String AR_OP = "/images/operation.gif";
	public static final String AR_OP_NEW = "/images/operation_new.gif";
	public static final String AR_SAMPLE = "/images/sample.gif";

	/**
	 * Pass one of the path constants; the lookup is delegated unchanged to the provider.
	 */
	public static ImageDescriptor getDescriptor(String path) {
		return provider.getDescriptor(path);
	}

	public static Image getImage(String path) {
		// Goes through the activator instead of the provider. The Image it returns is an SWT
		// resource, unlike the descriptor returned above.
		return Activator.getDefault().getImage(Images.class, path);
	}
}
