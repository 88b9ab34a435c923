/*
 * Edits an attribute list in place. Because the builder is the list itself, its getters show the
 * current state, and every setter returns the builder for chaining.
 */
package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.AttributeList;

/**
 * Builds an {@link AttributeList}; the builder is the list itself.
 *
 * @param <T> the type of the attributes in the list
 */
public interface AttributeListBuilder<T extends Attribute> extends AttributeList<T>
{
	AttributeListBuilder<T> setName(String name);

	AttributeListBuilder<T> setDescription(String desc);

	AttributeListBuilder<T> clearDescription();

	/**
	 * Sets how this list is combined with the parent's list of the same name.
	 */
	AttributeListBuilder<T> setInheritance(AttributeList.ListInheritance inheritance);

	AttributeListBuilder<T> addAttribute(T attr);

	AttributeListBuilder<T> addAttribute(int i, T attr);

	AttributeListBuilder<T> setAttribute(int i, T attr);

	/**
	 * Removes the attribute with this name, which is unique within the list.
	 */
	AttributeListBuilder<T> removeAttribute(String attrName);

	/**
	 * Empties the list but keeps its name, description and inheritance.
	 */
	AttributeListBuilder<T> clearAttributes();
}
