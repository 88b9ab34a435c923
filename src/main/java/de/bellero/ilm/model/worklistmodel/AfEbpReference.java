package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.adept2.model.globals.EBPType;
import de.bellero.ilm.model.common.ExecutionControlProperties;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.net.URI;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * base class for reference to an EBP instance in BelleRo.
 */
@XmlType(name = "AfEbpReference")
@XmlSeeAlso({ AfActivityReference.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({ @JsonSubTypes.Type(AfActivityReference.class) })
public class AfEbpReference extends AfInstanceReference
{
  // Deduction picks AfActivityReference only when its extra properties are present. nodeId and
  // nodeIteration are required here in every case. runtimeManagerUris may itself be null, but its
  // elements must be non-null. A new subclass must be added to both @XmlSeeAlso and @JsonSubTypes
  // above, because each class lists only its direct subclass.
  private static final long serialVersionUID = 1L;

  /** The type of the referenced EBP instance */
  @NotNull
  @XmlElement(required = true)
  public EBPType type;

  /**
   * The node (activity or block) ID in the BelleRo instance, if the task refers to an
   * "ActivityInstance" (or BlockInstance) in BelleRo. This node ID identifies the referred
   * activity (or block) in the (selected) template from which the instance was instantiated.
   */
  @NotNull
  @XmlElement(required = true)
  public Integer nodeId;

  /**
   * The node iteration ID in the BelleRo instance, if the task refers to an "ActivityInstance"
   * (or BlockInstance) in BelleRo. This node iteration ID identifies the referred activity (or
   * block) in the iteration in the referenced BelleRo process instance.
   */
  @NotNull
  @XmlElement(required = true)
  public Integer nodeIteration;

  /**
   * Contains the URIs for the Runtime Manager that should be able to resolve this reference (if
   * not {@code null}). Typically this is only set if no {@link ExecutionManager} URI is given which
   * runs the BelleRo Instance, e.g. when directly referencing Smart Activity Instances.
   */
  public List<@NotNull URI> runtimeManagerUris;

  /**
   * The execution control properties of the activity. The resume times of the properties might only be an
   * approximation if the execution manager is not reachable.
   */
  @NotNull
  @XmlElement(required = true)
  @Valid
  public ExecutionControlProperties execControlProps;
}
