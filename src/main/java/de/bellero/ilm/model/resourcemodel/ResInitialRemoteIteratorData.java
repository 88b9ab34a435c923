/*
 * Initial remote iterator payload whose content is a list of Resource objects.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonSubTypes({})
@XmlType(name = "ResInitialRemoteIteratorData")
@XmlSeeAlso({})
public class ResInitialRemoteIteratorData extends InitialRemoteIteratorData<Resource> {
   private static final long     serialVersionUID = 1L;

   // Each element is validated recursively. Unlike the resource instance variants, the elements
   // carry no NotNull, so null entries pass validation.
   public List<@Valid Resource>	resources;

   // Returns the field itself, which is null if unset.
   @Override
	public List<Resource> getContentAbstract() {
   	return resources;
   }

   // Assigns the caller's list reference directly, with no copy.
   @Override
	public void setContentAbstract(List<Resource> content) {
   	resources = content;
   }

}
