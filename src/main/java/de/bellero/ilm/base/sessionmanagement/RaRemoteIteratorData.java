/*
 * Carries a later batch of RichAgent records in a remote iteration, mapping the generic content of
 * the RemoteIteratorData base onto its own ras list.
 */
package de.bellero.ilm.base.sessionmanagement;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "RaRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes(value = { })
public class RaRemoteIteratorData extends RemoteIteratorData<de.bellero.ilm.base.sessionmanagement.RichAgent> {

   private static final long serialVersionUID = 1L;

   /** The batch of RAs. */
   public List<de.bellero.ilm.base.sessionmanagement.@NotNull @Valid RichAgent> ras;

   @Override
   public List<de.bellero.ilm.base.sessionmanagement.RichAgent> getContentAbstract() {
      // Hands out the field's own list, or null if nothing was set, so the base and the field
      // share one instance.
      return ras;
   }

   @Override
   public void setContentAbstract(final List<de.bellero.ilm.base.sessionmanagement.RichAgent> content) {
      ras = content;
   }

}
