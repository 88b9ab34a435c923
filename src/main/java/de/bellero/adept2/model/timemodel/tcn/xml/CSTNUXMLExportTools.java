/*
 * Serializes a temporal constraint network (CSTNU, CSTN or STNU) into a DOM element tree whose
 * root is a "cstnu" element. createCSTNElement is the entry point: it tags the root with the
 * network type and writes the nodes, sorted by a custom comparator, then a nodeMappings element,
 * then the edges. Each create method builds and returns a new element, and each fill method writes
 * attributes and children into an element the caller already made. Chains of these calls build the
 * nested parts: edge, labeled value, time distance, and node, event, iteration chain. No state is
 * kept between calls except the NS constant, and the caller owns the Document and must attach the
 * returned root itself.
 */
package de.bellero.adept2.model.timemodel.tcn.xml;

import de.bellero.adept2.model.common.XMLExportTools;
import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.tcn.CSTN;
import de.bellero.adept2.model.timemodel.tcn.CSTNU;
import de.bellero.adept2.model.timemodel.tcn.IterationChain;
import de.bellero.adept2.model.timemodel.tcn.JoinNodeMapping;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.NodeInstance;
import de.bellero.adept2.model.timemodel.tcn.NodeMapping;
import de.bellero.adept2.model.timemodel.tcn.STNU;
import de.bellero.adept2.model.timemodel.tcn.SplitNodeMapping;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValueWithContingency;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultObservationTimePoint;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ObservationBinding;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.Proposition;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("javadoc")
public class CSTNUXMLExportTools
{

    // ...................................................................
    // constants
    // ...................................................................

    public final static String NS = null;

    public CSTNUXMLExportTools()
    {
    }

    /**
     * Builds the complete root element and returns it without appending it to doc. The instanceof
     * chain is tested in the order CSTNU, CSTN, STNU, so an object matching more than one type
     * gets the first matching type string. Any other TCN throws IllegalArgumentException before
     * any child is added.
     */
    public Element createCSTNElement(Document doc, TCN<LabeledTimePoint, LabeledEdge> whitelabTcn)
    {
        Element cstnaRoot = doc.createElementNS(NS, "cstnu");

        // type
        if (whitelabTcn instanceof CSTNU) {
            cstnaRoot.setAttribute("type", "cstnu");
        } else if (whitelabTcn instanceof CSTN) {
            cstnaRoot.setAttribute("type", "cstn");
        } else if (whitelabTcn instanceof STNU) {
            cstnaRoot.setAttribute("type", "stnu");
        } else {
            throw new IllegalArgumentException();
        }

        cstnaRoot.setAttributeNS(null, "version", "1.0");

        // Children are added in a fixed order (tcnNodes, nodeMappings, tcnEdges), so a reader that
        // expects this sequence sees nodes before the edges that reference them.
        Element nodesEl = addElement(doc, cstnaRoot, "tcnNodes");
        fillNodesElement(doc, nodesEl, whitelabTcn.getTimePoints());

        addElement(doc, cstnaRoot, "nodeMappings");

        Element edgesElement = addElement(doc, cstnaRoot, "tcnEdges");
        fillEdgesElement(doc, edgesElement, whitelabTcn.getEdges());

        return cstnaRoot;
    }

    /**
     * Appends one labeledEdge per edge in the collection's own iteration order; unlike the nodes,
     * edges are not sorted.
     */
    private void fillEdgesElement(Document doc, Element edgesElement, Collection<LabeledEdge> tcnEdges)
    {
        for (LabeledEdge edge : tcnEdges) {
            Element edgeElement = createEdgeElement(doc, edge);
            edgesElement.appendChild(edgeElement);
        }
    }

    /**
     * Child order is sourceNode, targetNode, value; the two endpoints are written as full node
     * references (node instance data plus eventID), not as pointers into tcnNodes.
     */
    private Element createEdgeElement(Document doc, LabeledEdge edge)
    {
        Element edgeElement = doc.createElementNS(NS, "labeledEdge");
        Element sourceNode = addElement(doc, edgeElement, "sourceNode");
        fillNodeReference(doc, sourceNode, edge.getSourceNode());
        Element targetNode = addElement(doc, edgeElement, "targetNode");
        fillNodeReference(doc, targetNode, edge.getTargetNode());
        // Concatenating with "" turns the booleans into the strings "true" or "false";
        // flowDirection is written through its toString form.
        edgeElement.setAttributeNS(NS, "controlEdge", edge.isControlEdge() + "");
        edgeElement.setAttributeNS(NS, "implicit", edge.isImplicit() + "");
        edgeElement.setAttributeNS(NS, "flowDirection", edge.getFlowDirection().toString());

        Element valueNode = addElement(doc, edgeElement, "value");
        fillLabeledValueSetElement(doc, valueNode, edge.getValue());

        return edgeElement;
    }

    /**
     * One child per labeled value, in the order getLabeledValues returns them; an empty set leaves
     * an empty value element.
     */
    private void fillLabeledValueSetElement(Document doc, Element valueNodeElement, LabeledValueSet values)
    {
        for (LabeledValue value : values.getLabeledValues()) {
            Element valueElement = createLabeledValueElement(doc, value);
            valueNodeElement.appendChild(valueElement);
        }
    }

    /**
     * The subtype test must come before the ContingentLabeledValue test, because
     * ContingentLabeledValueWithContingency is passed where a ContingentLabeledValue is expected.
     * With the two swapped, those values would lose their contingencyValue child.
     */
    private Element createLabeledValueElement(Document doc, LabeledValue value)
    {
        // label, constraintCase, event node reference, value
        if (value instanceof ContingentLabeledValueWithContingency) {
            Element valueElement = createContingentLabeledValueWithContingencyElement(doc,
                                                                                     (ContingentLabeledValueWithContingency) value);
            return valueElement;
        } else if (value instanceof ContingentLabeledValue) {
            Element valueElement = createContingentLabeledValueElement(doc, (ContingentLabeledValue) value);
            return valueElement;
        } else {
            Element valueElement = doc.createElementNS(NS, "labeledValue");
            fillLabeledValueElement(doc, valueElement, value);
            return valueElement;
        }
    }

    /**
     * Reuses the contingent element and appends contingencyValue as its last child, after trigger
     * and contingentValue.
     */
    private Element createContingentLabeledValueWithContingencyElement(Document doc,
                                                                       ContingentLabeledValueWithContingency value)
    {
        // label, constraintCase, event node reference, value, contingencyValue
        Element valueElement = createContingentLabeledValueElement(doc, value);
        Element contingencyValueElement = addElement(doc, valueElement, "contingencyValue");
        fillTimeDistanceElement(doc, contingencyValueElement, value.getContingency());
        return valueElement;
    }

    /**
     * Children end up in the order proposition label, value, trigger, contingentValue, and
     * constraintCase is stored as an attribute through getCase().toString().
     */
    private Element createContingentLabeledValueElement(Document doc, ContingentLabeledValue value)
    {
        // label, constraintCase, event node reference, value
        Element valueElement = doc.createElementNS(NS, "contingentLabeledValue");
        fillLabeledValueElement(doc, valueElement, value);
        valueElement.setAttributeNS(NS, "constraintCase", value.getCase().toString());
        Element triggerElement = addElement(doc, valueElement, "trigger");
        fillNodeReference(doc, triggerElement, value.getTrigger());
        Element timeDistance = addElement(doc, valueElement, "contingentValue");
        fillTimeDistanceElement(doc, timeDistance, value.getContingentValue());

        return valueElement;
    }

    /**
     * The label element is appended before the value; createLabelElement throws
     * IllegalArgumentException for labels that are not Propositions.
     */
    private void fillLabeledValueElement(Document doc, Element valueElement, LabeledValue value)
    {
        // label, value
        valueElement.appendChild(createLabelElement(doc, value.getLabel()));
        Element timeDistance = addElement(doc, valueElement, "value");
        fillTimeDistanceElement(doc, timeDistance, value.getValue());
    }

    /**
     * Each of the six getters is written as-is as a decimal string, with no conversion into a
     * single unit; for example, getDays() returning 3 gives days="3" whatever the other fields
     * hold.
     */
    private void fillTimeDistanceElement(Document doc, Element timeDistanceElement, TimeDistance value)
    {
        timeDistanceElement.setAttributeNS(NS, "months", value.getMonths() + "");
        timeDistanceElement.setAttributeNS(NS, "days", value.getDays() + "");
        timeDistanceElement.setAttributeNS(NS, "hours", value.getHours() + "");
        timeDistanceElement.setAttributeNS(NS, "minutes", value.getMinutes() + "");
        timeDistanceElement.setAttributeNS(NS, "seconds", value.getSeconds() + "");
        timeDistanceElement.setAttributeNS(NS, "milliseconds", value.getMilliseconds() + "");
    }

    /**
     * Dispatch compares exact classes with equals, not instanceof, so a subclass of
     * SplitNodeMapping or JoinNodeMapping is written as a plain nodeMapping without its prefix or
     * suffix nodes.
     */
    private void fillNodeMappingElement(Document doc, Element nodeMappingElement, Collection<NodeMapping<LabeledTimePoint>> nodeMapping)
    {
        for (NodeMapping<LabeledTimePoint> mapping : nodeMapping) {
            Element mappingElement;
            if (mapping.getClass().equals(SplitNodeMapping.class)) {
                mappingElement = createSplitNodeMappingElement(doc, (SplitNodeMapping<LabeledTimePoint>) mapping);
            } else if (mapping.getClass().equals(JoinNodeMapping.class)) {
                mappingElement = createJoinNodeMappingElement(doc, (JoinNodeMapping<LabeledTimePoint>) mapping);
            } else {
                mappingElement = createNodeMappingElement(doc, mapping);
            }
            nodeMappingElement.appendChild(mappingElement);
        }
    }

    private Element createNodeMappingElement(Document doc, NodeMapping<LabeledTimePoint> mapping)
    {
        Element nodeMappingElement = doc.createElementNS(NS, "nodeMapping");
        fillNodeMappingElement(doc, nodeMappingElement, mapping);
        return nodeMappingElement;
    }

    /**
     * Writes the part shared by all three mapping kinds, in this child order: nodeInstance,
     * startNodeReference, intermediateNodes, endNodeReference. The join and split variants append
     * their extra lists after these.
     */
    @SuppressWarnings("deprecation")
    private void fillNodeMappingElement(Document doc, Element nodeMappingElement, NodeMapping<LabeledTimePoint> mapping)
    {
        nodeMappingElement.setAttributeNS(NS, "label", mapping.getLabel());
        Element nodeInstanceElement = createNodeInstanceElement(doc, mapping.getNodeInstance());
        nodeMappingElement.appendChild(nodeInstanceElement);

        Element startNodeElement = doc.createElementNS(NS, "startNodeReference");
        fillNodeReference(doc, startNodeElement, mapping.getStartNode());
        nodeMappingElement.appendChild(startNodeElement);

        // intermediateNodes is appended even when there are no intermediate events, so the element
        // is always present and may be empty.
        Element intermendiateNodesElement = doc.createElementNS(NS, "intermediateNodes");
        for (LabeledTimePoint n : mapping.getIntermediateEvents()) {
            Element nodeElement = doc.createElementNS(NS, "nodeReference");
            fillNodeReference(doc, nodeElement, n);
            intermendiateNodesElement.appendChild(nodeElement);
        }
        nodeMappingElement.appendChild(intermendiateNodesElement);

        Element endNodeElement = doc.createElementNS(NS, "endNodeReference");
        fillNodeReference(doc, endNodeElement, mapping.getEndNode());
        nodeMappingElement.appendChild(endNodeElement);
    }

    /**
     * A node reference carries the nodeID, topologicalID and iterationChain of the node instance
     * plus the eventID. The same form is used for edge endpoints, triggers, observation sources
     * and mapping nodes.
     */
    private void fillNodeReference(Document doc, Element nodeReferenceElement, LabeledTimePoint node)
    {
        fillNodeInstanceElement(doc, nodeReferenceElement, node.getNodeInstance());
        nodeReferenceElement.setAttributeNS(NS, "eventID", node.getEventID());
    }

    /**
     * The loop is bounded by prefixNodes.length while branches is indexed with the same i. If
     * branches is shorter, this throws ArrayIndexOutOfBoundsException, so the two arrays must be
     * at least equally long.
     */
    private Element createJoinNodeMappingElement(Document doc, JoinNodeMapping<LabeledTimePoint> mapping)
    {
        Element nodeMappingElement = doc.createElementNS(NS, "joinNodeMapping");
        fillNodeMappingElement(doc, nodeMappingElement, mapping);

        // append prefix node references
        // assertion: length equal
        Element prefixNodesElement = doc.createElementNS(NS, "prefixNodes");
        LabeledTimePoint[] prefixNodes = mapping.getPrefixNodes();
        NodeInstance[] branches = mapping.getBranches();
        for (int i = 0; i < prefixNodes.length; i++) {
            LabeledTimePoint n = prefixNodes[i];
            NodeInstance instance = branches[i];
            Element nodeElement = doc.createElementNS(NS, "nodeReference");
            fillNodeReference(doc, nodeElement, n);
            prefixNodesElement.appendChild(nodeElement);
        }
        nodeMappingElement.appendChild(prefixNodesElement);
        return nodeMappingElement;
    }

    /**
     * Writes the shared mapping part and then a suffixNodes list with one nodeReference per suffix
     * node, in array or iteration order.
     */
    private Element createSplitNodeMappingElement(Document doc, SplitNodeMapping<LabeledTimePoint> mapping)
    {
        Element nodeMappingElement = doc.createElementNS(NS, "splitNodeMapping");
        fillNodeMappingElement(doc, nodeMappingElement, mapping);

        // append suffix node references
        Element prefixNodesElement = doc.createElementNS(NS, "suffixNodes");
        for (LabeledTimePoint n : mapping.getSuffixNodes()) {
            Element nodeElement = doc.createElementNS(NS, "nodeReference");
            fillNodeReference(doc, nodeElement, n);
            prefixNodesElement.appendChild(nodeElement);
        }
        nodeMappingElement.appendChild(prefixNodesElement);
        return nodeMappingElement;
    }

    /**
     * Nodes are written in comparator order instead of collection order, so observation nodes come
     * first and, among them, a node follows the observation nodes its label depends on.
     */
    private void fillNodesElement(Document doc, Element nodesEl, Collection<LabeledTimePoint> tcnNodes)
    {
        // sort tcn nodes before adding them to the element

        SortedSet<LabeledTimePoint> sortedSet = new TreeSet<LabeledTimePoint>(new Comparator<LabeledTimePoint>() {

            @Override
            public int compare(LabeledTimePoint o1, LabeledTimePoint o2)
            {
                // Returning 0 only for equal objects means the TreeSet drops only true duplicates;
                // distinct nodes always compare as nonzero.
                if (o1.equals(o2)) {
                    return 0;
                }
                // When exactly one side is an observation node, that side sorts first (-1 for o1,
                // 1 for o2).
                if (o1 instanceof DefaultObservationTimePoint || o2 instanceof DefaultObservationTimePoint) {
                    if (!(o1 instanceof DefaultObservationTimePoint) || !(o2 instanceof DefaultObservationTimePoint)) {
                        if (o1 instanceof DefaultObservationTimePoint) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                    // Both labels are cast to Proposition, so an observation node with any other
                    // label type throws ClassCastException here.
                    Proposition l1 = (Proposition) o1.getLabel();
                    Proposition l2 = (Proposition) o2.getLabel();
                    // Dependency ordering applies only when the two labels can hold together. If
                    // o1's label observes a variable whose decision time point is o2, o1 sorts
                    // after o2, and the reverse case puts o1 first. Otherwise the hash fallback
                    // decides.
                    if (l1.satisfiable(l2)) {
                        for (ObservationBinding ob1 : l1.getObservations()) {
                            if (ob1.getVariable().getDecisionTimePoint().equals(o2)) {
                                return 1;
                            }
                        }
                        for (ObservationBinding ob2 : l2.getObservations()) {
                            if (ob2.getVariable().getDecisionTimePoint().equals(o1)) {
                                return -1;
                            }
                        }
                    }
                }

                // fall back to hashCode if the cases above don't apply
                return o1.hashCode() - o2.hashCode() > 0 ? 1 : -1;
            }
        });
        // If two distinct nodes compared as 0, addAll would silently drop one; the assert checks
        // for this, but only when assertions are enabled with -ea.
        sortedSet.addAll(tcnNodes);
        assert sortedSet.size() == tcnNodes.size();

        for (LabeledTimePoint node : sortedSet) {
            Element nodeElement;
            // Uses exact class equality, while the comparator uses instanceof, so a subclass of
            // DefaultObservationTimePoint is sorted with the observation nodes but written as a
            // plain node element.
            if (node.getClass().equals(DefaultObservationTimePoint.class)) {
                nodeElement = createObservationNodeElement(doc, (DefaultObservationTimePoint) node);
            } else {
                nodeElement = createNodeElement(doc, node);
            }
            nodesEl.appendChild(nodeElement);
        }
    }

    /**
     * Writes the common node content, then a decisionLabels list with one decisionLabel per edge
     * code mapping entry. Each entry records the map key as edgeCode and the binding's value as
     * observationCode, in the map's iteration order.
     */
    private Element createObservationNodeElement(Document doc, DefaultObservationTimePoint node)
    {
        Element nodeElement = doc.createElementNS(NS, "observationNode");
        fillNodeElement(doc, node, nodeElement);

        Element decisionLabelsElement = doc.createElementNS(NS, "decisionLabels");
        Element decisionLabel;
        for (Map.Entry<Long, ObservationBinding> entry : node.getEdgeCodeMapping().entrySet()) {
            decisionLabel = doc.createElementNS(NS, "decisionLabel");
            decisionLabelsElement.appendChild(decisionLabel);
            decisionLabel.setAttributeNS(NS, "edgeCode", String.valueOf(entry.getKey()));
            ObservationBinding observation = entry.getValue();

            decisionLabel.setAttributeNS(NS, "observationCode", String.valueOf(observation.getValue()));
        }

        nodeElement.appendChild(decisionLabelsElement);

        return nodeElement;
    }

    /**
     * Produces one observation: an observationSource child referencing the decision time point of
     * the bound variable, plus observationCode and edgeCode attributes taken from the binding.
     */
    private Element createObservationBindingElement(Document doc, ObservationBinding observation)
    {
        Element literalGroupElement;
        Element observationSource;
        literalGroupElement = doc.createElementNS(NS, "observation");
        observationSource = doc.createElement("observationSource");
        fillNodeReference(doc, observationSource, observation.getVariable().getDecisionTimePoint());
        literalGroupElement.appendChild(observationSource);
        literalGroupElement.setAttributeNS(NS, "observationCode", String.valueOf(observation.getValue()));
        literalGroupElement.setAttributeNS(NS, "edgeCode", String.valueOf(observation.getEdgeCode()));
        return literalGroupElement;
    }

    private Element createNodeElement(Document doc, LabeledTimePoint node)
    {
        Element nodeElement = doc.createElementNS(NS, "node");
        fillNodeElement(doc, node, nodeElement);
        return nodeElement;
    }

    /**
     * Child order is event, proposition label, then the plugin data container built by
     * XMLExportTools with the same NS.
     */
    private void fillNodeElement(Document doc, LabeledTimePoint node, Element nodeElement)
    {
        Element nodeInstanceElement = doc.createElementNS(NS, "event");
        fillNodeInstanceElement(doc, nodeInstanceElement, node.getNodeInstance());
        // cannot be moved into fillNodeInstanceElement as the event ID is not available there
        nodeInstanceElement.setAttributeNS(NS, "eventID", node.getEventID());
        nodeElement.appendChild(nodeInstanceElement);

        Element labelElement = createLabelElement(doc, node.getLabel());
        nodeElement.appendChild(labelElement);

        Element pluginDataContainer = XMLExportTools.createPluginDataContainerElement(doc, NS, node);
        nodeElement.appendChild(pluginDataContainer);
    }

    private Element createNodeInstanceElement(Document doc, NodeInstance nodeInstance)
    {
        Element nodeInstanceElement = doc.createElementNS(NS, "nodeInstance");
        fillNodeInstanceElement(doc, nodeInstanceElement, nodeInstance);
        return nodeInstanceElement;
    }

    /**
     * nodeID gets an "n" prefix while topologicalID does not; for example, node ID 7 and
     * topological ID 4 give nodeID="n7" topologicalID="4". The iteration chain is appended as a
     * child.
     */
    private void fillNodeInstanceElement(Document doc, Element nodeInstanceElement, NodeInstance nodeInstance)
    {
        nodeInstanceElement.setAttributeNS(NS, "nodeID", "n" + Integer.toString(nodeInstance.getNodeID()));
        nodeInstanceElement.setAttributeNS(NS, "topologicalID", Integer.toString(nodeInstance.getTopologicalID()));
        Element iterationChain = createIterationChainElement(doc, nodeInstance.getIteration());
        nodeInstanceElement.appendChild(iterationChain);
    }

    /**
     * Only Proposition labels can be exported, and nothing in this class catches the
     * IllegalArgumentException, so one unsupported label aborts the whole export.
     */
    private Element createLabelElement(Document doc, Label label)
    {
        if (label instanceof Proposition) {
            return createPropositionElement(doc, (Proposition) label);
        }
        throw new IllegalArgumentException("label must be a Proposition");
    }

    /**
     * One observation child per binding in getObservations order; a proposition with no bindings
     * becomes an empty element.
     */
    private Element createPropositionElement(Document doc, Proposition label)
    {
        Element propElement = doc.createElementNS(NS, "proposition");

        for (ObservationBinding literal : label.getObservations()) {
            Element literalGroupElement = createObservationBindingElement(doc, literal);
            propElement.appendChild(literalGroupElement);
        }

        return propElement;
    }

    /**
     * One iteration child per entry of the chain, in the order getIterations returns them; an
     * empty chain yields an empty iterationChain element.
     */
    private Element createIterationChainElement(Document doc, IterationChain iterationChain)
    {
        Element iterationChainElement;
        iterationChainElement = doc.createElementNS(NS, "iterationChain");

        for (IterationChain.Iteration iteration : iterationChain.getIterations()) {
            Element iterationElement = createIterationElement(doc, iteration);
            iterationChainElement.appendChild(iterationElement);
        }

        return iterationChainElement;
    }

    /**
     * nodeID uses the same "n" prefix as fillNodeInstanceElement so both can be matched as text;
     * for example, node 3 in its second iteration gives nodeID="n3" iteration="2".
     */
    private Element createIterationElement(Document doc, IterationChain.Iteration iteration)
    {
        Element iterationElement = doc.createElementNS(NS, "iteration");
        iterationElement.setAttributeNS(NS, "nodeID", "n" + String.valueOf(iteration.getNodeID()));
        iterationElement.setAttributeNS(NS, "iteration", String.valueOf(iteration.getIteration()));
        return iterationElement;
    }

    /**
     * Shorthand that always uses the class namespace NS.
     */
    private static Element addElement(Document doc, Element parent, String name)
    {
        return addElement(doc, NS, parent, name);
    }

    /**
     * Creates the element in the given namespace and appends it to parent before returning it, so
     * the caller only fills it in.
     */
    protected static Element addElement(Document doc, String ns, Element parent, String name)
    {
        Element result = doc.createElementNS(ns, name);
        parent.appendChild(result);
        return result;
    }

}
