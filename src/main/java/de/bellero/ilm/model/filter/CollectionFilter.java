/*
 * Marks filters whose target is a list attribute. NullCollectionComparison is an abstract base
 * that tests only whether the list itself is null and derives its operator from a flag fixed at
 * construction.
 */
package de.bellero.ilm.model.filter;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CollectionFilter")
public interface CollectionFilter<T> extends Filter<List<? extends T>>
{

   public abstract static class NullCollectionComparison<T extends Serializable> implements CollectionFilter<T>, Serializable
   {

      private static final long serialVersionUID = 1L;

      /**
       * subClass records the concrete subclass's simple name for serialised output.
       */
      @Size(min = 1)
      public String subClass = this.getClass().getSimpleName();

      /**
       * When isNull is true, the filter means "list EQ null"; when it is false, it means "list NE
       * null".
       */
      protected final boolean isNull;

      protected NullCollectionComparison(boolean isNull)
      {
         this.isNull = isNull;
      }

      @XmlTransient
      @JsonIgnore
      @NotNull
      public ComparisonOperator.Equality getOperatorAbstract()
      {
         return isNull ? ComparisonOperator.Equality.EQ : ComparisonOperator.Equality.NE;
      }

      @XmlTransient
      @JsonIgnore
      public final T getValueAbstract()
      {
         return null;
      }
   }
}
