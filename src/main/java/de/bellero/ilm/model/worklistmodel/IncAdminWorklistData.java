/*
 * Holds one batch of administrative worklist items from an incremental worklist. The items live in
 * awItems, and IncWorklistHandler fills and reads them only through the generic flat-item
 * accessors below.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** Incremental administrative worklist */
@XmlType(name = "IncAdminWorklistData")
@XmlSeeAlso(value = {})
@JsonSubTypes(value = {})
public class IncAdminWorklistData extends IncWorklistData<AdministrativeWorklistItem> {

	private static final long serialVersionUID = 1L;

	/** Ordered list of the next elements of the worklist */
	public List<@NotNull @Valid AdministrativeWorklistItem> awItems;

	@Override
	public List<AdministrativeWorklistItem> getItemsFlatAbstract() {
		return awItems;
	}

	@Override
	public void setItemsFlatAbstract(List<AdministrativeWorklistItem> itemsFlat) {
		// The list is stored as given, so a null argument leaves awItems null, which
		// IncWorklistHandler reads as no items.
		awItems = itemsFlat;
	}

}
