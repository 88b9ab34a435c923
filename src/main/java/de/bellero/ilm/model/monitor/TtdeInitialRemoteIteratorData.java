/*
 * Holds the first batch of a remote iteration over template tree data elements. dataElements
 * serves as the generic content, and rootTemplates travels alongside it.
 */
package de.bellero.ilm.model.monitor;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * {@link de.bellero.adept2.model.monitor.TemplTreeDataElement}-implementing
 * {@link InitialRemoteIteratorData}.
 */
@XmlType(name = "TtdeInitialRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class TtdeInitialRemoteIteratorData extends InitialRemoteIteratorData<TemplTreeDataElement>
{
   private static final long serialVersionUID = 1L;

   // Template UUIDs sent beside the content; getContentAbstract and setContentAbstract never read
   // or write them.
   public List<@NotNull UUID> rootTemplates;

   public List<@NotNull @Valid TemplTreeDataElement> dataElements;

   // Hands out the stored list itself, not a copy.
   @Override
   public List<TemplTreeDataElement> getContentAbstract()
   {
      return dataElements;
   }

   @Override
   public void setContentAbstract(List<TemplTreeDataElement> content)
   {
      dataElements = content;
   }
}
