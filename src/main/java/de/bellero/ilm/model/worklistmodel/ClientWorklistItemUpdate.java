package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** 
 * Carries changes to an item of a client worklist.
 */
@XmlType(name = "ClientWorklistItemUpdate")
@XmlSeeAlso({})
@JsonSubTypes({})
public class ClientWorklistItemUpdate extends WorklistItemUpdate<ClientWorklistItem> {

	// item is required and validated in cascade.
	private static final long serialVersionUID = 1L;
		
	/** The new state of the client worklist item in a worklist update notification. */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public ClientWorklistItem item;

	// Exposes the typed item to generic WorklistItemUpdate code.
	@Override
	public ClientWorklistItem getItemAbstract() { 
	  return item; 
	}

	@Override
	public void setItemAbstract(ClientWorklistItem item) { 
	  // Accepts null; @NotNull is enforced only by bean validation.
	  this.item = item; 
	}
}
