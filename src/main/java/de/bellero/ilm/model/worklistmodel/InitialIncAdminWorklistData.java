/*
 * Holds the first page of an administrative worklist. Its items live in awItems, and the two
 * generic accessors of InitialIncWorklistData read and replace them. Code handling any worklist
 * type can therefore reach the items without knowing the subclass.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** @see AdminWorklist
 * @see InitialIncWorklistData */
@XmlType(name = "InitialIncAdminWorklistData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InitialIncAdminWorklistData
		extends InitialIncWorklistData<AdministrativeWorklistItem> {
	private static final long serialVersionUID = 1L;


	/** Contains the administrative worklist items of the given administrative worklist.
	 * 
	 * @see InitialIncWorklistData#revision
	 * @see #worklistId*/
	public List<@NotNull @Valid AdministrativeWorklistItem> awItems;


	@Override
	public List<AdministrativeWorklistItem> getItemsFlatAbstract() {
		// Returns the field itself rather than a copy, so changes made through the result affect
		// awItems.
		return awItems;
	}

	@Override
	public void setItemsFlatAbstract(List<AdministrativeWorklistItem> itemsFlat) {
		awItems = itemsFlat;
	}

}
