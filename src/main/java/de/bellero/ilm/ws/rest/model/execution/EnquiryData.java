/*
 * Enquiry attached to an activity, with the JSON subtype deduced from the properties present; a
 * recipients property selects EnquiryRecData.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({
   @Type(EnquiryRecData.class)
})
public class EnquiryData implements Serializable {
  private static final long serialVersionUID = 1L;

  // Filled with the runtime class's simple name, for example "EnquiryRecData", and must not be
  // empty.
  @Size(min = 1)
  public String subClass = getClass().getSimpleName();

  @NotNull
  @Valid
  public EbpInstanceReference act;

  // Optional text with no constraint, so null and empty strings both pass validation.
  public String text;
}
