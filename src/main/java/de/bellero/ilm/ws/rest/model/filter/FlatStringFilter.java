/*
 * Lists the string filter shapes that allow no nesting, a bare string or one operator object,
 * covering all nine string operators but leaving out arrays and and/or.
 */
package de.bellero.ilm.ws.rest.model.filter;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema( oneOf = {String.class, StringFilter.StringEq.class, StringFilter.StringNe.class, StringFilter.StringiEq.class, StringFilter.StringiNe.class, StringFilter.StringRegExp.class, StringFilter.StringLike.class, StringFilter.StringUnlike.class, StringFilter.StringiLike.class, StringFilter.StringiUnlike.class} )
public interface FlatStringFilter extends AtomicAttributeFilter<String> {

}
