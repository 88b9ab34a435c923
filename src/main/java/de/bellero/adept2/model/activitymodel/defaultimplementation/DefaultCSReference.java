/*
 * Holds a CSReference record: a name, a developer description, a revision, a state and a map from
 * string keys to collections of operation names. The constructor validates these arguments and
 * copies the map, putting each value into a new ArrayList. getOperationNames returns another copy
 * of the same kind, so the stored map is never handed to callers. Equality and hash code depend on
 * the name alone.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.CSReference;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class DefaultCSReference extends SerialisablePluginDataContainer implements CSReference
{
   private static final long serialVersionUID = 8985031968681849881L;

   protected String name;

   protected String developerDescription;

   protected long revision;

   protected State state;

   /**
    * Never null after construction; each value is an own ArrayList copy.
    */
   protected HashMap<String, Collection<String>> operationNames;

   /**
    * Constructor for {@link DefaultCSReference}.
    * 
    * @param name
    *           Name.
    * @param developerDescription
    *           Description.
    * @param revision
    *           Revision.
    * @param state
    *           State.
    * @param operationNames
    *           Operation names.
    * @param pluginData
    *           Plug-in data. May be {@code null}.
    * @param userAttributes
    *           User attributes. May be {@code null}.
    */
   public DefaultCSReference(String name, String developerDescription, long revision, State state,
         Map<String, Collection<String>> operationNames, PluginDataContainer pluginData, Map<String, String> userAttributes)
   {
      super(pluginData, userAttributes);

      // Argument checks
      ArgChecks.notNull(name, "name");
      ArgChecks.notNull(developerDescription, "developerDescription");
      // A revision of zero is allowed; only negative values are rejected.
      ArgChecks.notNegative(revision, "revision");
      ArgChecks.notNull(state, "state");
      // A null map is accepted and becomes an empty map. Otherwise each value collection is
      // scanned, and any null operation name is rejected with an IllegalArgumentException.
      if (operationNames != null) {
         ArgChecks.noNulls(operationNames, "operationNames");
         for (Entry<String, Collection<String>> entry : operationNames.entrySet()) {
            if (entry.getValue().contains(null)) {
               String msg = "The operation names collection must not contain nulls!";
               throw new IllegalArgumentException(msg);
            }
         }
      }

      this.name = name;
      this.developerDescription = developerDescription;
      this.revision = revision;
      this.state = state;
      if (operationNames != null) {
         // Each value collection is copied into a new ArrayList, so later changes to the caller's
         // collections do not reach this object.
         this.operationNames = new HashMap<String, Collection<String>>(operationNames.size());
         for (Entry<String, Collection<String>> entry : operationNames.entrySet())
            this.operationNames.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
      } else {
         this.operationNames = new HashMap<String, Collection<String>>();
      }
   }

   @Override
   public String getName()
   {
      return name;
   }

   @Override
   public String getDeveloperDescription()
   {
      return developerDescription;
   }

   @Override
   public long getRevision()
   {
      return revision;
   }

   @Override
   public State getState()
   {
      return state;
   }

   @Override
   public Map<String, Collection<String>> getOperationNames()
   {
      // Copies both the map and each value list, so changes to the returned map leave this
      // reference unchanged.
      Map<String, Collection<String>> copy = new HashMap<String, Collection<String>>(operationNames.size());
      for (Entry<String, Collection<String>> opNames : operationNames.entrySet())
         copy.put(opNames.getKey(), new ArrayList<String>(opNames.getValue()));
      return copy;
   }

   @Override
   public boolean equals(Object obj)
   {
      // Only the names are compared. Any CSReference with an equal name counts as equal, whatever
      // its implementation, revision, state or operation names.
      if (!(obj instanceof CSReference))
         return false;
      CSReference otherCSRef = (CSReference) obj;
      return getName().equals(otherCSRef.getName());
   }

   @Override
   public int hashCode()
   {
      // Uses the name alone, matching equals, so equal references share a hash code.
      return getName().hashCode();
   }
}
