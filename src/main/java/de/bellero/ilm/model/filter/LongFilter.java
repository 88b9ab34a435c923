package de.bellero.ilm.model.filter;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;

import de.bellero.ilm.model.orgmodel.FlatAttributeSelection;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** @ngdtsType */
@XmlType(name = "LongFilter")
@XmlSeeAlso({LongFilter.AndLongFilter.class, LongFilter.OrLongFilter.class, LongFilter.LongComparison.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(LongFilter.TypeResolverBuilder.class)
@JsonSubTypes({@JsonSubTypes.Type(LongFilter.AndLongFilter.class), @JsonSubTypes.Type(LongFilter.OrLongFilter.class),
    @JsonSubTypes.Type(LongFilter.LongComparison.class)})
public interface LongFilter extends AtomicAttributeFilter<Long>
{

  /** @ngdtsType */
  @XmlType(name = "LongComparison")
  @XmlSeeAlso({LongFilter.LongEq.class, LongFilter.LongNe.class, LongFilter.LongLt.class, LongFilter.LongLe.class,
      LongFilter.LongGe.class, LongFilter.LongGt.class})
  @JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
  @JsonSubTypes({@JsonSubTypes.Type(LongFilter.LongEq.class), @JsonSubTypes.Type(LongFilter.LongNe.class),
      @JsonSubTypes.Type(LongFilter.LongLt.class), @JsonSubTypes.Type(LongFilter.LongLe.class),
      @JsonSubTypes.Type(LongFilter.LongGe.class), @JsonSubTypes.Type(LongFilter.LongGt.class)})
  @JsonDeserialize(using = LongFilter.Deserialiser.class)
  public static abstract class LongComparison
      implements
        LongFilter,
        Serializable,
        FlatAttributeSelection<ComparisonOperator.Number, Long>
  {
    private static final long serialVersionUID = 1L;

    // Filled from the runtime class at construction, so a LongGt starts with "LongGt". The field
    // is public and non-final, so a value read from input replaces that default. @Size(min = 1)
    // only rejects an empty value, and only when validated.
    @Size(min = 1)
    public String subClass = this.getClass().getSimpleName();
  }

  /**
   * Applies the operator {@link ComparisonOperator.Number#EQ } to the given <em>eq</em> and the selected attribute.
   * 
   * @ngdtsType
   */
  @XmlType(name = "LongEq")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  @JsonDeserialize
  public static class LongEq
      extends
        LongComparison
  {
    // The bare @JsonDeserialize on this class overrides the Deserialiser inherited from
    // LongComparison, so the concrete class is read as a plain bean. With deduction-based typing,
    // the property name eq is what tells this subtype from its siblings, so renaming it changes
    // the JSON that is accepted.
    private static final long serialVersionUID = 1L;

    /**
     * The right side of the comparison. The left side is the selected attribute.
     */
    @NotNull
    @XmlElement(required = true)
    public Long eq;

    /**
     * @see ComparisonOperator.Number#EQ
     */
    @Override
    public ComparisonOperator.Number getOperatorAbstract()
    {
      return ComparisonOperator.Number.EQ;
    }

    // Returns eq without checking it. It is null until set, and only the @NotNull constraint
    // reports that.
    @Override
    public Long getValueAbstract()
    {
      return eq;
    }
  }

  /**
   * Applies the operator {@link ComparisonOperator.Number#NE } to the given <em>ne</em> and the selected attribute.
   * 
   * @ngdtsType
   */
  @XmlType(name = "LongNe")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  @JsonDeserialize
  public static class LongNe
      extends
        LongComparison
  {
    private static final long serialVersionUID = 1L;

    /**
     * The right side of the comparison. The left side is the selected attribute.
     */
    @NotNull
    @XmlElement(required = true)
    public Long ne;

    /**
     * @see ComparisonOperator.Number#NE
     */
    @Override
    public ComparisonOperator.Number getOperatorAbstract()
    {
      return ComparisonOperator.Number.NE;
    }

    @Override
    public Long getValueAbstract()
    {
      return ne;
    }
  }

  /**
   * Applies the operator {@link ComparisonOperator.Number#GE } to the given <em>ge</em> and the selected attribute.
   * 
   * @ngdtsType
   */
  @XmlType(name = "LongGe")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  @JsonDeserialize
  public static class LongGe
      extends
        LongComparison
  {
    private static final long serialVersionUID = 1L;

    /**
     * The right side of the comparison. The left side is the selected attribute.
     */
    @NotNull
    @XmlElement(required = true)
    public Long ge;

    /**
     * @see ComparisonOperator.Number#GE
     */
    @Override
    public ComparisonOperator.Number getOperatorAbstract()
    {
      return ComparisonOperator.Number.GE;
    }

    @Override
    public Long getValueAbstract()
    {
      return ge;
    }
  }

  /**
   * Applies the operator {@link ComparisonOperator.Number#GT } to the given <em>gt</em> and the selected attribute.
   * 
   * @ngdtsType
   */
  @XmlType(name = "LongGt")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  @JsonDeserialize
  public static class LongGt
      extends
        LongComparison
  {
    private static final long serialVersionUID = 1L;

    /**
     * The right side of the comparison. The left side is the selected attribute.
     */
    @NotNull
    @XmlElement(required = true)
    public Long gt;

    /**
     * @see ComparisonOperator.Number#GT
     */
    @Override
    public ComparisonOperator.Number getOperatorAbstract()
    {
      return ComparisonOperator.Number.GT;
    }

    @Override
    public Long getValueAbstract()
    {
      return gt;
    }
  }

  /**
   * Applies the operator {@link ComparisonOperator.Number#LE } to the given <em>le</em> and the selected attribute.
   * 
   * @ngdtsType
   */
  @XmlType(name = "LongLe")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  @JsonDeserialize
  public static class LongLe
      extends
        LongComparison
  {
    private static final long serialVersionUID = 1L;

    /**
     * The right side of the comparison. The left side is the selected attribute.
     */
    @NotNull
    @XmlElement(required = true)
    public Long le;

    /**
     * @see ComparisonOperator.Number#LE
     */
    @Override
    public ComparisonOperator.Number getOperatorAbstract()
    {
      return ComparisonOperator.Number.LE;
    }

    @Override
    public Long getValueAbstract()
    {
      return le;
    }
  }

  /**
   * Applies the operator {@link ComparisonOperator.Number#LT } to the given <em>lt</em> and the selected attribute.
   * 
   * @ngdtsType
   */
  @XmlType(name = "LongLt")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  @JsonDeserialize
  public static class LongLt
      extends
        LongComparison
  {
    private static final long serialVersionUID = 1L;

    /**
     * The right side of the comparison. The left side is the selected attribute.
     */
    @NotNull
    @XmlElement(required = true)
    public Long lt;

    /**
     * @see ComparisonOperator.Number#LT
     */
    @Override
    public ComparisonOperator.Number getOperatorAbstract()
    {
      return ComparisonOperator.Number.LT;
    }

    @Override
    public Long getValueAbstract()
    {
      return lt;
    }
  }

  /**
   * Conjunction of a list of atomic long filters.
   * 
   * @ngdtsType
   */
  @XmlType(name = "AndLongFilter")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  public static class AndLongFilter
      extends
        MultipleFilter.AndFilter<Long, LongFilter>
      implements
        LongFilter
  {
    // Elements are typed LongFilter, so a conjunction may nest further And, Or or comparison
    // filters.
    private static final long serialVersionUID = 1L;
  }

  /**
   * Disjunction of a list of atomic long filters.
   * 
   * @ngdtsType
   */
  @XmlType(name = "OrLongFilter")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  public static class OrLongFilter
      extends
        MultipleFilter.OrFilter<Long, LongFilter>
      implements
        LongFilter
  {
    private static final long serialVersionUID = 1L;
  }

  /** Handles deserialisation of a ({@link FlatAttributeSelection} of a) long. */
  class Deserialiser
      extends
        Deserialisers.AbstractDeserialiser<Long, LongComparison>
  {
    public Deserialiser()
    {
      // Binds the shared deserialiser logic to LongComparison as the type it produces.
      super(LongComparison.class);
    }

    @Override
    protected LongComparison createSingletonComparison(Long t)
    {
      LongEq ret = new LongEq();
      if (t != null)
      {
        ret.eq = t;
      }
      return ret;
    }

    @Override
    protected Long parsePlainValue(JsonParser p, DeserializationContext ctxt) throws IOException
    {
      // Jackson's getLongValue fails on a non-numeric token and on a number outside the long
      // range, rather than returning a value.
      return p.getLongValue();
    }
  }

  // Type deserialiser installed by TypeResolverBuilder below. It takes LongComparison as the
  // comparison base and OrLongFilter as the type for combined filters.
  class LongFilterTypeDeserialiser
      extends
        Deserialisers.FilterTypeDeserialiser<Long, ComparisonOperator.Number, LongFilter, LongComparison, OrLongFilter, LongFilterTypeDeserialiser>
  {
    private static final long serialVersionUID = 1L;

    public LongFilterTypeDeserialiser(final JavaType bt, final TypeIdResolver idRes, final JavaType defaultImpl,
        DeserializationConfig config, final Collection<NamedType> subtypes)
    {
      super(bt, idRes, defaultImpl, config, subtypes, LongComparison.class);
    }

    public LongFilterTypeDeserialiser(
        final LongFilterTypeDeserialiser src,
        final BeanProperty property)
    {
      // Copy bound to a property. Jackson asks for one per property, and createCopy routes through
      // here so the shared instance is left unchanged.
      super(src, property);
    }

    @Override
    protected LongFilterTypeDeserialiser createCopy(final BeanProperty prop)
    {
      return new LongFilterTypeDeserialiser(this, prop);
    }

    @Override
    protected OrLongFilter combineFilters(List<LongFilter> filters)
    {
      // Several filters are combined as a disjunction, so a value matches if any of them does. The
      // list is stored as given, not copied, and an empty one fails @NotEmpty on or.
      OrLongFilter ret = new OrLongFilter();
      ret.or = filters;
      return ret;
    }
  }

  class TypeResolverBuilder
      extends
        MostCommonTypeResolverBuilder
  {
    @Override
    protected TypeDeserializer createDeducingDeserialiser(DeserializationConfig config, JavaType baseType,
        Collection<NamedType> subtypes, TypeIdResolver idRes, JavaType defaultImpl)
    {
      // Hook for DEDUCTION typing that supplies the Long-specific type deserialiser in place of a
      // generic one.
      return new LongFilterTypeDeserialiser(baseType, idRes, defaultImpl, config, subtypes);
    }
  }
}
