package de.bellero.adept2.core.processimagerenderer;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.graphical.ProcessImageData;
import de.bellero.adept2.model.graphical.RenderOptions;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;

import java.util.UUID;

/**
 * Renders the graphs of templates and instances into images; templates and instances can also be
 * given by their IDs, and are then read from the ProcessManager.
 */
@ProxyAllow
public interface ProcessImageRenderer extends ADEPT2Service {

	/**
	 * @param templateID The ID of the template to render.
	 * @param options The options of the rendering or <code>null</code> for the defaults.
	 * @return The image of the template.
	 */
	ProcessImageData getTemplate(SessionToken session, UUID templateID, RenderOptions options);

	/**
	 * @param instanceID The ID of the instance to render.
	 * @param options The options of the rendering or <code>null</code> for the defaults.
	 * @return The image of the instance with the states of its nodes.
	 */
	ProcessImageData getInstance(SessionToken session, UUID instanceID, RenderOptions options);

	/**
	 * @param template The template to render.
	 * @param options The options of the rendering or <code>null</code> for the defaults.
	 * @return The image of the template.
	 */
	ProcessImageData renderTemplate(SessionToken session, Template template, RenderOptions options);

	/**
	 * @param instance The instance to render.
	 * @param options The options of the rendering or <code>null</code> for the defaults.
	 * @return The image of the instance with the states of its nodes.
	 */
	ProcessImageData renderInstance(SessionToken session, Instance instance, RenderOptions options);
}
