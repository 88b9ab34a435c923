/*
 * Schema for filters over a collection of UUIDs, mirroring CollectionUriFilter with UuidFilter as
 * the inner filter, offering all, exists, and, or, size, and eq or ne with null.
 */
package de.bellero.ilm.ws.rest.util;

import de.bellero.ilm.model.filter.CollectionFilter;
import de.bellero.ilm.ws.rest.model.filter.IntegerFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;

@Schema(oneOf = { CollectionUuidFilter.AllUuidFilter.class, CollectionUuidFilter.ExistsUuidFilter.class,
    CollectionUuidFilter.AndCollUuidFilter.class, CollectionUuidFilter.OrCollUuidFilter.class,
    CollectionUuidFilter.CollectionUuidSizeFilter.class, CollectionUuidFilter.CollectionUuidNullEq.class,
    CollectionUuidFilter.CollectionUuidNullNe.class })
public interface CollectionUuidFilter extends CollectionFilter<UUID> {

  static class AllUuidFilter {

    @NotEmpty
    public UuidFilter all;

  }

  static class ExistsUuidFilter {

    @NotEmpty
    public UuidFilter exists;

  }

  // The Object type lets the schema describe an array of nested CollectionUuidFilter references,
  // with at least one element.
  static class AndCollUuidFilter {

    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "CollectionUuidFilter"),
        items = @Schema(ref = "CollectionUuidFilter"), minItems = 1)
    public Object and;

  }

  static class OrCollUuidFilter {

    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "CollectionUuidFilter"),
        items = @Schema(ref = "CollectionUuidFilter"), minItems = 1)
    public Object or;

  }

  // size must be present and holds an IntegerFilter.
  static class CollectionUuidSizeFilter {

    @NotNull
    public IntegerFilter size;

  }

  // Validation rejects any non-null eq, so this shape only matches {"eq": null}; the ne variant
  // below follows the same rule.
  static class CollectionUuidNullEq {

    @Null
    public String eq;

  }

  static class CollectionUuidNullNe {

    @Null
    public String ne;

  }

}
