/*
 * Pairs the UUID of an instance with the UUID of its log. The schema and validation both require
 * the two values.
 */
package de.bellero.ilm.model.processmodel;

import java.io.Serializable;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The ID of an instance together with the ID of its log (e.g. of a started or archived instance).
 */
@XmlType(name = "InstIdPair")
public class InstIdPair implements Serializable {

  private static final long serialVersionUID = 1L;

  /** ID of the instance */
  @NotNull
  @XmlElement(required = true)
  public UUID instId;

  /** ID of the log of the instance */
  @NotNull
  @XmlElement(required = true)
  public UUID logId;

}
