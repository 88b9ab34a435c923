/*
 * Exposes a process image renderer to web clients. Each method converts the ilm session via the
 * session factory and the render options via the graphical model factory. The render variants also
 * convert the given template or instance via the process model factory. The wrapped renderer is
 * then called, and a returned image is converted to ProcessImageData, with a null result staying
 * null. The get variants address stored models by id, while the render variants take the model
 * itself.
 */
package de.bellero.ilm.ws.core.processimagerenderer;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.processimagerenderer.ProcessImageRenderer;
import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.graphical.ProcessImageData;
import de.bellero.ilm.model.graphical.RenderOptions;
import de.bellero.ilm.model.processmodel.Instance;
import de.bellero.ilm.model.processmodel.Template;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Web service for a {@link ProcessImageRenderer}: renders the images of stored or given templates
 * and instances. Null render options select the default options of the renderer.
 */
public class ProcessImageRendererWebService extends AbstractRootResourceWebService<ProcessImageRenderer>
{
	/**
	 * Builds the core render options from the ilm options in every method.
	 */
	protected final GraphicalModelFactory gmf;

	/**
	 * Builds the core template or instance in renderTemplate and renderInstance; the get variants
	 * pass only the id.
	 */
	protected final ProcessModelFactory pmf;

	/**
	 * @param service the wrapped service
	 * @param smd the meta data of the export
	 * @throws ServiceNotKnownException if the graphical or the process model factory is not known
	 */
	public ProcessImageRendererWebService(ProcessImageRenderer service, ServiceMetaData smd) throws ServiceNotKnownException
	{
		super(service, smd);
		// Both factories are looked up once here, so an unknown factory stops construction instead
		// of failing a later request.
		ServiceAccess sa = smd.getServiceAccess();
		this.gmf = sa.getModelFactory("GraphicalModelFactory", GraphicalModelFactory.class);
		this.pmf = sa.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
	}

	@Valid
	public ProcessImageData getTemplate(@NotNull @Valid SessionToken session, @NotNull UUID templId,
			@Valid RenderOptions options) throws ParameterException
	{
		// The arguments are converted in the order session, id, options before the renderer runs;
		// transformNullSafe then applies toIlm only to a non-null image.
		return ObjectTools.transformNullSafe(getService().getTemplate(Transformation.fromIlm(getSessionFactory(), session),
				templId, de.bellero.ilm.model.graphical.Transformation.fromIlm(gmf, options)),
				de.bellero.ilm.model.graphical.Transformation::toIlm);
	}

	@Valid
	public ProcessImageData getInstance(@NotNull @Valid SessionToken session, @NotNull UUID instId,
			@Valid RenderOptions options) throws ParameterException
	{
		return ObjectTools.transformNullSafe(getService().getInstance(Transformation.fromIlm(getSessionFactory(), session),
				instId, de.bellero.ilm.model.graphical.Transformation.fromIlm(gmf, options)),
				de.bellero.ilm.model.graphical.Transformation::toIlm);
	}

	@Valid
	public ProcessImageData renderTemplate(@NotNull @Valid SessionToken session, @NotNull @Valid Template template,
			@Valid RenderOptions options) throws ParameterException
	{
		// Unlike getTemplate, the template travels in the request and is converted with the
		// process model factory, so it need not be stored.
		return ObjectTools.transformNullSafe(getService().renderTemplate(Transformation.fromIlm(getSessionFactory(), session),
				de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, template),
				de.bellero.ilm.model.graphical.Transformation.fromIlm(gmf, options)),
				de.bellero.ilm.model.graphical.Transformation::toIlm);
	}

	@Valid
	public ProcessImageData renderInstance(@NotNull @Valid SessionToken session, @NotNull @Valid Instance instance,
			@Valid RenderOptions options) throws ParameterException
	{
		return ObjectTools.transformNullSafe(getService().renderInstance(Transformation.fromIlm(getSessionFactory(), session),
				de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, instance),
				de.bellero.ilm.model.graphical.Transformation.fromIlm(gmf, options)),
				de.bellero.ilm.model.graphical.Transformation::toIlm);
	}
}
