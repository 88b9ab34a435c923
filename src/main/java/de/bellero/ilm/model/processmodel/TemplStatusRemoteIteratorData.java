/*
 * Maps the RemoteIteratorData content for template statuses onto the public templStatuses list.
 * The getter returns it as is, and the setter overwrites the reference.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TemplStatusRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class TemplStatusRemoteIteratorData extends RemoteIteratorData<TemplateStatus> {

  private static final long serialVersionUID = 1L;

  // Element constraints apply only during Bean Validation; the list may be null or empty.
  public List<@NotNull @Valid TemplateStatus> templStatuses;

  // Returns null until a list has been set or deserialized.
  @Override
  public List<TemplateStatus> getContentAbstract() {
    return templStatuses;
  }

  @Override
  public void setContentAbstract(List<TemplateStatus> content) {
    this.templStatuses = content;
  }

}
