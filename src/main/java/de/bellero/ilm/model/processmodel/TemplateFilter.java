package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgentFilter;
import de.bellero.ilm.model.common.UserAttributesFilter;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.filter.StringFilter;
import de.bellero.ilm.util.UuidFilter;

import java.io.Serializable;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Describes a query over Template objects as a tree: TemplateSelection leaves restrict single
 * template attributes, and AndTemplFilter and OrTemplFilter combine nested TemplateFilter
 * instances through the generic MultipleFilter classes. All three subtypes are listed for both
 * JAXB and Jackson, so either binding can produce the concrete class. With DEDUCTION, Jackson
 * writes no type property and picks the subtype from which JSON properties are present.
 */
@XmlType(name = "TemplateFilter")
@XmlSeeAlso({ TemplateFilter.AndTemplFilter.class, TemplateFilter.OrTemplFilter.class,
    TemplateFilter.TemplateSelection.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({ @JsonSubTypes.Type(TemplateFilter.AndTemplFilter.class),
    @JsonSubTypes.Type(TemplateFilter.OrTemplFilter.class),
    @JsonSubTypes.Type(TemplateFilter.TemplateSelection.class) })
public interface TemplateFilter extends AtomicAttributeFilter<Template> {

  // The @Valid element type marks each nested filter for cascaded validation, and because that
  // type is TemplateFilter, And and Or nodes may nest inside each other.
  @XmlType(name = "AndTemplFilter")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  public static class AndTemplFilter extends MultipleFilter.AndFilter<Template, @Valid TemplateFilter>
      implements TemplateFilter {

    private static final long serialVersionUID = 1L;

  }

  // Built the same way as AndTemplFilter but on MultipleFilter.OrFilter, so its children are again
  // any TemplateFilter.
  @XmlType(name = "OrTemplFilter")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  public static class OrTemplFilter extends MultipleFilter.OrFilter<Template, @Valid TemplateFilter>
      implements TemplateFilter {

    private static final long serialVersionUID = 1L;

  }

  // Each field is named after the Template attribute it targets. locName, locDesc,
  // locInstNameTempl, edges, confEntries, confValues, testConfValues and status have no
  // counterpart here.
  @XmlType(name = "TemplateSelection")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  public static class TemplateSelection implements TemplateFilter, Serializable {

    private static final long serialVersionUID = 1L;

    public UuidFilter id;

    public StringFilter name;
    
    public StringFilter desc;

    public StringFilter processType;

    /**
     * A filter for the version of templates; <code>null</code> will not restrict the templates returned.
     */
    public StringFilter version;

    /**
     * Restriction for the supervisor (agent) of the templates returned. <code>null</code> means no restriction.
     */
    public QualifiedAgentFilter supervisor;

    public StringFilter instNameTempl;

    public CollectionPmpFilter inParams;

    public CollectionPmpFilter outParams;

    public CollectionNodeFilter nodes;

    public CollectionDeFilter dataElements;

    public CollectionSdeFilter dataEdges;

    public UserAttributesFilter userAttributes;

  }

}
