/*
 * Models filters over administrative worklist items as a tree: AND and OR nodes over nested
 * filters, a field-by-field selection, and two fixed enum selections. Jackson picks the concrete
 * type by deduction from the JSON properties rather than from a type id. The nested
 * TypeResolverBuilder, named in @JsonTypeResolver, supplies AdminWorklistItemTypeDeserialiser for
 * that deduction, and that deserialiser is handed the enum class so enum constants can come back
 * as filters. The XML and JSON subtype lists name the same four types, so a new filter kind has to
 * be added to both.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;

import de.bellero.ilm.model.execution.InputDataContextFilter;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.Deserialisers;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.filter.StringFilter;
import de.bellero.ilm.util.CollectionUuidFilter;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.util.Collection;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * interface for administrative worklist item filter objects
 */


@XmlType(name = "AdministrativeWorklistItemFilter")
@XmlSeeAlso({
    AdministrativeWorklistItemFilter.AndAwiFilter.class, AdministrativeWorklistItemFilter.OrAwiFilter.class,
    AdministrativeWorklistItemFilter.AdministrativeWorklistItemSelection.class,
    AdministrativeWorklistItemFilter.PredefinedAdministrativeWorklistItemSelection.class
})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(AdministrativeWorklistItemFilter.TypeResolverBuilder.class)
@JsonSubTypes({
    // Deduction can only choose among the types listed here, so this list must stay in step with
    // the XmlSeeAlso list above.
    @JsonSubTypes.Type(AdministrativeWorklistItemFilter.AndAwiFilter.class),
    @JsonSubTypes.Type(AdministrativeWorklistItemFilter.OrAwiFilter.class),
    @JsonSubTypes.Type(AdministrativeWorklistItemFilter.AdministrativeWorklistItemSelection.class),
    @JsonSubTypes.Type(AdministrativeWorklistItemFilter.PredefinedAdministrativeWorklistItemSelection.class),
})
public interface AdministrativeWorklistItemFilter
    extends AtomicAttributeFilter<AdministrativeWorklistItem> {

  // Each constant is itself an AdministrativeWorklistItemFilter, so a single constant can stand as
  // a complete filter or as a child of an AND or OR node.
  @XmlType(name = "PredefinedAdministrativeWorklistItemSelection")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  public enum PredefinedAdministrativeWorklistItemSelection implements AdministrativeWorklistItemFilter {
    NO_TL,
    TL_ONLY;
  }



  // Its type parameters are the filtered item type, the filter interface, the enum type and the
  // deserialiser's own type, in that order.
  public static
    class AdminWorklistItemTypeDeserialiser extends Deserialisers.EnumValueTypeDeserialiser<
        AdministrativeWorklistItem, AdministrativeWorklistItemFilter,
          PredefinedAdministrativeWorklistItemSelection, AdminWorklistItemTypeDeserialiser>
  {
    private static final long serialVersionUID = 1L;

    public AdminWorklistItemTypeDeserialiser (JavaType bt, TypeIdResolver idRes,
        JavaType defaultImpl, DeserializationConfig config, Collection<NamedType> subtypes)
    {
      // Passing the enum class tells the base deserialiser which enum constants this filter type
      // can produce.
      super(bt, idRes, defaultImpl, config, subtypes,
          PredefinedAdministrativeWorklistItemSelection.class);
    }
    /**
     * Creates a copy of src for the given property and leaves all state handling to the base
     * class.
     */
    public AdminWorklistItemTypeDeserialiser (AdminWorklistItemTypeDeserialiser src,
        BeanProperty property)
    {
      super(src, property);
    }

    @Override
    protected  AdministrativeWorklistItemFilter convertEnum(
        PredefinedAdministrativeWorklistItemSelection enumValue)
    {
      // The value is returned unchanged because the enum already implements the filter interface.
      return enumValue;
    }
  }


  // Joins nested filters with AND. The @Valid on the element type makes bean validation check each
  // nested filter as well.
  @XmlType(name = "AndAwiFilter")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  public static class AndAwiFilter extends MultipleFilter.AndFilter<
      AdministrativeWorklistItem, @Valid AdministrativeWorklistItemFilter>
      implements AdministrativeWorklistItemFilter
  {
    private static final long serialVersionUID = 1L;
  }


  // Works like AndAwiFilter but joins the nested filters with OR.
  @XmlType(name = "OrAwiFilter")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  public static class OrAwiFilter extends MultipleFilter.OrFilter<
      AdministrativeWorklistItem, @Valid AdministrativeWorklistItemFilter>
      implements AdministrativeWorklistItemFilter
  {
    private static final long serialVersionUID = 1L;
  }


  // Adds the fields that only administrative items have to the shared selection base. Each field
  // holds a filter for the item property of the same name.
  @XmlType(name = "AdministrativeWorklistItemSelection")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  public static class AdministrativeWorklistItemSelection extends WorklistItemFilter.AbstractWorklistItemSelection<AdministrativeWorklistItem>
      implements AdministrativeWorklistItemFilter
  {
    private static final long serialVersionUID = 1L;

    /**
     * Properties of the {@link SystemWorklistGroup} to be selected using this filter.
     * Properties in this filter are connected by AND conditions.
     */
    public CollectionUuidFilter worklistIds;

    /**
     * Properties of the target {@link StaffAssignmentRule} to be selected using this filter.
     */
    public StringFilter staffAssignmentRule;

    /**
     * Properties of the target {@link EmbeddedProcess} of event type ESCALATION to be selected
     * using this filter.
     */
    public StringFilter escalationHandlingProcedureId;

    /**
     * Properties of the target {@link EmbeddedProcess} of event type DISTRIBUTION to be selected
     * using this filter.
     * @see #escalationHandlingProcedureId
     */
    public StringFilter distributionHandlingProcedureId;

    /**
     * Properties of the target {@link EmbeddedProcess} of event type DELEGATION to be selected
     * using this filter.
     * @see #escalationHandlingProcedureId
     */
    public StringFilter delegationHandlingProcedureId;

    /**
     * Sequence of {@link QualifiedAgent}s that have already delegated the work item.
     */
    public CollectionDelFilter delegationHistory;

    /** Properties of the assigned {@link InputDataContext}.*/
    public InputDataContextFilter attachedDataContext;
  }



  // Package-private; Jackson reaches it only through @JsonTypeResolver on the interface. Only the
  // deducing path is overridden, so everything else comes from MostCommonTypeResolverBuilder.
  static class TypeResolverBuilder extends MostCommonTypeResolverBuilder {


    @Override
    protected TypeDeserializer createDeducingDeserialiser (
        DeserializationConfig config, JavaType baseType, Collection<NamedType> subtypes,
        TypeIdResolver idRes, JavaType defaultImpl)
    {
      // Builds a new deserialiser on each call. The arguments are reordered to fit the
      // constructor, which takes config fourth rather than first.
      return new AdminWorklistItemTypeDeserialiser(baseType, idRes, defaultImpl, config, subtypes);
    }
  }
}
