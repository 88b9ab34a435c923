package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * This extension of the {@link Worklist} contains the client worklist items delivered to a client together with
 * the ID and the update configuration of the client worklist.
 */
@XmlType(name = "ClientWorklist")
@XmlSeeAlso({})
@JsonSubTypes({})
public class ClientWorklist extends Worklist<ClientWorklistItem> {

	// clientWorklistId and wuConf are required. clientItems may be null, but its elements must be
	// non-null and are validated individually.
	private static final long serialVersionUID = 1L;

	/** 
	 * The ID of this client worklist.
	 */
	@NotNull
	@XmlElement(required = true)
	public Long clientWorklistId;
	
	/**
	 * The update configuration of this worklist.
	 */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public WorklistUpdateConfiguration wuConf;

	/**
	 * The flat list of current client worklist items delivered via this worklist - or all client worklist items 
	 * that have been affected by the worklist update.
	 */
	public List<@NotNull @Valid ClientWorklistItem> clientItems;	

	// Lets code written against the generic Worklist reach the items without knowing the concrete
	// item type.
	@Override
	public List<ClientWorklistItem> getItemsFlatAbstract() { 
	  // Returns the field's list itself, possibly null, so changes made through the result affect
	  // this worklist.
	  return clientItems; 
	}

	// Stores the given list as it is, null included. Nothing is checked here; @NotNull on the
	// elements is enforced only by bean validation.
	@Override
	public void setItemsFlatAbstract(List<ClientWorklistItem> itemsFlat) { 
	  clientItems = itemsFlat; 
	}
}
