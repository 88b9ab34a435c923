/*
 * Describes for the OpenAPI schema the JSON shapes a template filter may take: an and list, an or
 * list, or a selection of per-attribute filters. The nested classes only document these shapes,
 * while the interface itself extends AtomicAttributeFilter typed to itself.
 */
package de.bellero.ilm.ws.rest.model.processmodel;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.ws.rest.base.sessionmanagement.QualifiedAgentFilter;
import de.bellero.ilm.ws.rest.model.common.UserAttributesFilter;
import de.bellero.ilm.ws.rest.model.filter.StringFilter;
import de.bellero.ilm.ws.rest.util.UuidFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;

/**
 * oneOf lists the three shape classes, so a filter document must match exactly one of them.
 */
@Schema(oneOf = {TemplateFilter.AndTemplFilter.class, TemplateFilter.OrTemplFilter.class,
    TemplateFilter.TemplateSelection.class})
public interface TemplateFilter extends AtomicAttributeFilter<TemplateFilter> {

    class AndTemplFilter {

        /**
         * Typed Object so the schema comes only from the annotation, whose reference back to
         * TemplateFilter allows arbitrary nesting; at least one element is required.
         */
        @NotEmpty
        @ArraySchema(schema = @Schema(ref = "TemplateFilter"), items = @Schema(ref = "TemplateFilter"), minItems = 1)
        public Object and;
    }

    class OrTemplFilter {

        @NotEmpty
        @ArraySchema(schema = @Schema(ref = "TemplateFilter"), items = @Schema(ref = "TemplateFilter"), minItems = 1)
        public Object or;
    }

    // Each field filters one template attribute; the parameter, node, data element and data edge
    // fields take collection filters.
    class TemplateSelection {

        public UuidFilter id;
        public StringFilter name;
        public StringFilter desc;

        public StringFilter processType;
        public StringFilter version;
        public QualifiedAgentFilter supervisor;
        public StringFilter instNameTempl;

        public CollectionPmpFilter inParam;
        public CollectionPmpFilter outParam;

        public CollectionNodeFilter nodes;
        public CollectionDeFilter dataElements;
        public CollectionSdeFilter dataEdges;

        public UserAttributesFilter userAttributes;
    }

}
