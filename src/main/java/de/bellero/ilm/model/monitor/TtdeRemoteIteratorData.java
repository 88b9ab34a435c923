/*
 * Carries a later batch of a remote iteration over template tree data elements, with dataElements
 * exposed as the generic content that the base class reads and writes.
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
 * {@link de.bellero.adept2.model.monitor.TemplTreeDataElement}-implementing
 * {@link RemoteIteratorData}.
 */
@XmlType(name = "TtdeRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class TtdeRemoteIteratorData extends RemoteIteratorData<TemplTreeDataElement>
{
   private static final long serialVersionUID = 1L;

   public List<@NotNull @Valid TemplTreeDataElement> dataElements;

   @Override
   public List<TemplTreeDataElement> getContentAbstract()
   {
      return dataElements;
   }

   // Stores the given list as is, replacing any earlier one; null is kept as null.
   @Override
   public void setContentAbstract(List<TemplTreeDataElement> content)
   {
      dataElements = content;
   }
}
