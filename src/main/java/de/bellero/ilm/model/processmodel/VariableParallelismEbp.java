package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "VariableParallelismEbp")
@XmlSeeAlso({})
@JsonSubTypes({})
public class VariableParallelismEbp extends ExecutableBusinessProcess {

  private static final long serialVersionUID = 1L;

  /**
   * The input parameters of this EBP. Even though the EBP can actually get a variable number of input parameter
   * bindings, only one input parameter is allowed to be declared here.
   */
  @NotEmpty
  public Map<@NotEmpty String, @NotNull @Valid ProcessModelParameter> indexedInParams;

  // Validation cascades into LightWeightProcess; null is rejected first.
  @NotNull
  @XmlElement(required = true)
  @Valid
  public LightWeightProcess lwp;

}
