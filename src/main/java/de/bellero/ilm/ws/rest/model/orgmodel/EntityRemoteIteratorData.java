/*
 * Follow-up page of an entity iterator in REST form. The content accessors expose the entities
 * field, so setting content replaces that list reference.
 */
package de.bellero.ilm.ws.rest.model.orgmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

@JsonSubTypes({})
public class EntityRemoteIteratorData extends RemoteIteratorData<Entity> {

	private static final long serialVersionUID = 1L;

	public List<Entity> entities;

	@Override
	public List<Entity> getContentAbstract() {
		return this.entities;
	}

	@Override
	public void setContentAbstract(List<Entity> content) {
		this.entities = content;
	}

}
