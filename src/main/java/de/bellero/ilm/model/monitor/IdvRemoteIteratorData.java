/*
 * Carries a later batch of a remote iteration over instance data values, with idvs serving as the
 * generic content through getContentAbstract and setContentAbstract.
 */
package de.bellero.ilm.model.monitor;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * {@link de.bellero.adept2.model.monitor.InstanceDataValues}-implementing
 * {@link RemoteIteratorData}.
 */
@XmlType(name = "IdvRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class IdvRemoteIteratorData extends RemoteIteratorData<InstanceDataValues>
{
   private static final long serialVersionUID = 1L;

   public List<@NotNull @Valid InstanceDataValues> idvs;

   // Returns the stored list object itself, so changes a caller makes to it affect this DTO.
   @Override
   public List<InstanceDataValues> getContentAbstract()
   {
      return idvs;
   }

   @Override
   public void setContentAbstract(List<InstanceDataValues> content)
   {
      idvs = content;
   }
}
