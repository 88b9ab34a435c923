package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.AttributeList;
import de.bellero.adept2.model.resourcemodel.builder.AttributeListBuilder;
import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Models an attribute list with an inheritance scheme that specifies how lists are inherited from
 * resources to their instances.
 *
 * @param <T> The type of elements in this list.
 */
public class DefaultAttributeList<T extends Attribute> extends DefaultAttribute implements AttributeListBuilder<T> {

    /**
     * ID for Java serialization.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Contains the {@link Attribute}s, which form this {@link AttributeList}. This list is mutable.
     *
     * @invar attributes != null
     */
    protected final List<T> attributes;


    /**
     * Class of the stored elements. Will not change throughout the lifetime of this object.
     */
    protected final Class<T> innerType;


    /**
     * Describes the inheritance behavior for this attribute list.
     */
    private AttributeList.ListInheritance inheritance;


    /**
     * Constructs a new, empty attribute list with {@code APPEND} inheritance.
     *
     * @param innerType The {@link Class} of the elements in this list.
     */
    public DefaultAttributeList(final Class<T> innerType) {
        // A new list starts empty, with APPEND inheritance.
        this.attributes = new ArrayList<T>();
        this.innerType = innerType;
        this.inheritance = AttributeList.ListInheritance.APPEND;
    }


    @Override
    public AttributeList.ListInheritance getInheritance() {
        return inheritance;
    }


    /**
     * Returns the attributes of this list.
     *
     * @return An unmodifiable view of the attribute list. Not null.
     */
    @Override
    public List<T> getAttributes() {
        return Collections.unmodifiableList(attributes);
    }



    @Override
    public Class<T> getInnerType() {
        return innerType;
    }


    @Override
    public AttributeListBuilder<T> setName(String name) {
        setNameInternal(name);
        return this;
    }


    @Override
    public AttributeListBuilder<T> setDescription(String desc) {
        setDescriptionInternal(ArgChecks.notNull(desc, "desc"));
        return this;
    }


    @Override
    public AttributeListBuilder<T> clearDescription() {
        setDescriptionInternal(null);
        return this;
    }


    @Override
    public AttributeListBuilder<T> setInheritance(AttributeList.ListInheritance inheritance) {
        this.inheritance = ArgChecks.notNull(inheritance, "inheritance");
        return this;
    }


    @Override
    public AttributeListBuilder<T> addAttribute(T attr) {
        if (attr instanceof AttributeList) {
            // A nested attribute list must already contain elements; an empty one is rejected
            // before the name check.
            ArgChecks.notEmpty(((AttributeList<?>)attr).getAttributes(), "attr.getAttributes()");
        }
        // -1 matches no index, so every existing entry takes part in the duplicate-name check.
        return applyAttribute(attr, (Consumer<T>)a -> attributes.add(a), -1);
    }


    @Override
    public AttributeListBuilder<T> addAttribute(int i, T attr) {
        if (attr instanceof AttributeList) {
            ArgChecks.notEmpty(((AttributeList<?>)attr).getAttributes(), "attr.getAttributes()");
        }
        // The name check runs first. An out-of-range i then fails inside the consumer, in
        // ArrayList.add.
        return applyAttribute(attr, (Consumer<T>)a -> attributes.add(i, a), -1);
    }


    @Override
    public AttributeListBuilder<T> setAttribute(int i, T attr) {
        // Slot i is skipped during the check, so an attribute can be replaced by one with the same
        // name. Unlike the add methods, no non-empty check is made for nested lists here.
        return applyAttribute(attr, (Consumer<T>)a -> attributes.set(i, a), i);
    }


    /**
     * Applies the given {@link Attribute} to this {@link AttributeList} if no other attribute has the same name.
     *
     * @param attr The {@link Attribute} to apply. Must not be null.
     * @param cons The {@link Consumer} of T that does the actual job and is called if the check of {@code attr} passes
     *     without a problem. {@code cons} must not be null.
     *
     * @param ignore An index which will be ignored while determining whether or not an attribute with this name
     *    exists already. If all indices are relevant, set this to {@code -1}.
     *
     * @return {@code this}.
     * @throws IllegalArgumentException If there already is an attribute with the same name as {@code attr}
     *    (apart from the one at index {@code ignore}) in this list.
     */
    private AttributeListBuilder<T> applyAttribute(T attr, Consumer<T> cons, int ignore) {
        // attr.getName() is dereferenced in the loop below, so null has to be rejected first.
        ArgChecks.notNull(attr, "attr");

        // Is there already an entry with the same name?
        for (int i=0; attributes.size()>i; i++) {
            // Do we need to consider it?
            if (ignore != i) {
                T elem = attributes.get(i);
                // A linear scan over all entries per call. Names are compared with equals, so they
                // are case-sensitive.
                if (attr.getName().equals(elem.getName())) {
                    String msg = "There is already an attribute with name '%s' in the list.";
                    msg = String.format(msg, attr.getName());
                    throw new IllegalArgumentException(msg);
                }
            }
        }

        // The consumer runs only after the whole scan, so a duplicate name leaves the list
        // unchanged.
        cons.accept(attr);
        return this;
    }


    @Override
    public AttributeListBuilder<T> removeAttribute(String attrName) {
        // Null or empty names are rejected. An unknown name is a silent no-op.
        ArgChecks.notEmpty(attrName, "attrName");

        Iterator<T> iterator = attributes.iterator();
        T elem;
        while (iterator.hasNext()) {
            elem = iterator.next();

            if (attrName.equals(elem.getName())) {
                iterator.remove();

                // No need to continue searching, due to the requirement
                // that attribute names must be unique (in this AttributeList).
                break;
            }
        }

        return this;
    }


    @Override
    public AttributeListBuilder<T> clearAttributes() {
        // Only the elements are removed; name, description and inheritance are kept.
        attributes.clear();
        return this;
    }
}
