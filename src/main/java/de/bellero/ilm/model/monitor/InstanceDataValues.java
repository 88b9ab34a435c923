/*
 * Instance data values for a list of selected data elements, stored as parallel lists. instances
 * lists each instance once, and instForDataElement gives each element's index into it. values
 * holds each element's string value, and placeholders holds the positions in values taken by
 * placeholders.
 */
package de.bellero.ilm.model.monitor;

import de.bellero.ilm.model.processmodel.InstanceReference;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * {@link de.bellero.adept2.model.monitor.InstanceDataValues}
 */
@XmlType(name = "InstanceDataValues")
public class InstanceDataValues implements Serializable
{
   private static final long serialVersionUID = 1L;

   @XmlElementWrapper(nillable = true)
   public List<@NotNull InstanceReference> instances;

   @XmlElementWrapper(nillable = true)
   public List<Integer> instForDataElement;

   @XmlElementWrapper(nillable = true)
   public List<String> values;

   @XmlElementWrapper(nillable = true)
   public List<Integer> placeholders;
}
