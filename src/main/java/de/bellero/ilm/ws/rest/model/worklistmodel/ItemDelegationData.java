/*
 * Adds the required item to the recipients and comment inherited from DelgRecWithComment;
 * DelegationManagerRest.delegateWorkItem reads all three fields.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.model.worklistmodel.ClientWorklistItem;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * The request body for delegating a worklist item: the item, its delegation targets and an
 * optional comment.
 */
public class ItemDelegationData extends DelgRecWithComment {

	private static final long serialVersionUID = 1L;

	@NotNull
	@Valid
	public ClientWorklistItem item;
}
