package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Carries a subset of the fields of Template plus required usage flags; the flags are boxed, so
 * null is rejected only by validation, not by the type.
 */
@XmlType(name = "TemplateReference")
public class TemplateReference implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Required in the XML schema and for validation.
   */
  @NotNull
  @XmlElement(required = true)
  public UUID id;

  /**
   * The process type the read template reference belongs to; possibly <code>null</code>
   */
  public String processType;

  /**
   * Unlike name, no constraint applies; null is allowed.
   */
  public String version;

  @NotNull
  @XmlElement(required = true)
  public String name;

  /**
   * Same map rules as in Template: nillable wrapper, non-blank keys, non-empty values.
   */
  @XmlElementWrapper(nillable = true)
  public Map<@NotBlank String, @NotEmpty String> locName;

  public String desc;
  
  @XmlElementWrapper(nillable = true)
  public Map<@NotBlank String, @NotEmpty String> locDesc;

  @NotNull
  @XmlElement(required = true)
  @Valid
  public QualifiedAgent supervisor;

  /**
   * Maps the parameter names to the input parameter definitions of the underlying template.
   * <p>
   * The content of this field may be empty as well as <code>null</code>, stating that there are no input parameters.
   */
  @XmlElementWrapper(nillable = true)
  public Map<@NotEmpty String, @NotNull @Valid ProcessModelParameter> inParams;

  /**
   * Maps the parameter names to the output parameter definitions of the underlying template.
   * <p>
   * The content of this field may be empty as well as <code>null</code>, stating that there are no output parameters.
   */
  @XmlElementWrapper(nillable = true)
  public Map<@NotEmpty String, @NotNull @Valid ProcessModelParameter> outParams;

  /**
   * All flags below are required in XML; unboxing one to boolean without a null check throws if
   * validation was skipped.
   */
  @NotNull
  @XmlElement(required = true)
  public Boolean tlUsable;

  @NotNull
  @XmlElement(required = true)
  public ProcessConstants.TemplateUsage usageAsSubprocess;

  @NotNull
  @XmlElement(required = true)
  public Boolean tlInstantiable;

  @NotNull
  @XmlElement(required = true)
  public Boolean spInstantiable;

  @NotNull
  @XmlElement(required = true)
  public Boolean tlOutdated;

  @NotNull
  @XmlElement(required = true)
  public Boolean spOutdated;

  @NotNull
  @XmlElement(required = true)
  public Boolean tlInstanceChangeable;

  @NotNull
  @XmlElement(required = true)
  public Boolean spInstanceChangeable;

  @NotNull
  @XmlElement(required = true)
  public Boolean derivable;

  @NotNull
  @XmlElement(required = true)
  public Boolean tlMigratableTo;

  @NotNull
  @XmlElement(required = true)
  public Boolean spMigratableTo;

  @NotNull
  @XmlElement(required = true)
  public ProcessConstants.TemplateBuildtimeState buildtimeState;

  /**
   * Maps the attribute names to the attribute values of the corresponding business process.
   */
  @XmlElementWrapper(nillable = true)
  public Map<@NotBlank String, @NotNull String> userAttributes;

}
