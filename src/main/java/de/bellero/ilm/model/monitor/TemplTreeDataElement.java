/*
 * Describes one data element in a template tree: its id, name and hierarchy path. Per template
 * UUID it also holds a data type, an identifier and, for user-defined types, a type name.
 */
package de.bellero.ilm.model.monitor;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Data type for DataElements using template tree hierarchy.
 */
@XmlType(name = "TemplTreeDataElement")
public class TemplTreeDataElement implements Serializable
{
   private static final long serialVersionUID = 1L;

   @NotNull
   @XmlElement(required = true)
   public Integer id;

   @NotNull
   @XmlElement(required = true)
   public String name;

   /**
    * Left null instead of empty, because a path that is present needs at least one entry.
    */
   @Size(min = 1)
   public List<@NotNull Integer> hierPath;

   @NotNull
   @XmlElement(required = true)
   public Map<@NotNull UUID, ProcessConstants.@NotNull AdeptDataType> dataTypes;

   /**
    * Holds entries only for user-defined types and is null when there are none.
    */
   @XmlElementWrapper(nillable = true)
   public Map<@NotNull UUID, @NotNull String> udtNames;

   @NotNull
   @XmlElement(required = true)
   public Map<@NotNull UUID, @NotNull UUID> identifiers;

   @NotNull
   @XmlElement(required = true)
   public Boolean typesConsidered;
}
