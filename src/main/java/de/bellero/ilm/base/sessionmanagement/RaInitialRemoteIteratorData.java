/*
 * Carries the first batch of RichAgent records of a remote iteration, exposing its ras list to the
 * generic InitialRemoteIteratorData base through the two content accessors.
 */
package de.bellero.ilm.base.sessionmanagement;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "RaInitialRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes(value = { })
public class RaInitialRemoteIteratorData extends InitialRemoteIteratorData<de.bellero.ilm.base.sessionmanagement.RichAgent> {

   private static final long serialVersionUID = 1L;

   /** The first batch, i.e. up to {@link #getBatchSize()} of RAs. */
   public List<de.bellero.ilm.base.sessionmanagement.@NotNull @Valid RichAgent> ras;

   @Override
   public List<de.bellero.ilm.base.sessionmanagement.RichAgent> getContentAbstract() {
      // Returns the field's own list, so changes made through the field or through the base are
      // seen by both; null while no batch was set.
      return ras;
   }

   @Override
   public void setContentAbstract(final List<de.bellero.ilm.base.sessionmanagement.RichAgent> content) {
      // Stores the given list by reference without copying or checking it, replacing any earlier
      // batch.
      ras = content;
   }

}
