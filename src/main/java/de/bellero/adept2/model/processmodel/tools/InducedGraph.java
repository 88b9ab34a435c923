/*
 * Computes, for each node of a template's graph, the set of nodes that may run before it, and
 * caches each result. It combines the template's split/join structure, its topological IDs and a
 * table from NodeRelations. The constructor fixes the template, relations and node list.
 * getPredecessors then scans that list backwards and stores each result in allPreds, so repeat
 * calls for the same node return the same set object.
 */
package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations.NodeRelation;
import de.bellero.adept2.util.LoggerTools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.logging.Logger;

public class InducedGraph
{
    /**
     * Used only to report an AFTER relation found between two optional predecessors.
     */
    protected final Logger logger;

    /**
     * Holds the node relations of one template.
     */
    private final NodeRelations relations;

    /**
     * All nodes of the graph.
     */
    private final LinkedList<Node> graphNodes;

    /**
     * The number of nodes in the graph.
     */
    private final int graphSize;

    /**
     * The map that holds all predecessors for each node of the graph.
     */
    private final HashMap<Node, HashSet<Node>> allPreds = new HashMap<Node, HashSet<Node>>();

    /**
     * The template whose graph is represented.
     */
    private Template template;

    /**
     * The constructor.
     * 
     * @param attachedTemplate The template whose graph is represented.
     * @param attachedRelations The node relations of that template.
     * @param attachedNodes All nodes of the graph.
     */
    public InducedGraph(Template attachedTemplate, NodeRelations attachedRelations, LinkedList<Node> attachedNodes)
    {
        this.template = attachedTemplate;
        this.relations = attachedRelations;
        this.graphNodes = attachedNodes;
        // The size is read once here, so the backward scan in getPredecessors uses this count even
        // if the list changes later.
        this.graphSize = attachedNodes.size();
        logger = LoggerTools.getLogger(this);
    }

    /**
     * Computes the set of all possible predecessors for the given node.
     * 
     * @param node The node.
     * @return The set of possible predecessors.
     */
    public HashSet<Node> getPredecessors(Node node)
    {
        // Precondition: the node must be one of the nodes passed to the constructor.
        assert graphNodes.contains(node);
        
        // A cached set is returned as is, so callers that modify it also change later results.
        if (allPreds.containsKey(node))
        {
            return allPreds.get(node);
        }
        HashSet<Node> preds = new HashSet<Node>();
        // A start-flow node has no predecessors. This empty set is returned without being cached.
        if (template.getNodeType(node.getID()).equals(NodeType.NT_STARTFLOW))
        {
            return preds;
        }
        else
        {
            // If no enclosing AND split is found, the node itself decides the search limit.
            Node splitNode = node;
            Node tmpNode = template.getNode(template.getNodeSplitNodeID(node.getID()));
            
            // Walks outward through the chain of enclosing split nodes until there is none. Each
            // AND split overwrites splitNode, so the outermost one wins. For a node in an XOR
            // branch that lies inside an AND branch, the XOR split is passed over and the AND
            // split is kept.
            do{
                if(template.getNodeType(tmpNode.getID()).equals(NodeType.NT_AND_SPLIT)){
                    splitNode = tmpNode;
                }
                tmpNode = template.getNode(template.getNodeSplitNodeID(tmpNode.getID()));
            }while(tmpNode != null);
            
            int joinID = 0;
            // A normal node limits the search by its own topological ID. A split limits it by the
            // ID of its matching block node, so the whole block is covered.
            if (template.getNodeType(splitNode.getID()).equals(NodeType.NT_NORMAL))
            {
                joinID = template.getNodeTopologicalID(splitNode.getID());
            }
            else
            {
                joinID = template.getNodeTopologicalID(template.getNodeCorrespondingBlockNodeID(splitNode.getID()));
            }
            
            boolean foundAllPreds = false;
            HashSet<Node> optionalPreds = new HashSet<Node>();
            // Scans from the end of the list towards the front and considers only nodes whose
            // topological ID lies below joinID.
            for (int i = graphSize - 1; i >= 0; i--)
            {
                Node pred = graphNodes.get(i);
                if (template.getNodeTopologicalID(pred.getID()) < joinID)
                {
                    NodeRelation rel = relations.getNodeRelation(pred.getID(), node.getID());
                    switch (rel)
                    {
                        // Nodes that are exclusive to, parallel to or after the node never count
                        // as predecessors.
                        case EXCLUSIVE:
                        case PARALLEL:
                        case AFTER:
                            break;
                        case ONE_BEFORE_TWO:
                        case ONE_BEFORE_TWO_OPTIONAL:
                            // Checks whether pred is a direct control-edge predecessor of the
                            // node.
                            boolean contains = false;
                            for (int predID : template.getPredByEdgeType(node.getID(), EdgeType.ET_CONTROL))
                            {
                                if (predID == pred.getID())
                                {
                                    contains = true;
                                }
                            }
                            // A direct control predecessor is added and ends the search.
                            if (contains)
                            {
                                preds.add(pred);
                                foundAllPreds = true;
                            }
                            else
                            {
                                preds.add(pred);
                                // For an indirect predecessor, the search goes on only if pred and
                                // the node lie on different branches of a common AND split. Those
                                // other branches may hold more predecessors.
                                Node commonSplitNode = template.getNode(ProcessModelTools.getCommonSplitNode(template,
                                        pred.getID(), node.getID()));
                                // on different branches of an AND split further predecessors may exist
                                if (template.getNodeType(commonSplitNode.getID()).equals(NodeType.NT_AND_SPLIT))
                                {
                                    if(!NodeRelations.nodesAreOnDifferentBranchesOfSplit(template, pred.getID(),
                                            node.getID(), commonSplitNode.getID())){
                                        foundAllPreds = true;
                                    }
                                    
                                }
                                else
                                {
                                    foundAllPreds = true;
                                }
                            }
                            break;
                        case ONE_OPTIONAL_BEFORE_TWO:
                        case ONE_OPTIONAL_BEFORE_TWO_OPTIONAL:
                            // An optional predecessor is added only if it is exclusive to or
                            // parallel with every optional predecessor collected so far.
                            boolean addOptional = true;
                            for (Node optionalPred : optionalPreds)
                            {
                                NodeRelation optionalRelation = relations.getNodeRelation(pred.getID(),
                                        optionalPred.getID());
                                switch (optionalRelation)
                                {
                                    case EXCLUSIVE:
                                    case PARALLEL:
                                        break;
                                    // Two optional predecessors with an AFTER relation count as an
                                    // inconsistent relation table.
                                    case AFTER:
                                        logger.severe("Found an AFTER relation between two optional nodes!");
                                        assert false;
                                        break;
                                    // Any ordering relation to an already collected optional node
                                    // keeps pred out of the set.
                                    default:
                                        addOptional = false;
                                }
                            }
                            if (addOptional)
                            {
                                optionalPreds.add(pred);
                                preds.add(pred);
                            }
                            break;
                        default:
                            break;
                    }
                    // Once a predecessor that closes the search is found, no earlier nodes are
                    // examined.
                    if (foundAllPreds)
                    {
                        break;
                    }
                }
            }
        }
        // Caches the computed set for later calls with the same node.
        allPreds.put(node, preds);
        return preds;
    }
}
