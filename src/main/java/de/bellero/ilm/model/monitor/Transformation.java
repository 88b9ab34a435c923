/*
 * Converts monitor DTOs between the adept2 model and the ILM form. Template tree data elements go
 * both ways; the ILM side is keyed per template UUID, while the adept2 factory gets its types
 * grouped by data type. Instance data values go only to ILM. The shared instances are numbered
 * once, then each selected data element refers to its instance by that number and carries its
 * value as a string.
 */
package de.bellero.ilm.model.monitor;

import de.bellero.adept2.model.datamanagement.PlaceholderValue;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.util.CollectionTools;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Basic transformation methods to and from monitor ILM-DTOs.
 */
public class Transformation
{
   /**
    * Transform from ILM.
    * @param ef factory
    * @param ttde data
    * @return adept2 transformed data
    */
   public static de.bellero.adept2.model.monitor.TemplTreeDataElement fromIlm(ExecutionFactory ef,
         TemplTreeDataElement ttde)
   {
      // Builds a map from each data type to its templates out of the per-template types.
      Map<ProcessConstants.AdeptDataType, Collection<UUID>> revDataTypes = CollectionTools.inverseMap(ttde.dataTypes);
      // A missing path becomes an empty list, undoing toIlm, which leaves an empty path out.
      List<Integer> hierPath = Optional.ofNullable(ttde.hierPath).orElse(Collections.emptyList());
      de.bellero.adept2.model.monitor.TemplTreeDataElement ret = ef.createTemplTreeDataElement(ttde.id.intValue(),
            ttde.name, hierPath, revDataTypes, ttde.udtNames, ttde.identifiers, ttde.typesConsidered.booleanValue());
      return ret;
   }

   /**
    * Transform to ILM.
    * @param ttde data
    * @return ILM-DTO
    */
   public static TemplTreeDataElement toIlm(
         de.bellero.adept2.model.monitor.TemplTreeDataElement ttde)
   {
      // A null input still returns an empty DTO, not null.
      TemplTreeDataElement ret = new TemplTreeDataElement();
      if (ttde != null)
      {
         ret.id = Integer.valueOf(ttde.getId());
         ret.name = ttde.getName();
         if (!ttde.getTemplHierPath().isEmpty())
            ret.hierPath = ttde.getTemplHierPath();
         ret.dataTypes = new HashMap<>();
         ret.udtNames = new HashMap<>();
         ret.identifiers = new HashMap<>();
         ProcessConstants.AdeptDataType type;
         // Every template of every entry is recorded with its type and identifier. A user-defined
         // name is added only when the type is USERDEFINED.
         for (Collection<UUID> templs : ttde.getTemplates().values())
            for (UUID templ : templs)
            {
               type = ttde.getDataType(templ);
               ret.dataTypes.put(templ, type);
               if (ProcessConstants.AdeptDataType.USERDEFINED == type)
                  ret.udtNames.put(templ, ttde.getUdtName(templ));
               ret.identifiers.put(templ, ttde.getIdentifier(templ));
            }
         if (ret.udtNames.isEmpty())
            ret.udtNames = null;
         ret.typesConsidered = Boolean.valueOf(ttde.typesConsidered());
         return ret;
      }
      return ret;
   }

   /**
    * Note: ILM-{@link String} value for UDTs contains base-64 encoded
    *       {@link Serializable} form.
    * @param idv wrapped instance-data values
    * @param des list of selected data elements which instance-data values should
    *            be shown / transformed
    * @return ILM-DTO
    */
   public static InstanceDataValues toIlm(de.bellero.adept2.model.monitor.InstanceDataValues idv,
         List<de.bellero.adept2.model.monitor.TemplTreeDataElement> des)
   {
      // Never returns null; a null idv or des gives a DTO with every list unset.
      InstanceDataValues ret = new InstanceDataValues();
      if (idv != null && des != null)
      {
         Collection<InstanceReference> origs = idv.getInstances().values();
         Map<InstanceReference, Integer> instRefPos = new HashMap<>(origs.size());
         ret.instances = new ArrayList<>(origs.size());
         // Numbers instances in the iteration order of the instance map's values, so that a data
         // element can refer to its instance by position. With instances A and B, an element of B
         // gets 1.
         int pos = 0;
         for (InstanceReference orig : origs)
         {
            instRefPos.put(orig, Integer.valueOf(pos++));
            ret.instances.add(de.bellero.ilm.model.processmodel.Transformation.toIlm(orig));
         }
         InstanceReference ir = null;
         ret.instForDataElement = new ArrayList<>(des.size());
         ret.values = new ArrayList<>(des.size());
         for (de.bellero.adept2.model.monitor.TemplTreeDataElement ttde : des)
         {
            Integer irPos;
            String valueString;
            // An element with no instance gets null for both its index and its value.
            ir = idv.getInstance(ttde);
            if (ir != null)
            {
               UUID templId = ir.getBaseTemplateId();
               irPos = instRefPos.get(ir);
               try
               {
                  Serializable value = idv.getValue(ttde);
                  if (value instanceof PlaceholderValue)
                  {
                     if (ret.placeholders == null)
                        ret.placeholders = new ArrayList<>();
                     // Records the index this element's value will have, which is the size of
                     // values before adding. If the third element holds a placeholder, 2 is added
                     // and its value is null.
                     ret.placeholders.add(Integer.valueOf(ret.values.size()));
                     valueString = null;
                  }
                  else
                     valueString = de.bellero.ilm.model.common.Transformation.toIlm(ttde.getDataType(templId),
                                                                                       value);
               }
               catch (IOException ioe)
               {
                  // Any IOException is rethrown unchecked, with the user-defined type name in its
                  // message.
                  String msg = "Base64-encoding of UDTValue of UDT type '%1$s' (for InstanceDataValues to ILM) "
                        + "failed.";
                  msg = String.format(msg, ttde.getUdtName(templId));
                  throw new UncheckedIOException(msg, ioe);
               }
            }
            else
            {
               irPos = null;
               valueString = null;
            }
            ret.instForDataElement.add(irPos);
            ret.values.add(valueString);
         }
         if (ret.instances.isEmpty())
            ret.instances = null;
         // instForDataElement and values always grow together, one entry per element, so both are
         // cleared when des was empty.
         if (ret.instForDataElement.isEmpty())
         {
            ret.instForDataElement = null;
            ret.values = null;
         }
         return ret;
      }
      return ret;
   }
}
