/*
 * Models filters on a string attribute: nine comparison classes, each pairing one
 * ComparisonOperator.String with a value held in a field named after the operator, plus And and Or
 * lists of such filters. Jackson reads them by deduction, picking the subtype from which property
 * names the JSON object holds, through StringFilterTypeDeserialiser, which TypeResolverBuilder
 * creates. Deserialiser supplies the two string-specific steps its base needs: reading a scalar
 * token as text and wrapping a value into a StringEq. The same classes carry JAXB annotations for
 * XML.
 */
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

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "StringFilter")
@XmlSeeAlso({StringFilter.AndStringFilter.class, StringFilter.OrStringFilter.class, StringFilter.StringComparison.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(StringFilter.TypeResolverBuilder.class)
@JsonSubTypes({@JsonSubTypes.Type(StringFilter.AndStringFilter.class), @JsonSubTypes.Type(StringFilter.OrStringFilter.class),
    @JsonSubTypes.Type(StringFilter.StringComparison.class)})
@JsonDeserialize(using = StringFilter.Deserialiser.class)
public interface StringFilter extends AtomicAttributeFilter<String>
{
  /** @ngdtsType */
  @XmlType(name = "StringComparison")
  @XmlSeeAlso({StringFilter.StringEq.class, StringFilter.StringNe.class, StringFilter.StringiEq.class,
      StringFilter.StringiNe.class, StringFilter.StringRegExp.class, StringFilter.StringLike.class,
      StringFilter.StringUnlike.class, StringFilter.StringiLike.class, StringFilter.StringiUnlike.class})
  @JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
  @JsonSubTypes({@JsonSubTypes.Type(StringFilter.StringEq.class), @JsonSubTypes.Type(StringFilter.StringNe.class),
      @JsonSubTypes.Type(StringFilter.StringiEq.class), @JsonSubTypes.Type(StringFilter.StringiNe.class),
      @JsonSubTypes.Type(StringFilter.StringRegExp.class), @JsonSubTypes.Type(StringFilter.StringLike.class),
      @JsonSubTypes.Type(StringFilter.StringUnlike.class), @JsonSubTypes.Type(StringFilter.StringiLike.class),
      @JsonSubTypes.Type(StringFilter.StringiUnlike.class)})
  @JsonDeserialize(using = StringFilter.Deserialiser.class)
  public static abstract class StringComparison implements StringFilter, Serializable, FlatAttributeSelection<ComparisonOperator.String, String>
  {
    private static final long serialVersionUID = 1L;

    // Holds the simple name of the runtime class, e.g. "StringiLike" for a StringiLike, and is
    // shared by every comparison class, so it cannot tell them apart during deduction.
    @Size(min = 1)
    public String subClass = this.getClass().getSimpleName();
  }

  /**
   * Equality comparison. Requires the selected value to be equal to the internal value.
   * 
   * @ngdtsType
   */
  @XmlType(name = "StringEq")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  @JsonDeserialize
  public static class StringEq extends StringComparison
  {
    private static final long serialVersionUID = 1L;

    // Unlike the case-insensitive and pattern classes, this field has no @NotNull, so bean
    // validation accepts a null right side; createSingletonComparison can also leave it null.
    public String eq;

    @Override
    public ComparisonOperator.String getOperatorAbstract()
    {
      // Together with getValueAbstract this gives the FlatAttributeSelection pair: for
      // {"eq":"abc"} the operator is EQ and the value is "abc".
      return ComparisonOperator.String.EQ;
    }

    @Override
    public String getValueAbstract()
    {
      return eq;
    }
  }

  /**
   * Non-Equality comparison. Requires the selected value to be not equal to the internal value.
   * 
   * @ngdtsType
   */
  @XmlType(name = "StringNe")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  @JsonDeserialize
  public static class StringNe extends StringComparison
  {
    private static final long serialVersionUID = 1L;

    // Like eq, this field carries no @NotNull or required flag, so a null value passes validation.
    public String ne;

    @Override
    public ComparisonOperator.String getOperatorAbstract()
    {
      return ComparisonOperator.String.NE;
    }

    @Override
    public String getValueAbstract()
    {
      return ne;
    }
  }

  /**
   * Case-insensitive equality comparison. Requires the selected value to be equal to the internal value.
   * 
   * @ngdtsType
   */
  @XmlType(name = "StringiEq")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  @JsonDeserialize
  public static class StringiEq extends StringComparison
  {
    private static final long serialVersionUID = 1L;

    // The property name ieq alone separates this class from StringEq during deduction, e.g.
    // {"ieq":"Abc"} becomes a StringiEq.
    @NotNull
    @XmlElement(required = true)
    public String ieq;

    @Override
    public ComparisonOperator.String getOperatorAbstract()
    {
      return ComparisonOperator.String.iEQ;
    }

    @Override
    public String getValueAbstract()
    {
      return ieq;
    }
  }

  /**
   * Case-insensitive Non-Equality comparison. Requires the selected value to be not equal to the internal value.
   * 
   * @ngdtsType
   */
  @XmlType(name = "StringiNe")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  @JsonDeserialize
  public static class StringiNe extends StringComparison
  {
    private static final long serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    public String ine;

    @Override
    public ComparisonOperator.String getOperatorAbstract()
    {
      return ComparisonOperator.String.iNE;
    }

    @Override
    public String getValueAbstract()
    {
      return ine;
    }
  }

  /**
   * Regular expression comparison. Requires the selected value to match the internal value.
   * 
   * @ngdtsType
   */
  @XmlType(name = "StringRegExp")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  @JsonDeserialize
  public static class StringRegExp extends StringComparison
  {
    private static final long serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    public String regExp;

    @Override
    public ComparisonOperator.String getOperatorAbstract()
    {
      return ComparisonOperator.String.REG_EXP;
    }

    @Override
    public String getValueAbstract()
    {
      return regExp;
    }
  }

  /**
   * Like comparison. Requires the selected value to match the LIKE pattern defined by the internal value.
   * 
   * @ngdtsType
   */
  @XmlType(name = "StringLike")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  @JsonDeserialize
  public static class StringLike extends StringComparison
  {
    private static final long serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    public String like;

    @Override
    public ComparisonOperator.String getOperatorAbstract()
    {
      return ComparisonOperator.String.LIKE;
    }

    @Override
    public String getValueAbstract()
    {
      return like;
    }
  }

  /**
   * Unlike comparison. Requires the selected value not to match the LIKE pattern defined by the internal value.
   * 
   * @ngdtsType
   */
  @XmlType(name = "StringUnlike")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  @JsonDeserialize
  public static class StringUnlike extends StringComparison
  {
    private static final long serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    public String unlike;

    @Override
    public ComparisonOperator.String getOperatorAbstract()
    {
      return ComparisonOperator.String.UNLIKE;
    }

    @Override
    public String getValueAbstract()
    {
      return unlike;
    }
  }

  /**
   * Case-insensitive Like comparison. Requires the selected value to match the LIKE pattern defined by the
   * internal value.
   * 
   * @ngdtsType
   */
  @XmlType(name = "StringiLike")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  @JsonDeserialize
  public static class StringiLike extends StringComparison
  {
    private static final long serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    public String ilike;

    @Override
    public ComparisonOperator.String getOperatorAbstract()
    {
      return ComparisonOperator.String.iLIKE;
    }

    @Override
    public String getValueAbstract()
    {
      return ilike;
    }
  }

  /**
   * Case-insensitive Unlike comparison. Requires the selected value not to match the LIKE pattern defined by the
   * internal value.
   * 
   * @ngdtsType
   */
  @XmlType(name = "StringiUnlike")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  @JsonDeserialize
  public static class StringiUnlike extends StringComparison
  {
    private static final long serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    public String iunlike;

    @Override
    public ComparisonOperator.String getOperatorAbstract()
    {
      return ComparisonOperator.String.iUNLIKE;
    }

    @Override
    public String getValueAbstract()
    {
      return iunlike;
    }
  }

  /**
   * Conjunction of a list of atomic String filters.
   * 
   * @ngdtsType
   */
  @XmlType(name = "AndStringFilter")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  @JsonDeserialize
  public static class AndStringFilter extends MultipleFilter<String, StringFilter> implements StringFilter
  {
    // Extends MultipleFilter directly rather than MultipleFilter.AndFilter, so it declares its own
    // and list to attach the element deserialiser.
    private static final long serialVersionUID = 1L;

    public AndStringFilter()
    {
      // Marks this filter as a conjunction, so isConjunction() returns true.
      super(true);
    }

    // Each list element goes through Deserialiser, so elements follow the same string-specific
    // reading as a single StringFilter.
    @NotEmpty
    @XmlElement(required = true)
    @JsonDeserialize(
        contentUsing = StringFilter.Deserialiser.class
    )
    public List<@Valid @NotNull StringFilter> and;

    // Returns the and field itself, not a copy.
    @Override
    public List<StringFilter> getFiltersAbstract()
    {
      return and;
    }
  }

  /**
   * Disjunction of a list of atomic String filters.
   * 
   * @ngdtsType
   */
  @XmlType(name = "OrStringFilter")
  @XmlSeeAlso({})
  @JsonSubTypes({})
  @JsonDeserialize
  public static class OrStringFilter extends MultipleFilter<String, StringFilter> implements StringFilter
  {
    private static final long serialVersionUID = 1L;

    public OrStringFilter()
    {
      // Marks this filter as a disjunction, so isConjunction() returns false.
      super(false);
    }

    // As in AndStringFilter, the elements are read one by one through Deserialiser.
    @NotEmpty
    @XmlElement(required = true)
    @JsonDeserialize(
        contentUsing = StringFilter.Deserialiser.class
    )
    public List<@Valid @NotNull StringFilter> or;

    @Override
    public List<StringFilter> getFiltersAbstract()
    {
      return or;
    }
  }

  /** Handles deserialisation of a ({@link FlatAttributeSelection} of a) string. */
  class Deserialiser
      extends
        Deserialisers.AbstractDeserialiser<String, StringComparison>
  {
    /**
     * Passes StringComparison as the target type to the shared base deserialiser.
     */
    public Deserialiser()
    {
      super(StringComparison.class);
    }

    @Override
    protected StringComparison createSingletonComparison(String t)
    {
      // Always builds an equality comparison: the value "abc" becomes a StringEq with eq = "abc".
      StringEq ret = new StringEq();
      // A null value leaves eq at null, so the result is a StringEq whose getValueAbstract returns
      // null.
      if (t != null)
      {
        ret.eq = t;
      }
      return ret;
    }

    @Override
    protected String parsePlainValue(JsonParser p, DeserializationContext ctxt) throws IOException
    {
      // getValueAsString turns any scalar token into text, so a JSON number 42 yields "42"; a
      // structured token such as an object start yields null.
      return p.getValueAsString();
    }
  }

  // The type deserialiser for StringFilter; the last type argument is this class itself, so
  // createCopy has to return this exact type.
  class StringFilterTypeDeserialiser
      extends
        Deserialisers.FilterTypeDeserialiser<String, ComparisonOperator.String, StringFilter, StringComparison, OrStringFilter, StringFilterTypeDeserialiser>
  {
    private static final long serialVersionUID = 1L;

    public StringFilterTypeDeserialiser(final JavaType bt, final TypeIdResolver idRes, final JavaType defaultImpl,
        DeserializationConfig config, final Collection<NamedType> subtypes)
    {
      // StringComparison is passed to the base as the comparison type, matching what Deserialiser
      // produces.
      super(bt, idRes, defaultImpl, config, subtypes, StringComparison.class);
    }

    public StringFilterTypeDeserialiser(
        final StringFilterTypeDeserialiser src,
        final BeanProperty property)
    {
      super(src, property);
    }

    /**
     * Builds a copy bound to prop through the copy constructor; the copy keeps the settings of
     * this instance.
     */
    @Override
    protected StringFilterTypeDeserialiser createCopy(final BeanProperty prop)
    {
      return new StringFilterTypeDeserialiser(this, prop);
    }

    @Override
    protected OrStringFilter combineFilters(List<StringFilter> filters)
    {
      // Wraps the given filters as the or list of a new OrStringFilter, so the result matches when
      // any of them matches; the list is stored as given, not copied.
      OrStringFilter ret = new OrStringFilter();
      ret.or = filters;
      return ret;
    }
  }

  // Named in @JsonTypeResolver on StringFilter, so Jackson's deduction for this type is built here
  // rather than by the default builder.
  class TypeResolverBuilder
      extends
        MostCommonTypeResolverBuilder
  {
    @Override
    protected TypeDeserializer createDeducingDeserialiser(DeserializationConfig config, JavaType baseType,
        Collection<NamedType> subtypes, TypeIdResolver idRes, JavaType defaultImpl)
    {
      // Returns the string-specific type deserialiser, passing on the subtypes that @JsonSubTypes
      // lists and Jackson collects.
      return new StringFilterTypeDeserialiser(baseType, idRes, defaultImpl, config, subtypes);
    }
  }
}
