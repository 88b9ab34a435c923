/*
 * Tracks the runtime state of one process instance running on a template: identifiers, name,
 * agents, creation time, parent reference and per-node execution data. Node data lives in the
 * nodeState map of NodeInformation records, and the constructor seeds one NS_NOT_ACTIVATED record
 * for each template node. Read methods go through getNodeInfo, which throws for unknown node IDs,
 * while setters go through createNodeInfo, which adds a record on demand. Each node keeps its LWP
 * instance IDs as one list per iteration, where missing iterations are null, and NodeInformation's
 * serialisation hooks turn those nulls into empty lists and back. Edge states are derived from
 * node states and template structure rather than stored.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeState;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceDeltaLayer;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Default implementation of an {@link Instance}.
 * 
 */
public class DefaultInstance extends SerialisablePluginDataContainer implements Instance
{
   private static final long                    serialVersionUID = 79249683522864106L;

   /**
    * Not set by the constructor; getID returns null until setID is called, and toString
    * dereferences it.
    */
   private UUID                                     instanceID;
   private final UUID                                     logID;

   private String                                     name;
   /**
    * Changed only through setModified; isStructurallyModified does not read it and compares
    * template IDs instead.
    */
   protected boolean                                modified;
   private final UUID                                     baseTemplateID;
   /**
    * Current template; setDeltaLayer replaces it with an InstanceDeltaLayer, which is how its ID
    * can come to differ from baseTemplateID.
    */
   protected Template                               template;
   protected Template                               originalTemplate;

   private QualifiedAgent supervisorAgent;
   private QualifiedAgent initiatorAgent;

   private final long                                       creationTime;

   private EBPInstanceReference                     parentReference;

   /**
    * Keyed by node ID; holds a record for every template node from construction on, plus any that
    * createNodeInfo adds later.
    */
   protected HashMap<Integer, NodeInformation> nodeState        = new HashMap<>();

   protected DefaultInstance(Template template, UUID logID, UUID baseTemplateID, long creationTime)
   {
      this.template = template;
      this.logID = logID;
      this.baseTemplateID = baseTemplateID;
      this.creationTime = creationTime;

      // The template must be non-null here; giving every node an initial record lets getNodeInfo
      // succeed for all template nodes.
      for (final Node node : template.getNodes())
      {
         setNodeState(node.getID(), ProcessConstants.NodeState.NS_NOT_ACTIVATED);
      }
   }

   @Override
   public UUID getID()
   {
      return this.instanceID;
   }

   public void setID(UUID id)
   {
      this.instanceID = id;
   }

   @Override
   public UUID getLogID()
   {
      return this.logID;
   }

   @Override
   public String getName()
   {
      return this.name;
   }

   public void setName(String name)
   {
      ArgChecks.notNull(name, "name");
      // Stored through StringTools.intern, which readObject repeats after deserialisation so both
      // paths treat the name the same way.
      this.name = StringTools.intern(name);
   }

   @Override
   public boolean isModified()
   {
      return this.modified;
   }

   @Override
   public boolean isStructurallyModified()
   {
      // Example: a template whose ID equals baseTemplateID gives false; after setDeltaLayer
      // installs a template with another ID, it gives true.
      return !this.getTemplate().getID().equals(this.getBaseTemplateID());
   }

   public void setModified(boolean modified)
   {
      this.modified = modified;
   }

   @Override
   public UUID getBaseTemplateID()
   {
      return this.baseTemplateID;
   }

   @Override
   public Template getTemplate()
   {
      return this.template;
   }

   protected void setDeltaLayer(InstanceDeltaLayer deltaLayer)
   {
      this.template = deltaLayer;
   }

   @Override
   public QualifiedAgent getSupervisorAgent()
   {
      return this.supervisorAgent;
   }

   public void setSupervisorAgent(QualifiedAgent supervisorAgentID)
   {
      this.supervisorAgent = supervisorAgentID;
   }

   /**
    * Returns the initiatorAgent.
    * 
    * @return the initiatorAgent
    */
   @Override
   public QualifiedAgent getInitiatorAgent()
   {
      return this.initiatorAgent;
   }

   /**
    * Set the initiatorAgent.
    * 
    * @param initiatorAgent the initiatorAgent to set
    */
   protected void setInitiatorAgent(QualifiedAgent initiatorAgent)
   {
      this.initiatorAgent = initiatorAgent;
   }

   @Override
   public long getCreationTime()
   {
      return creationTime;
   }

   @Override
   public EBPInstanceReference getParentEBPReference()
   {
      return this.parentReference;
   }

   public void setParentEBPReference(EBPInstanceReference parentReference)
   {
      this.parentReference = parentReference;
   }

   @Override
   public NodeState getNodeState(int nodeID)
   {
      return this.getNodeInfo(nodeID).state;
   }

   @Override
   public int getNodeIteration(int nodeID)
   {
      return this.getNodeInfo(nodeID).iteration;
   }

   public void setNodeIteration(int nodeID, int iteration)
   {
      this.createNodeInfo(nodeID).iteration = iteration;
   }

   @Override
   public List<UUID> getNodeLWPInstanceID(int nodeID)
   {
      // Uses createNodeInfo, so for an unknown node this adds an empty record and returns an empty
      // list instead of throwing as the two-argument form does.
      NodeInformation info = this.createNodeInfo(nodeID);
      return this.getNodeLWPInstanceID(nodeID, info.iteration);
   }

   @Override
   public List<UUID> getNodeLWPInstanceID(int nodeId, int iteration)
   {
      List<UUID> ret = null;
      NodeInformation nodeInfo = getNodeInfo(nodeId);
      // An iteration past the end of the list, or a null slot, yields an unmodifiable empty list;
      // stored lists are returned only as read-only views.
      if (nodeInfo.lwpInstIds.size() > iteration)
      {
         ret = nodeInfo.lwpInstIds.get(iteration);
      }
      if (ret != null)
         ret = Collections.unmodifiableList(ret);
      else
         ret = Collections.emptyList();
      return ret;
   }

   protected void addNodeLWPInstanceID(int nodeID, UUID lwpInstanceID)
   {
      NodeInformation info = this.createNodeInfo(nodeID);
      this.addNodeLWPInstanceID(nodeID, info.iteration, lwpInstanceID);
   }

   protected void addNodeLWPInstanceID(int nodeId, int iteration, UUID lwpInstanceId)
   {
      NodeInformation info = createNodeInfo(nodeId);
      List<UUID> currIt;
      // Example: with two slots and iteration 4, nulls fill indexes 2 and 3 and the new list lands
      // at index 4, so a list index always equals its iteration number.
      if (info.lwpInstIds.size() <= iteration)
      {
         // add nulls until preceding fields exist
         while (iteration > info.lwpInstIds.size())
            info.lwpInstIds.add(null);
         currIt = new ArrayList<>();
         info.lwpInstIds.add(currIt);
      }
      else
      {
         currIt = info.lwpInstIds.get(iteration);
         // A null slot, left by padding or by removal, gets a fresh list on first use.
         if (currIt == null)
         {
            currIt = new ArrayList<>();
            info.lwpInstIds.set(iteration, currIt);
         }
      }
      currIt.add(lwpInstanceId);
   }

   protected void removeNodeLWPInstanceID(int nodeID, UUID lwpInstanceID)
   {
      NodeInformation info = this.createNodeInfo(nodeID);
      this.removeNodeLWPInstanceID(nodeID, info.iteration, lwpInstanceID);
   }

   protected void removeNodeLWPInstanceID(int nodeID, int iteration, UUID lwpInstanceId)
   {
      NodeInformation info = this.createNodeInfo(nodeID);
      if (info.lwpInstIds.size() > iteration)
      {
         List<UUID> currIt = info.lwpInstIds.get(iteration);
         if (currIt != null)
         {
            // When the last ID of an iteration is removed, the slot becomes null instead of being
            // deleted, which keeps later iterations at their indexes.
            if (currIt.remove(lwpInstanceId))
            {
               if (currIt.isEmpty())
               {
                  info.lwpInstIds.set(iteration, null);
               }
            }
         }
      }
   }

   public void setNodeLWPInstanceID(int nodeID, List<UUID> lwpInstanceIDs)
   {
      NodeInformation info = this.createNodeInfo(nodeID);
      this.setNodeLWPInstanceID(nodeID, info.iteration, lwpInstanceIDs);
   }

   public void setNodeLWPInstanceID(int nodeId, int iteration, List<UUID> lwpInstanceIds)
   {
      NodeInformation info = createNodeInfo(nodeId);
      // A null argument is ignored and existing entries stay untouched; otherwise a new ArrayList
      // copy is stored, and a negative iteration appends that copy at the end.
      if (lwpInstanceIds != null)
      {
         // add nulls until preceding fields exist
         while (iteration > info.lwpInstIds.size())
            info.lwpInstIds.add(null);
         // replace an already existing entry of this iteration
         if (iteration >= 0 && info.lwpInstIds.size() > iteration)
            info.lwpInstIds.set(iteration, new ArrayList<UUID>(lwpInstanceIds));
         else
            info.lwpInstIds.add(new ArrayList<UUID>(lwpInstanceIds));
      }
   }

   @Override
   public EdgeState getEdgeState(int srcNodeID, int destNodeID, EdgeType edgeType)
   {
      // An edge that is absent from the template is rejected before any node state is read.
      Edge edge = this.template.getEdge(srcNodeID, destNodeID, edgeType);
      if (edge == null)
         throw new IllegalArgumentException(String.format("Invalid edge with sourceNode %s, destinationNode %s and EdgeType %s!", srcNodeID, destNodeID, edgeType.toString()));

      NodeInformation startInfo = this.getNodeInfo(srcNodeID);

      // Only the source node's state selects the branch: enquired or completed sources go through
      // the structural checks below, failed or skipped sources give ES_FALSE, and any other state
      // gives ES_NS.
      switch (startInfo.state)
      {
         case NS_ENQUIRED:
         case NS_COMPLETED:
         {
            NodeType nType = this.template.getNodeType(srcNodeID);
            // Edge from an XOR split straight to its corresponding block node: the result is true
            // only if every control successor that is not skipped is that block node itself. For
            // example, successors 5 (skipped) and 9 (the block node) give ES_TRUE, while a
            // non-skipped successor 6 gives ES_FALSE.
            if ((NodeType.NT_XOR_SPLIT == nType || NodeType.NT_DFRD_XOR_SPLIT == nType) && this.template.getNodeCorrespondingBlockNodeID(srcNodeID) == destNodeID)
            {
               for (int succID : this.template.getSuccByEdgeType(srcNodeID, EdgeType.ET_CONTROL))
               {
                  if (getNodeState(succID) != NodeState.NS_SKIPPED)
                  {
                     if (succID != destNodeID)
                     {
                        return EdgeState.ES_FALSE;
                     }
                  }
               }
               return EdgeState.ES_TRUE;
            }

            if (NodeType.NT_XOR_SPLIT == nType || NodeType.NT_DFRD_XOR_SPLIT == nType)
            {
               // For any other edge leaving an XOR split, the branch counts as true unless its
               // destination node was skipped.
               if (this.getNodeState(destNodeID) == NodeState.NS_SKIPPED)
               {
                  return EdgeState.ES_FALSE;
               }
            }
            else if (this.template.getNodeType(srcNodeID) == NodeType.NT_ENDLOOP && this.template.getNodeCorrespondingBlockNodeID(srcNodeID) == destNodeID)
            {
               // For the edge from an end-loop node to its corresponding block node, the result is
               // ES_TRUE only while the first control successor is still NS_NOT_ACTIVATED.
               if (getNodeState(this.template.getSuccByEdgeType(srcNodeID, EdgeType.ET_CONTROL)[0]).equals(NodeState.NS_NOT_ACTIVATED))
               {
                  return EdgeState.ES_TRUE;
               }
               return EdgeState.ES_FALSE;

            }
            return EdgeState.ES_TRUE;
         }
         case NS_FAILED:
         case NS_SKIPPED:
            return EdgeState.ES_FALSE;
         default:
            return EdgeState.ES_NS;
      }
   }

   @Override
   public QualifiedAgent getPerformingAgent(int nodeID)
   {
      return getNodeInfo(nodeID).agent;
   }

   /**
    * Writes the same agent field as setPerformingAgent and creates the node record if it is
    * absent; getPerformingAgent reads the value back.
    */
   public void setNodeAgent(int nodeID, QualifiedAgent agent)
   {
      createNodeInfo(nodeID).agent = agent;
   }

   /**
    * Sets the agent that performed the given node.
    * 
    * @param nodeID - the id of the node
    * @param performingAgent - the agent that performed this node
    */
   protected void setPerformingAgent(int nodeID, QualifiedAgent performingAgent)
   {
      this.createNodeInfo(nodeID).agent = performingAgent;
   }

   @Override
   public ExecutionMode getExecutionMode(int nodeID)
   {
      return this.getNodeInfo(nodeID).executionMode;
   }

   protected void setExecutionMode(int nodeID, ExecutionMode executionMode)
   {
      this.createNodeInfo(nodeID).executionMode = executionMode;
   }

   protected NodeInformation getNodeInfo(int nodeID)
   {
      // Unlike createNodeInfo, this never adds a record, so unknown IDs raise
      // IllegalArgumentException.
      NodeInformation info = this.nodeState.get(nodeID);
      if (info == null)
         throw new IllegalArgumentException("Invalid Node ID: " + nodeID);
      return info;
   }

   protected void setNodeState(int nodeID, NodeState state)
   {
      this.createNodeInfo(nodeID).state = state;
   }

   protected NodeInformation createNodeInfo(int nodeID)
   {
      NodeInformation info;
      Integer nodeInteger = nodeID;
      // Returns the existing record or registers a new default one (NS_NOT_ACTIVATED, iteration 0,
      // no LWP IDs), so setters also work for IDs outside the template.
      if (this.nodeState.containsKey(nodeInteger))
      {
         info = this.nodeState.get(nodeInteger);
      }
      else
      {
         info = new NodeInformation();
         this.nodeState.put(nodeInteger, info);
      }
      return info;
   }

   @Override
   public String toString()
   {
      StringBuilder ret = new StringBuilder(getID().toString());
      ret.append(" (");
      ret.append(getTemplate().toString());
      // The base template ID is appended only when the current template's ID differs from it.
      if (!getTemplate().getID().equals(this.baseTemplateID))
      {
         ret.append(", base: ");
         ret.append(this.baseTemplateID.toString());
      }
      ret.append(')');
      return ret.toString();
   }

   @Override
   public String toLocalisedString(LocalisationFactory locFac, Locale loc)
   {
      Instance i = this;
      // Name and ID are read from a localised view when one is created for a non-root locale;
      // otherwise they come from this instance.
      if (locFac != null && loc != null && !Locale.ROOT.equals(loc))
         i = locFac.createLocalisedView(Instance.class, i, loc);
      return String.format("'%s' (%s)", i.getName(), i.getID());
   }
   
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      in.defaultReadObject();
      // Re-interns the deserialised name, matching what setName does.
      this.name = StringTools.intern(this.getName());
   }


   /**
    * Mutable per-node record whose fields DefaultInstance reads and writes directly after fetching
    * it through getNodeInfo or createNodeInfo.
    */
   public static class NodeInformation implements Serializable
   {
      private static final long serialVersionUID = -3765459094647279902L;
      
      protected NodeState       state            = NodeState.NS_NOT_ACTIVATED;
      protected int             iteration        = 0;
      protected final List<UUID>        lwpInstanceID    = new ArrayList<>();
      /**
       * One entry per iteration, indexed by iteration number, where null marks an iteration with
       * no IDs.
       */
      protected List<List<UUID>> lwpInstIds = new ArrayList<>();
      
      protected QualifiedAgent  agent;
      protected ExecutionMode   executionMode;
      
      private void writeObject(ObjectOutputStream out) throws IOException
      {
         // serialise null iterations as empty lists, the original list is restored afterwards
         List<List<UUID>> nulled = (List<List<UUID>>)((ArrayList<List<UUID>>)lwpInstIds).clone();
         {
            // The shallow clone keeps the null slots; the live list holds empty lists only while
            // defaultWriteObject runs and is then swapped back for the clone.
            for (int i = 0; lwpInstIds.size() > i; i++)
               if (lwpInstIds.get(i) == null)
                  lwpInstIds.set(i, new ArrayList<UUID>());
         }
         out.defaultWriteObject();
         // Restores the null slots on this object, because the loop above changed the live list in
         // place.
         lwpInstIds = nulled;
      }
      
      private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
      {
         in.defaultReadObject();
         
         // again restore nulls
         {
            for (int i = 0; lwpInstIds.size() > i; i++)
            {
               List<UUID> list = lwpInstIds.get(i);
               // Every empty list read back becomes null, so an iteration stored as an empty
               // non-null list also comes back as null.
               if (list != null && list.isEmpty())
                  lwpInstIds.set(i, null);
            }
         }
      }
   }
}
