/*
 * Remote iterator payload for the RemoteIteratorData base, carrying Resource entries.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonSubTypes({})
@XmlType(name = "ResRemoteIteratorData")
@XmlSeeAlso({})
public class ResRemoteIteratorData extends RemoteIteratorData<Resource> {
   private static final long     serialVersionUID = 1L;
   // Elements are validated recursively but may be null, since no NotNull applies to them.
   public List<@Valid Resource>	resources;

   // Returns resources as it is, which is null when unset.
   @Override
	public List<Resource> getContentAbstract() {
   	return resources;
   }

   // Keeps the given list reference without copying.
   @Override
	public void setContentAbstract(List<Resource> content) {
   	resources = content;
   }

}
