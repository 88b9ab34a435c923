/*
 * Exposes a session-less process image renderer to web clients. The given template or instance and
 * the render options are converted to core types with the process and graphical model factories
 * fetched at construction, then rendered by the wrapped service. A returned image is converted to
 * ProcessImageData, with null staying null.
 */
package de.bellero.ilm.ws.core.processimagerenderer;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.processimagerenderer.SimpleProcessImageRenderer;
import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.model.graphical.ProcessImageData;
import de.bellero.ilm.model.graphical.RenderOptions;
import de.bellero.ilm.model.processmodel.Instance;
import de.bellero.ilm.model.processmodel.Template;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Web service for a {@link SimpleProcessImageRenderer}: renders the images of given templates and
 * instances without a session. Null render options select the default options of the renderer.
 */
public class SimpleProcessImageRendererWebService extends AbstractRootResourceWebService<SimpleProcessImageRenderer>
{
	/**
	 * Converts the ilm render options of both methods to core options.
	 */
	protected final GraphicalModelFactory gmf;

	/**
	 * Converts the given template or instance to its core type.
	 */
	protected final ProcessModelFactory pmf;

	/**
	 * @param service the wrapped service
	 * @param smd the meta data of the export
	 * @throws ServiceNotKnownException if the graphical or the process model factory is not known
	 */
	public SimpleProcessImageRendererWebService(SimpleProcessImageRenderer service, ServiceMetaData smd)
			throws ServiceNotKnownException
	{
		super(service, smd);
		// Looking both factories up here makes an unknown factory fail the construction rather
		// than a request.
		ServiceAccess sa = smd.getServiceAccess();
		this.gmf = sa.getModelFactory("GraphicalModelFactory", GraphicalModelFactory.class);
		this.pmf = sa.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
	}

	@Valid
	public ProcessImageData renderTemplate(@NotNull @Valid Template template, @Valid RenderOptions options)
	{
		// No session is converted or passed; the renderer gets only the model and the options.
		return ObjectTools.transformNullSafe(getService().renderTemplate(
				de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, template),
				de.bellero.ilm.model.graphical.Transformation.fromIlm(gmf, options)),
				de.bellero.ilm.model.graphical.Transformation::toIlm);
	}

	@Valid
	public ProcessImageData renderInstance(@NotNull @Valid Instance instance, @Valid RenderOptions options)
	{
		// Same flow as renderTemplate, but with an instance; transformNullSafe calls toIlm only
		// for a non-null image.
		return ObjectTools.transformNullSafe(getService().renderInstance(
				de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, instance),
				de.bellero.ilm.model.graphical.Transformation.fromIlm(gmf, options)),
				de.bellero.ilm.model.graphical.Transformation::toIlm);
	}
}
