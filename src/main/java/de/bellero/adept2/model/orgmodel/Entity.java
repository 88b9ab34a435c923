package de.bellero.adept2.model.orgmodel;

import de.bellero.adept2.model.common.WrappingProxy;
import de.bellero.adept2.model.common.filter.UseInFilter;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.TypedCloneable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map view of named attributes whose names are matched ignoring case. Identity is based on the
 * "id" attribute, and the entity type is never null.
 */
public class Entity implements Serializable, TypedCloneable<Entity>, Map<String, Object> {

    /**
     * The name is fixed and the value is mutable, so overwriting an attribute keeps its position
     * and the case of its original name.
     */
    private static class NameValuePair implements Serializable {

        private static final long serialVersionUID = -3243102971309391720L;

        final String name;

        Object value;

        NameValuePair(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        @Override
        protected NameValuePair clone() {
            // This is a shallow copy, so the value object is shared with the copy.
            return new NameValuePair(this.name, this.value);
        }
    }

    /**
     * This is an immutable entry. Changes through entrySet() cannot write back into the entity.
     */
    private static class EntryImpl implements Map.Entry<String, Object> {

        private final String key;
        private final Object value;

        public EntryImpl(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String getKey() {
            return this.key;
        }

        @Override
        public Object getValue() {
            return this.value;
        }

        @Override
        public Object setValue(Object value) {
            throw new UnsupportedOperationException();
        }

    }

    private static final long serialVersionUID = -5696575098444475249L;

    private EntityType type;

    // Attributes are kept in a list and looked up linearly, comparing names ignoring case.
    private ArrayList<NameValuePair> attributes;

    /**
     * Construct an {@link Entity} object of certain type. The entity initially doesn't have any
     * attributes.
     * 
     * @param entityType
     */
    public Entity(EntityType entityType) {
        if (entityType == null) {
            throw new NullArgumentException("The parameter 'entityType' must not be null!");
        }

        this.type = entityType;
        this.attributes = new ArrayList<NameValuePair>();
    }
    
    /**
     * Construct an {@link Entity} object of certain type and assign the INTEGER attribute 'id'. The entity
     * initially doesn't have any other attributes.
     * 
     * @param entityType
     */
    public Entity(EntityType entityType, long id) {
        // The id is stored boxed as a Long, which is what hasIdAttr and getInteger expect.
        this(entityType);
        setInteger("id", id);
    }

    /**
     * Construct an {@link Entity} object of certain type and reserves enough space for a certain
     * number of attributes. In fact, the {@link Entity} initially doesn't contain any attributes.
     * 
     * @param entityType
     * @param attributeCount
     */
    public Entity(EntityType entityType, int attributeCount) {
        if (entityType == null) {
            throw new NullArgumentException("The parameter 'entityType' must not be null!");
        }
        // attributeCount is only the initial capacity of the list. Zero is allowed.
        if (attributeCount < 0) {
            throw new IllegalArgumentException("The parameter 'attributeCount' must not be negative!");
        }

        this.type = entityType;
        this.attributes = new ArrayList<NameValuePair>(attributeCount);
    }

    public EntityType getType() {
        return this.type;
    }

    /**
     * Gets the number of attributes of this {@link Entity} object.
     * 
     * @return
     */
    public int getAttributeCount() {

        return this.attributes.size();
    }

    /**
     * Returns all attribute names in an arbitrary order (attribute names can be composed of a
     * mixture of upper and lower case characters).
     * 
     * @return
     */
    public String[] getAttributeNames() {
        String ret[] = new String[this.attributes.size()];
        int size = this.attributes.size();
        for (int i = 0; i < size; i++) {
            ret[i] = this.attributes.get(i).name;
        }
        return ret;
    }

    /**
     * Checks if the {@link Entity} object contains an attribute of a certain name. The name is
     * compared ignoring case.
     * 
     * @param attrName the name of the attribute
     * @return is the attribute contained or not.
     */
    public boolean containsAttribute(String attrName) {

        for (NameValuePair pair : this.attributes) {
            if (pair.name.equalsIgnoreCase(attrName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if this {@link Entity} has a NULL attribute with the given attribute name.
     * 
     * @param attrName the name of the attribute
     * @return <code>true</code> if the attribute is NULL, <code>false</code> otherwise.
     * 
     * @throws IllegalArgumentException if the entity doesn't contain the named attribute.
     */
    public boolean isNull(String attrName) throws IllegalArgumentException {
        // A missing attribute makes get throw, so false here means present and non-null, never
        // absent.
        Object value = get(attrName);
        return (value == null) ? true : false;
    }

    /**
     * Removes the named attribute.
     * 
     * @param attrName the name of the attribute
     */
    public void removeAttribute(String attrName) {
        Iterator<NameValuePair> it = this.attributes.iterator();
        while (it.hasNext()) {
            NameValuePair pair = it.next();
            if (pair.name.equalsIgnoreCase(attrName)) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Does the entity contain an id attribute?
     * 
     * @return <code>true</code> if the entity contains an id attribute.
     */
    public boolean hasIdAttr() {
        // containsAttribute is checked first so that get cannot throw. An id stored as an Integer
        // through set(Object) gives false.
        if (!containsAttribute("id") || isNull("id")
                || !(get("id") instanceof Long)) {
            return false;
        }
        return true;
    }

    /**
     * Gets an attribute by name.
     * 
     * @param attrName the name of the attribute
     * @return the attribute value.
     * @throws IllegalArgumentException if the entity doesn't contain the named attribute.
     */
    @UseInFilter
    public Object get(String attrName) throws IllegalArgumentException {
        // Names are compared ignoring case, so "ID" and "id" refer to the same attribute.
        for (NameValuePair pair : this.attributes) {
            if (pair.name.equalsIgnoreCase(attrName)) {
                return pair.value;
            }
        }

        throw new IllegalArgumentException("Attribute '" + attrName
                + "' is not contained in this Entity-object!");
    }

    /**
     * Gets an integer attribute by name.
     * 
     * @param attrName the name of the attribute
     * @return the integer value, or {@code 0} in case of {@code NULL}.
     * @throws IllegalArgumentException if the entity doesn't contain the named attribute.
     */
    @UseInFilter
    public long getInteger(String attrName) throws IllegalArgumentException {
        Object value = get(attrName);
        // The value must be a Long. An Integer stored through set(Object) causes a
        // ClassCastException. A NULL attribute reads as 0, so it cannot be told apart from a
        // stored 0.
        return value == null ? 0 : (Long) value;
    }

    /**
     * Gets a float attribute by name.
     * 
     * @param attrName the name of the attribute
     * @return the float value, or {@code 0.0} in case of {@code NULL}.
     * @throws IllegalArgumentException if the entity doesn't contain the named attribute.
     */
    public double getFloat(String attrName) throws IllegalArgumentException {
        Object value = get(attrName);
        // The value must be a Double. A Float stored through set(Object) causes a
        // ClassCastException.
        return value == null ? 0.0 : (Double) value;
    }

    /**
     * Gets a string attribute by name.
     * 
     * @param attrName the name of the attribute
     * @return the string value, or {@code null} in case of {@code NULL}.
     * @throws IllegalArgumentException if the entity doesn't contain the named attribute.
     */
    @UseInFilter
    public String getString(String attrName) throws IllegalArgumentException {
        String ret = null;
        Object value = get(attrName);

        if (value != null) {
            ret = (String) value;
        }

        return ret;
    }

    /**
     * Gets a date attribute by name.
     * 
     * @param attrName the name of the attribute
     * @return the date value, or {@code null} in case of {@code NULL}.
     * @throws IllegalArgumentException if the entity doesn't contain the named attribute.
     */
    public Date getDate(String attrName) throws IllegalArgumentException {
        // A NULL attribute passes the cast as null. A value of any other class than Date causes a
        // ClassCastException.
        return (Date) get(attrName);
    }

    /**
     * Sets an attribute to a value. If the {@link Entity} already contains an attribute with the
     * given name, its value is overwritten.
     * 
     * @param attrName name of the attribute
     * @param value the value of the attribute
     * @return <code>true</code> iff. no pre-existing attribute value has been overwritten
     */
    public boolean set(String attrName, Object value) {
        ArgChecks.notNull(attrName, "attrName");

        if (!OrgModelTools.isValidAttributeName(attrName)) {
            throw new IllegalArgumentException("The parameter 'attrName' is no legal attribute name: "
                    + attrName);
        }

        boolean newAttribute = true;
        // The loop does not stop at the first match, so every pair that matches ignoring case is
        // overwritten. The stored name keeps its original case.
        for (NameValuePair pair : this.attributes) {
            if (pair.name.equalsIgnoreCase(attrName)) {
                pair.value = value;
                newAttribute = false;
            }
        }

        if (newAttribute) {
            NameValuePair pair = new NameValuePair(attrName, value);
            this.attributes.add(pair);
        }

        return newAttribute;
    }

    /**
     * Sets an attribute to NULL. If the {@link Entity} already contains an attribute with the
     * given name, its value is overwritten, otherwise the attribute is added.
     * 
     * @param attrName name of the attribute
     */
    public void setNull(String attrName) {
        set(attrName, null);
    }

    /**
     * Sets an attribute to an integer value. If the {@link Entity} already contains an attribute with the
     * given name, its value is overwritten.
     * 
     * @param attrName name of the attribute
     * @param value the value of the attribute
     */
    public void setInteger(String attrName, long value) {
        // Autoboxing stores a Long, which matches the cast in getInteger.
        this.set(attrName, value);
    }

    /**
     * Sets an attribute to a float value. If the {@link Entity} already contains an attribute with the
     * given name, its value is overwritten.
     * 
     * @param attrName name of the attribute
     * @param value the value of the attribute
     */
    public void setFloat(String attrName, double value) {
        // Autoboxing stores a Double, which matches the cast in getFloat.
        this.set(attrName, value);
    }

    /**
     * Sets an attribute to a string value. If the {@link Entity} already contains an attribute with the
     * given name, its value is overwritten.
     * 
     * @param attrName name of the attribute
     * @param value the value of the attribute
     */
    public void setString(String attrName, String value) {
        this.set(attrName, value);
    }

    /**
     * Sets an attribute to a date value. If the {@link Entity} already contains an attribute with the
     * given name, its value is overwritten.
     * 
     * @param attrName name of the attribute
     * @param value the value of the attribute
     */
    public void setDate(String attrName, Date value) {
        this.set(attrName, value);
    }

    /**
     * Two {@link Entity}'s are only considered equal if both contain an "id"-attribute and they have
     * the same value in this attribute.
     *
     * @param obj
     */
    @Override
    public boolean equals(Object obj) {
        // The proxy is unwrapped so that a proxied entity can compare equal to the entity itself.
        if (obj instanceof WrappingProxy) {
            obj = ((WrappingProxy) obj).unwrap(Entity.class);
        }

        if (!(obj instanceof Entity)) {
            return false;
        }

        Entity other = (Entity) obj;
        
        // Entity types are not compared, so entities of different types with the same id are
        // equal. A NULL id reads as 0 and therefore equals an id of 0.
        if (this.containsAttribute("id") && other.containsAttribute("id")) {
            if (getInteger("id") == other.getInteger("id")) {
                return true;
            } else {
                return false;
            }
        }
        
        return false;
    }

    /**
     * Return the HashCode value of the id attribute if available else the super implementation.
     * 
     * @return the hash code value
     */
    @Override
    public int hashCode() {
        int ret;
        if (containsAttribute("id")) {
            Object id = get("id");
            // a NULL id compares like 0 in equals
            ret = id == null ? 0 : id.hashCode();
        } else {
            // Without an id, the identity hash is used.
            ret = super.hashCode();
        }
        return ret;
    }

    /**
     * Returns a string containing the {@link EntityType} and all attributes as key-value-pairs.
     *
     * @return a String containing the {@link EntityType} and all of its attributes as key-value-pairs
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(this.type).append("(");

        boolean first = true;
        for (NameValuePair pair : this.attributes) {
            if (first) {
                first = false;
            }
            else {
                s.append(", ");
            }

            s.append(pair.name);
            s.append("=");

            Object value = pair.value;
            s.append(OrgModelTools.toPolicyToken(value));
        }

        s.append(")");

        return s.toString();
    }

    @Override
    public Entity clone() {
        // The entity type is shared with the copy. The attribute pairs are copied, but their
        // values are shared.
        Entity entity = new Entity(getType(), getAttributeCount());
        int count = getAttributeCount();
        for (int i = 0; i < count; i++) {
            entity.attributes.add(this.attributes.get(i).clone());
        }
        return entity;
    }

    @Override
    public int size() {
        return attributes.size();
    }

    @Override
    public boolean isEmpty() {
        return attributes.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        if (!(key instanceof String)) {
            return false;
        }
        return containsAttribute((String) key);
    }

    @Override
    public Object get(Object key) {
        if (!(key instanceof String)) {
            return null;
        }
        // Unlike a plain Map, a missing String key makes this throw IllegalArgumentException. Only
        // keys that are not Strings give null.
        return get((String) key);
    }

    @Override
    public Object put(String key, Object value) {
        Object oldValue = null;
        // This returns null both when the key was absent and when its old value was NULL.
        if (containsAttribute(key)) {
            oldValue = get(key);
        }
        set(key, value);
        return oldValue;
    }

    @Override
    public Object remove(Object key) {
        if (!(key instanceof String)) {
            return null;
        }
        Object oldValue = null;
        if (containsAttribute((String) key)) {
            oldValue = get((String) key);
        }
        // Only the first pair that matches ignoring case is removed.
        removeAttribute((String) key);
        return oldValue;
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {
        for (Entry<? extends String, ?> e : m.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public void clear() {
        attributes.clear();
    }

    @Override
    public Set<String> keySet() {
        // Names are unique ignoring case because set merges matching names, so Set.of sees no
        // duplicates. The returned set is an unmodifiable snapshot.
        return Set.of(getAttributeNames());
    }

    @Override
    public boolean containsValue(Object value) {
        // containsValue and values are not supported. Map utilities that call them fail with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<Object> values() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        Set<Entry<String, Object>> entrySet = new HashSet<>();
        // Each value is read once here. The returned unmodifiable set does not reflect later
        // changes to the entity.
        keySet().forEach(key -> entrySet.add(new EntryImpl(key, get(key))));
        return Set.copyOf(entrySet);
    }

}
