/*
 * Holds one batch of client worklist items from an incremental worklist, together with the ID of
 * the client worklist they belong to. The items live in cwItems, which backs the generic flat-item
 * accessors IncWorklistHandler uses to fill and read each batch.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** Incremental client worklist */
@XmlType(name = "IncClientWorklistData")
@XmlSeeAlso(value = {})
@JsonSubTypes(value = {})
public class IncClientWorklistData extends IncWorklistData<ClientWorklistItem> {

	private static final long serialVersionUID = 1L;

	/** ID of the underlying client worklist */
	@NotNull
	@XmlElement(required = true)
	public Long clientWorklistId;

	/** Ordered list of the next elements of the worklist */
	public List<@NotNull @Valid ClientWorklistItem> cwItems;

	@Override
	public List<ClientWorklistItem> getItemsFlatAbstract() {
		// Returns the field itself, so a null here is how the handler sees a batch with no items.
		return cwItems;
	}

	@Override
	public void setItemsFlatAbstract(List<ClientWorklistItem> itemsFlat) {
		cwItems = itemsFlat;
	}

}
