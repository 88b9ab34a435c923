/*
 * Holds the settings for rendering a process image as a bean with public fields, bound by JAXB and
 * checked by Bean Validation. The image type and all nine visibility flags must be present. The
 * size and the view port are optional, and a present view port is validated in turn. The
 * advOptions map gets its own wrapper element, which may be nil, and its keys must not be blank.
 */
package de.bellero.ilm.model.graphical;

import java.io.Serializable;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * {@link de.bellero.adept2.model.graphical.RenderOptions}: how a process image is rendered. The visibility flags are
 * boxed and required; a missing width or height means the renderer chooses it.
 */
@XmlType(name = "RenderOptions")
public class RenderOptions implements Serializable
{
   /**
    * An explicit serial version, so Java serialization does not derive one from the shape of the
    * class.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The image type (format) to render.
    */
   @NotNull
   @XmlElement(required = true)
   public String type;

   @Positive
   public Integer width;

   /**
    * Follows the same rule as width: null is allowed and values below 1 are rejected.
    */
   @Positive
   public Integer height;

   /**
    * The part of the process graph to render; <code>null</code> for all of it.
    */
   @Valid
   public Rectangle viewPort;

   @NotNull
   @XmlElement(required = true)
   public Boolean dataEdgesVisible;

   @NotNull
   @XmlElement(required = true)
   public Boolean dataElementsVisible;

   @NotNull
   @XmlElement(required = true)
   public Boolean systemDataEdgesVisible;

   @NotNull
   @XmlElement(required = true)
   public Boolean systemDataElementsVisible;

   @NotNull
   @XmlElement(required = true)
   public Boolean decisionDataEdgesVisible;

   @NotNull
   @XmlElement(required = true)
   public Boolean decisionDataElementsVisible;

   @NotNull
   @XmlElement(required = true)
   public Boolean dataFlowLaneVisible;

   @NotNull
   @XmlElement(required = true)
   public Boolean syncEdgesVisible;

   @NotNull
   @XmlElement(required = true)
   public Boolean hiddenNodesVisible;

   /**
    * Further renderer specific options by name; possibly <code>null</code>.
    */
   @XmlElementWrapper(nillable = true)
   public Map<@NotBlank String, String> advOptions;
}
