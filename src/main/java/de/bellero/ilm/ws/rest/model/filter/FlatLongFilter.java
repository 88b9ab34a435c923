/*
 * Lists the long filter shapes that allow no nesting: a bare value or a single operator object,
 * with arrays and and/or combinations excluded.
 */
package de.bellero.ilm.ws.rest.model.filter;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema( oneOf = {Long.class, LongFilter.LongEq.class, LongFilter.LongNe.class, LongFilter.LongLt.class, LongFilter.LongLe.class, LongFilter.LongGe.class, LongFilter.LongGt.class} )
public interface FlatLongFilter extends AtomicAttributeFilter<Long> {

}
