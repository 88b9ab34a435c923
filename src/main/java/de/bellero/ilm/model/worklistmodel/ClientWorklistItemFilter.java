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

import de.bellero.ilm.base.sessionmanagement.CollectionQaFilter;
import de.bellero.ilm.model.common.UserAttributesFilter;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.Deserialisers;
import de.bellero.ilm.model.filter.InstantFilter;
import de.bellero.ilm.model.filter.IntegerFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.filter.StringFilter;
import de.bellero.ilm.util.UuidFilter;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.util.Collection;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * interface for client worklist item filter objects
 */
@XmlType(name = "ClientWorklistItemFilter")
@XmlSeeAlso({
    // JAXB learns the concrete filter types only from this list. It must stay in step with the
    // @JsonSubTypes list below, so a new filter type has to be added to both.
    ClientWorklistItemFilter.AndCwiFilter.class, ClientWorklistItemFilter.OrCwiFilter.class,
    ClientWorklistItemFilter.ClientWorklistItemSelection.class,
    ClientWorklistItemFilter.PredefinedClientWorklistItemSelection.class
})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(ClientWorklistItemFilter.TypeResolverBuilder.class)
@JsonSubTypes({
    // With DEDUCTION, the subtype is chosen from the property names present in the JSON. The enum
    // constants have none, hence the custom resolver further down.
    @JsonSubTypes.Type(ClientWorklistItemFilter.AndCwiFilter.class),
    @JsonSubTypes.Type(ClientWorklistItemFilter.OrCwiFilter.class),
    @JsonSubTypes.Type(ClientWorklistItemFilter.ClientWorklistItemSelection.class),
    @JsonSubTypes.Type(ClientWorklistItemFilter.PredefinedClientWorklistItemSelection.class),
})
public interface ClientWorklistItemFilter extends AtomicAttributeFilter<ClientWorklistItem> {

  /**
   * predefined worklist item selections 
   */
  @XmlType(name = "PredefinedWorklistItemSelection")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  public enum PredefinedClientWorklistItemSelection implements ClientWorklistItemFilter {
    // Jackson and JAXB map constants by name by default, so renaming one changes the value clients
    // send. The XML type name of this enum is the one given above, not the Java name.
    NO_TL,
    TL_ONLY;
  }



  // Type arguments are the item type, the filter interface, the predefined enum and this class
  // itself. The enum class reaches the superclass through the first constructor.
  public static
    class ClientWorklistItemTypeDeserialiser extends Deserialisers.EnumValueTypeDeserialiser<
        ClientWorklistItem, ClientWorklistItemFilter, PredefinedClientWorklistItemSelection,
        ClientWorklistItemTypeDeserialiser>
  {
    /**
     * The superclass chain is Serializable. Changing this value makes previously serialised
     * instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Called from TypeResolverBuilder.createDeducingDeserialiser with Jackson's arguments, plus
     * the predefined enum class.
     */
    public ClientWorklistItemTypeDeserialiser (JavaType bt, TypeIdResolver idRes,
        JavaType defaultImpl, DeserializationConfig config, Collection<NamedType> subtypes)
    {
      super(bt, idRes, defaultImpl, config, subtypes,
          PredefinedClientWorklistItemSelection.class);
    }
    /**
     * Copy constructor taking over the state of src for use with the given bean property.
     */
    public ClientWorklistItemTypeDeserialiser (ClientWorklistItemTypeDeserialiser src,
        BeanProperty property)
    {
      super(src, property);
    }

    /**
     * Each constant already is a ClientWorklistItemFilter, so it is returned unchanged. Null
     * yields null.
     */
    @Override
    protected  ClientWorklistItemFilter convertEnum(
        PredefinedClientWorklistItemSelection enumValue)
    {
      return enumValue;
    }
  }


  // Concrete, non-generic subclass that gives deduction and JAXB a fixed element type. @Valid
  // cascades validation into every operand.
  @XmlType(name = "AndCwiFilter")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  public static class AndCwiFilter extends MultipleFilter.AndFilter<
      ClientWorklistItem, @Valid ClientWorklistItemFilter>
      implements ClientWorklistItemFilter
  {
    private static final long serialVersionUID = 1L;
  }


  // The XML type name differs from the class name and is what appears in the schema. Changing
  // either name alters the wire format.
  @XmlType(name = "OrCwWiFilter")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  public static class OrCwiFilter extends MultipleFilter.OrFilter<
      ClientWorklistItem, @Valid ClientWorklistItemFilter>
      implements ClientWorklistItemFilter
  {
    private static final long serialVersionUID = 1L;
  }


  /**
   * Selection filter for client worklist items.
   */
  @XmlType(name = "ClientWorklistItemSelection")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  public static class ClientWorklistItemSelection extends WorklistItemFilter.AbstractWorklistItemSelection<ClientWorklistItem>
      implements ClientWorklistItemFilter
  { 
    // Deduction tells this class apart from the And/Or filters by its property names. Renaming or
    // adding fields changes which JSON objects resolve here.
    private static final long serialVersionUID = 1L;
   
    /**
     * Filter the substitutedFrom attribute
     */
    public CollectionQaFilter substitutedFrom;
    
    /**
     * Properties of the {@link ClientWorklist} this {@link ClientWorklistItem} belongs to. 
     * Properties in this filter are connected by AND conditions.
     */
    public UuidFilter worklistId;
    
    /**
     * Properties of the title to be selected using this filter.
     */
    public StringFilter indTitle;
    
    /**
     * Properties of the description to be selected using this filter.
     */
    public StringFilter indDescription;
    
    /**
     * Properties of the priority to be selected using this filter.
     */
    public IntegerFilter indPriority;
    
    /**
     * Properties of the due date to be selected using this filter.
     */
    public InstantFilter indDueDate;
    
    /**
     * Properties of the escalation process ID to be selected using this filter.
     */
    public StringFilter indEscalationProcId;
    
    /**
     * Properties of the resubmission date to be selected using this filter.
     */
    public InstantFilter resubmissionDate;
    
    /**
     * Properties of the escalation date to be selected using this filter.
     */
    public InstantFilter indEscalationDate;
    
    /**
     * Properties of the user-type attributes to be selected using this filter.
     */
    public UserAttributesFilter indUserAttributes;

  }



  // Package-private and reached only through the @JsonTypeResolver annotation above. It changes
  // only the creation of the deducing deserialiser.
  static class TypeResolverBuilder extends MostCommonTypeResolverBuilder {


    @Override
    protected TypeDeserializer createDeducingDeserialiser (
        DeserializationConfig config, JavaType baseType, Collection<NamedType> subtypes,
        TypeIdResolver idRes, JavaType defaultImpl)
    {
      // Replaces the plain deducing deserialiser, which could not resolve the predefined enum
      // values.
      return new ClientWorklistItemTypeDeserialiser(baseType, idRes, defaultImpl, config, subtypes);
    }
  }
}
