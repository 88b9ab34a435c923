/*
 * Schema for a filter on a single UUID, which may be given as a bare UUID, a UUID array, nested
 * and/or lists, or an eq or ne object.
 */
package de.bellero.ilm.ws.rest.util;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

import javax.validation.constraints.NotEmpty;

@Schema(oneOf = { UUID.class, UUID[].class, UuidFilter.AndUuidFilter.class, UuidFilter.OrUuidFilter.class,
    UuidFilter.UuidEq.class, UuidFilter.UuidNe.class })
public interface UuidFilter extends AtomicAttributeFilter<UUID> {

  static class AndUuidFilter {

    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "UuidFilter"), items = @Schema(ref = "UuidFilter"), minItems = 1)
    public Object and;

  }

  static class OrUuidFilter {

    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "UuidFilter"), items = @Schema(ref = "UuidFilter"), minItems = 1)
    public Object or;

  }

  // UuidEq and UuidNe each carry an unconstrained UUID, so validation also accepts {"eq": null}.
  static class UuidEq {

    public UUID eq;

  }

  static class UuidNe {

    public UUID ne;

  }

}
