package de.bellero.adept2.core.processimagerenderer;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.graphical.ProcessImageData;
import de.bellero.adept2.model.graphical.RenderOptions;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;

/**
 * Renders the graph of a given template or instance into an image.
 */
public interface SimpleProcessImageRenderer extends ADEPT2Service {

	/**
	 * @param template The template to render.
	 * @param options The options of the rendering or <code>null</code> for the defaults.
	 * @return The image of the template.
	 */
	ProcessImageData renderTemplate(Template template, RenderOptions options);

	/**
	 * @param instance The instance to render.
	 * @param options The options of the rendering or <code>null</code> for the defaults.
	 * @return The image of the instance with the states of its nodes.
	 */
	ProcessImageData renderInstance(Instance instance, RenderOptions options);
}
