/*
 * Defines the boolean attribute filter family and how Jackson picks a concrete class from JSON. A
 * BooleanFilter is either an And or Or combination of further BooleanFilters, or a
 * BooleanComparison, which is BooleanEq or BooleanNe. TypeResolverBuilder supplies
 * BooleanFilterTypeDeserialiser as the deducing deserialiser for the interface, and
 * BooleanComparison itself is read by Deserialiser. Both extend Deserialisers base classes and
 * supply only the Boolean-specific hooks: reading a plain JSON value, building a comparison from
 * one value, and joining several filters into an OrBooleanFilter.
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

@XmlType(name = "BooleanFilter")
@XmlSeeAlso({BooleanFilter.AndBooleanFilter.class, BooleanFilter.OrBooleanFilter.class, BooleanFilter.BooleanComparison.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(BooleanFilter.TypeResolverBuilder.class)
@JsonSubTypes({
   @JsonSubTypes.Type(BooleanFilter.AndBooleanFilter.class),
   @JsonSubTypes.Type(BooleanFilter.OrBooleanFilter.class),
   @JsonSubTypes.Type(BooleanFilter.BooleanComparison.class)})
public interface BooleanFilter extends AtomicAttributeFilter<Boolean>
{

   // This deserialiser is registered on BooleanComparison and fills in the value-parsing and
   // value-to-comparison hooks of the generic base.
   static class Deserialiser extends Deserialisers.AbstractDeserialiser<Boolean, BooleanComparison>
   {

      public Deserialiser()
      {
         super(BooleanComparison.class);
      }

      @Override
      protected BooleanComparison createSingletonComparison(Boolean t)
      {
         // A single value always becomes an equality test. For example, true gives a BooleanEq
         // with eq = true, while null leaves eq at its default null.
         BooleanEq ret = new BooleanEq();
         if (t != null)
         {
            ret.eq = t;
         }
         return ret;
      }

      @Override
      protected Boolean parsePlainValue(JsonParser p, DeserializationContext ctxt) throws IOException
      {
         // getBooleanValue accepts only a JSON true or false token. Jackson throws a parse
         // exception for any other token, such as a string "true".
         return p.getBooleanValue();
      }
   }

   // A plain @JsonDeserialize resets this class to the default bean deserialiser, so it does not
   // inherit the Deserialiser registered on BooleanComparison.
   @XmlType(name = "BooleanNe")
   @JsonDeserialize
   @XmlSeeAlso({})
   @JsonSubTypes({})
   public static class BooleanNe extends BooleanComparison
   {

      private static final long serialVersionUID = 1L;

      @NotNull
      @XmlElement(required = true)
      public Boolean ne;

      @Override
      public ComparisonOperator.Equality getOperatorAbstract()
      {
         return ComparisonOperator.Equality.NE;
      }

      @Override
      public Boolean getValueAbstract()
      {
         return ne;
      }
   }

   // The type arguments give the base its value type, operator enum, filter base, comparison
   // class, combined OR type and its own type, the last of which is used for property-bound
   // copies.
   public static class BooleanFilterTypeDeserialiser extends
                                                     Deserialisers.FilterTypeDeserialiser<Boolean, ComparisonOperator.Equality, BooleanFilter, BooleanComparison, OrBooleanFilter, BooleanFilterTypeDeserialiser>
   {

      private static final long serialVersionUID = 1L;

      public BooleanFilterTypeDeserialiser(JavaType bt, TypeIdResolver idRes, JavaType defaultImpl, DeserializationConfig config,
                                           Collection<NamedType> subtypes)
      {
         // BooleanComparison.class tells the base which subtype counts as a single comparison.
         super(bt, idRes, defaultImpl, config, subtypes, BooleanComparison.class);
      }

      public BooleanFilterTypeDeserialiser(BooleanFilterTypeDeserialiser src, BeanProperty property)
      {
         super(src, property);
      }

      /**
       * This returns a copy of this deserialiser, with the same configuration, bound to the given
       * property.
       */
      @Override
      protected BooleanFilterTypeDeserialiser createCopy(BeanProperty prop)
      {
         return new BooleanFilterTypeDeserialiser(this, prop);
      }

      @Override
      protected OrBooleanFilter combineFilters(List<BooleanFilter> filters)
      {
         // Several filters are joined by OR. For example, [BooleanEq true, BooleanNe false]
         // becomes an OrBooleanFilter whose or list is that same list, assigned without copying.
         OrBooleanFilter ret = new OrBooleanFilter();
         ret.or = filters;
         return ret;
      }

   }

   // As with BooleanNe, the bare @JsonDeserialize keeps this subclass on default bean
   // deserialisation.
   @XmlType(name = "BooleanEq")
   @JsonDeserialize
   @XmlSeeAlso({})
   @JsonSubTypes({})
   public static class BooleanEq extends BooleanComparison
   {

      private static final long serialVersionUID = 1L;

      @NotNull
      @XmlElement(required = true)
      public Boolean eq;

      @Override
      public ComparisonOperator.Equality getOperatorAbstract()
      {
         return ComparisonOperator.Equality.EQ;
      }

      @Override
      public Boolean getValueAbstract()
      {
         return eq;
      }
   }

   // The class adds no members. It exists to fix the generic AndFilter's type arguments and make
   // the combination itself a BooleanFilter.
   @XmlType(name = "AndBooleanFilter")
   @XmlSeeAlso({})
   @JsonSubTypes({})
   public static class AndBooleanFilter extends MultipleFilter.AndFilter<Boolean,BooleanFilter> implements BooleanFilter
   {

      private static final long serialVersionUID = 1L;
   }

   @XmlType(name = "OrBooleanFilter")
   @XmlSeeAlso({})
   @JsonSubTypes({})
   public static class OrBooleanFilter extends MultipleFilter.OrFilter<Boolean,BooleanFilter> implements BooleanFilter
   {

      private static final long serialVersionUID = 1L;
   }

   // Inside a comparison, DEDUCTION separates BooleanEq from BooleanNe by whether the object has
   // an eq or a ne property.
   @XmlType(name = "BooleanComparison")
   @XmlSeeAlso({BooleanEq.class, BooleanNe.class})
   @JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
   @JsonSubTypes({
      @JsonSubTypes.Type(BooleanEq.class),
      @JsonSubTypes.Type(BooleanNe.class)})
   @JsonDeserialize(using = Deserialiser.class)
   public static abstract class BooleanComparison implements BooleanFilter, Serializable,
      de.bellero.ilm.model.filter.AtomicAttributeFilter.Comparison<ComparisonOperator.Equality, Boolean>
   {

      private static final long serialVersionUID = 1L;

      // Each instance records its concrete simple name, for example "BooleanEq".
      @Size(min = 1)
      public String subClass = this.getClass().getSimpleName();
   }

   public class TypeResolverBuilder extends MostCommonTypeResolverBuilder
   {

      /**
       * Jackson calls this hook when it needs the deducing deserialiser, and it hands back the
       * Boolean-specific one.
       */
      @Override
      protected TypeDeserializer createDeducingDeserialiser(DeserializationConfig config, JavaType baseType, Collection<NamedType> subtypes,
                                                            TypeIdResolver idRes, JavaType defaultImpl)
      {
         return new BooleanFilterTypeDeserialiser(baseType, idRes, defaultImpl, config, subtypes);
      }
   }
}
