/*
 * Applies an element filter F to the items of a list attribute in one of two modes. AllFilter
 * keeps its element filter in the all field, and ExistsFilter keeps it in the exists field. Each
 * subclass constructor fixes isMatchAll, true for AllFilter and false for ExistsFilter, and
 * getFilterAbstract returns whichever field the subclass holds.
 */
package de.bellero.ilm.model.filter;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ContainsFilter")
public abstract class ContainsFilter<T, F extends AtomicAttributeFilter<T>> implements CollectionFilter<T>, Serializable
{

   private static final long serialVersionUID = 1L;

   @Size(min = 1)
   public String subClass = this.getClass().getSimpleName();

   /**
    * The mode is hidden from serialisation because the field name, all or exists, already carries
    * it.
    */
   @XmlTransient
   @JsonIgnore()
   protected final boolean isMatchAll;

   protected ContainsFilter(boolean isMatchAll)
   {
      this.isMatchAll = isMatchAll;
   }

   @XmlTransient
   @JsonIgnore
   public boolean isMatchAll()
   {
      return isMatchAll;
   }

   /**
    * The element filter is required, and each subclass returns it from its own field.
    */
   @XmlTransient
   @JsonIgnore
   @NotNull
   public abstract F getFilterAbstract();

   @XmlType(name = "AllFilter")
   public static class AllFilter<T, F extends AtomicAttributeFilter<T>> extends ContainsFilter<T, F>
   {

      private static final long serialVersionUID = 1L;

      /**
       * all holds the element filter that the name AllFilter and the isMatchAll flag of true tie
       * to every item.
       */
      @NotNull
      @XmlElement(required = true)
      public F all;

      public AllFilter()
      {
         super(true);
      }

      @Override
      public F getFilterAbstract()
      {
         return all;
      }
   }

   @XmlType(name = "ExistsFilter")
   public static class ExistsFilter<T, F extends AtomicAttributeFilter<T>> extends ContainsFilter<T, F>
   {

      private static final long serialVersionUID = 1L;

      /**
       * exists holds the element filter for the mode set with isMatchAll = false, which the name
       * ExistsFilter ties to at least one item.
       */
      @NotNull
      @XmlElement(required = true)
      public F exists;

      public ExistsFilter()
      {
         super(false);
      }

      @Override
      public F getFilterAbstract()
      {
         return exists;
      }
   }
}
