package de.bellero.adept2.model.filter;

import de.bellero.adept2.util.ArrayTools;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * A filter that applies getFilterOnAttribute() to the elements of an array or collection
 * attribute.
 */
public interface ContainsFilter extends Filter {

    /**@return the attribute of type array or collection that for which the result is obtained.*/
    public Attribute getAttribute();

    /**@return the filter/query on the attribute of an element/ an instance of the class of the attribute.*/
    public Filter getFilterOnAttribute();

    /**
     * Checks that the attribute is an array or a collection of the given class.
     *
     * @param attr the attribute to check
     * @param collectionclass the collection type the attribute has to implement unless it is an array
     * @return the checked attribute
     */
    static Attribute checkCollection(Attribute attr, Class<? extends Collection> collectionclass) {
        // The attribute's declared value type must be a subtype of collectionclass, or any array
        // type.
        if(collectionclass.isAssignableFrom(attr.getValueType()) || attr.getValueType().isArray()) {
            return attr;
        } else {
            throw new IllegalArgumentException("Attribute must be an array or implement '" + collectionclass.getCanonicalName() + "'!");
        }
    }

    /**
     *
     * @param attr the array or collection attribute
     * @param model the model in which the attribute is defined
     * @return the value that is found in the model for attr as collection, or null if invalid or null
     */
    static Collection<?> getArrayValueAsList(Attribute attr, Object model) {
        Object value = attr.getValue(model);
        Collection<?> ret = null;
        // Both an invalid and a null value yield null, so callers cannot tell them apart.
        if(value != Attribute.INVALID_VALUE
           && value != null) {
            if(attr.getValueType().isArray()) {
                // Null elements of an array are kept in the list. A collection value is
                // returned as is, without copying.
                ret = Collections.unmodifiableList(Arrays.asList(ArrayTools.toObjectArray(value)));
            } else {
                ret = (Collection<?>) value;
            }
        }

        return ret;
    }
}
