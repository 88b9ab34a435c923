package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.common.AfConfiguration;
import de.bellero.ilm.model.common.ConfigurationDescEntry;

import java.io.Serializable;
import java.util.List;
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
 * The constraint annotations are only checked when a Bean Validation validator is run, so
 * assigning to the public fields accepts any value.
 */
@XmlType(name = "Template")
public class Template implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Required both in the XML schema and for validation, like name and supervisor.
   */
  @NotNull
  @XmlElement(required = true)
  public UUID id;

  /**
   * Only null is rejected; unlike the keys of the localised maps, an empty or blank name passes
   * validation.
   */
  @NotNull
  @XmlElement(required = true)
  public String name;
  
  /**
   * The wrapper is nillable, so in XML a null map stays distinguishable from an empty one; keys
   * must not be blank and values must not be empty.
   */
  @XmlElementWrapper(nillable = true)
  public Map<@NotBlank String, @NotEmpty String> locName;

  /**
   * Optional; no constraint applies, so null and empty are both accepted.
   */
  public String desc;
  
  /**
   * Same key and value rules as locName.
   */
  @XmlElementWrapper(nillable = true)
  public Map<@NotBlank String, @NotEmpty String> locDesc;

  /**
   * The process type the read template belongs to; possibly <code>null</code>
   */
  public String processType;

  /**
   * The version information of the template or <code>null</code> if there is none.
   */
  public String version;

  @NotNull
  @XmlElement(required = true)
  @Valid
  public QualifiedAgent supervisor;

  /**
   * Optional; localised variants go in locInstNameTempl with the same map rules as locName.
   */
  public String instNameTempl;
  
  /**
   * A null map is written as a nil wrapper element.
   */
  @XmlElementWrapper(nillable = true)
  public Map<@NotBlank String, @NotEmpty String> locInstNameTempl;

  /**
   * Maps the ID of each structural node to node. The {@link Integer} keys have to denote the node IDs; they are
   * numbered in a range starting at 0, and the set of IDs has no interruptions. It is required that there is <i>exactly
   * one</i> start node and <i>exactly one</i> corresponding end node; see {@link #startNodeId} and {@link #endNodeId}.
   */
  public Map<@NotNull Integer, @NotNull @Valid StructuralNode> nodes;

  /**
   * The ID of the single start node.
   */
  @NotNull
  @XmlElement(required = true)
  public Integer startNodeId;

  /**
   * The ID of the single end node corresponding to the start node.
   */
  @NotNull
  @XmlElement(required = true)
  public Integer endNodeId;

  /**
   * Contains all (structural) control edges of the process model of the template. The start and end IDs, of which there
   * shall be all referred to by all edges, shall match nodes in {@link #nodes}.
   */
  @NotEmpty
  @XmlElement(required = true)
  public List<@NotNull @Valid StructuralEdge> edges;

  /**
   * Maps the ID of each data element to the attributes of that data element. The {@link Integer} keys have to denote
   * the data element IDs; they are numbered in a range starting at 0, and the set of IDs has no interruptions.
   * <p>
   * The field may be <code>null</code>, which denotes that there are no data elements, otherwise it shall be not empty.
   */
  @XmlElementWrapper(nillable = true)
  public Map<@NotNull Integer, @NotNull @Valid DataElement> dataElements;

  /**
   * Holds all (structural) data edges of the process model of the template. The field may be <code>null</code>, which
   * indicates that there are no data edges.
   */
  public List<@NotNull @Valid StructuralDataEdge> dataEdges;

  /**
   * Contains the process-model parameters that are inputs to the corresponding business process managed by this
   * template. Each parameter shall have a unique identifier (i.e. the name) as key. If there are no input parameters,
   * this is <code>null</code> or the map shall be empty.
   */
  @XmlElementWrapper(nillable = true)
  public Map<@NotEmpty String, @NotNull @Valid ProcessModelParameter> inParams;

  /**
   * Contains the process-model parameters that are outputs from the corresponding business process managed by this
   * template. Each parameter shall have a unique identifier (i.e. the name) as key. If there are no output parameters,
   * this is <code>null</code> or the map shall be empty.
   */
  @XmlElementWrapper(nillable = true)
  public Map<@NotEmpty String, @NotNull @Valid ProcessModelParameter> outParams;

  /**
   * Contains the configuration parameter definitions for the corresponding business process. Each parameter shall have
   * a unique name as key. The map may be <code>null</code> or empty indicating that there are no such parameters.
   */
  @XmlElementWrapper(nillable = true)
  public Map<@NotEmpty String, @Valid ConfigurationDescEntry> confEntries;

  /**
   * Contains the values of the configuration entries (see {@link #confEntries}) that are used within {@link #id} by
   * default during process execution. If there are no values, this shall be <code>null</code>, or a 2-tuple of
   * <code>null</code> and the values (for {@link #confEntries}).
   */
  @Valid
  public AfConfiguration confValues;

  /**
   * Contains the configuration parameter values for the corresponding business process that are used when testing.
   * Normally in tests these values shall be used instead of {@link #confValues} if they are not <code>null</code>. At
   * least the first element of this configuration shall be <code>null</code>, storing an invalid entry number. In this
   * entry are all configuration property keys stored that have altered values in this test configuration. Please note:
   * the entry set may be empty. If there are no test values, this shall be <code>null</code> or a 2-tuple of
   * <code>null</code> and an empty configuration set.
   */
  @Valid
  public AfConfiguration testConfValues;

  /**
   * Maps the attribute names to the attribute values of the corresponding business process.
   */
  @XmlElementWrapper(nillable = true)
  public Map<@NotBlank String, @NotNull String> userAttributes;

  /**
   * The status of this template; possibly <code>null</code> indicating that not (yet) known.
   * <p>
   * WARNING: In action methods which return templates in general this must be <code>null</code>; only in the
   * read-action for a single template the status shall be filled.
   */
  @Valid
  public TemplateStatus status;

}
