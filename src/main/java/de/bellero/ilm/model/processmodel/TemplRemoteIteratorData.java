/*
 * Binds the RemoteIteratorData content accessors for full Template objects to the public templs
 * list, reading and writing the same reference.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TemplRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class TemplRemoteIteratorData extends RemoteIteratorData<Template> {

  private static final long serialVersionUID = 1L;

  // Each Template inside is validated in cascade, which checks its own @NotNull fields such as id,
  // name, supervisor, startNodeId and endNodeId.
  public List<@NotNull @Valid Template> templs;

  @Override
  public List<Template> getContentAbstract() {
    return templs;
  }

  @Override
  public void setContentAbstract(List<Template> content) {
    templs = content;
  }

}
