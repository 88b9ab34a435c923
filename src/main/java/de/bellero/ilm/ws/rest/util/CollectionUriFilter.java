/*
 * Schema for filters over a collection of URIs, offering seven JSON shapes: all and exists with a
 * UriFilter, and/or nesting, a size check, and equality or inequality with null.
 */
package de.bellero.ilm.ws.rest.util;

import de.bellero.ilm.model.filter.CollectionFilter;
import de.bellero.ilm.ws.rest.model.filter.IntegerFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;

@Schema(oneOf = { CollectionUriFilter.AllUriFilter.class, CollectionUriFilter.ExistsUriFilter.class,
    CollectionUriFilter.AndCollUriFilter.class, CollectionUriFilter.OrCollUriFilter.class,
    CollectionUriFilter.CollectionUriSizeFilter.class, CollectionUriFilter.CollectionUriNullEq.class,
    CollectionUriFilter.CollectionUriNullNe.class })
public interface CollectionUriFilter extends CollectionFilter<URI> {

  static class AllUriFilter {

    @NotEmpty
    public UriFilter all;

  }

  static class ExistsUriFilter {

    @NotEmpty
    public UriFilter exists;

  }

  // Typed as Object so the schema can list nested CollectionUriFilter references; at least one is
  // required.
  static class AndCollUriFilter {

    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "CollectionUriFilter"),
        items = @Schema(ref = "CollectionUriFilter"), minItems = 1)
    public Object and;

  }

  static class OrCollUriFilter {

    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "CollectionUriFilter"),
        items = @Schema(ref = "CollectionUriFilter"), minItems = 1)
    public Object or;

  }

  static class CollectionUriSizeFilter {

    @NotNull
    public IntegerFilter size;

  }

  // Because of @Null, the only accepted value for eq is null, so the valid body is {"eq": null};
  // CollectionUriNullNe applies the same rule to ne.
  static class CollectionUriNullEq {

    @Null
    public String eq;

  }

  static class CollectionUriNullNe {

    @Null
    public String ne;

  }

}
