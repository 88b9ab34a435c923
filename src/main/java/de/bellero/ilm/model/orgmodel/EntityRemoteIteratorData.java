/*
 * Exposes the public entities list as the content of a RemoteIteratorData of Entity objects. The
 * two overrides read and replace that list directly.
 */
package de.bellero.ilm.model.orgmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EntityRemoteIteratorData")
@JsonSubTypes(value = {})
@XmlSeeAlso(value = {})
public class EntityRemoteIteratorData extends RemoteIteratorData<Entity>
{
	private static final long serialVersionUID = 1L;
	
	// Unlike the initial-iterator variant, the elements here carry no non-null constraint.
	public List<Entity> entities;
	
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
