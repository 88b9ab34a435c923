package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** @see WorklistItem
 * @see Worklist */
@XmlType(name = "PlainWorklist")
@XmlSeeAlso({})
@JsonSubTypes({})
public class PlainWorklist extends Worklist<WorklistItem> {
	private static final long serialVersionUID = 1L;


	/** Contains the worklist items of the given worklist.
	 * 
	 * @see #revision
	 * @see #id*/
	public List<@NotNull @Valid WorklistItem> plainItems;


	// Gives generic code access to plainItems. This returns the field's own list, not a copy, and
	// it is null when no items were set.
	@Override
	public List<WorklistItem> getItemsFlatAbstract() {
		return plainItems;
	}

	// Stores the given list reference itself, without copying it.
	@Override
	public void setItemsFlatAbstract(List<WorklistItem> itemsFlat) {
		plainItems = itemsFlat;
	}

}
