/*
 * Exposes the public entities list as the content of an InitialRemoteIteratorData of Entity
 * objects. The base class reads and replaces that content only through the getContentAbstract and
 * setContentAbstract overrides.
 */
package de.bellero.ilm.model.orgmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EntityInitialRemoteIteratorData")
@JsonSubTypes(value = {})
@XmlSeeAlso(value = {})
public class EntityInitialRemoteIteratorData extends InitialRemoteIteratorData<Entity>
{
	private static final long serialVersionUID = 1L;
	
	// Each element must be non-null when validated, but the list itself carries no constraint.
	public List<@NotNull Entity> entities;
	
	@Override
	public List<Entity> getContentAbstract()
	{
		return entities;
	}
	
	@Override
	public void setContentAbstract(List<Entity> content)
	{
		entities = content;
	}
}
