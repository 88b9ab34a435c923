/*
 * Activity reference that also carries a data container. It is itself a deduction base whose one
 * declared subtype, ActivityRefWithDcSpData, differs by the extra sp4Dc property.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.model.datamanagement.WritingDataContainer;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({
   @Type(ActivityRefWithDcSpData.class)
})
public class ActivityRefWithDcData extends ActivityReferenceData {
  private static final long serialVersionUID = 1L;

  // The container is required and validated in depth, so an invalid container fails validation of
  // the whole reference.
  @NotNull
  @Valid
  public WritingDataContainer dc;
}
