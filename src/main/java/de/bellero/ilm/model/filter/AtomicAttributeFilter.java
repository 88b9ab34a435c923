/*
 * Declares the filter shapes for one attribute value. Comparison pairs an operator enum with a
 * single value. EnumComparison pairs a collection operator (IN or NOT_IN) with a list of enum
 * constants. NullComparison is an abstract base whose only state is whether the attribute should
 * be null, and it answers the Comparison accessors from that flag.
 */
package de.bellero.ilm.model.filter;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AtomicAttributeFilter")
public interface AtomicAttributeFilter<T> extends Filter<T>
{

   @XmlType(name = "NullComparison")
   public abstract static class NullComparison<T extends Serializable> implements Comparison<ComparisonOperator.Equality, T>, Serializable
   {

      private static final long serialVersionUID = 1L;

      @Size(min = 1)
      public String subClass = this.getClass().getSimpleName();

      /**
       * The flag picks the operator: true means "attribute EQ null", false means "attribute NE
       * null".
       */
      protected final boolean isNull;

      protected NullComparison(boolean isNull)
      {
         this.isNull = isNull;
      }

      @Override
      public ComparisonOperator.Equality getOperatorAbstract()
      {
         return isNull ? ComparisonOperator.Equality.EQ : ComparisonOperator.Equality.NE;
      }

      /**
       * Being final, this keeps the compared value null for every subclass, so the operator alone
       * decides the test.
       */
      @Override
      public final T getValueAbstract()
      {
         return null;
      }
   }

   @XmlType(name = "EnumComparison")
   public interface EnumComparison<T extends Enum<T>> extends AtomicAttributeFilter<T>
   {


      /**
       * XmlTransient and JsonIgnore keep these abstract accessors out of serialised output, so
       * only the implementing classes' own fields appear.
       */
      @XmlTransient
      @JsonIgnore
      public ComparisonOperator.Collection getOperatorAbstract();

      @XmlTransient
      @JsonIgnore
      public List<@NotNull T> getValuesAbstract();
   }

   @XmlType(name = "Comparison")
   public interface Comparison<C extends Enum<C>, T extends Serializable> extends AtomicAttributeFilter<T>
   {

      /**
       * @return the operator used for the comparison. See also
       *         {@link #getValueAbstract()}
       */
      @XmlTransient
      @JsonIgnore
      public C getOperatorAbstract();

      /**
       * Provides the value the filtered attribute is compared to.
       *
       * @return the value of the comparison (per {@link #getOperatorAbstract() operator})
       */
      @XmlTransient
      @JsonIgnore
      public T getValueAbstract();

   }

}
