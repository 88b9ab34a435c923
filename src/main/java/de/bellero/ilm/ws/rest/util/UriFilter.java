/*
 * Schema for a filter on a single URI: an and-list or or-list of nested UriFilters, or a selection
 * of per-component filters.
 */
package de.bellero.ilm.ws.rest.util;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.ws.rest.model.filter.IntegerFilter;
import de.bellero.ilm.ws.rest.model.filter.StringFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;

import javax.validation.constraints.NotEmpty;

@Schema(oneOf = { UriFilter.AndUriFilter.class, UriFilter.OrUriFilter.class, UriFilter.UriSelection.class })
public interface UriFilter extends AtomicAttributeFilter<URI> {

  static class AndUriFilter {

    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "UriFilter"), items = @Schema(ref = "UriFilter"), minItems = 1)
    public Object and;

  }

  static class OrUriFilter {

    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "UriFilter"), items = @Schema(ref = "UriFilter"), minItems = 1)
    public Object or;

  }

  // The fields mirror java.net.URI accessors, with raw variants for undecoded forms and
  // asciiString for toASCIIString; every field is optional.
  static class UriSelection {

    public StringFilter scheme;
    public StringFilter rawSchemeSpecificPart;
    public StringFilter schemeSpecificPart;
    public StringFilter rawAuthority;
    public StringFilter authority;
    public StringFilter rawUserInfo;
    public StringFilter userInfo;
    public StringFilter host;
    /**
     * Port uses an IntegerFilter because URI.getPort returns an int, which is -1 when the URI has
     * no port.
     */
    public IntegerFilter port;
    public StringFilter rawPath;
    public StringFilter path;
    public StringFilter rawQuery;
    public StringFilter query;
    public StringFilter rawFragment;
    public StringFilter fragment;
    public StringFilter asciiString;

  }

}
