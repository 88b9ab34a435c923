/*
 * A stored entity in REST form: the fields of TransientEntity plus a required numeric id.
 */
package de.bellero.ilm.ws.rest.model.orgmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotNull;

@JsonSubTypes({})
public class Entity extends TransientEntity {

	private static final long serialVersionUID = 1L;

	@NotNull
	public Long id;

}
