/*
 * Holds template statuses for an InitialRemoteIteratorData, exposing the public templStatuses list
 * through the abstract content getter and setter without copying it.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TemplStatusInitialRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class TemplStatusInitialRemoteIteratorData extends InitialRemoteIteratorData<TemplateStatus> {

  private static final long serialVersionUID = 1L;

  // The list may be null, since nothing initialises it; only its elements are required to be
  // non-null and are validated.
  public List<@NotNull @Valid TemplateStatus> templStatuses;

  @Override
  public List<TemplateStatus> getContentAbstract() {
    return templStatuses;
  }

  // Keeps the caller's list itself, so the caller and this object share any later changes.
  @Override
  public void setContentAbstract(List<TemplateStatus> content) {
    this.templStatuses = content;
  }

}
