/*
 * Lists the instant filter shapes that allow no nesting: a bare Instant or a single operator
 * object from InstantFilter. Arrays and and/or are left out, so the filter cannot nest.
 */
package de.bellero.ilm.ws.rest.model.filter;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

@Schema( oneOf= {Instant.class, InstantFilter.InstantEq.class, InstantFilter.InstantNe.class, InstantFilter.InstantLt.class, InstantFilter.InstantLe.class, InstantFilter.InstantGe.class, InstantFilter.InstantGt.class} )
public interface FlatInstantFilter extends AtomicAttributeFilter<Instant> {

}
