/*
 * Filter on Enquiry attributes whose JSON shape is published as oneOf five alternatives: an and
 * list, an or list, a selection of attribute filters, or a null comparison through eq or ne. The
 * nested classes only describe these shapes for the schema.
 */
package de.bellero.ilm.ws.rest.model.execution;

import de.bellero.ilm.model.execution.Enquiry;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.ws.rest.base.sessionmanagement.CollectionQaFilter;
import de.bellero.ilm.ws.rest.base.sessionmanagement.QualifiedAgentFilter;
import de.bellero.ilm.ws.rest.model.filter.StringFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.Null;

@Schema(
   oneOf = {
      EnquiryFilter.AndEnqFilter.class, EnquiryFilter.OrEnqFilter.class, EnquiryFilter.EnquirySelection.class,
      EnquiryFilter.EnquiryNullEq.class, EnquiryFilter.EnquiryNullNe.class
   }
)
public interface EnquiryFilter extends AtomicAttributeFilter<Enquiry> {

  class AndEnqFilter {
    /**
     * Typed as Object so the schema can refer back to EnquiryFilter by name, which lets and lists
     * nest recursively; at least one element is required.
     */
    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "EnquiryFilter"), items = @Schema(ref = "EnquiryFilter"), minItems = 1)
    public Object and;
  }

  class OrEnqFilter {
    /**
     * Same as the and list, but with the or key; it also nests recursively and needs at least one
     * element.
     */
    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "EnquiryFilter"), items = @Schema(ref = "EnquiryFilter"), minItems = 1)
    public Object or;
  }

  // Each field filters one Enquiry attribute with a filter type suited to it, and any field may be
  // left out.
  class EnquirySelection {
    public QualifiedAgentFilter originator;
    public CollectionQaFilter recipients;
    public StringFilter question;
    public StringFilter reply;
    public QualifiedAgentFilter replier;
  }

  class EnquiryNullEq {
    /**
     * The only valid value for eq is JSON null.
     */
    @Null
    public String eq;
  }

  class EnquiryNullNe {
    /**
     * As with eq, ne accepts only JSON null.
     */
    @Null
    public String ne;
  }

}
