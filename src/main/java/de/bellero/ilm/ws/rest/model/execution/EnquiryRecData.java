/*
 * Enquiry that names its recipients; the list must not be empty, and each entry must be non-null
 * and is validated in depth.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

@JsonSubTypes({
})
public class EnquiryRecData extends EnquiryData {
  private static final long serialVersionUID = 1L;

  @NotEmpty
  public List<@NotNull @Valid QualifiedAgent> recipients;
}
