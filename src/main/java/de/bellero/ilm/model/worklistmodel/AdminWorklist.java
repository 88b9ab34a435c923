/*
 * Worklist whose items are AdministrativeWorklistItems, held in the public adminItems list. Each
 * entry must be non-null and is validated in depth. The flat-item getter and setter declared
 * higher up the hierarchy are implemented by reading and writing that same field. Generic code
 * that works on worklist data therefore sees exactly the list that is serialized.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Object representation of an {@link de.bellero.adept2.model.worklistmodel.AdminWorklist AdminWorklist}.
 */
// @formatter:off
@XmlType(name = "AdminWorklist")
// if there is any subclass of this class, it must be referenced here
@XmlSeeAlso({ })
// in case of inheritance, any subclasses need to be referenced here to work properly with this ObjectMapper
@JsonSubTypes({ })
// @formatter:on
public class AdminWorklist extends Worklist<AdministrativeWorklistItem> {

	private static final long serialVersionUID = 1L;

	/**
	 * @see de.bellero.adept2.model.worklistmodel.AdminWorklist#getItems()
	 */
	public List<@NotNull @Valid AdministrativeWorklistItem> adminItems;

	/**
	 * Returns the contained items as a simple list.
	 * @return The contained {@link AdministrativeWorklistItem} instances, or <code>null</code>
	 */
	@Override
	public List<AdministrativeWorklistItem> getItemsFlatAbstract() {
		// The field itself is returned, not a copy, so changing the returned list changes this
		// worklist. The result is null while no items are set.
		return this.adminItems;
	}

	/**
	 * Sets the {@link #getItemsFlatAbstract() contained items} list to the specified list.
	 * @param itemsFlat A list of the contained items, or <code>null</code>
	 */
	@Override
	public void setItemsFlatAbstract(List<AdministrativeWorklistItem> itemsFlat) {
		// The caller's list is stored by reference, and passing null clears the items.
		this.adminItems = itemsFlat;
	}
}
