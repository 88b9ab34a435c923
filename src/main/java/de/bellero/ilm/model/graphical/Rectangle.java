/*
 * Serialisable JAXB rectangle whose four boxed coordinates are each optional. Bean Validation
 * allows null, but a present x or y must be zero or more, and a present width or height must be
 * above zero.
 */
package de.bellero.ilm.model.graphical;

import java.io.Serializable;

import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;
import javax.xml.bind.annotation.XmlType;

/**
 * {@link de.bellero.adept2.model.graphical.Rectangle}: a position (x, y), a size (width, height) or both. A missing
 * position or size is <code>null</code>. A relative rectangle uses only its size.
 */
@XmlType(name = "Rectangle")
public class Rectangle implements Serializable
{
   private static final long serialVersionUID = 1L;

   @PositiveOrZero
   public Integer x;

   @PositiveOrZero
   public Integer y;

   /**
    * For example, a width of 0 fails validation, while null passes.
    */
   @Positive
   public Integer width;

   @Positive
   public Integer height;

   /**
    * Whether width and height are relative (e.g. to the drawn image) rather than absolute; x and y are ignored then.
    */
   public boolean isRelative;
}
