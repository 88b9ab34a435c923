package de.bellero.adept2.ui;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.graphical.ProcessImageData;
import de.bellero.adept2.model.graphical.RenderOptions;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;

/**
 * Renders images of process templates and instances. An implementation is registered as OSGi
 * service under the name of this interface.
 */
public interface ImageRenderer
{
	/**
	 * @return the image of the template, drawn as described by the options
	 */
	ProcessImageData renderTemplate(SessionToken session, Template template, RenderOptions options);

	/**
	 * @return the image of the instance, drawn as described by the options
	 */
	ProcessImageData renderInstance(SessionToken session, Instance instance, RenderOptions options);
}
