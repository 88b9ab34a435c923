/*
 * Same shape as the instance variant but for a template. A missing template fails validation, and
 * options are validated only if they are supplied.
 */
package de.bellero.ilm.ws.rest.model.graphical;

import de.bellero.ilm.model.graphical.RenderOptions;
import de.bellero.ilm.model.processmodel.Template;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * The request body for rendering a given template: the template and the options, which may be null for the
 * default options.
 */
public class TemplateWithRenderOptions implements Serializable {
  private static final long serialVersionUID = 1L;

  @NotNull
  @Valid
  public Template template;

  @Valid
  public RenderOptions options;
}
