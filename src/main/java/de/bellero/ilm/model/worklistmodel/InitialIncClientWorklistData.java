package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** @see ClientWorklist
 * @see InitialIncWorklistData */
@XmlType(name = "InitialIncClientWorklistData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InitialIncClientWorklistData
		extends InitialIncWorklistData<ClientWorklistItem> {
	// Fixed version ID; the client-specific fields clientWorklistId and wuConf are part of what
	// distinguishes this type from InitialIncAdminWorklistData.
	private static final long serialVersionUID = 1L;


	/** Client-specific ID of the client worklist.
	 * 
	 * @see InitialIncWorklistData#worklistId*/
	@NotNull
	@XmlElement(required = true)
	public Long                      clientWorklistId;

	/** Configuration information describing the context of the client worklist. */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public WorklistUpdateConfiguration wuConf;

	/** Contains the client worklist items of the given client worklist.
	 * 
	 * @see InitialIncWorklistData#revision
	 * @see #clientWorklistId
	 * @see #wuConf*/
	public List<@NotNull @Valid ClientWorklistItem> cwItems;


	// Gives generic code access to cwItems. This returns the field's own list, not a copy, and it
	// is null when no items were set.
	@Override
	public List<ClientWorklistItem> getItemsFlatAbstract() {
		return cwItems;
	}

	// Stores the given list reference itself, without copying it; null clears the items.
	@Override
	public void setItemsFlatAbstract(List<ClientWorklistItem> itemsFlat) {
		cwItems = itemsFlat;
	}

}
