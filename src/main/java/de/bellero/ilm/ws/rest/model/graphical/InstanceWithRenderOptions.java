/*
 * Binds a render request. Validation rejects a missing instance and checks its contents in depth,
 * while options are checked only when given, so leaving them out still passes.
 */
package de.bellero.ilm.ws.rest.model.graphical;

import de.bellero.ilm.model.graphical.RenderOptions;
import de.bellero.ilm.model.processmodel.Instance;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * The request body for rendering a given instance: the instance and the options, which may be null for the
 * default options.
 */
public class InstanceWithRenderOptions implements Serializable {
  private static final long serialVersionUID = 1L;

  @NotNull
  @Valid
  public Instance instance;

  @Valid
  public RenderOptions options;
}
