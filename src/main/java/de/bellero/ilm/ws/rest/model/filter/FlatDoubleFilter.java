/*
 * Lists the double filter shapes that allow no nesting for the OpenAPI schema: a bare value or one
 * operator object, with no arrays and no and/or, so the filter stays one level deep.
 */
package de.bellero.ilm.ws.rest.model.filter;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema( oneOf = {Double.class, DoubleFilter.DoubleEq.class, DoubleFilter.DoubleNe.class, DoubleFilter.DoubleLt.class, DoubleFilter.DoubleLe.class, DoubleFilter.DoubleGe.class, DoubleFilter.DoubleGt.class} )
public interface FlatDoubleFilter extends AtomicAttributeFilter<Double> {

}
