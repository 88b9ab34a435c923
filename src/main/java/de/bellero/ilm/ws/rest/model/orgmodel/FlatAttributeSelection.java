/*
 * Marker type for the condition on a single attribute in an entity selection. The schema documents
 * it as exactly one of the flat long, double, string or instant filters.
 */
package de.bellero.ilm.ws.rest.model.orgmodel;

import de.bellero.ilm.ws.rest.model.filter.FlatDoubleFilter;
import de.bellero.ilm.ws.rest.model.filter.FlatInstantFilter;
import de.bellero.ilm.ws.rest.model.filter.FlatLongFilter;
import de.bellero.ilm.ws.rest.model.filter.FlatStringFilter;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(oneOf = {
  FlatLongFilter.class,
  FlatDoubleFilter.class,
  FlatStringFilter.class,
  FlatInstantFilter.class
})
public interface FlatAttributeSelection {

}
