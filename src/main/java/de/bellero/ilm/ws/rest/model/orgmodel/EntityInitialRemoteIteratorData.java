/*
 * First response of an entity iterator in REST form. The generic content accessors read and write
 * the entities field directly, so both views share one list reference. Validation rejects null
 * elements.
 */
package de.bellero.ilm.ws.rest.model.orgmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.constraints.NotNull;

@JsonSubTypes({})
public class EntityInitialRemoteIteratorData extends InitialRemoteIteratorData<Entity> {

	private static final long serialVersionUID = 1L;

	public List<@NotNull Entity> entities;

	@Override
	public List<Entity> getContentAbstract() {
		return this.entities;
	}

	@Override
	public void setContentAbstract(List<Entity> content) {
		this.entities = content;
	}

}
