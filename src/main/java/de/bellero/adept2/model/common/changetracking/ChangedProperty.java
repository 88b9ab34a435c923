package de.bellero.adept2.model.common.changetracking;

import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.util.Map;

/**
 * Represents a generic element of a changed internal object, 
 * i.e. a property of that object may have changed.
 *
 * @param <T> The type of the inner elements that are linked with a {@link ChangeType}.
 */
public class ChangedProperty<T extends Serializable> {

   private final String property;

   // The changed inner elements.
   private final Map<T, ChangeType> innerElements;


   /**
    * Constructs a new changed property.
    * 
    * @param property The name of the affected property.
    */
   public ChangedProperty(String property) {
      this(property, null);
   }

   /**
    * Constructs a new changed property.
    * 
    * @param property The name of the affected property.
    * @param changedInnerElements Map of inner elements that changed along with the property
    */
   public ChangedProperty(String property, Map<T, ChangeType> changedInnerElements) {
      this.property = property;
      // The map is stored and later returned as is, without a copy. Null means no inner elements
      // were given.
      this.innerElements = changedInnerElements;
   }

   /**
    * Returns the changed property.
    */
   public String getProperty() {
      return this.property;
   }

   /**
    * Returns the inner elements that changed along with the property.
    */
   public Map<T, ChangeType> getChangedInnerElements() {
      return this.innerElements;
   }

   /**
    * Only the property name takes part in hashing and equality, and the inner elements are
    * ignored. A set therefore keeps just one instance per name. A null name makes hashCode throw a
    * NullPointerException.
    */
   @Override
   public int hashCode() {
      return property.hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      // Instances of a subclass are never equal to instances of this class.
      boolean ret = (obj != null) && getClass().equals(obj.getClass());
      if (!ret) {
         return ret;
      }

      @SuppressWarnings("rawtypes")
      ChangedProperty other = (ChangedProperty)obj;
      ret = HashCalc.equals(this.property, other.property);

      return ret;
   }

   @Override
   public String toString() {
      return property;
   }

}
