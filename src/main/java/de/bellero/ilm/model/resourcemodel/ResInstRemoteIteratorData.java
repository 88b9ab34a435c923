/*
 * Remote iterator payload for the RemoteIteratorData base, carrying ResourceInstance entries in
 * resInsts.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonSubTypes({})
@XmlType(name = "ResInstRemoteIteratorData")
@XmlSeeAlso({})
public class ResInstRemoteIteratorData extends RemoteIteratorData<ResourceInstance> {
   private static final long 		serialVersionUID = 1L;
   // Each entry must be non-null and is validated recursively; the list may be null.
   public List<@NotNull @Valid ResourceInstance>	resInsts;

   // Returns resInsts as it is, which is null when unset.
   @Override
	public List<ResourceInstance> getContentAbstract() {
   	return resInsts;
   }

   // Keeps the given list reference, so later changes by the caller are visible here.
   @Override
	public void setContentAbstract(List<ResourceInstance> content) {
   	resInsts = content;
   }

}
