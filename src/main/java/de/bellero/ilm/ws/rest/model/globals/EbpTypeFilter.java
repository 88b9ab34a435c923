/*
 * Declares for the OpenAPI schema that an EBPType filter is given as one value, an array, an in
 * object or a notIn object.
 */
package de.bellero.ilm.ws.rest.model.globals;

import de.bellero.adept2.model.globals.EBPType;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

@Schema(oneOf = {EBPType.class, EBPType[].class, EbpTypeFilter.EbpTypeIn.class, EbpTypeFilter.EbpTypeNotIn.class})
public interface EbpTypeFilter extends AtomicAttributeFilter<EBPType> {

    public static class EbpTypeIn {
        /**
         * Bean Validation requires at least one entry and no null entries, here and in notIn.
         */
        @NotEmpty
        public List<@NotNull EBPType> in;
    }

    public static class EbpTypeNotIn {
        @NotEmpty
        public List<@NotNull EBPType> notIn;
    }
}
