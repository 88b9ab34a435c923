/*
 * Serializable DTO for a rendered process image: its type, raw bytes and size, plus optional
 * rectangles per integer id for nodes and data elements, checked by Bean Validation and mapped by
 * JAXB.
 */
package de.bellero.ilm.model.graphical;

import java.io.Serializable;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * {@link de.bellero.adept2.model.graphical.ProcessImageData}
 */
@XmlType(name = "ProcessImageData")
public class ProcessImageData implements Serializable
{
   private static final long serialVersionUID = 1L;

   @NotNull
   @XmlElement(required = true)
   public String type;

   @NotNull
   @XmlElement(required = true)
   public byte[] image;

   @NotNull
   @XmlElement(required = true)
   @Valid
   public Rectangle imageSize;

   /**
    * The map may be absent, in which case the wrapper element is written as nil.
    */
   @XmlElementWrapper(nillable = true)
   public Map<@NotNull Integer, @Valid Rectangle> nodeArea;
   
   @XmlElementWrapper(nillable = true)
   public Map<@NotNull Integer, @Valid Rectangle> dataElementArea;
}
