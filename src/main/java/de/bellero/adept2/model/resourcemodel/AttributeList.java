package de.bellero.adept2.model.resourcemodel;

import java.util.List;

/**
 * An attribute holding an ordered list of attributes of one type.
 *
 * @param <T> the type of the attributes in the list
 */
public interface AttributeList<T extends Attribute> extends Attribute
{
	/**
	 * How a list of a sub resource is combined with the list of the same name of its parent resource.
	 */
	enum ListInheritance
	{
		/** The elements are appended to those of the parent. */
		APPEND,
		/** Elements of the same name replace those of the parent, others are appended. */
		MERGE,
		/** The list replaces the parent's list. */
		REPLACE
	}

	/** @return how this list is combined with the list of the parent resource */
	ListInheritance getInheritance();

	/** @return the attributes of the list in their order */
	List<T> getAttributes();

	/** @return the type of the attributes in the list */
	Class<T> getInnerType();
}
