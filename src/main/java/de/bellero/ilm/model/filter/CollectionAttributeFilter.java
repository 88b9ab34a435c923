/*
 * Filters a list-valued attribute by a property derived from the whole list rather than its
 * elements. A subclass names the property and supplies an atomic filter for it.
 * CollectionSizeFilter, for example, tests the list's size with an IntegerFilter.
 */
package de.bellero.ilm.model.filter;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CollectionAttributeFilter")
public abstract class CollectionAttributeFilter<T, F extends AtomicAttributeFilter<?>> implements CollectionFilter<T>, Serializable
{

   private static final long serialVersionUID = 1L;

   /**
    * This holds the runtime subclass's simple name, such as "CollectionSizeFilter".
    */
   @Size(min = 1)
   public String subClass = this.getClass().getSimpleName();


   public static class CollectionSizeFilter<T> extends CollectionAttributeFilter<T, IntegerFilter>
   {

      private static final long serialVersionUID = 1L;

      @NotNull
      @XmlElement(required = true)
      public IntegerFilter size;

      @Override
      public String getAttributeName()
      {
         // The name is fixed because the subclass always filters on the list's size.
         return "size";
      }

      @Override
      public IntegerFilter getAttributeFilterAbstract()
      {
         return size;
      }
   }

   /**
    * The constructor is protected, so only subclasses, which define the attribute, create
    * instances.
    */
   protected CollectionAttributeFilter()
   {}

   @XmlTransient
   @JsonIgnore
   @NotEmpty
   public abstract String getAttributeName();

   /**
    * This accessor is hidden from serialisation; each subclass exposes its filter under its own
    * field, as size does.
    */
   @XmlTransient
   @JsonIgnore
   @NotNull
   public abstract F getAttributeFilterAbstract();
}
