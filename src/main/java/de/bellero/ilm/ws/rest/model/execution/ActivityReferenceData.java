/*
 * JSON base shape for a reference to an activity instance. JsonTypeInfo asks Jackson to deduce the
 * subclass from the properties present: dc points to ActivityRefWithDcData, errorCode to
 * ActivityRefWithFailureData and sp to ActivityRefWithSpData. The custom resolver named here takes
 * part in that choice.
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
   @Type(ActivityRefWithDcData.class),
   @Type(ActivityRefWithFailureData.class),
   @Type(ActivityRefWithSpData.class)
})
public class ActivityReferenceData implements Serializable {
  private static final long serialVersionUID = 1L;

  // Set at construction to the runtime class's simple name, so an ActivityRefWithSpData instance
  // starts with subClass "ActivityRefWithSpData"; @Size(min = 1) rejects an empty string.
  @Size(min = 1)
  public String subClass = getClass().getSimpleName();

  // The referenced activity is required and validated in depth.
  @NotNull
  @Valid
  public EbpInstanceReference act;
}
