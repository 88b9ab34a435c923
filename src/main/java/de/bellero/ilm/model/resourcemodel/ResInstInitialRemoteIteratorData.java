/*
 * Initial remote iterator payload whose content is a list of ResourceInstance objects kept in
 * resInsts.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonSubTypes({})
@XmlType(name = "ResInstInitialRemoteIteratorData")
@XmlSeeAlso({})
public class ResInstInitialRemoteIteratorData extends InitialRemoteIteratorData<ResourceInstance> {
   private static final long 		serialVersionUID = 1L;
   // Elements must be non-null and are validated recursively; the list itself may be null.
   public List<@NotNull @Valid ResourceInstance>	resInsts;
   
   // Hands the base class the field itself, which is null if unset.
   @Override
	public List<ResourceInstance> getContentAbstract() {
   	return resInsts;
   }
   
   // Assigns the caller's list reference directly, with no copy.
   @Override
	public void setContentAbstract(List<ResourceInstance> content) {
   	resInsts= content;
   }

}
