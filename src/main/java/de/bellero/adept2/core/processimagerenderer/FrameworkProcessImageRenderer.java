/*
 * Serves process images looked up by ID. getTemplate and getInstance fetch the model object from
 * the template or instance manager, then pass it to the parent's rendering, which fills in default
 * options and calls the underlying image renderer. init obtains both managers from the
 * ProcessManager service, so init must complete before any lookup.
 */
package de.bellero.adept2.core.processimagerenderer;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.graphical.ProcessImageData;
import de.bellero.adept2.model.graphical.RenderOptions;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;

import java.net.URI;
import java.util.UUID;

import org.apache.commons.configuration2.Configuration;

/**
 * Framework service component implementing {@link ProcessImageRenderer}.
 * 
 */
public class FrameworkProcessImageRenderer extends SimpleFrameworkProcessImageRenderer implements ProcessImageRenderer {

	/**
	 * Null until init assigns it from the ProcessManager, then shared by every later request.
	 */
	protected TemplateManager tempMgr;
	protected InstanceManager instMgr;

	public FrameworkProcessImageRenderer(Configuration conf, Registry registry) throws AbortServiceException {
		// Registers the service under ProcessImageRenderer rather than the parent's
		// SimpleProcessImageRenderer type.
		super(conf, registry, ProcessImageRenderer.class);
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);

		// Runs after super.init, so the parent has already fetched its image renderer; the lookup
		// uses a session created just for this call.
		ProcessManager pm = registry.getServiceOfType(createSession(), "ProcessManager", ProcessManager.class);

		tempMgr = pm.getTemplateManager();
		instMgr = pm.getInstanceManager();
	}

	@Override
	public ProcessImageData getTemplate(SessionToken session, UUID templateID, RenderOptions options) {
		sessionActive(session);
		try {
			Template template = tempMgr.getTemplate(session, templateID);
			// renderTemplate calls sessionActive and sessionFinished on the same session again,
			// inside this method's pair; the finally below still runs if the lookup or the
			// rendering throws.
			return renderTemplate(session, template, options);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public ProcessImageData getInstance(SessionToken session, UUID instanceID, RenderOptions options) {
		sessionActive(session);
		try {
			Instance instance = instMgr.getInstance(session, instanceID);
			return renderInstance(session, instance, options);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public ProcessImageData renderTemplate(SessionToken session, Template template, RenderOptions options) {
		return super.renderTemplate(session, template, options);
	}

	@Override
	public ProcessImageData renderInstance(SessionToken session, Instance instance, RenderOptions options) {
		return super.renderInstance(session, instance, options);
	}

}
