/*
 * Extends a session with the raw bytes of its security token, which validation and the XML schema
 * both require to be present; it adds no behaviour of its own.
 */
package de.bellero.ilm.base.sessionmanagement;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SessionToken")
@XmlSeeAlso({})
@JsonSubTypes(value = { })
public class SessionToken extends Session {

   private static final long serialVersionUID = 1L;

   /** The security token of this session. Mandatory on the parent. */
   @NotNull
   @XmlElement(required = true)
   public byte[] token;

}
