/*
 * Data for creating an instance, with the subtype deduced from its properties:
 * notificationCallback selects InstanceCreationRestData and sseConn selects
 * InstanceCreationSseData.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.ilm.model.datamanagement.DataContainer;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.net.URI;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({
   @Type(InstanceCreationRestData.class),
   @Type(InstanceCreationSseData.class)
})
public class InstanceCreationData implements Serializable {
  private static final long serialVersionUID = 1L;

  // Holds the runtime class's simple name, for example "InstanceCreationSseData", and an empty
  // value fails @Size(min = 1).
  @Size(min = 1)
  public String subClass = getClass().getSimpleName();

  // Optional container, validated in depth only when it is given.
  @Valid
  public DataContainer dc;

  public ExecutionMode execMode;

  // The list may be absent, but it may not contain null URIs.
  public List<@NotNull URI> rtMgr;
}
